/*
 * Drives the audio-guide screens from the main screen: available cities, a city's locations with
 * sorting, partners and social rows, location details with podcasts and likes, downloading a whole
 * city, the library and deleting from it, and moving older downloads into app storage at launch.
 * downloadFlorence is the shared step of the download tests: it accepts the download dialog, runs
 * the started services and waits until no podcast is downloading and FileDownloadService has
 * stopped. Results are checked on screen and in the repositories and files the app writes.
 */
package net.solnemex.SolneMex.Fragments.Location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.solnemex.SolneMex.Activities.ImageInterstitialActivity;
import net.solnemex.SolneMex.Advertising.Events.InterstitialsForCitiesWereFetchedEvent;
import net.solnemex.SolneMex.Events.City.CityLocationsWereFetched;
import net.solnemex.SolneMex.Events.Location.LikesWereFetched;
import net.solnemex.SolneMex.Events.Podcast.ToggleLikeEvent;
import net.solnemex.SolneMex.Events.Partners.PartnersForCityWereFetchedEvent;
import net.solnemex.SolneMex.Host.MainScreenTestCase;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Models.UserDownload;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Services.FileDownloadService;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.CityNetworkManager;
import net.solnemex.SolneMex.Utils.Network.LocationNetworkManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The audio-guide jobs, each from the launcher with a logged-in user and synced content, against the
 * backend replacement.
 */
@Config(qualifiers = "h1200dp")
public class GuideJobsTest extends MainScreenTestCase {

