package net.solnemex.SolneMex.Events.User;

/**
 * Holds one Boolean status given to the constructor; getStatus returns it unchanged, null
 * included.
 */
public class UsernameWasUpdatedEvent {
    private Boolean status;

    public UsernameWasUpdatedEvent(Boolean status) {
        this.status = status;
    }

    public Boolean getStatus() {
        return status;
    }
}
