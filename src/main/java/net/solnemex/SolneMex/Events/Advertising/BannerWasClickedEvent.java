/*
 * Holds the Banner passed to the constructor; getBanner returns that same reference, which nothing
 * here ever replaces.
 */
package net.solnemex.SolneMex.Events.Advertising;

import net.solnemex.SolneMex.Advertising.Models.Banner;

public class BannerWasClickedEvent {

    private Banner banner;

    public BannerWasClickedEvent(Banner banner) {
        this.banner = banner;
    }

    public Banner getBanner() {
        return banner;
    }
}
