/*
 * Feed reply: data is a Feed with lists of cities, categories, locations and podcasts, while
 * server_time sits beside error, msg and data at the top level of the reply.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.Category;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;

/**
 * The feed: what changed since last_update, and the server's time to send back next.
 */
public class FeedResponse extends BaseResponse<FeedResponse.Feed> {
    /**
     * Held as text; nothing here parses it.
     */
    private String server_time;

    public String getServerTime() {
        return server_time;
    }

    public static class Feed {
        /**
         * Nothing initialises these lists, so any the reply leaves out read as null rather than
         * empty.
         */
        private List<City> city;
        private List<Category> category;
        private List<Location> location;
        private List<Podcast> podcast;

        public List<City> getCity() {
            return city;
        }

        public List<Category> getCategory() {
            return category;
        }

        public List<Location> getLocation() {
            return location;
        }

        public List<Podcast> getPodcast() {
            return podcast;
        }
    }
}
