/*
 * Holds one Boolean status given to the constructor; getStatus returns it unchanged, null
 * included.
 */
package net.solnemex.SolneMex.Events.User;

public class AvatarWasDeletedEvent {
    private Boolean status;

    public AvatarWasDeletedEvent(Boolean status) {
        this.status = status;
    }

    public Boolean getStatus() {
        return status;
    }
}
