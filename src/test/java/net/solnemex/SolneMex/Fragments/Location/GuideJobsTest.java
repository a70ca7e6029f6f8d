package net.solnemex.SolneMex.Fragments.Location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.solnemex.SolneMex.Activities.ImageInterstitialActivity;
import net.solnemex.SolneMex.Advertising.Events.InterstitialsForCitiesWereFetchedEvent;
import net.solnemex.SolneMex.Events.City.CityLocationsWereFetched;
import net.solnemex.SolneMex.Events.Partners.PartnersForCityWereFetchedEvent;
import net.solnemex.SolneMex.Host.MainScreenTestCase;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The audio-guide jobs, each from the launcher with a logged-in user and synced content, against the
 * backend replacement.
 */
@Config(qualifiers = "h1200dp")
public class GuideJobsTest extends MainScreenTestCase {

    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screenText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    private LocationsFragment openCity(String name) {
        drawer(1);
        View picker = shown().getView();
        ((Spinner) picker.findViewById(R.id.spinnerCountries)).setSelection(0);
        shown();
        Spinner cities = picker.findViewById(R.id.spinnerCities);
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            if (cities.getAdapter().getItem(i).toString().equals(name)) {
                cities.setSelection(i - 1);
            }
        }
        Fragment locations = shown();
        assertEquals("LocationsFragment", locations.getClass().getSimpleName());
        await(CityLocationsWereFetched.class);
        shown();
        return (LocationsFragment) locations;
    }

    @Test
    public void anAvailableCityOpensItsLocationsAfterItsInterstitial() {
        openMain();
        drawer(5);
        RecyclerView cities = shown().getView().findViewById(R.id.availableCitiesRecyclerView);
        await(InterstitialsForCitiesWereFetchedEvent.class);
        assertEquals(3, cities.getAdapter().getItemCount());
        assertTrue(screenText(rowWithText(cities, "Venice")).contains(main.getString(R.string.available_soon_label)));

        rowWithText(cities, "Rome").findViewById(R.id.mainLayout).performClick();
        assertEquals(ImageInterstitialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        LocationsFragment locations = (LocationsFragment) shown();
        assertEquals("Rome", locations.city.getName());
    }

    @Test
    public void findGuidesPicksACountryThenACityOrSaysThereAreNone() {
        LocationsFragment florence;
        openMain();
        florence = openCity("Florence");
        assertEquals(2, florence.city.getId());

        new CityRepository().truncateTable();
        drawer(1);
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.missingCitiesLabel).getVisibility());
    }

    @Test
    public void aCitysLocationsAreSortedAndShowItsPartnersAndSocialRows() {
        openMain();
        LocationsFragment rome = openCity("Rome");
        RecyclerView rows = rome.getView().findViewById(R.id.libraryFragmentRecyclerView);
        until(() -> rows.getAdapter() != null);
        shown();
        assertTrue(screenText(rows).contains("Colosseum"));
        assertTrue(screenText(rows).contains("Pantheon"));
        await(PartnersForCityWereFetchedEvent.class);
        shown();
        assertEquals(View.VISIBLE, rome.getView().findViewById(R.id.partnersLayout).getVisibility());

        rome.getView().findViewById(R.id.sortPodcastsLayout).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(2), 2, 2);
        shown();
        assertTrue(screenText(rows).contains("Pantheon"));
        assertTrue(!screenText(rows).contains("Colosseum"));

        rome.getView().findViewById(R.id.partnersLayout).performClick();
        assertEquals("PartnersFragment", shown().getClass().getSimpleName());
        main.onBackPressed();
        shown();
        main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.socialLayout).performClick();
        // the city has an interstitial: the social feed opens once it is closed
        shown();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("GfStudioInterstitialImage")).dismiss();
        assertEquals("SocialFragment", shown().getClass().getSimpleName());
    }
}
