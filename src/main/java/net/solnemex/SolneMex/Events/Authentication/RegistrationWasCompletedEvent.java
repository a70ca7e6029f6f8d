/*
 * Reports a registration outcome as a success flag, the resulting User and a reason string, all
 * set once in the constructor.
 */
package net.solnemex.SolneMex.Events.Authentication;

import net.solnemex.SolneMex.Models.User;

public class RegistrationWasCompletedEvent {

    private Boolean success;

    private User user;

    /**
     * Free-form text stored as given; nothing here requires it to be set for either success or
     * failure.
     */
    private String reason;

    public RegistrationWasCompletedEvent(Boolean success, User user, String reason) {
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
