/*
 * Checks the around-me screen: which synced locations lie within the picked distance of the
 * device, their order, the map they open, and the empty and no-permission states. deviceAt turns
 * the shadow GPS provider on and feeds it one fix. openAroundMe optionally grants both location
 * permissions, makes ForegroundOnlyLocationService available for binding, and opens drawer item 3.
 * The position is set before the screen opens, so the first fix the screen gets is the one the
 * test chose.
 */
package net.solnemex.SolneMex.Fragments.AroundMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.travijuu.numberpicker.library.NumberPicker;

import net.solnemex.SolneMex.Events.AroundMe.GPSStatusChangedEvent;
import net.solnemex.SolneMex.Host.MainScreenTestCase;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Services.ForegroundOnlyLocationService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The around-me and map jobs, from the launcher with a logged-in user and synced content; the device's
 * position is set on the host.
 */
@Config(qualifiers = "h1200dp")
public class AroundMeJobsTest extends MainScreenTestCase {

    /** The device's GPS, on, at the given position. */
    private void deviceAt(double latitude, double longitude) {
        // The shadow location manager of the test application, where the provider state and the
        // fix are set.
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setTime(System.currentTimeMillis());
        // The fix is handed to the shadow manager, which keeps it as the provider's last known
        // location.
        shadowOf(gps).simulateLocation(position);
    }

    private Fragment openAroundMe(boolean permitted) {
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // ForegroundOnlyLocationService is made available for binding before the main screen opens
        // and asks for positions.
        boundService(ForegroundOnlyLocationService.class);
        openMain();
        drawer(3);
        return shown();
    }

    @Test
    public void theLocationsWithinTheChosenDistanceAreListedNearestFirstAndShownOnTheMap() {
        // From this position two locations are in range, Pantheon nearer than Colosseum, and the
        // Duomo is not.
        deviceAt(41.8990, 12.4770);
        Fragment aroundMe = openAroundMe(true);
        await(GPSStatusChangedEvent.class);
        RecyclerView rows = aroundMe.getView().findViewById(R.id.aroundMeFragmentRecyclerView);
        // The list fills only after a fix and the distance filter, so the test waits for an
        // adapter with two rows.
        until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        shown();
        String listed = screenText(rows);
        assertTrue(listed, listed.indexOf("Pantheon") < listed.indexOf("Colosseum"));
        assertFalse(listed.contains("Duomo"));
        // Each row shows its distance in km.
        assertTrue(listed.contains("km"));

        rowWithText(rows, "Pantheon").findViewById(R.id.mapRightSection).performClick();
        // The map section opens the map after an interstitial; it carries both listed locations
        // and preselects the tapped one, id 11.
        MapFragment map = (MapFragment) passInterstitial();
        assertEquals(2, map.locations.size());
        assertEquals(11, map.selectedLocationId);
        main.onBackPressed();
        // Back returns to around-me with a new view, so the list and picker are looked up again.
        aroundMe = shown();
        RecyclerView again = aroundMe.getView().findViewById(R.id.aroundMeFragmentRecyclerView);

        NumberPicker distance = aroundMe.getView().findViewById(R.id.pickerDistance);
        // Clicks child 0 until the value is down to 1, so that child must lower the value or the
        // loop never ends; at 1 only one location stays in range.
        while (distance.getValue() > 1) {
            distance.getChildAt(0).performClick();
        }
        shown();
        assertEquals(1, again.getAdapter().getItemCount());
    }

    @Test
    public void noPositionOrNoPlaceInRangeSaySo() {
        // No synced location is within range of this position, so the zero-results label must be
        // visible.
        deviceAt(51.5007, -0.1246);
        Fragment aroundMe = openAroundMe(true);
        await(GPSStatusChangedEvent.class);
        shown();
        assertEquals(View.VISIBLE, aroundMe.getView().findViewById(R.id.lblLocationsZeroResults).getVisibility());
    }

    @Test
    public void withoutThePermissionTheAppAsksForIt() {
        // Without granted permissions the screen requests fine location and shows the
        // unable-to-get-coordinates label meanwhile.
        Fragment aroundMe = openAroundMe(false);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(View.VISIBLE, aroundMe.getView().findViewById(R.id.lblGpsUnableToGetCoordinates).getVisibility());
    }
}
