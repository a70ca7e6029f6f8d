/*
 * Holds the data part of an ad reply as Gson fills it: one banner, one interstitial and a list of
 * smart banners read from the JSON key smart.
 */
package net.solnemex.SolneMex.Advertising.Responses;

import java.util.List;

import net.solnemex.SolneMex.Advertising.Models.Banner;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Advertising.Models.SmartBanner;

public class AdResponse {
    private Banner banner;
    private Interstitial interstitial;
    private List<SmartBanner> smart;

    public Banner getBanner() {
        return banner;
    }
    public Interstitial getInterstitial() {
        return interstitial;
    }
    public List<SmartBanner> getSmartBanners() {
        return smart;
    }
}
