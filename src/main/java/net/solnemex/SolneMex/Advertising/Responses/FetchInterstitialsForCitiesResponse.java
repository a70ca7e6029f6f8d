/*
 * Gson target for the city interstitial reply, holding just an error flag and the interstitials
 * data.
 */
package net.solnemex.SolneMex.Advertising.Responses;

import net.solnemex.SolneMex.Advertising.Events.InterstitialsResponse;

public class FetchInterstitialsForCitiesResponse {
    private Boolean error;
    private InterstitialsResponse data;

    public Boolean getError() {
        return error;
    }
    public InterstitialsResponse getData() {
        return data;
    }
}
