/*
 * ORMLite-mapped place record that also travels between Android components as a Parcelable, with
 * every field copied one by one. It carries two ids: location_id, the generated local key, and id,
 * the record's own id. CityRepository matches id against Podcast location_id, and city_id against
 * City id. Every field has a getter and, except location_id, a setter.
 */
package net.solnemex.SolneMex.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A place of a city with its podcasts; persisted by ORMLite in the locations table and passed on as a
 * Parcelable or as Serializable.
 */
@DatabaseTable(tableName = "locations")
public class Location implements Parcelable, Serializable {

    /**
     * Generated by ORMLite on insert. There is no setter, but it is written to and read from the
     * Parcel, so a copy keeps it.
     */
    @DatabaseField(generatedId = true)
    private int location_id;

    /**
     * Matched against Podcast's location_id column in CityRepository, so podcasts link to this id
     * rather than to location_id.
     */
    @DatabaseField
    private int id;

    @DatabaseField
    private int category_id;

    /**
     * Matched against City's id in CityRepository.getAllCitiesByLocationSet.
     */
    @DatabaseField
    private int city_id;

    @DatabaseField
    private String name;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private String cover_image_url;

    @DatabaseField
    private String image_url;

    /**
     * CityRepository filters locations on lang equal to the current language and is_active equal
     * to 1.
     */
    @DatabaseField
    private String lang;

    @DatabaseField
    private int is_active;

    @DatabaseField
    private String audio_size;

    @DatabaseField
    private int sort;

    @DatabaseField
    private float rating;

    @DatabaseField
    private int download;

    @DatabaseField
    private int view;

    /**
     * share_link and musement_link may be null. writeString writes a null, and readString reads it
     * back as null.
     */
    @DatabaseField
    private String share_link;

    @DatabaseField
    private String musement_link;

    /**
     * No-argument constructor that ORMLite needs to build rows from query results.
     */
    public Location() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCategoryId() {
        return category_id;
    }

    public void setCategoryId(int category_id) {
        this.category_id = category_id;
    }

    public int getCityId() {
        return city_id;
    }

    public void setCityId(int city_id) {
        this.city_id = city_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCoverImageUrl() {
        return cover_image_url;
    }

    public void setCoverImageUrl(String cover_image_url) {
        this.cover_image_url = cover_image_url;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String image_url) {
        this.image_url = image_url;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getIsActive() {
        return is_active;
    }

    public void setIsActive(int is_active) {
        this.is_active = is_active;
    }

    public String getAudioSize() {
        return audio_size;
    }

    public void setAudioSize(String audio_size) {
        this.audio_size = audio_size;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public int getView() {
        return view;
    }

    public void setView(int view) {
        this.view = view;
    }

    public String getShareLink() {
        return share_link;
    }

    public void setShareLink(String share_link) {
        this.share_link = share_link;
    }

    public String getMusementLink() {
        return musement_link;
    }

    public void setMusementLink(String musement_link) {
        this.musement_link = musement_link;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A Parcel has no field names, so
     * any change in order or type shifts later values; for example, reading lang before image_url
     * would swap their values.
     */
    protected Location(Parcel in) {
        location_id = in.readInt();
        id = in.readInt();
        category_id = in.readInt();
        city_id = in.readInt();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        cover_image_url = in.readString();
        image_url = in.readString();
        lang = in.readString();
        is_active = in.readInt();
        audio_size = in.readString();
        sort = in.readInt();
        rating = in.readFloat();
        download = in.readInt();
        view = in.readInt();
        share_link = in.readString();
        musement_link = in.readString();
    }

    /**
     * Adding a field means writing it here and reading it in the Parcel constructor at the same
     * position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(location_id);
        dest.writeInt(id);
        dest.writeInt(category_id);
        dest.writeInt(city_id);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(cover_image_url);
        dest.writeString(image_url);
        dest.writeString(lang);
        dest.writeInt(is_active);
        dest.writeString(audio_size);
        dest.writeInt(sort);
        dest.writeFloat(rating);
        dest.writeInt(download);
        dest.writeInt(view);
        dest.writeString(share_link);
        dest.writeString(musement_link);
    }

    /**
     * 0 because the object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable. createFromParcel delegates to the protected Parcel constructor, and
     * newArray gives an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    public int getLocationId() {
        return location_id;
    }
}
