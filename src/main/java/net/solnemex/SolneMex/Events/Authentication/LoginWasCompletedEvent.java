package net.solnemex.SolneMex.Events.Authentication;

import net.solnemex.SolneMex.Models.User;

/**
 * The answer of a login: the user on success, else the reason (a server message or "server_error").
 */
public class LoginWasCompletedEvent {
    private Boolean success;
    private User user;
    private String reason;

    public LoginWasCompletedEvent(Boolean success, User user, String reason) {
        this.success = success;
        this.user = user;
        this.reason = reason;
    }

    public Boolean getSuccess() {
        return success;
    }

    public User getUser() {
        return user;
    }

    public String getReason() {
        return reason;
    }
}
