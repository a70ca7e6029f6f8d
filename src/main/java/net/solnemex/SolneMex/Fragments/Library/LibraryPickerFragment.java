/*
 * Shows the user's downloaded podcasts grouped by city in a vertical list, or an empty-library
 * label when nothing usable is found. fetchData loads data as a chain: the current user's
 * downloaded podcasts, then the locations looked up from that podcast set, then the cities looked
 * up from those locations. The three lists and any fetched interstitials are handed to a new
 * CitiesAdapter. Between onStart and onStop the fragment is registered on the default EventBus. A
 * city deletion re-runs the chain and rebuilds the adapter, and an interstitials event stores the
 * list and rebuilds the adapter on the UI thread.
 */
package net.solnemex.SolneMex.Fragments.Library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Adapters.CitiesAdapter;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.Events.InterstitialsForCitiesWereFetchedEvent;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Advertising.Networking.AdvertisingNetworkManager;
import net.solnemex.SolneMex.Events.City.CityWasDeletedEvent;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LibraryPickerFragment extends Fragment {

    private RecyclerView citiesRecyclerView;
    private CitiesAdapter citiesAdapter;
    private TextView lblEmptyLibrary;
    private LinearLayoutManager recyclerViewLayoutManager;

    /**
     * These lists are filled by fetchData in the order podcasts, locations, cities, and are passed
     * to CitiesAdapter exactly as the repositories returned them.
     */
    List<City> cities;
    List<Location> locations;
    List<Podcast> podcasts;
    private ImageView imgBannerContainer;
    /**
     * Stays null until an InterstitialsForCitiesWereFetchedEvent arrives, so the adapter built in
     * onCreateView usually receives null here.
     */
    private List<Interstitial> interstitials;

    public static LibraryPickerFragment newInstance() {
        return new LibraryPickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_library_picker, container, false);
        Support.notifyBugsnag("LibraryPickerFragment", "LibraryPickerFragment loaded");

        citiesRecyclerView = view.findViewById(R.id.libraryPickerFragmentRecyclerView);

        lblEmptyLibrary = view.findViewById(R.id.lblEmptyLibrary);
        imgBannerContainer = view.findViewById(R.id.imgBannerContainer);

        // When fetchData returns false it has already shown the empty label, so the recycler view
        // is left without a layout manager or adapter.
        if (fetchData()) {
            //Set fixed size for recyclerview
            citiesRecyclerView.setHasFixedSize(true);

            // Create a new Linear recyclerViewLayoutManager for the RecyclerView
            recyclerViewLayoutManager = new LinearLayoutManager(MainActivity.mainActivity);
            recyclerViewLayoutManager.setOrientation(RecyclerView.VERTICAL);

            // Set recyclerViewLayoutManager to the Recycler Viewadapter
            citiesRecyclerView.setLayoutManager(recyclerViewLayoutManager);

            // Glide.with(this) ties image requests to this fragment's lifecycle.
            citiesAdapter = new CitiesAdapter(cities, locations, podcasts, interstitials, Glide.with(this));
            // Set adapter to Recycler View
            citiesRecyclerView.setAdapter(citiesAdapter);
            citiesAdapter.notifyDataSetChanged();
        }

        return view;
    }

    /**
     * Returns true only when all three lookups give non-null, non-empty lists. A null or empty
     * result at any step shows the empty label and returns false. For example, a user with two
     * downloaded podcasts whose location lookup returns an empty list ends at the locations check
     * with false. Each field is assigned before its check, so a failed step can leave partly
     * updated lists behind.
     */
    private Boolean fetchData() {
        Support.notifyBugsnag("LibraryPickerFragment", "fetchData()");
        UserDownloadRepository userDownloadRepository = new UserDownloadRepository();

        Boolean result;

        result = userDownloadRepository.hasDownloadedPodcasts(PreferencesManager.getInstance().getUser().getId());
        if (result) {
            podcasts = userDownloadRepository.getDownloadedPodcasts(PreferencesManager.getInstance().getUser().getId(), false, true);
            if(podcasts != null && podcasts.size() != 0) {
                LocationRepository locationRepository = new LocationRepository();
                locations = locationRepository.getAllLocationsByPodcastSet(podcasts);
                if(locations != null && locations.size() != 0) {
                    CityRepository cityRepository = new CityRepository();
                    cities = cityRepository.getAllCitiesByLocationSet(locations);
                    if(cities != null && cities.size() != 0) {
                        return true;
                    } else {
                        showEmptyLibrary();
                        return false;
                    }
                } else {
                    showEmptyLibrary();
                    return false;
                }
            } else {
                showEmptyLibrary();
                return false;
            }
        } else {
            showEmptyLibrary();
            return false;
        }
    }

    /**
     * GONE rather than INVISIBLE, so the list takes no space and the label stands alone.
     */
    private void showEmptyLibrary() {
        lblEmptyLibrary.setVisibility(View.VISIBLE);
        citiesRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if the same subscriber registers twice, so registration happens only
        // when not already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Registration comes first so the fragment is already subscribed when the asynchronous
        // fetch posts its event. Without a connection nothing is fetched and interstitials stay
        // null.
        if(Support.isConnected()) {
            AdvertisingNetworkManager mgr = new AdvertisingNetworkManager();
            mgr.fetchInterstitialsForCities();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Support.notifyScreenToFirebase("library_picker");
        Support.notifyTUNEContentView("Library picker", null);

        Advertiser.with(imgBannerContainer).init("view_library_picker");
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so no events reach this fragment while it is
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onCityWasDeletedEvent(CityWasDeletedEvent event) {
        Support.notifyBugsnag("LibraryPickerFragment", "onCityWasDeletedEvent()");
        // Re-running the whole chain picks up the deletion. If the library is now empty, the label
        // is shown and the previous adapter stays attached to the hidden list.
        if (fetchData()) {
            citiesAdapter = new CitiesAdapter(cities, locations, podcasts, interstitials, Glide.with(this));
            citiesRecyclerView.setAdapter(citiesAdapter);
            citiesAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onInterstitialsForCitiesWereFetchedEvent(InterstitialsForCitiesWereFetchedEvent event) {
        // EventBus delivers @Subscribe methods with the default mode on the posting thread, which
        // may not be the main thread; hence the adapter swap below is moved onto the UI thread.
        interstitials = event.getInterstitials();

        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the application context for Glide, so these image requests are not bound to
                // the fragment's lifecycle.
                citiesAdapter = new CitiesAdapter(cities, locations, podcasts, interstitials, Glide.with(MainApplication.getContext()));
                citiesRecyclerView.setAdapter(citiesAdapter);
            }
        });

    }
}
