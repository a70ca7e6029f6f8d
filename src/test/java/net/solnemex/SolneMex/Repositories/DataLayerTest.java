/*
 * Runs the repositories against one small feed. Before each test, importFeed stores a logged-in
 * user and imports FEED; the tests then read it back through the city, location and podcast
 * queries, and once more after Support.cleanupDatabase. The feed gives each filter something to
 * drop: podcast 102 is inactive, 101 is social, and 110 has a size that is not a number.
 */
package net.solnemex.SolneMex.Repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import net.solnemex.SolneMex.Host.AppTestCase;
import net.solnemex.SolneMex.Mappings.FeedResponse;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Models.UserDownload;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Settings;
import net.solnemex.SolneMex.Utils.Application.Support;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * The feed as the sync stores it, the podcast queries the screens run on it, and the logout's clean-up.
 */
public class DataLayerTest extends AppTestCase {

    /**
     * City 1 has two locations. Pantheon (10) holds podcasts 100 (sort 2, size 1000), 101 (social,
     * sort 1, size 500) and the inactive 102. Colosseo (11) holds 110, whose size "x" is not a
     * number.
     */
    private static final String FEED = "{\"error\":false,\"server_time\":\"2026-01-02 10:00:00\",\"data\":{"
            + "\"city\":[{\"id\":1,\"country_code\":\"IT\",\"name\":\"Roma\",\"lang\":\"en\",\"is_active\":1,\"is_free\":0}],"
            + "\"category\":[{\"id\":3,\"name\":\"Churches\",\"lang\":\"en\",\"is_active\":1}],"
            + "\"location\":[{\"id\":10,\"city_id\":1,\"category_id\":3,\"name\":\"Pantheon\",\"lang\":\"en\",\"is_active\":1,\"latitude\":41.8986,\"longitude\":12.4769},"
            + "{\"id\":11,\"city_id\":1,\"category_id\":3,\"name\":\"Colosseo\",\"lang\":\"en\",\"is_active\":1,\"latitude\":41.8902,\"longitude\":12.4922}],"
            + "\"podcast\":["
            + "{\"id\":100,\"location_id\":10,\"name\":\"History\",\"lang\":\"en\",\"is_active\":1,\"is_social\":0,\"sort\":2,\"podcast_size\":\"1000\"},"
            + "{\"id\":101,\"location_id\":10,\"name\":\"Visitors\",\"lang\":\"en\",\"is_active\":1,\"is_social\":1,\"sort\":1,\"podcast_size\":\"500\"},"
            + "{\"id\":102,\"location_id\":10,\"name\":\"Retired\",\"lang\":\"en\",\"is_active\":0,\"is_social\":0,\"sort\":3,\"podcast_size\":\"9\"},"
            + "{\"id\":110,\"location_id\":11,\"name\":\"Arena\",\"lang\":\"en\",\"is_active\":1,\"is_social\":0,\"sort\":1,\"podcast_size\":\"x\"}]}}";

    private User user;

    @Before
    public void importFeed() {
        // Id 7 is the user that the download rows in the tests are recorded for, and whose
        // settings must survive the clean-up.
        user = new Gson().fromJson("{\"id\":7,\"email\":\"ada@example.org\",\"lang\":\"en\"}", User.class);
        PreferencesManager.getInstance().storeUser(user);
        PreferencesManager.getInstance().setIsLoggedIn(true);
        new UserRepository().createUser(user);
        new FeedRepository().importFeedData(new Gson().fromJson(FEED, FeedResponse.class));
    }

    @Test
    public void feedImportStoresActiveRowsOfEachKind() {
        assertEquals("Roma", new CityRepository().findCity(1).getName());
        assertEquals(2, new LocationRepository().getAllLocationsByCity(1, "en", false, true).size());
        assertTrue(new PodcastRepository().hasPodcastsAssociatedToLocation(11));
        // Only one of the two ids comes back, because podcast 102 has is_active 0.
        assertEquals(1, new PodcastRepository().getAllPodcastsFromSet(Arrays.asList(100, 102)).size());
    }

    @Test
    public void podcastQueriesFollowSocialStateSortAndDownloads() {
        PodcastRepository podcasts = new PodcastRepository();
        // With these flags 101 (sort 1) comes before 100 (sort 2), so the order follows the sort
        // field and not the id.
        List<Podcast> all = podcasts.getAllPodcastsByLocation(10, false, true);
        assertEquals(101, all.get(0).getId());
        assertEquals(100, all.get(1).getId());
        // Setting the last flag to false shrinks location 10's list to a single podcast.
        assertEquals(1, podcasts.getAllPodcastsByLocation(10, false, false).size());
        // Only 101 is social. The total checked next is 1000 + 500 from location 10, plus 0 for
        // 110's "x"; the inactive 102's size of 9 is left out, giving 1500.
        assertEquals(1, podcasts.getSocialPodcastsCountByLocation(10));
        // a size that is not a number counts as nothing
        assertEquals(1500, podcasts.getTotalSizeFromLocationSet(Arrays.asList(10, 11), false, false, true));

        // Records podcast 100 as downloaded for user 7 before every podcast of both locations is
        // marked as needing download.
        new UserDownloadRepository().createUserDownload(new UserDownload(user.getId(), 100, "History.mp3", "en", 0, ""));
        // The total that follows is 500, which is 101's size alone. Podcast 100, which already has
        // a download row, is left out of the sum.
        podcasts.setPodcastDownloadStatusForSet(Arrays.asList(10, 11), Settings.DOWNLOAD_STATUS_NEEDS_DOWNLOAD, false, true);
        assertEquals(500, podcasts.getTotalSizeFromLocationSet(Arrays.asList(10), true, false, true));
        assertTrue(podcasts.isDownloadingSomething());
        // The same location counts as not fully downloaded with the last flag true, but as fully
        // downloaded with it false, the flag that cut its list to one podcast above.
        assertFalse(podcasts.allPodcastsDownloadedForLocation(10, false, true));
        assertTrue(podcasts.allPodcastsDownloadedForLocation(10, false, false));
        // The library list of location 10 starts with 100, the podcast that has a download row.
        assertEquals(100, podcasts.getAllPodcastsByLocationForLibrary(10).get(0).getId());

        // Once every podcast has status 0, none is left to download next, so the query gives null.
        podcasts.setPodcastDownloadStatusForAll(0);
        assertNull(podcasts.getNextDownloadablePodcast());
    }

    @Test
    public void logoutCleanupEmptiesTheContentTablesAndKeepsTheLanguage() {
        // A download row is added first, so the clean-up has one to remove.
        new UserDownloadRepository().createUserDownload(new UserDownload(user.getId(), 100, "History.mp3", "en", 0, ""));
        // After the clean-up, cities, locations, podcasts, downloads and the user row are all
        // gone. The settings row of user 7 still gives the language en.
        Support.cleanupDatabase();

        assertTrue(new CityRepository().getAllCities().isEmpty());
        assertTrue(new LocationRepository().getAllLocationsByCity(1, "en", false, true).isEmpty());
        assertFalse(new PodcastRepository().hasPodcastsAssociatedToLocation(11));
        assertFalse(new UserDownloadRepository().hasDownloadedPodcasts(user.getId()));
        assertNull(new UserRepository().getUserByEmail("ada@example.org"));
        assertEquals("en", new UserSettingsRepository().getUserSettings(user.getId()).getLang());
    }
}
