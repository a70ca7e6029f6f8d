/*
 * Bundles the ads one response can carry: one banner, one interstitial and a list of smart
 * banners.
 */
package net.solnemex.SolneMex.Advertising.Models;

import java.util.List;

public class Ad {
    private Banner banner;
    private Interstitial interstitial;
    private List<SmartBanner> smartBanners;

    /**
     * Keeps the given references as they are, with no copy or null check, so nulls reach the
     * getters unchanged.
     */
    public Ad(Banner banner, Interstitial interstitial, List<SmartBanner> smartBanners) {
        this.banner = banner;
        this.interstitial = interstitial;
        this.smartBanners = smartBanners;
    }

    public Banner getBanner() {
        return banner;
    }

    public Interstitial getInterstitial() {
        return interstitial;
    }

    public List<SmartBanner> getSmartBanners() {
        return smartBanners;
    }
}
