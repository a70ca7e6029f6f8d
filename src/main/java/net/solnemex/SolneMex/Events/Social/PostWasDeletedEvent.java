/*
 * Holds one Boolean status given to the constructor; getStatus returns it unchanged, null
 * included.
 */
package net.solnemex.SolneMex.Events.Social;

public class PostWasDeletedEvent {
    private Boolean status;

    public PostWasDeletedEvent(Boolean status) {
        this.status = status;
    }

    public Boolean getStatus() {
        return status;
    }
}
