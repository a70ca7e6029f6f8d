/*
 * Holds one smart banner ad: id, link, location id, a format string, a video URL, five
 * density-specific image URLs and a tracker id.
 */
package net.solnemex.SolneMex.Advertising.Models;

public class SmartBanner {
    private int id;
    private String link;
    private int location_id;
    private String banner_format;
    private String video;
    private String android_smart_mdpi;
    private String android_smart_hdpi;
    private String android_smart_xhdpi;
    private String android_smart_xxhdpi;
    private String android_smart_xxxhdpi;
    /**
     * Of all the fields, only tracker_id has a setter. The other fields keep whatever values were
     * filled in, or null and 0 if nothing filled them.
     */
    private int tracker_id;

    //<editor-fold desc="Getters">
    public int getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public int getLocationId() {
        return location_id;
    }

    /**
     * Returns the format as a raw string, with no check of its value.
     */
    public String getBannerFormat() {
        return banner_format;
    }

    /**
     * Returns the raw video string; unlike Interstitial.isVideo, nothing here checks whether it is
     * empty.
     */
    public String getVideo() {
        return video;
    }

    /**
     * The getters drop the android_ prefix, so getSmartBanner_mdpi returns android_smart_mdpi.
     */
    public String getSmartBanner_mdpi() {
        return android_smart_mdpi;
    }

    public String getSmartBanner_hdpi() {
        return android_smart_hdpi;
    }

    public String getSmartBanner_xhdpi() {
        return android_smart_xhdpi;
    }

    public String getSmartBanner_xxhdpi() {
        return android_smart_xxhdpi;
    }

    public String getSmartBanner_xxxhdpi() {
        return android_smart_xxxhdpi;
    }

    public int getTrackerId() {
        return tracker_id;
    }

    public void setTrackerId(int trackerId) {
        tracker_id = trackerId;
    }
    //</editor-fold>
}
