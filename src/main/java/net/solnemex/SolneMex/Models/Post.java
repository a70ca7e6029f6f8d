/*
 * Represents a social post passed between components as a Parcelable. created_at travels as epoch
 * milliseconds and the like flag as 1 or 0. Equality and hashing use only id, so two posts with
 * the same id count as one in sets and maps even if their like counts differ.
 */
package net.solnemex.SolneMex.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Post implements Parcelable
{
    private int id;
    private int user_id;
    private String image;
    private String thumb;
    private String video;
    private String place;
    private String caption;
    private String comment;
    private int like;
    private Date created_at;
    private String username;
    private String user_avatar;
    private Boolean user_has_like;

    /**
     * Reads fields in writeToParcel's order. created_at is rebuilt from its millisecond value, and
     * the like flag from an int where only 1 means true.
     */
    public Post(Parcel source) {
        this.id = source.readInt();
        this.user_id = source.readInt();
        this.image = source.readString();
        this.thumb = source.readString();
        this.video = source.readString();
        this.place = source.readString();
        this.caption = source.readString();
        this.comment = source.readString();
        this.like = source.readInt();
        this.created_at = new Date(source.readLong());
        this.username = source.readString();
        this.user_avatar = source.readString();
        this.user_has_like = (source.readInt() == 1) ? true : false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(user_id);
        dest.writeString(image);
        dest.writeString(thumb);
        dest.writeString(video);
        dest.writeString(place);
        dest.writeString(caption);
        dest.writeString(comment);
        dest.writeInt(like);
        // created_at must be non-null here, since getTime is called on it directly.
        dest.writeLong(created_at.getTime());
        dest.writeString(username);
        dest.writeString(user_avatar);
        // Goes through the getter, so a null flag is written as 0 and reads back as false.
        dest.writeInt(getUserHasLiked() ? 1 : 0);
    }

    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel source) {
            return new Post(source);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    public int getId() {
        return id;
    }

    public int getUserId() {
        return user_id;
    }

    public String getImage() {
        return image;
    }

    public String getThumb() {
        return thumb;
    }

    public String getVideo() {
        return video;
    }

    public String getPlace() {
        return place;
    }

    public String getCaption() { return caption; }

    public int getLike() { return like; }
    public void setLike(int like) { this.like = like; }

    public Date getCreatedAt() { return created_at; }

    public String getUsername() { return username; }
    public String getUserAvatar() { return user_avatar; }


    /**
     * Turns a null flag into false, so callers can unbox the result without a null check.
     */
    public Boolean getUserHasLiked()
    {
        return this.user_has_like != null ? this.user_has_like : false;
    }

    public void setUserHasLike(Boolean user_has_like) { this.user_has_like = user_has_like; }

    /**
     * Compares id alone; the other fields, including like and user_has_like, may differ between
     * equal posts.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof Post && ((Post) o).id == id;
    }

    /**
     * Depends only on id, which keeps it consistent with equals; for example, id 5 gives 124.
     */
    @Override
    public int hashCode()
    {
        return 119 + id;
    }
}
