/*
 * Holds one banner ad: its link, a description, a tracker id and one image URL for each screen
 * density from mdpi to xxxhdpi.
 */
package net.solnemex.SolneMex.Advertising.Models;

public class Banner {
    private String link;
    private String description;
    private String android_banner_mdpi;
    private String android_banner_hdpi;
    private String android_banner_xhdpi;
    private String android_banner_xxhdpi;
    private String android_banner_xxxhdpi;
    /**
     * No constructor or setter in this class assigns the fields, so strings stay null and
     * tracker_id stays 0 until something outside fills them.
     */
    private int tracker_id;

    //<editor-fold desc="Getters">
    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The getters drop the android_ prefix, so getBanner_mdpi returns android_banner_mdpi.
     */
    public String getBanner_mdpi() {
        return android_banner_mdpi;
    }

    public String getBanner_hdpi() {
        return android_banner_hdpi;
    }

    public String getBanner_xhdpi() {
        return android_banner_xhdpi;
    }

    public String getBanner_xxhdpi() {
        return android_banner_xxhdpi;
    }

    public String getBanner_xxxhdpi() {
        return android_banner_xxxhdpi;
    }

    public int getTrackerId() {
        return tracker_id;
    }
    //</editor-fold>
}
