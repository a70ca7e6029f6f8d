/*
 * Gson target for a whole ad reply: a status string, an error flag and the ad data.
 */
package net.solnemex.SolneMex.Advertising.Responses;

public class FetchAdsResponse {
    private String status;
    private Boolean error;
    private AdResponse data;

    public String getStatus() { return this.status; }
    public Boolean getError() {
        return error;
    }
    public AdResponse getData() {
        return data;
    }
}
