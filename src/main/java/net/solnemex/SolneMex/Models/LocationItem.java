/*
 * Wraps one entry of a location list: an int type code, a Location, a SmartBanner, two boxed
 * social flags and the latitude and longitude passed in at construction. All values are fixed once
 * built except the banner, which can be attached or replaced later.
 */
package net.solnemex.SolneMex.Models;

import net.solnemex.SolneMex.Advertising.Models.SmartBanner;

public class LocationItem
{
    private int type;
    private Location location;
    private SmartBanner smartBanner;
    private Boolean isSocialFlag;
    private Boolean skipSocialFlag;
    private double currentLatitude;
    private double currentLongitude;

    public LocationItem(int type, Location location, SmartBanner smartBanner, Boolean isSocialFlag, Boolean skipSocialFlag, double currentLatitude, double currentLongitude)
    {
        this.type = type;
        this.location = location;
        this.smartBanner = smartBanner;
        this.isSocialFlag = isSocialFlag;
        this.skipSocialFlag = skipSocialFlag;
        this.currentLatitude = currentLatitude;
        this.currentLongitude = currentLongitude;
    }

    public int getType() { return type; }
    public Location getLocation() { return location; }
    public SmartBanner getSmartBanner() { return smartBanner; }
    /**
     * The only mutator, so a banner can be set on an item that already exists without rebuilding
     * it.
     */
    public void setSmartBanner(SmartBanner smartBanner) { this.smartBanner = smartBanner; }
    public Boolean getSocialFlag() { return isSocialFlag; }
    public Boolean getSkipSocialFlag() { return skipSocialFlag; }
    public double getCurrentLatitude() { return currentLatitude; }
    public double getCurrentLongitude() { return currentLongitude; }
}
