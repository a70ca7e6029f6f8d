/*
 * Holds a single Boolean status for a permission request; as a boxed value it may be null.
 */
package net.solnemex.SolneMex.Events.Permission;

public class PermissionRequestSuccessfulEvent {

    private Boolean status;

    public PermissionRequestSuccessfulEvent(Boolean status) {
        this.status = status;
    }

    public Boolean getStatus() {
        return status;
    }
}
