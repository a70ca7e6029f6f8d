/*
 * Persists a news item in the OrmLite news table and passes it between Android components as a
 * Parcelable or through Java serialization. news_id is the locally generated key and is not
 * parceled, so a parceled copy comes back with news_id 0. The Parcel constructor and writeToParcel
 * must list the same ten fields in the same order.
 */
package net.solnemex.SolneMex.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "news")
public class News implements Parcelable, Serializable {

    /**
     * Filled by OrmLite on insert and independent of id; it is not written to parcels.
     */
    @DatabaseField(generatedId = true)
    private int news_id;

    @DatabaseField
    private int id;

    @DatabaseField
    private String date;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    @DatabaseField
    private String ext_link;

    @DatabaseField
    private int sort;

    @DatabaseField
    private int is_active;

    @DatabaseField
    private String image_url;

    @DatabaseField
    private String lang;

    /**
     * Int flag behind shouldShowShareButton, where only 1 means show.
     */
    @DatabaseField
    private int show_share_button;

    public News() {
    }

    public News(int id, String date, String title, String description, String ext_link, int sort, int is_active, String image_url, String lang, int show_share_button) {
        this.id = id;
        this.date = date;
        this.title = title;
        this.description = description;
        this.ext_link = ext_link;
        this.sort = sort;
        this.is_active = is_active;
        this.image_url = image_url;
        this.lang = lang;
        this.show_share_button = show_share_button;
    }

    /**
     * Reads id, date, title, description, ext_link, sort, is_active, image_url, lang and
     * show_share_button in the order writeToParcel writes them. A mismatch shifts every following
     * value into the wrong field.
     */
    public News(Parcel in) {
        id = in.readInt();
        date = in.readString();
        title = in.readString();
        description = in.readString();
        ext_link = in.readString();
        sort = in.readInt();
        is_active = in.readInt();
        image_url = in.readString();
        lang = in.readString();
        show_share_button = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(date);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(ext_link);
        dest.writeInt(sort);
        dest.writeInt(is_active);
        dest.writeString(image_url);
        dest.writeString(lang);
        dest.writeInt(show_share_button);
    }

    /**
     * Lets the Android framework recreate News objects and arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>(){
        public News createFromParcel(Parcel in){
            return new News(in);
        }
        public News[] newArray(int size){
            return new News[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return image_url;
    }

    public int getIsActive() {
        return is_active;
    }

    /**
     * Any value other than 1, including the 0 left by the no-argument constructor, hides the
     * button.
     */
    public Boolean shouldShowShareButton() { return show_share_button == 1; }
}
