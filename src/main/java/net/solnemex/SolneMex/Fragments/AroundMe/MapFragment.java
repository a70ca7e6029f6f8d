/*
 * Shows a map with the user's position and a list of locations once location permission is held.
 * onCreateView restores the saved coordinates, locations, selection and map type. It then either
 * starts the MapView at once or asks for fine and coarse location, in which case
 * onPermissionsGranted starts it through setupMapStuff. Both paths end in getMapAsync, whose
 * onMapReady callback stores the map, applies the map type and calls setupMarkers to place the
 * markers and fit the camera once. The options menu switches between hybrid and normal types, and
 * the lifecycle callbacks toggle the my-location layer and release the map view.
 */
package net.solnemex.SolneMex.Fragments.AroundMe;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Libraries.EasyPermissions.EasyPermissions;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;

public class MapFragment extends Fragment implements EasyPermissions.PermissionCallbacks, OnMapReadyCallback {
    private GoogleMap mMap;
    private MapView mMapView;
    private Marker userMarker;
    /**
     * 0 selects the hybrid map and 1 the normal map; the value is saved and restored across
     * recreation and decides which menu item is offered.
     */
    private int currentMapType = 0;

    /**
     * Request code sent with the combined fine and coarse location request in checkPermission.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 33;
    /**
     * Set when either location permission is held or granted; while it is false,
     * onOptionsItemSelected passes map-type items to the superclass.
     */
    private Boolean hasGPSPermission = false;
    /**
     * Lets only the first of the two camera callbacks in setupMarkers fit the view. It is neither
     * saved nor reset in onDestroyView, so only a new fragment instance starts true again.
     */
    private Boolean firstLaunch = true;

    /**
     * Position of the user marker, set by whoever shows the fragment and saved across recreation;
     * both coordinates are 0.0 if never set.
     */
    public double userLatitude;
    public double userLongitude;
    /**
     * Locations to mark. setupMarkers iterates over this list, so it has to be set before
     * onMapReady runs.
     */
    public List<Location> locations;
    /**
     * The location whose id matches gets a different marker hue and has its info window opened.
     */
    public int selectedLocationId;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        setHasOptionsMenu(true);

        Support.notifyBugsnag("MapFragment", "MapFragment loaded");

        mMapView = rootView.findViewById(R.id.mapView);
        // MapView needs the host's lifecycle forwarded to it, starting here with the saved state.
        mMapView.onCreate(savedInstanceState);

        // On recreation the public fields are read back from the bundle written by
        // onSaveInstanceState, which replaces any values set on the new instance before this
        // point.
        if (savedInstanceState != null) {
            userLatitude = savedInstanceState.getDouble("userLatitude");
            userLongitude = savedInstanceState.getDouble("userLongitude");
            locations = (List<Location>) savedInstanceState.getSerializable("locations");
            selectedLocationId = savedInstanceState.getInt("selectedLocationId");
            currentMapType = savedInstanceState.getInt("currentMapType");
        }

        // When neither permission is held, checkPermission starts a request and returns false. The
        // map then stays unstarted until onPermissionsGranted calls setupMapStuff.
        Boolean hasPermission = checkPermission();

