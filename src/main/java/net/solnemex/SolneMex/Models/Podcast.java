/*
 * Persists a podcast as an OrmLite row in the podcasts table and moves it between components as a
 * Parcelable, through Java serialization, or as Gson JSON. The generated podcast_id is the local
 * key, and downloading, downloadId and downloadProgress hold in-app download state. Parcels carry
 * nineteen fields but not podcast_id, download_status, likes, user, rating or the download fields,
 * so a parceled copy has those at their defaults. jsonify, by contrast, includes every non-static
 * field, the download fields among them.
 */
package net.solnemex.SolneMex.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.solnemex.SolneMex.Utils.Application.PreferencesManager;

@DatabaseTable(tableName = "podcasts")
public class Podcast implements Parcelable, Serializable {

    /**
     * Local key that OrmLite fills on insert; not written to parcels.
     */
    @DatabaseField(generatedId = true)
    private int podcast_id;

    // Download status fields, not persisted
    private Boolean downloading = false;
    /**
     * -1 means no download has been assigned; setDownloadId replaces it.
     */
    private int downloadId = -1;
    private int downloadProgress = 0;

    @DatabaseField
    private int id;

    @DatabaseField
    private int location_id;

    @DatabaseField
    private String lang;

    @DatabaseField
    private String code;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    @DatabaseField
    private String image_url;

    @DatabaseField
    private String cover_image_url;

    /**
     * getFormattedFileName joins this value with the current user's id.
     */
    @DatabaseField
    private String podcast;

    @DatabaseField
    private String podcast_url;

    /**
     * Size, length and last-modified are kept as strings exactly as received; nothing here parses
     * them as numbers or dates.
     */
    @DatabaseField
    private String podcast_size;

    @DatabaseField
    private String podcast_length;

    @DatabaseField
    private String podcast_last_modified;

    @DatabaseField
    private int sort;

    @DatabaseField
    private int is_active;

    /**
     * Saved to the database but not parceled; it is set through setDownloadStatus, and this class
     * has no getter for it.
     */
    @DatabaseField
    private int download_status;

    @DatabaseField
    private int is_social;

    @DatabaseField
    private int is_free;

    /**
     * likes, user and rating are stored in the database but left out of parcels, so a parceled
     * copy has 0 likes, a null author and a rating of 0.
     */
    @DatabaseField
    private int likes;

    @DatabaseField
    private String user;

    @DatabaseField
    private float rating;

    @DatabaseField
    private String share_link;

    @DatabaseField
    private String musement_link;

    public Podcast() {
    }

    /**
     * Sets the nineteen parceled fields; likes, user, rating and download_status keep their
     * defaults.
     */
    public Podcast(int id, int location_id, String lang, String code, String name, String description, String image_url, String cover_image_url, String podcast, String podcast_url, String podcast_size, String podcast_length, String podcast_last_modified, int sort, int is_active, int is_social, int is_free, String share_link, String musement_link) {
        this.id = id;
        this.location_id = location_id;
        this.lang = lang;
        this.code = code;
        this.name = name;
        this.description = description;
        this.image_url = image_url;
        this.cover_image_url = cover_image_url;
        this.podcast = podcast;
        this.podcast_url = podcast_url;
        this.podcast_size = podcast_size;
        this.podcast_length = podcast_length;
        this.podcast_last_modified = podcast_last_modified;
        this.sort = sort;
        this.is_active = is_active;
        this.is_social = is_social;
        this.is_free = is_free;
        this.share_link = share_link;
        this.musement_link = musement_link;
    }

    /**
     * Reads the nineteen fields in the exact order writeToParcel writes them; a new field has to
     * go in at the same position in both places.
     */
    public Podcast(Parcel in) {
        id = in.readInt();
        location_id = in.readInt();
        lang = in.readString();
        code = in.readString();
        name = in.readString();
        description = in.readString();
        image_url = in.readString();
        cover_image_url = in.readString();
        podcast = in.readString();
        podcast_url = in.readString();
        podcast_size = in.readString();
        podcast_length = in.readString();
        podcast_last_modified = in.readString();
        sort = in.readInt();
        is_active = in.readInt();
        is_social = in.readInt();
        is_free = in.readInt();
        share_link = in.readString();
        musement_link = in.readString();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(location_id);
        dest.writeString(lang);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image_url);
        dest.writeString(cover_image_url);
        dest.writeString(podcast);
        dest.writeString(podcast_url);
        dest.writeString(podcast_size);
        dest.writeString(podcast_length);
        dest.writeString(podcast_last_modified);
        dest.writeInt(sort);
        dest.writeInt(is_active);
        dest.writeInt(is_social);
        dest.writeInt(is_free);
        dest.writeString(share_link);
        dest.writeString(musement_link);
    }

    /**
     * Creates a new Gson on each call and serializes every non-static field, including
     * downloading, downloadId and downloadProgress, which the database does not store.
     */
    public String jsonify() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Inverse of jsonify. Fields missing from the JSON keep the values set by the no-argument
     * constructor and field initializers, such as downloadId -1; malformed JSON makes Gson throw,
     * and a null string yields null.
     */
    public static Podcast jsonToPodcastModel(final String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Podcast.class);
    }

    /**
     * Lets the Android framework rebuild podcasts and arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<Podcast> CREATOR = new Parcelable.Creator<Podcast>(){
        public Podcast createFromParcel(Parcel in){
            return new Podcast(in);
        }
        public Podcast[] newArray(int size){
            return new Podcast[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLocationId() {
        return location_id;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return image_url;
    }

    public String getPodcast() {
        return podcast;
    }

    public String getPodcastUrl() {
        return podcast_url;
    }

    public String getPodcastLength() {
        return podcast_length;
    }

    public int getIsActive() {
        return is_active;
    }

    /**
     * Boxed, and starts as false from its initializer rather than null.
     */
    public Boolean getDownloading() { return downloading; }

    public void setDownloading(Boolean downloading) { this.downloading = downloading; }

    public void setDownloadId(int downloadId) { this.downloadId = downloadId; }

    public int getDownloadId() { return this.downloadId; }

    /**
     * Builds a per-user name by prefixing the podcast value with the user id and an underscore;
     * for example, user 42 and podcast ep1.mp3 give 42_ep1.mp3. It needs PreferencesManager to
     * hold a user, because getId is called on the result directly.
     */
    public String getFormattedFileName() {
        int userId = PreferencesManager.getInstance().getUser().getId();
        return userId + "_" + this.podcast;
    }

    public void setDownloadStatus(int download_status) { this.download_status = download_status; }

    public String getPodcastSize() { return podcast_size; }

    public int getIsSocial() { return is_social; }

    public String getPodcastLastModified() { return podcast_last_modified; }

    public void setLikes(int likes) { this.likes = likes; }

    public int getLikes() { return this.likes; }

    public String getAuthor() { return user; }

    public String getShareLink() {
        return share_link;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getMusementLink() {
        return musement_link;
    }
}
