/*
 * Shows the stored locations within a user-chosen radius of the device's current position, nearest
 * first, and opens a map for a selected one. onStart checks location permission and binds
 * ForegroundOnlyLocationService, which starts location updates once connected. The service's local
 * broadcasts reach ForegroundOnlyBroadcastReceiver while the fragment is resumed, and it reposts
 * each fix as a GPSStatusChangedEvent on EventBus. onGPSStatusChanged stores the fix, and
 * updateLocation and setupView query the repository, filter and sort by Haversine distance, and
 * fill the RecyclerView. The distance picker reruns setupView, and a MapRequestedEvent opens
 * MapFragment, after an interstitial when one is available.
 */
package net.solnemex.SolneMex.Fragments.AroundMe;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.travijuu.numberpicker.library.Enums.ActionEnum;
import com.travijuu.numberpicker.library.Interface.ValueChangedListener;
import com.travijuu.numberpicker.library.NumberPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Adapters.Locations.LocationsAdapter;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.Fragments.GfStudioInterstitialImageDialog;
import net.solnemex.SolneMex.Advertising.GfStudioInterstitialDelegateInterface;
import net.solnemex.SolneMex.Events.AroundMe.GPSStatusChangedEvent;
import net.solnemex.SolneMex.Events.AroundMe.MapRequestedEvent;
import net.solnemex.SolneMex.Items.DistanceLocation;
import net.solnemex.SolneMex.Libraries.EasyPermissions.EasyPermissions;
import net.solnemex.SolneMex.Libraries.Haversine;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.LocationItem;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Services.ForegroundOnlyLocationService;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Listens to app bar offsets to collapse the header, and receives permission results forwarded
 * through EasyPermissions.
 */
