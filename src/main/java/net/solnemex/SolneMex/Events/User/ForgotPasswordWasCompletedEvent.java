package net.solnemex.SolneMex.Events.User;

/**
 * The answer of a password reset: success and the message ("server_error" for an unknown failure).
 */
public class ForgotPasswordWasCompletedEvent {
    private Boolean success;
    private String message;

    public ForgotPasswordWasCompletedEvent(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
