/*
 * Holds one Boolean status given to the constructor; getStatus returns it unchanged, null
 * included.
 */
package net.solnemex.SolneMex.Events.Social;

public class PostWasUpdatedEvent {
    private Boolean status;

    public PostWasUpdatedEvent(Boolean status) {
        this.status = status;
    }

    public Boolean getStatus() {
        return status;
    }
}
