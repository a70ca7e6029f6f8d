package net.solnemex.SolneMex.Events.User;

/**
 * Unlike its siblings, stores a final primitive boolean, so the status is never null or
 * reassigned.
 */
public class UserWasDeletedEvent {
    private final boolean status;

    public UserWasDeletedEvent(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }
}