public class AroundMeFragment extends Fragment
        implements AppBarLayout.OnOffsetChangedListener, EasyPermissions.PermissionCallbacks {

    /**
     * Scroll percentage at or above which the header texts shrink away and the logo moves into the
     * toolbar.
     */
    private static final int PERCENTAGE_TO_SHOW_IMAGE = 20;
    /**
     * Total scroll range of the app bar, read lazily on the first offset callback; 0 means it has
     * not been read yet.
     */
    private int maxParallaxScrollSize;
    private boolean isHeaderImageHidden;
    /**
     * Logo Y position captured just before it is first moved, so it can be restored; 0 means not
     * yet captured.
     */
    private float originalLogoPosition;
    private ImageView toolbarLogo;

    private TextView txtDescriptionHeader;
    private TextView txtDescriptionContent;
    private TextView lblGpsUnableToGetCoordinates;
    private NumberPicker pickerDistance;

    private ProgressBar aroundMeFragmentPreloader;
    private RecyclerView locationsRecyclerView;
    private TextView lblLocationsZeroResults;
    private TextView lblAroundMeHint;
    private LinearLayoutManager recyclerViewLayoutManager;
    /**
     * Locations inside the radius, sorted by distance; handed to MapFragment, and null until
     * setupView has run with a fix.
     */
    private List<Location> locations;

    private List<LocationItem> adapterItems;
    private LocationsAdapter locationsAdapter;
    private ImageView imgBannerContainer;

    /**
     * Radius in the user's unit (km or mi), matching the picker's initial value of 10; converted
     * to km only inside setupView.
     */
    private int requestedDistance = 10;
    /**
     * A value of 0 here means no fix yet; setupView does nothing while either coordinate is 0.
     */
    private double currentLatitude = 0;
    private double currentLongitude = 0;
    /**
     * True when the user's unit preference is "mi"; picker values are then converted to km before
     * querying and filtering.
     */
    private Boolean needsMilesConversion = false;
    /**
     * Set when a picker change starts a refresh and cleared at the end of setupView, so further
     * picker changes are ignored meanwhile.
     */
    Boolean isRefreshing = false;
    /**
     * Set by updateLocation when no fix is stored, which makes the picker listener ignore changes.
     */
    Boolean gpsOffline  = false;
    Boolean hasGPSPermission  = false;

    /**
     * This becomes true only in onServiceConnected, not when bindService is called. onStop relies
     * on it to decide whether to unsubscribe.
     */
    private boolean foregroundOnlyLocationServiceBound = false;
    /**
     * Set as soon as bindService is called, so onStop unbinds even when onServiceConnected has not
     * arrived yet.
     */
    private boolean foregroundOnlyLocationServiceBindRequested = false;
    /**
     * Last valid fix from the service; created on first valid event and only updated for non-zero
     * coordinates.
     */
    private android.location.Location mLastLocation;
    private ForegroundOnlyLocationService foregroundOnlyLocationService = null;
    private ForegroundOnlyBroadcastReceiver foregroundOnlyBroadcastReceiver = null;

    /**
     * Request code passed to EasyPermissions when both location permissions are requested.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 11;

    public static AroundMeFragment newInstance() {
        return new AroundMeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_around_me, container, false);
        Support.notifyBugsnag("AroundMeFragment", "AroundMeFragment loaded");

        // Created with each view; registered in onResume and unregistered in onPause.
        foregroundOnlyBroadcastReceiver = new ForegroundOnlyBroadcastReceiver();

        // Setup toolbar
        Toolbar toolbar = view.findViewById(R.id.aroundMeFragmentToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation goes through MainActivity's static instance rather than this
                // fragment's host activity.
                MainActivity.mainActivity.onBackPressed();
            }
        });

        // Bind views
        this.toolbarLogo = view.findViewById(R.id.toolbarLogo);
        this.txtDescriptionHeader = view.findViewById(R.id.txtDescriptionHeader);
        this.txtDescriptionContent = view.findViewById(R.id.txtDescriptionContent);
        this.aroundMeFragmentPreloader = view.findViewById(R.id.aroundMeFragmentPreloader);
        this.locationsRecyclerView = view.findViewById(R.id.aroundMeFragmentRecyclerView);
        this.lblGpsUnableToGetCoordinates = view.findViewById(R.id.lblGpsUnableToGetCoordinates);
        this.lblLocationsZeroResults = view.findViewById(R.id.lblLocationsZeroResults);
        this.lblAroundMeHint = view.findViewById(R.id.lblAroundMeHint);
        this.pickerDistance = view.findViewById(R.id.pickerDistance);
        this.imgBannerContainer       = view.findViewById(R.id.imgBannerContainer);

        // Unit is read once per view creation, so a unit change applies only after the view is
        // recreated.
        this.needsMilesConversion = PreferencesManager.getInstance().getUser().getUnit().equals("mi");

        AppBarLayout appBarLayout = view.findViewById(R.id.aroundMeFragmentAppBarLayout);
        appBarLayout.addOnOffsetChangedListener(this);

        // Show the description matching the user's distance unit
        if (needsMilesConversion) {
            txtDescriptionContent.setText(getString(R.string.around_me_distance_mi));
        } else {
            txtDescriptionContent.setText(getString(R.string.around_me_distance_km));
        }

        this.pickerDistance.setMax(25);
        // Initial value matches requestedDistance's default, so the first query uses the shown
        // value.
        this.pickerDistance.setValue(10);
        this.pickerDistance.setValueChangedListener(new ValueChangedListener() {
            @Override
            public void valueChanged(int value, ActionEnum action) {
                // Ignore changes while refreshing or without a usable GPS
                if (!isRefreshing && !gpsOffline && hasGPSPermission) {
                    // The new value is kept in the user's unit; setupView converts it to km when
                    // needed.
                    requestedDistance = value;
                    isRefreshing = true;
                    AroundMeFragment.this.setupView();
                }
            }
        });

        // Check if gps is active
        FragmentActivity activity = getActivity();

        if (activity != null) {

            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            // Only the GPS provider is checked; a missing LocationManager skips the alert.
            if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Modal alert
                this.showGPSActivationAlert();
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Toggle to toolbar
        MainActivity.mainActivity.toggleMainToolbarVisibility();

        // If neither location permission is held, checkPermission requests them and the flow
        // continues in onPermissionsGranted.
        if (checkPermission()) {
            this.hasGPSPermission = true;
            bindToService();

        } else {
            this.toggleUnableToGetCoordinates(true);
            this.toggleAroundMePreloader(false);
        }

        // Register to eventbus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context != null) {
            // The action string must match the one the service broadcasts, or no fixes reach this
            // fragment.
            LocalBroadcastManager.getInstance(context).registerReceiver(foregroundOnlyBroadcastReceiver,
                    new IntentFilter("net.solnemex.SolneMex.action.FOREGROUND_ONLY_LOCATION_BROADCAST"));
        }

        Support.notifyScreenToFirebase("around_me");
        Support.notifyTUNEContentView("Around me", null);

        Advertiser.with(imgBannerContainer).init("view_around_me");
    }

    @Override
    public void onPause() {

        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(foregroundOnlyBroadcastReceiver);
        }
        super.onPause();
    }

    @Override
    public void onStop() {

        // Toggle to main toolbar
        MainActivity.mainActivity.toggleMainToolbarVisibility();

        // Unregister from eventbus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // The service reference exists only after onServiceConnected, so updates are stopped only
        // in that case.
        if (foregroundOnlyLocationServiceBound) {
            foregroundOnlyLocationService.unsubscribeToLocationUpdates();
        }
        // Unbinds when a bind was requested; the flags are reset only when a context is available.
        if (foregroundOnlyLocationServiceBindRequested) {
            Context context = getContext();
            if (context != null) {
                context.unbindService(foregroundOnlyServiceConnection);
                foregroundOnlyLocationServiceBound = false;
                foregroundOnlyLocationServiceBindRequested = false;
            }
        }
        super.onStop();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // Determine maxParallaxScrollSize lazily
        if (maxParallaxScrollSize == 0) {
            // Read on the first callback, when the app bar has been laid out and its scroll range
            // is known.
            maxParallaxScrollSize = appBarLayout.getTotalScrollRange();
        }

        // Integer percentage of the scroll range; e.g. offset -60 with range 200 gives 60*100/200
        // = 30, which is at least 20, so the header hides.
        int percentage = (Math.abs(offset)) * 100 / maxParallaxScrollSize;

        // The hidden flag makes the animations start once per crossing instead of on every offset
        // callback.
        if (percentage >= PERCENTAGE_TO_SHOW_IMAGE && !isHeaderImageHidden) {
            // Hide fullscreen version
            isHeaderImageHidden = true;
            ViewCompat.animate(this.txtDescriptionHeader).scaleY(0).scaleX(0).start();
            ViewCompat.animate(this.txtDescriptionContent).scaleY(0).scaleX(0).start();

            // Replace logo
            if (originalLogoPosition == 0) {
                // Captured once, before the first move, so the restore below returns the logo to
                // its layout position.
                originalLogoPosition = this.toolbarLogo.getY();
            }
            // Logo moves to 40 pixels below the scroll range.
            ViewCompat.animate(this.toolbarLogo).y(maxParallaxScrollSize + 40).start();
        }

        // Reverse of the hide branch, run once when the percentage drops back under the threshold.
        if (percentage < PERCENTAGE_TO_SHOW_IMAGE && isHeaderImageHidden) {
            // Show fullscreen version
            isHeaderImageHidden = false;
            ViewCompat.animate(this.txtDescriptionHeader).scaleY(1).scaleX(1).start();
            ViewCompat.animate(this.txtDescriptionContent).scaleY(1).scaleX(1).start();

            // Replace logo
            ViewCompat.animate(this.toolbarLogo).y(originalLogoPosition).start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied
        // below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        for (String permission : perms) {
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // User has access to the location- it's safe to proceed with normal app logic
                Support.notifyBugsnag("User", "accepted ACCESS_FINE_LOCATION permission");
                PreferencesManager.getInstance().setAccessFineLocationPermission(true);
                // Switches from the "unable to get coordinates" state to the preloader; results
                // arrive later through the service broadcast.
                this.hasGPSPermission = true;
                this.toggleUnableToGetCoordinates(false);
                this.toggleAroundMePreloader(true);
                this.bindToService();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        for (String permission : perms) {
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Support.notifyBugsnag("User", "denied ACCESS_FINE_LOCATION permission");
                // Only records the denial; the error label shown in onStart stays visible.
                PreferencesManager.getInstance().setAccessFineLocationPermission(false);
            }
        }
    }

    @Subscribe
    public void onGPSStatusChanged(GPSStatusChangedEvent event) {

        // Events with the inactive flag are ignored; the broadcast receiver below posts only
        // active events.
        if (event.getActive()) {
            try {
                // Check if valid coordinates are received
                if (event.getLatitude() != 0 && event.getLongitude() != 0) {

                    if (mLastLocation == null) {
                        // The provider name is left empty; only the coordinates of this object are
                        // used.
                        mLastLocation = new android.location.Location("");
                    }

                    mLastLocation.setLatitude(event.getLatitude());
                    mLastLocation.setLongitude(event.getLongitude());
                }

                // Show results
                this.updateLocation();
            } catch (Exception e) {
                // Ignored on purpose
            }
        }
    }

    @Subscribe
    public void onMapRequestedEvent(MapRequestedEvent event) {

        // With an interstitial available, the map opens only after the ad dialog is dismissed;
        // otherwise it opens at once.
        if (Advertiser.hasInterstitial()) {
            // Show modal banner
            final GfStudioInterstitialImageDialog removeAdPlaceholder = GfStudioInterstitialImageDialog.newInstance(new GfStudioInterstitialDelegateInterface() {
                @Override
                public void onDismiss() {
                    loadMapFragment(event.getSelectedLocationid());
                }
            });

            removeAdPlaceholder.interstitial = Advertiser.getInterstitial();
            removeAdPlaceholder.show(MainActivity.mainActivity.getSupportFragmentManager(), "GfStudioInterstitialImage");
        } else {

            this.loadMapFragment(event.getSelectedLocationid());
        }
    }

    /**********************************************************************************************/
    /************************************** Private methods ***************************************/
    /**********************************************************************************************/

    private void bindToService() {
        // Bind to the location service
        Context context = getContext();
        if (context != null) {
            // BIND_AUTO_CREATE starts the service if needed; the connection is reported
            // asynchronously to foregroundOnlyServiceConnection.
            context.bindService(new Intent(getContext(), ForegroundOnlyLocationService.class), foregroundOnlyServiceConnection, Context.BIND_AUTO_CREATE);
            foregroundOnlyLocationServiceBindRequested = true;
        }
    }

    // Monitors the state of the connection to the service.
    private final ServiceConnection foregroundOnlyServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's LocalBinder, which requires the service to run
            // in the same process.
            ForegroundOnlyLocationService.LocalBinder binder = (ForegroundOnlyLocationService.LocalBinder) service;
            foregroundOnlyLocationService = binder.getService();
            foregroundOnlyLocationServiceBound = true;
            // Updates start only after the connection exists; fixes come back through the local
            // broadcast, not this callback.
            foregroundOnlyLocationService.subscribeToLocationUpdates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference and flag keeps onStop from calling into a disconnected
            // service.
            foregroundOnlyLocationService = null;
            foregroundOnlyLocationServiceBound = false;
        }
    };

    /**
     * Copies the stored fix into the current coordinates and redraws the list, or shows the GPS
     * error when no fix exists.
     */
    private void updateLocation() {

        if (mLastLocation != null) {
            currentLatitude = mLastLocation.getLatitude();
            currentLongitude = mLastLocation.getLongitude();
            this.gpsOffline = false;

            // Populate view
            this.setupView();

        } else {
            // Show no gps error
            this.toggleAroundMePreloader(false);
            this.toggleUnableToGetCoordinates(true);
            this.gpsOffline = true;
        }
    }

    /**
     * Rebuilds the list for the current coordinates and radius: query by estimated area, exact
     * Haversine filter, sort by distance, then show either the list or the zero-results message.
     */
    private void setupView() {

        // Exit if activity is not available
        if (this.getActivity() == null) {
            return;
        }

        // Without a fix nothing changes, and isRefreshing is left as it was.
        if (currentLatitude != 0 && currentLongitude != 0) {

            int requestedDistanceInKm = requestedDistance;
            if (this.needsMilesConversion) {
                // The query and filter work in km, so a miles radius is converted first.
                requestedDistanceInKm = Support.convertMiToKm(requestedDistance);
            }

            // Fetch locations within an estimated coordinates area first
            List<Location> locationList = new LocationRepository().getAroundMeLocations(Support.estimateAroundMeArea(currentLatitude, currentLongitude, requestedDistanceInKm));

            // Keep locations within the requested distance
            List<Location> locationsInRadius = new ArrayList<>();
            // Each DistanceLocation keeps a distance and the index of its location in
            // locationsInRadius, so the sort can reorder indexes.
            List<DistanceLocation> locationsWithDistance = new ArrayList<>();
            int counter = 0;
            for (Location location : locationList) {
                // The area query gives a rough candidate set; this exact distance decides
                // membership against the km radius.
                double distance = Haversine.distance(currentLatitude, currentLongitude, location.getLatitude(), location.getLongitude());
                if (distance <= requestedDistanceInKm) {
                    locationsInRadius.add(location);
                    // counter counts only kept locations, so it is the index of this location in
                    // locationsInRadius, not in locationList.
                    locationsWithDistance.add(new DistanceLocation(distance, counter));
                    counter++;
                }
            }

            // Sort locations by distance
            Collections.sort(locationsWithDistance, new Comparator<DistanceLocation>() {

                @Override
                public int compare(DistanceLocation d1, DistanceLocation d2) {
                    // Ascending by distance; Collections.sort is stable, so equal distances keep
                    // their query order.
                    return Double.compare(d1.getDistance(), d2.getDistance());
                }
            });

            // Inject sorted objects into original list
            this.locations = new ArrayList<>();
            for (DistanceLocation distanceLocation : locationsWithDistance) {
                // Example: distances [5, 2, 8] at positions 0, 1, 2 sort to positions [1, 0, 2],
                // giving the 2, 5 and 8 km locations in that order.
                this.locations.add(locationsInRadius.get(distanceLocation.getPosition()));
            }

            if (this.locations.size() > 0) {

                this.locationsRecyclerView.setHasFixedSize(true);
                this.locationsRecyclerView.setNestedScrollingEnabled(false);

                // A new layout manager and adapter are created on every refresh instead of
                // updating the existing ones.
                this.recyclerViewLayoutManager = new LinearLayoutManager(MainActivity.mainActivity);
                this.recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                this.locationsRecyclerView.setLayoutManager(recyclerViewLayoutManager);

                // Generate adapter items
                this.adapterItems = new ArrayList<>();
                for (Location location : this.locations) {
                    // Each item carries the location and the current coordinates; the remaining
                    // arguments are fixed for this screen.
                    LocationItem item = new LocationItem(
                            2,
                            location,
                            null,
                            false,
                            true,
                            currentLatitude,
                            currentLongitude
                    );
                    this.adapterItems.add(item);
                }

                // Populate adapter
                locationsAdapter = new LocationsAdapter(this.adapterItems, Glide.with(this));
                this.locationsRecyclerView.setAdapter(locationsAdapter);

                // Hide preloader and no results text
                this.toggleAroundMePreloader(false);
                this.toggleUnableToGetCoordinates(false);
                this.toggleZeroResultVisibility(false);

                // Update adapter
                locationsAdapter.notifyDataSetChanged();

            } else {

                // Clear recyclerview
                if (this.locationsAdapter != null) {
                    // Removes results from an earlier refresh; with no adapter set yet there is
                    // nothing to clear.
                    this.locationsRecyclerView.setAdapter(null);
                }

                // Get formatted zero results string
                if (this.needsMilesConversion) {
                    // The message shows the radius in the user's unit, not the converted km value.
                    this.lblLocationsZeroResults.setText(String.format(getResources().getString(R.string.locations_zero_results_mi), requestedDistance));
                } else {
                    this.lblLocationsZeroResults.setText(String.format(getResources().getString(R.string.locations_zero_results_km), requestedDistance));
                }

                // Show no locations message
                this.toggleAroundMePreloader(false);
                this.toggleUnableToGetCoordinates(false);
                this.toggleZeroResultVisibility(true);
            }

            // Lets the picker start a new refresh again.
            this.isRefreshing = false;
        }
    }

    /**
     * Non-cancelable dialog: the positive button opens the system location settings, the negative
     * one just closes it.
     */
    private void showGPSActivationAlert() {
        // Enable gps services alert
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);
        builder.setMessage(getString(R.string.gps_off_modal_alert))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.gps_off_modal_alert_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getString(R.string.gps_off_modal_alert_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true when either location permission is held; otherwise requests both at once and
     * returns false, with the outcome arriving in onPermissionsGranted or onPermissionsDenied.
     */
    private Boolean checkPermission() {

        Support.notifyBugsnag("AroundMeFragment", "Asking GPS permission");

        String[] perms0 = {Manifest.permission.ACCESS_FINE_LOCATION};
        // True when fine location is already granted.
        boolean needsFineLocationPermission = EasyPermissions.hasPermissions(MainActivity.mainActivity, perms0);

        String[] perms1 = {Manifest.permission.ACCESS_COARSE_LOCATION};
        boolean needsCoarseLocationPermission = EasyPermissions.hasPermissions(MainActivity.mainActivity, perms1);

        String[] perms2 = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // Check if any location permission is granted
        if (!needsFineLocationPermission && !needsCoarseLocationPermission) {

            // Request location permissions
            EasyPermissions.requestPermissions(
                    MainActivity.mainActivity,
                    MainActivity.mainActivity.getString(R.string.permission_access_fine_location),
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
                    perms2);

            return false;
        }

        return true;
    }

    /**
     * Passes the current coordinates, the sorted locations and the chosen id to MapFragment
     * through its fields, then loads it through MainActivity.
     */
    private void loadMapFragment(int selectedLocationId) {

        MapFragment mapFragment = new MapFragment();
        mapFragment.userLatitude = this.currentLatitude;
        mapFragment.userLongitude = this.currentLongitude;
        mapFragment.locations = this.locations;
        mapFragment.selectedLocationId = selectedLocationId;
        MainActivity.mainActivity.loadFragment(mapFragment, true, "MapFragment");
    }

    /**
     * The zero-results label and the hint are always shown or hidden together.
     */
    private void toggleZeroResultVisibility(Boolean isVisible) {
        if (isVisible) {
            this.lblLocationsZeroResults.setVisibility(View.VISIBLE);
            this.lblAroundMeHint.setVisibility(View.VISIBLE);
        } else {
            this.lblLocationsZeroResults.setVisibility(View.GONE);
            this.lblAroundMeHint.setVisibility(View.GONE);
        }
    }

    private void toggleUnableToGetCoordinates(Boolean isVisible) {
        if (isVisible) {
            this.lblGpsUnableToGetCoordinates.setVisibility(View.VISIBLE);
        } else {
            this.lblGpsUnableToGetCoordinates.setVisibility(View.GONE);
        }
    }

    private void toggleAroundMePreloader(Boolean isVisible) {
        if (isVisible) {
            this.aroundMeFragmentPreloader.setVisibility(View.VISIBLE);
        } else {
            this.aroundMeFragmentPreloader.setVisibility(View.GONE);
        }
    }

    /**********************************************************************************************/
    /******************************************* Other ********************************************/
    /**********************************************************************************************/

    /**
     * Receiver for location broadcasts from {@link ForegroundOnlyLocationService}.
     */
    private static class ForegroundOnlyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra key must match the one the service puts on its broadcast.
            android.location.Location location = intent.getParcelableExtra("net.solnemex.SolneMex.extra.LOCATION");
            // Being static, the receiver holds no fragment reference and forwards the fix through
            // EventBus to whichever subscriber is registered.
            GPSStatusChangedEvent eventBusLocation = new GPSStatusChangedEvent(true);
            eventBusLocation.setLatitude(location.getLatitude());
            eventBusLocation.setLongitude(location.getLongitude());
            EventBus.getDefault().post(eventBusLocation);
        }
    }
}
