/*
 * Carries one int position given at construction, which getPosition reads back.
 */
package net.solnemex.SolneMex.Events;

public class DownloadRequestEvent {
    private int position;
    public DownloadRequestEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