        if (hasPermission) {
            hasGPSPermission = true;

            // The map view is resumed here rather than in onResume; this block repeats
            // setupMapStuff step for step.
            mMapView.onResume();

            try {
                // Initialization failures are printed and ignored, and getMapAsync is still
                // called.
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            mMapView.getMapAsync(this);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // mMap is null until onMapReady and again after onDestroyView. setMyLocationEnabled throws
        // SecurityException when location permission is missing, and that is caught and printed.
        if (mMap != null) {
            try {
                mMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Support.notifyScreenToFirebase("maps");
        Support.notifyTUNEContentView("Around me maps", null);
    }

    @Override
    public void onStop() {
        // Turns the my-location layer off while stopped; onStart turns it back on.
        if (mMap != null) {
            try {
                mMap.setMyLocationEnabled(false);
            } catch (SecurityException e) {
                // empty
            }
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        // Clearing these makes onStart, onStop and the menu handler skip the map until a new
        // onMapReady supplies one.
        mMap = null;
        userMarker = null;

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble("userLatitude", userLatitude);
        outState.putDouble("userLongitude", userLongitude);
        // The cast throws ClassCastException unless the list object is Serializable; a null list
        // is stored as null.
        outState.putSerializable("locations", (Serializable) locations);
        outState.putInt("selectedLocationId", selectedLocationId);
        outState.putInt("currentMapType", currentMapType);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Offers the type that is not showing: type 0 (hybrid) shows the walk item, and type 1
        // (normal) shows the hybrid item.
        if (currentMapType == 0) {
            menu.findItem(R.id.mapWalk).setVisible(true);
            menu.findItem(R.id.mapHybrid).setVisible(false);
        } else {
            menu.findItem(R.id.mapWalk).setVisible(false);
            menu.findItem(R.id.mapHybrid).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without permission getMapAsync was never called, and mMap stays null until onMapReady;
        // this guard keeps the switch below from dereferencing it.
        if (!hasGPSPermission || mMap == null) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.mapHybrid:
                currentMapType = 0;
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                // Invalidating the menu reruns onPrepareOptionsMenu, which swaps the visible item
                // to match the new currentMapType.
                MainActivity.mainActivity.invalidateOptionsMenu();
                return true;
            case R.id.mapWalk:
                currentMapType = 1;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                MainActivity.mainActivity.invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Setup runs once, for the first matching permission in the list, even when both fine and
        // coarse are granted.
        for (String perm : perms) {
            if (perm.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Support.notifyBugsnag("User", "accepted ACCESS_FINE_LOCATION permission");
                // Records the grant in preferences even when only coarse location was granted.
                PreferencesManager.getInstance().setAccessFineLocationPermission(true);
                hasGPSPermission = true;
                setupMapStuff();
                break;
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Each denied location permission writes false to the same preference, so denying both
        // writes it twice; the map is not started.
        for (String perm : perms) {
            if (perm.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Support.notifyBugsnag("User", "denied ACCESS_FINE_LOCATION permission");
                PreferencesManager.getInstance().setAccessFineLocationPermission(false);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Starts with the type given by currentMapType, which may have been restored.
        mMap.setMapType(currentMapType == 1 ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);

        try {
            // A failure for lack of permission is swallowed, and the markers are still placed.
            mMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            // empty
        }

        // Uses the coordinate fields as they are at callback time, which may be restored values.
        setupMarkers(userLatitude, userLongitude);
    }

    private Boolean checkPermission() {
        Support.notifyBugsnag("AroundMeFragment", "Asking GPS permission");

        String[] accessFineLocationPermission = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Each permission is checked separately, and holding either one is enough to return true.
        boolean hasFineLocationPermission = EasyPermissions.hasPermissions(MainActivity.mainActivity, accessFineLocationPermission);

        String[] accessCoarseLocationPermission = {Manifest.permission.ACCESS_COARSE_LOCATION};
        boolean hasCoarseLocationPermission = EasyPermissions.hasPermissions(MainActivity.mainActivity, accessCoarseLocationPermission);

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (!hasFineLocationPermission && !hasCoarseLocationPermission) {
            // Asks for both permissions at once through the activity, with the rationale string
            // and MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION.
            EasyPermissions.requestPermissions(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.permission_access_fine_location), MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, permissions);

            return false;
        } else {
            return true;
        }
    }

    private void setupMarkers(double userLatitude, double userLongitude) {
        // Removing the previous user marker keeps a second onMapReady from leaving two of them.
        if (userMarker != null) {
            userMarker.remove();
        }

        LatLng userMarkerCoordinates = new LatLng(userLatitude, userLongitude);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(userMarkerCoordinates);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pegman));
        markerOptions.title(getString(R.string.map_you_are_here));
        userMarker = mMap.addMarker(markerOptions);

        // The bounds start with the user point and grow to cover every location; with an empty
        // list they shrink to that one point.
        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(userMarkerCoordinates);

        for (Location location : locations) {
            LatLng locationCoordinates = new LatLng(location.getLatitude(), location.getLongitude());

            if (location.getId() == selectedLocationId) {
                // defaultMarker takes a hue, so the selected location differs from the rest only
                // in color, and its info window opens at once.
                mMap.addMarker(new MarkerOptions().position(locationCoordinates).title(location.getName()).icon(BitmapDescriptorFactory.defaultMarker(9.0F))).showInfoWindow();
            } else {
                mMap.addMarker(new MarkerOptions().position(locationCoordinates).title(location.getName()).icon(BitmapDescriptorFactory.defaultMarker(218.0F)));
            }

            boundsBuilder.include(locationCoordinates);
        }

        // Fitting waits for these callbacks because newLatLngBounds with padding needs a map that
        // already has a size. Whichever callback fires first animates to the bounds with 50 px
        // padding and clears firstLaunch, so the other does nothing.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (firstLaunch) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50);
                    mMap.animateCamera(cameraUpdate);
                    firstLaunch = false;
                }
            }
        });

        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (firstLaunch) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50);
                    mMap.animateCamera(cameraUpdate);
                    firstLaunch = false;
                }
            }
        });
    }

    private void setupMapStuff() {
        // The same start sequence that onCreateView uses when permission is already held, here run
        // after a grant.
        mMapView.onResume();

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMapView.getMapAsync(this);
    }
}
