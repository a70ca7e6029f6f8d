/*
 * Carries one Boolean outcome, set by the constructor and read through getStatus.
 */
package net.solnemex.SolneMex.Events.Social;

public class PostCreatedEvent {
    private Boolean status;

    public PostCreatedEvent(Boolean status) {
        this.status = status;
    }

    public Boolean getStatus() {
        return status;
    }
}
