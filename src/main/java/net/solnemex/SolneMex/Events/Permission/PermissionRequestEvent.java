/*
 * Carries one permission name string, set in the constructor and returned as is by getPermission.
 */
package net.solnemex.SolneMex.Events.Permission;

public class PermissionRequestEvent {
    private String permission;


    public PermissionRequestEvent(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
