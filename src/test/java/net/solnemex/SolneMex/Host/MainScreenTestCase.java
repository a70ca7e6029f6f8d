package net.solnemex.SolneMex.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.Drawer;
import com.yalantis.ucrop.UCrop;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Events.City.CityLocationsWereFetched;
import net.solnemex.SolneMex.Events.Location.LikesWereFetched;
import net.solnemex.SolneMex.Fragments.Location.LocationDetailsFragment;
import net.solnemex.SolneMex.Fragments.Location.LocationsFragment;
import net.solnemex.SolneMex.R;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The main screen as a logged-in user reaches it from the launcher, and the ways a user acts on it.
 */
public abstract class MainScreenTestCase extends AppTestCase {

    protected MainActivity main;

    /** The demo user logged in, the content synced, the main screen opened from the launcher. */
    protected MainActivity openMain() {
        signInAndSync();
        main = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** The main screen turned, as Android recreates it with its saved state. */
    protected Fragment turn() {
        main = (MainActivity) opened.recreate().get();
        return shown();
    }

    /** The screen in the main container, once the app's clock has run on and its answers are in. */
    protected Fragment shown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** A tap on the drawer's item. */
    protected void drawer(long item) {
        Drawer drawer = ReflectionHelpers.getField(main, "menuDrawer");
        drawer.setSelection(item, true);
    }

    protected static void type(View screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The activity the main screen started for the request code. */
    protected Intent startedFor(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        while (started.requestCode != requestCode) {
            started = shadowOf(main).getNextStartedActivityForResult();
        }
        return started.intent;
    }

    protected static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screenText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    /** A tap that opens the file picker, answered as the user picks a photo (233) and the cropper crops it. */
    protected void pickAndCropPhoto(View pickButton) throws IOException {
        File photo = new File(main.getFilesDir(), "photo.png");
        Files.copy(Paths.get("stubs/backend/data/files/location.png"), photo.toPath());
        pickButton.performClick();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        shadowOf(main).receiveResult(startedFor(233), Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
        // what the cropper writes, and answers
        Intent crop = startedFor(UCrop.REQUEST_CROP);
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Files.copy(photo.toPath(), Paths.get(cropped.getPath()));
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
    }

    /** A city opened as a user finds its guides: country, then city. */
    protected LocationsFragment openCity(String name) {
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
        RecyclerView rows = locations.getView().findViewById(R.id.libraryFragmentRecyclerView);
        until(() -> rows.getAdapter() != null);
        shown();
        return (LocationsFragment) locations;
    }

    /** A location of a city opened from its list, its podcasts' likes fetched. */
    protected LocationDetailsFragment openLocationOf(String city, String location) {
        LocationDetailsFragment details = openLocation(openCity(city).getView().findViewById(R.id.libraryFragmentRecyclerView), location);
        await(LikesWereFetched.class);
        shown();
        return details;
    }

    /** Closes the interstitial a screen shows before it goes on, as a user would. */
    protected Fragment passInterstitial() {
        shown();
        Fragment interstitial = main.getSupportFragmentManager().findFragmentByTag("GfStudioInterstitialImage");
        if (interstitial != null) {
            ((DialogFragment) interstitial).dismiss();
        }
        return shown();
    }

    protected LocationDetailsFragment openLocation(RecyclerView rows, String name) {
        rowWithText(rows, name).findViewById(R.id.locationLayout).performClick();
        Fragment details = passInterstitial();
        assertEquals("LocationDetailsFragment", details.getClass().getSimpleName());
        return (LocationDetailsFragment) details;
    }
}
