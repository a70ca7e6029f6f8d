/*
 * Gathers the result of fetching trial podcasts: a Boolean success flag, an int trial podcast id,
 * a Podcast and a list of TrialPodcast entries, all set once in the constructor and only read
 * back.
 */
package net.solnemex.SolneMex.Events.Trial;

import java.util.List;

import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Models.TrialPodcast;

public class TrialPodcastsWereFetchedEvent {
    private Boolean success;
    /**
     * Primitive int, so it always holds a number, unlike the other three fields, which can be
     * null.
     */
    private int trialPodcastId;
    private Podcast podcast;
    private List<TrialPodcast> trialPodcasts;

    public TrialPodcastsWereFetchedEvent(Boolean success, int trialPodcastId, Podcast podcast, List<TrialPodcast> trialPodcasts) {
        this.success = success;
        this.trialPodcastId = trialPodcastId;
        this.podcast = podcast;
        this.trialPodcasts = trialPodcasts;
    }

    public Boolean getSuccess() {
        return success;
    }

    public int getTrialPodcastId() {
        return trialPodcastId;
    }

    public Podcast getPodcast() {
        return podcast;
    }

    public List<TrialPodcast> getTrialPodcasts() {
        return trialPodcasts;
    }
}
