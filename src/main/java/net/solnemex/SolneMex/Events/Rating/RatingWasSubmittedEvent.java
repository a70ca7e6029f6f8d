package net.solnemex.SolneMex.Events.Rating;

/**
 * The answer of a rating: success and the message to show.
 */
public class RatingWasSubmittedEvent {
    private Boolean success;
    private String message;

    public RatingWasSubmittedEvent(Boolean success, String message) {
        this.success = success;
        this.message = message == null ? "" : message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
