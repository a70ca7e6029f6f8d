/*
 * Wraps the Interstitial passed at construction so it travels with a display request;
 * getInterstitial returns that same reference.
 */
package net.solnemex.SolneMex.Events.Application;

import net.solnemex.SolneMex.Advertising.Models.Interstitial;

public class InterstitialDisplayRequestedEvent {
    private Interstitial interstitial;

    public InterstitialDisplayRequestedEvent(Interstitial interstitial) {
        this.interstitial = interstitial;
    }

    public Interstitial getInterstitial() {
        return interstitial;
    }
}
