/*
 * Holds one Boolean error flag; hasError returns it unchanged, so callers may get null.
 */
package net.solnemex.SolneMex.Events.Application;

public class CheckUsernameAvailabilityEvent {
    private Boolean error;

    public CheckUsernameAvailabilityEvent(Boolean error) {
        this.error = error;
    }

    public Boolean hasError() {
        return error;
    }
}