    @Test
    public void anAvailableCityOpensItsLocationsAfterItsInterstitial() {
        openMain();
        drawer(5);
        RecyclerView cities = shown().getView().findViewById(R.id.availableCitiesRecyclerView);
        // The cities' interstitials are fetched separately; after they arrive the list holds three
        // cities, Venice labelled as available soon.
        await(InterstitialsForCitiesWereFetchedEvent.class);
        assertEquals(3, cities.getAdapter().getItemCount());
        assertTrue(screenText(rowWithText(cities, "Venice")).contains(main.getString(R.string.available_soon_label)));

        rowWithText(cities, "Rome").findViewById(R.id.mainLayout).performClick();
        // Rome has an image interstitial, which starts first, and Rome's locations show behind it.
        assertEquals(ImageInterstitialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        LocationsFragment locations = (LocationsFragment) shown();
        assertEquals("Rome", locations.city.getName());
    }

    @Test
    public void findGuidesPicksACountryThenACityOrSaysThereAreNone() {
        LocationsFragment florence;
        openMain();
        florence = openCity("Florence");
        // Florence has id 2, the city id the download and view checks use.
        assertEquals(2, florence.city.getId());

        // With the city table emptied, the screen on drawer item 1 shows its missing-cities label.
        new CityRepository().truncateTable();
        drawer(1);
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.missingCitiesLabel).getVisibility());
    }

    @Test
    public void aCitysLocationsAreSortedAndShowItsPartnersAndSocialRows() {
        openMain();
        LocationsFragment rome = openCity("Rome");
        RecyclerView rows = rome.getView().findViewById(R.id.libraryFragmentRecyclerView);
        assertTrue(screenText(rows).contains("Colosseum"));
        assertTrue(screenText(rows).contains("Pantheon"));
        // Partners arrive after the rows, so their layout is checked only once the event is in.
        await(PartnersForCityWereFetchedEvent.class);
        shown();
        assertEquals(View.VISIBLE, rome.getView().findViewById(R.id.partnersLayout).getVisibility());

        rome.getView().findViewById(R.id.sortPodcastsLayout).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Sort option 2 leaves Pantheon in the rows and drops Colosseum, so that option narrows
        // the list as well as ordering it.
        options.performItemClick(options.getChildAt(2), 2, 2);
        shown();
        assertTrue(screenText(rows).contains("Pantheon"));
        assertTrue(!screenText(rows).contains("Colosseum"));

        rome.getView().findViewById(R.id.partnersLayout).performClick();
        assertEquals("PartnersFragment", shown().getClass().getSimpleName());
        await(PartnersForCityWereFetchedEvent.class);
        shown();
        main.onBackPressed();
        shown();
        // The locations screen is looked up again through frame_container after back, rather than
        // through the rome reference.
        main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.socialLayout).performClick();
        // the city has an interstitial: the social feed opens once it is closed
        assertEquals("SocialFragment", passInterstitial().getClass().getSimpleName());
    }

    /** The whole of Florence (free) downloaded from its locations list. */
    private void downloadFlorence() {
        LocationsFragment florence = openCity("Florence");
        RecyclerView rows = florence.getView().findViewById(R.id.libraryFragmentRecyclerView);
        // The download layout is clicked only once the list has its adapter.
        until(() -> rows.getAdapter() != null);
        florence.getView().findViewById(R.id.downloadLayout).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown();
        // The download runs in started services; the wait ends when the repository shows nothing
        // downloading and the service flag is down.
        runStartedServices();
        until(() -> !new PodcastRepository().isDownloadingSomething() && !FileDownloadService.isRunning);
        shown();
    }

    @Test
    public void aLocationShowsItsPodcastsWithTheirLikesAndIsCountedAsViewed() {
        openMain();
        LocationDetailsFragment duomo = openLocationOf("Florence", "Duomo");
        String podcasts = screenText(duomo.getView().findViewById(R.id.podcastsRecyclerView));
        assertTrue(podcasts, podcasts.contains("Brunelleschi's dome"));
        assertTrue(podcasts.contains("Up the dome"));
        // A location whose podcasts are not yet downloaded shows the download box.
        assertEquals(View.VISIBLE, duomo.getView().findViewById(R.id.downloadBoxLayout).getVisibility());

        new CityNetworkManager().fetchCityLocations(2);
        await(CityLocationsWereFetched.class);
        // Refetching Florence's locations brings the view count back; after the visit the first
        // location must have at least one view.
        assertTrue(new LocationRepository().getAllLocationsByCity(2, "en", false, true).get(0).getView() >= 1);
    }

    @Test
    public void aWholeCityIsDownloadedAsAudioFilesRecordedForTheUser() {
        openMain();
        downloadFlorence();
        int userId = PreferencesManager.getInstance().getUser().getId();
        // Florence's two podcasts, ids 200 and 201, must each have a download record for the user
        // and a non-empty file at the app's storage path.
        for (int podcastId : new int[]{200, 201}) {
            Podcast podcast = new PodcastRepository().getAllPodcastsFromSet(Arrays.asList(podcastId)).get(0);
            assertTrue(new UserDownloadRepository().checkExistence(userId, podcast));
            assertTrue(new File(Support.getStoragePathForPodcast(main, podcast.getFormattedFileName())).length() > 0);
        }
        assertTrue(new PodcastRepository().hasDownloadedAllPodcastsForCity(2));
    }

    @Test
    public void theLibraryListsWhatWasDownloadedSharesItLikesItAndDeletesIt() {
        openMain();
        downloadFlorence();
        drawer(2);
        RecyclerView cities = shown().getView().findViewById(R.id.libraryPickerFragmentRecyclerView);
        rowWithText(cities, "Florence").findViewById(R.id.shareIcon).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The library share text names the city and ends with its backend link, id 2 for Florence.
        assertTrue(text, text.contains("Florence") && text.endsWith(backend.origin() + "/city/2"));
        rowWithText(cities, "Florence").findViewById(R.id.mainLayout).performClick();
        Fragment library = shown();
        assertEquals("LibraryFragment", library.getClass().getSimpleName());
        RecyclerView rows = library.getView().findViewById(R.id.libraryFragmentRecyclerView);
        until(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
        LocationDetailsFragment duomo = openLocation(rows, "Duomo");
        await(LikesWereFetched.class);
        shown();

        RecyclerView podcasts = duomo.getView().findViewById(R.id.podcastsRecyclerView);
        rowWithText(podcasts, "Up the dome").findViewById(R.id.btnLike).performClick();
        // The like toggle must succeed on the server; the count then reads 1.
        assertTrue(await(ToggleLikeEvent.class).getStatus());
        shown();
        assertEquals("1", ((TextView) rowWithText(podcasts, "Up the dome").findViewById(R.id.txtLikesCount)).getText().toString());
        // likes that arrive later redraw the rows from the list loaded with them
        new LocationNetworkManager().fetchLikesForLocation(20);
        await(LikesWereFetched.class);
        shown();
        assertEquals("1", ((TextView) rowWithText(podcasts, "Up the dome").findViewById(R.id.txtLikesCount)).getText().toString());

        // Delete all asks for confirmation; the removal runs in the started services.
        duomo.getView().findViewById(R.id.locationDetailsDownloadDeleteAll).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown();
        runStartedServices();
        int userId = PreferencesManager.getInstance().getUser().getId();
        assertFalse(new UserDownloadRepository().hasDownloadedPodcasts(userId));
        // Afterwards the user has no downloads and the SolneMex folder under filesDir empties,
        // waited on because files can still be removed after the services start.
        until(() -> new File(main.getFilesDir(), "SolneMex").list().length == 0);
    }

    @Test
    public void olderDownloadsMoveIntoTheAppsStorageAtTheStart() throws Exception {
        User user = signInAndSync();
        Podcast podcast = new PodcastRepository().getAllPodcastsFromSet(Arrays.asList(200)).get(0);
        // A download record for podcast 200 is made before launch, pointing to a file in the
        // external folder.
        new UserDownloadRepository().createUserDownload(new UserDownload(user.getId(), 200, podcast.getFormattedFileName(), "en", 0, ""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File older = new File(new File(Environment.getExternalStorageDirectory(), "SolneMex"), podcast.getFormattedFileName());
        older.getParentFile().mkdirs();
        // A real audio file is copied into the external SolneMex folder so the move has something
        // to carry.
        Files.copy(Paths.get("stubs/backend/data/files/tone_b.mp3"), older.toPath());
        // the device's storage and the permission the user gave before
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        main = launch();
        // At launch the app moves older downloads into its own storage and sets the migrated flag;
        // the test waits for the flag, then runs the services it started.
        until(() -> PreferencesManager.getInstance().getAppMigratedToLocalStorage());
        runStartedServices();
        // 2160 is the length the copied audio file must have at the podcast's path in app storage,
        // so the whole file made the move.
        assertEquals(2160, new File(Support.getStoragePathForPodcast(main, podcast.getFormattedFileName())).length());
    }
}
