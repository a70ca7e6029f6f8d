/*
 * Carries one int location id chosen for the map request; as a primitive it is never null.
 */
package net.solnemex.SolneMex.Events.AroundMe;

public class MapRequestedEvent {
    private int selectedLocationid;

    public MapRequestedEvent(int selectedLocationid) {
        this.selectedLocationid = selectedLocationid;
    }

    public int getSelectedLocationid() {
        return selectedLocationid;
    }
}
