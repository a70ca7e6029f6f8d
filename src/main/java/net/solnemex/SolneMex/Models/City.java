/*
 * Stores a city as an OrmLite row in the cities table and lets it travel between Android
 * components as a Parcelable or through Java serialization. The generated city_id is the local row
 * key and is never written to a parcel, so a city rebuilt from a Parcel has city_id 0 while its id
 * and other fields survive. The flags is_active, is_coming_soon and is_free are kept as ints, and
 * the last two are exposed as Booleans by comparing with 1.
 */
package net.solnemex.SolneMex.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "cities")
public class City implements Parcelable, Serializable {

    /**
     * Local key that OrmLite fills on insert; it is independent of id and left out of
     * writeToParcel.
     */
    @DatabaseField(generatedId = true)
    private int city_id;

    /**
     * Separate from city_id; this is the value carried through parcels and returned by getId.
     */
    @DatabaseField
    private int id;

    @DatabaseField
    private String country_code;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    @DatabaseField
    private String image_url;

    @DatabaseField
    private String cover_image_url;

    /**
     * Returned raw by getIsActive as an int, unlike the coming-soon and free flags, which are
     * turned into Booleans.
     */
    @DatabaseField
    private int is_active;

    @DatabaseField
    private String lang;

    @DatabaseField
    private String share_link;

    @DatabaseField
    private String musement_link;

    /**
     * Stored as an int; getIsComingSoon treats only 1 as true, so 0, 2 or -1 all read as false.
     */
    @DatabaseField
    private int is_coming_soon;

    @DatabaseField
    private int is_free;

    public City() {
    }

    /**
     * Does not set lang or is_free, so a city built here has a null lang and isFree returns false
     * until a database load or a parcel supplies them.
     */
    public City(int id, String country_code, String name, String description, String image_url, String cover_image_url, int is_active, String share_link, String musement_link, int is_coming_soon) {
        this.id = id;
        this.country_code = country_code;
        this.name = name;
        this.description = description;
        this.image_url = image_url;
        this.cover_image_url = cover_image_url;
        this.is_active = is_active;
        this.share_link = share_link;
        this.musement_link = musement_link;
        this.is_coming_soon = is_coming_soon;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, country_code through
     * is_coming_soon, then is_free and lang last. Changing one list without the other shifts every
     * later value into the wrong field.
     */
    public City(Parcel in) {
        id = in.readInt();
        country_code = in.readString();
        name = in.readString();
        description = in.readString();
        image_url = in.readString();
        cover_image_url = in.readString();
        is_active = in.readInt();
        share_link = in.readString();
        musement_link = in.readString();
        is_coming_soon = in.readInt();
        is_free = in.readInt();
        lang = in.readString();
    }

    /**
     * No field holds a file descriptor, so there are no special content flags to report.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(country_code);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image_url);
        dest.writeString(cover_image_url);
        dest.writeInt(is_active);
        dest.writeString(share_link);
        dest.writeString(musement_link);
        dest.writeInt(is_coming_soon);
        dest.writeInt(is_free);
        dest.writeString(lang);
    }

    /**
     * Returns only the name, so views that render items through toString, such as a plain
     * ArrayAdapter, show the city name; a null name yields null.
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Lets the Android framework rebuild single cities and arrays of them from a Parcel through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>(){
        public City createFromParcel(Parcel in){
            return new City(in);
        }
        public City[] newArray(int size){
            return new City[size];
        }
    };

    public int getId()
    {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCountryCode() {
        return country_code;
    }

    public void setCountryCode(String country_code) {
        this.country_code = country_code;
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

    public String getImage() {
        return image_url;
    }

    public void setImage(String image_url) {
        this.image_url = image_url;
    }

    public String getCoverImage() {
        return cover_image_url;
    }

    public void setCoverImage(String cover_image_url) {
        this.cover_image_url = cover_image_url;
    }

    public int getIsActive() {
        return is_active;
    }

    public void setIsActive(int is_active) {
        this.is_active = is_active;
    }

    public String getLang() {
        return lang;
    }

    public String getShareLink() {
        return share_link;
    }

    public String getMusementLink() {
        return musement_link;
    }


    /**
     * Both flags count only the stored value 1 as true; 0 or any other int reads as false, and the
     * result comes back boxed.
     */
    public Boolean getIsComingSoon() { return is_coming_soon == 1; }
    public Boolean isFree() { return is_free == 1; }
}
