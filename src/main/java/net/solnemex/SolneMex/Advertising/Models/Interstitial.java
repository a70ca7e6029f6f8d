/*
 * Carries one interstitial ad: id, link, city id, an optional video URL, five density-specific
 * image URLs and a tracker id. It is Parcelable so the video dialog can save it and restore it
 * when the dialog is recreated. The tracker id is the only field with a setter. The dialogs write
 * it when a fetch succeeds and read it to decide between reporting an impression and reporting a
 * click.
 */
package net.solnemex.SolneMex.Advertising.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class Interstitial implements Parcelable
{
   private int id;
   private String link;
    private int city_id;
    private String video;
    private String android_inter_mdpi;
    private String android_inter_hdpi;
    private String android_inter_xhdpi;
    private String android_inter_xxhdpi;
    private String android_inter_xxxhdpi;
    private int tracker_id;

    //<editor-fold desc="Getters">
    public int getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public int getCityId() {
        return city_id;
    }

    /**
     * An empty video string marks an image ad and gives false. A null video throws
     * NullPointerException, and the result is a boxed Boolean.
     */
    public Boolean isVideo() {
        return !video.equals("");
    }

    public String getVideo() {
        return video;
    }

    public String getInterstitial_mdpi() {
        return android_inter_mdpi;
    }

    public String getInterstitial_hdpi() {
        return android_inter_hdpi;
    }

    public String getInterstitial_xhdpi() {
        return android_inter_xhdpi;
    }

    public String getInterstitial_xxhdpi() {
        return android_inter_xxhdpi;
    }

    public String getInterstitial_xxxhdpi() {
        return android_inter_xxxhdpi;
    }

    public int getTrackerId() {
        return tracker_id;
    }
    //</editor-fold>

    public void setTrackerId(int trackerId) {
        tracker_id = trackerId;
    }

    //<editor-fold desc="Parcelable">
    public static final Creator<Interstitial> CREATOR = new Creator<Interstitial>() {
        @Override
        public Interstitial createFromParcel(Parcel source) {
            return new Interstitial(source);
        }

        @Override
        public Interstitial[] newArray(int size) {
            return new Interstitial[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The writes go in this order: id, link, city_id, video, five image URLs, tracker_id. The
        // reads in Interstitial(Parcel) must follow exactly the same order, because changing it on
        // only one side shifts every later value into the wrong field.
        dest.writeInt(id);
        dest.writeString(link);
        dest.writeInt(city_id);
        dest.writeString(video);
        dest.writeString(android_inter_mdpi);
        dest.writeString(android_inter_hdpi);
        dest.writeString(android_inter_xhdpi);
        dest.writeString(android_inter_xxhdpi);
        dest.writeString(android_inter_xxxhdpi);
        dest.writeInt(tracker_id);
    }

    /**
     * Reads the ten values back in the order writeToParcel wrote them.
     */
    protected Interstitial(Parcel in) {
        this.id = in.readInt();
        this.link = in.readString();
        this.city_id = in.readInt();
        this.video = in.readString();
        this.android_inter_mdpi = in.readString();
        this.android_inter_hdpi = in.readString();
        this.android_inter_xhdpi = in.readString();
        this.android_inter_xxhdpi = in.readString();
        this.android_inter_xxxhdpi = in.readString();
        this.tracker_id = in.readInt();
    }
    //</editor-fold>
}
