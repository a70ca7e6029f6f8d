/*
 * Bundles three Boolean results fixed at construction: whether app init succeeded, whether an
 * update is needed, and whether the app is backward compatible.
 */
package net.solnemex.SolneMex.Events.Application;

public class AppInitWasReceivedEvent {
    /**
     * Boxed Booleans, so each of these three may be null, and unboxing a null in a condition
     * throws NullPointerException.
     */
    private Boolean success;
    private Boolean needsUpdate;
    private Boolean isBackwardCompatible;

    public AppInitWasReceivedEvent(Boolean success, Boolean needsUpdate, Boolean isBackwardCompatible) {
        this.success = success;
        this.needsUpdate = needsUpdate;
        this.isBackwardCompatible = isBackwardCompatible;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Boolean needsUpdate() {
        return needsUpdate;
    }

    public Boolean isBackwardCompatible() {
        return isBackwardCompatible;
    }
}
