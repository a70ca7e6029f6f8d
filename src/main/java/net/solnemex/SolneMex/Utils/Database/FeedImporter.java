/*
 * Loads a parsed feed response into local storage through the repositories and reports progress as
 * it goes. importStuffFromFeedResponse writes cities, categories, locations and podcasts in that
 * order. The city, location and podcast loops share one running step count, so their progress
 * events rise across the whole import, and each of those loops stops early once the shared syncing
 * flag is cleared. importNews and importNotifications are separate entry points that empty their
 * table first and then keep only active entries.
 */
package net.solnemex.SolneMex.Utils.Database;

import com.anupcowkur.reservoir.Reservoir;
import com.anupcowkur.reservoir.ReservoirClearCallback;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Events.Application.ApplicationSyncStepPerformedEvent;
import net.solnemex.SolneMex.Mappings.FeedResponse;
import net.solnemex.SolneMex.Models.ApplicationSyncStatus;
import net.solnemex.SolneMex.Models.Category;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.SolneMexNotification;
import net.solnemex.SolneMex.Models.News;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Repositories.CategoryRepository;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.FeedRepository;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Repositories.SolneMexNotificationRepository;
import net.solnemex.SolneMex.Repositories.NewsRepository;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.SyncronizerNetworkManager;

import org.greenrobot.eventbus.EventBus;

public class FeedImporter {

    /**
     * Hands the whole response to the feed repository in one call, with no progress events and no
     * per-type filtering.
     */
    public static void prioritizedImportStuffFromFeedResponse(FeedResponse feedResponse) {
        new FeedRepository().importFeedData(feedResponse);
    }

    public static void importStuffFromFeedResponse(FeedResponse feedResponse) {

        Support.notifyBugsnag("FeedImporter", "importStuffFromFeedResponse()");

        // A null list counts as zero. location is a running offset of cities plus locations, so
        // podcast steps start after both. Example: 2 cities, 3 locations and 5 podcasts give
        // citySize 2, location 5 and sum 10, so progress steps run 1–2 for cities, 3–5 for
        // locations and 6–10 for podcasts. Categories are imported but add no steps.
        int citySize = (feedResponse.getData().getCity() != null) ? feedResponse.getData().getCity().size() : 0;
        int location = ((feedResponse.getData().getLocation() != null) ? feedResponse.getData().getLocation().size() : 0) + citySize;
        int pdCasts = (feedResponse.getData().getPodcast() != null) ? feedResponse.getData().getPodcast().size() : 0;

        int sum = location + pdCasts;

        importCities(feedResponse.getData().getCity(), sum);
        importCategories(feedResponse.getData().getCategory());
        importLocations(feedResponse.getData().getLocation(), citySize, sum);
        importPodcasts(feedResponse.getData().getPodcast(), location, sum);

    }

    private static void importCities(List<City> cityList, int sum) {
        CityRepository cityRepository = new CityRepository();
        if (cityList == null) return;
        int i = 1;
        for (City city : cityList) {

            // The city is stored before the syncing flag is checked, so when syncing stops the
            // current item is still saved and the loop ends right after it.
            cityRepository.createCity(city);

            if (!SyncronizerNetworkManager.shouldKeepSyncing) {
                break;
            } else {
                // Progress is posted only during initial setup and only when sum is positive,
                // which also keeps the step calculation from getting a zero total; i advances only
                // when an event is posted.
                if (sum > 0 && PreferencesManager.getInstance().getAppNeedsInitialSetup()) {
                    ApplicationSyncStepPerformedEvent event = new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.PROGRESS_STEP);
                    event.setDoubleData(Support.calculateProgressForApplicationSyncStep(i++, sum));
                    EventBus.getDefault().post(event);
                }
            }

        }
    }

    private static void importCategories(List<Category> categoryList) {
        CategoryRepository categoryRepository = new CategoryRepository();
        if (categoryList == null) return;
        for (Category category : categoryList) {
            categoryRepository.createCategory(category);
        }
    }

    private static void importLocations(List<Location> locationList, int citySize, int sum) {
        LocationRepository locationRepository = new LocationRepository();
        if (locationList == null) return;
        int i = 1;
        for (Location location : locationList) {

            locationRepository.createLocation(location);

            if (!SyncronizerNetworkManager.shouldKeepSyncing) {
                break;
            } else {
                if (sum > 0 && PreferencesManager.getInstance().getAppNeedsInitialSetup()) {
                    ApplicationSyncStepPerformedEvent event = new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.PROGRESS_STEP);
                    // Adding citySize continues the count where the city loop left off.
                    event.setDoubleData(Support.calculateProgressForApplicationSyncStep(i++ + citySize, sum));
                    EventBus.getDefault().post(event);
                }
            }

        }
    }

    private static void importPodcasts(List<Podcast> podcastList, int location, int sum) {
        PodcastRepository podcastRepository = new PodcastRepository();
        if (podcastList == null) return;

        // When any podcasts arrive, the Reservoir cache is initialized and cleared asynchronously
        // before they are stored; the clear's result and any exception are ignored, so the import
        // goes on either way.
        if (podcastList.size() > 0) {
            try {
                Reservoir.init(MainActivity.mainActivity.getApplicationContext(), 1024 * 10);
                Reservoir.clearAsync(new ReservoirClearCallback() {
                    @Override
                    public void onSuccess() { }

                    @Override
                    public void onFailure(Exception e) { }
                });
            } catch (Exception ignored) { }
        }

        int i = 1;
        for (Podcast podcast : podcastList) {

            podcastRepository.createPodcast(podcast);

            if (!SyncronizerNetworkManager.shouldKeepSyncing) {
                break;
            } else {
                if (sum > 0 && PreferencesManager.getInstance().getAppNeedsInitialSetup()) {
                    ApplicationSyncStepPerformedEvent event = new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.PROGRESS_STEP);
                    // Offset by cities plus locations, so the last podcast reports step sum.
                    event.setDoubleData(Support.calculateProgressForApplicationSyncStep(i++ + location, sum));
                    EventBus.getDefault().post(event);
                }
            }
        }
    }

    public static void importNews(List<News> newsList) {
        NewsRepository newsRepository = new NewsRepository();
        // The table is emptied first, so afterwards it holds only this list's active entries that
        // have a non-empty image URL.
        newsRepository.truncateTable();

        for (News news : newsList) {
            if (news.getIsActive() == 1 && !news.getImageUrl().equals("") ) {
                newsRepository.createNews(news);
            }
        }
    }

    public static void importNotifications(List<SolneMexNotification> notifications) {
        SolneMexNotificationRepository solneMexNotificationRepository = new SolneMexNotificationRepository();
        // Same replace-all pattern as importNews, filtered on the active flag only.
        solneMexNotificationRepository.truncateTable();

        for (SolneMexNotification news : notifications) {
            if (news.getIsActive() == 1) {
                solneMexNotificationRepository.createNotification(news);
            }
        }
    }

}
