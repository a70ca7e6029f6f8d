/*
 * Reports the end of a password change as a Boolean success flag, the password string and a reason
 * string, all set once in the constructor and read through the getters.
 */
package net.solnemex.SolneMex.Events.User;

public class ChangePasswordWasCompletedEvent {
    private Boolean success;
    private String password;
    private String reason;

    public ChangePasswordWasCompletedEvent(Boolean success, String password, String reason) {
        this.success = success;
        this.password = password;
        this.reason = reason;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getPassword() {
        return password;
    }

    public String getReason() {
        return reason;
    }
}
