package net.solnemex.SolneMex.Fragments.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.Support;

/**
 * Podcast Player Map Page
 */
public class PlayerMapsPageFragment extends Fragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    // Constants
    public static final String ARG_PARAM1 = "locationLatitude";
    public static final String ARG_PARAM2 = "locationLongitude";

    // All required data points
    private double locationLatitude;
    private double locationLongitude;

    // Current instance
    private MapView mMapView;
    private GoogleMap mMap;

    // Google location services
    private GoogleApiClient mGoogleApiClient;

    /**
     * Use this factory method to create an instance of this fragment using
     * the provided parameters.
     *
     * @param locationLatitude  Location latitude
     * @param locationLongitude Location longitude
     * @return A new instance of fragment PlayerMapsPageFragment.
     */
    public static PlayerMapsPageFragment newInstance(double locationLatitude, double locationLongitude) {
        PlayerMapsPageFragment fragment = new PlayerMapsPageFragment();
        fragment.locationLatitude = locationLatitude;
        fragment.locationLongitude = locationLongitude;

        return fragment;
    }

    public PlayerMapsPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_player_maps_page, container, false);

        Support.notifyBugsnag("PlayerMapsPageFragment", "PlayerMapsPageFragment loaded");

        // Restored coordinates override the factory values. A missing key reads as 0.0.
        if(savedInstanceState != null) {
            // Restore data from devices rotation etc
            this.locationLatitude = savedInstanceState.getDouble(ARG_PARAM1);
            this.locationLongitude = savedInstanceState.getDouble(ARG_PARAM2);
        }

        // Setup map
        mMapView = view.findViewById(R.id.mapView);
        // The MapView needs the saved state passed to its onCreate. It is resumed right away so
        // the map draws as soon as the view is shown.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();

        try {
            // The maps library is initialised before markers are built through
            // BitmapDescriptorFactory. Failure is only logged.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // mMap is only assigned in onMapReady, so setupMarkers must not run before this callback
        // fires.
        mMapView.getMapAsync(this);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Support.notifyBugsnag("PlayerMapsPageFragment", "onMapReady()");

        mMap = googleMap;

        // Use the normal map type
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        buildGoogleApiClient();

        // Add first map marker
        setupMarkers(locationLatitude, locationLongitude);
    }

    private void setupMarkers(double latitude, double longitude) {
        Support.notifyBugsnag("PlayerMapsPageFragment", "setupMarkers()");

        // Add the map's location marker
        LatLng targetPos = new LatLng(latitude, longitude);
        MarkerOptions marker = new MarkerOptions();
        marker.position(targetPos);
        // The marker hue is given in degrees on the 0–360 colour wheel.
        marker.icon(BitmapDescriptorFactory.defaultMarker(9.0f));
        mMap.addMarker(marker);

        // Make this marker be the first item
        // to display on the map
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(targetPos) // This line would tell the map which lat,lng to use
                .zoom(17.0f) // This is how zoomed the map would be
                .bearing(0f)
                .build();

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    protected synchronized void buildGoogleApiClient() {
        Support.notifyBugsnag("PlayerMapsPageFragment", "buildGoogleApiClient()");

        // A new client is built each time the map becomes ready. Any previous reference is
        // replaced.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        super.onDestroyView();

        // The client is null if the map never became ready, so cleanup is skipped in that case.
        if (mGoogleApiClient != null) {
            Support.notifyBugsnag("PlayerMapsPageFragment", "nulling out resources");

            // Disconnect and unregister Google Play services if they exist
            if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.disconnect();
            }

            // Unregistering drops the client's references to this fragment after the view is gone.
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save data for screen rotation
        outState.putDouble(ARG_PARAM1, locationLatitude);
        outState.putDouble(ARG_PARAM2, locationLongitude);

        super.onSaveInstanceState(outState);
    }
}
