/*
 * Pairs a Boolean success flag with the Podcast it concerns, both set once in the constructor;
 * either getter may return null.
 */
package net.solnemex.SolneMex.Events.Trial;

import net.solnemex.SolneMex.Models.Podcast;

public class TrialPodcastNotifiedEvent {
    private Boolean success;
    private Podcast podcast;

    public TrialPodcastNotifiedEvent(Boolean success, Podcast podcast) {
        this.success = success;
        this.podcast = podcast;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Podcast getPodcast() {
        return podcast;
    }
}
