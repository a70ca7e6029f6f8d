/*
 * Reports the end of a user update as a Boolean success flag, the User object and a reason string,
 * all fixed at construction; any of them may be null.
 */
package net.solnemex.SolneMex.Events.User;

import net.solnemex.SolneMex.Models.User;

public class UpdateUserWasCompletedEvent {
    private Boolean success;
    private User user;
    private String reason;

    public UpdateUserWasCompletedEvent(Boolean success, User user, String reason) {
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
