/*
 * Carries no data; the event type alone is the signal.
 */
package net.solnemex.SolneMex.Events.Trial;

public class PlayTrialPodcastEvent {
    public PlayTrialPodcastEvent() { }
}
