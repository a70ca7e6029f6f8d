package net.solnemex.SolneMex.Events.User;

/**
 * Holds one Boolean status given to the constructor; getStatus returns it unchanged, null
 * included.
 */
public class UserSettingsWereUpdatedEvent {
    private Boolean status;

    public UserSettingsWereUpdatedEvent(Boolean status) {
        this.status = status;
    }

    public Boolean getStatus() {
        return status;
    }
}
