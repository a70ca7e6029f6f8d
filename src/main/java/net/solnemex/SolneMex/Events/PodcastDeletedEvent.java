/*
 * Carries the int position given at construction, which getPosition reads back.
 */
package net.solnemex.SolneMex.Events;

public class PodcastDeletedEvent {
    private int position;

    public PodcastDeletedEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
