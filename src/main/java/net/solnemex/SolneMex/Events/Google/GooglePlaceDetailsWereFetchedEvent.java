package net.solnemex.SolneMex.Events.Google;

/**
 * The answer of a place-details call: success, the API's status word and the whole JSON body.
 */
public class GooglePlaceDetailsWereFetchedEvent {
    private Boolean status;
    private String apiStatus;
    private String data;

    public GooglePlaceDetailsWereFetchedEvent(Boolean status, String apiStatus, String data) {
        this.status = status;
        this.apiStatus = apiStatus;
        this.data = data;
    }

    public Boolean getStatus() {
        return status;
    }

    public String getApiStatus() {
        return apiStatus;
    }

    public String getData() {
        return data;
    }
}
