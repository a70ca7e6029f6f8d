/*
 * Maps a reply whose data is a Trials object holding the free podcast's id, one Podcast and the
 * TrialPodcast list.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Models.TrialPodcast;

/**
 * The user's free podcast and the trial podcasts.
 */
public class TrialPodcastsResponse extends BaseResponse<TrialPodcastsResponse.Trials> {

    public static class Trials {
        /**
         * A primitive int, so an absent value reads as 0 rather than null.
         */
        private int free_podcast_id;
        private Podcast podcast;
        private List<TrialPodcast> trial_podcasts;

        public int getFreePodcastId() {
            return free_podcast_id;
        }

        public Podcast getPodcast() {
            return podcast;
        }

        public List<TrialPodcast> getTrialPodcasts() {
            return trial_podcasts;
        }
    }
}
