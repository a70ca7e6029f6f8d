/*
 * Holds one int position, set by the constructor and read through getPosition.
 */
package net.solnemex.SolneMex.Events.Trial;

public class TrialPodcastDownloadEvent {
    private int position;

    public TrialPodcastDownloadEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
