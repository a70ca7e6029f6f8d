/*
 * Lets the user pick a country and then a city from two spinners, then opens LocationsFragment for
 * that city. setupView, run on every onResume, builds the country list from the ISO codes of the
 * stored cities, localised to the current app language. Choosing a country fills the city spinner
 * with that country's cities. Choosing a city either opens a matching interstitial and loads the
 * fragment 500 ms later, or loads it at once. Interstitials are requested on each onStart and
 * stored when the EventBus event arrives. Until then, city selections open none.
 */
package net.solnemex.SolneMex.Fragments.Location;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Adapters.Locations.LocationPickerSpinnerAdapter;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.Events.InterstitialsForCitiesWereFetchedEvent;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Advertising.Networking.AdvertisingNetworkManager;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Country;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.CountryRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LocationPickerFragment extends Fragment {

    /**
     * Positions in the current countries and cities lists as last chosen in the spinners, not
     * entity ids.
     */
    int currentlySelectedCity = 0;
    int currentlySelectedCountry = 0;

    private MaterialSpinner spinnerCities;
    private TextView lblCities;
    private MaterialSpinner spinnerCountries;
    private ImageView imgBannerContainer;
    private TextView missingCitiesLabel;
    private ScrollView mainLayout;

    private String lang;

    private List<Country> countries;
    private List<City> cities;

    private List<Interstitial> interstitials;

    private CityRepository cityRepository;

    public static LocationPickerFragment newInstance() {
        return new LocationPickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_location_picker, container, false);
        Support.notifyBugsnag("LocationPickerFragment", "LocationPickerFragment loaded");

        lblCities = view.findViewById(R.id.lblCities);

        spinnerCountries = view.findViewById(R.id.spinnerCountries);
        spinnerCities = view.findViewById(R.id.spinnerCities);

        imgBannerContainer = view.findViewById(R.id.imgBannerContainer);
        missingCitiesLabel = view.findViewById(R.id.missingCitiesLabel);
        mainLayout = view.findViewById(R.id.mainLayout);

        return view;
    }

    /**
     * Runs on every onResume, so the repository, both adapters and both listeners are rebuilt each
     * time the fragment returns to the foreground.
     */
    private void setupView() {
        lang = LocaleHelper.getLanguage(MainApplication.getContext());
        cityRepository = new CityRepository();
        List<String> isoList = cityRepository.fetchAllCitiesISO();

        // An empty ISO list means no cities are stored at all, which leads to the missing-cities
        // branch at the end.
        if(isoList.size() > 0) {
            CountryRepository countryRepository = new CountryRepository();

            countries = countryRepository.getAllCountriesFromSetLocalized(isoList, lang);

            ArrayAdapter<Country> countryAdapter = new ArrayAdapter<Country>(MainActivity.mainActivity, android.R.layout.simple_spinner_item, countries);
            countryAdapter.setDropDownViewResource(R.layout.solnemex_custom_spinner_dropdown_item);

            spinnerCountries.setAdapter(countryAdapter);

            spinnerCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A position of -1 is ignored, so only a real list entry is read from
                    // countries.
                    if(position != -1) {
                        Support.notifyBugsnag("User","tap on nation - " + countries.get(position).getIsoCode() + ".");
                        currentlySelectedCountry = position;
                        // Replaces the cities list that the city spinner and loadLocationsFragment
                        // both index into, so the city positions always refer to the most recently
                        // chosen country.
                        cities = cityRepository.getAllCitiesByISO(countries.get(position).getIsoCode());

                        LocationPickerSpinnerAdapter pickerAdapter = new LocationPickerSpinnerAdapter(MainActivity.mainActivity, R.layout.location_picker_dropdown_item, cities);
                        pickerAdapter.setDropDownViewResource(R.layout.solnemex_custom_spinner_dropdown_item);

                        spinnerCities.setAdapter(pickerAdapter);

                        // The city label and spinner become visible only after a country has been
                        // chosen.
                        lblCities.setVisibility(View.VISIBLE);
                        spinnerCities.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(position != -1) {
                        Support.notifyBugsnag("User","tap on city - " + cities.get(position).getName() + ".");
                        currentlySelectedCity = position;

                        Boolean showBanner = false;
                        Interstitial selectedInterstitial = null;
                        // The first interstitial whose city id equals the selected city's id is
                        // used. A null or empty list means no interstitial, and the fragment loads
                        // directly.
                        if ((interstitials != null) && (interstitials.size() > 0)) {
                            for (Interstitial interstitial : interstitials) {
                                if (interstitial.getCityId() == cities.get(currentlySelectedCity).getId()) {
                                    showBanner = true;
                                    selectedInterstitial = interstitial;
                                    break;
                                }
                            }
                        }

                        // An interstitial opens only when a connection is present. The fragment
                        // swap then follows 500 ms after openInterstitial is called, rather than
                        // at the same moment.
                        if ((showBanner) && (Support.isConnected())) {
                            Interstitial finalInterstitial = selectedInterstitial;
                            MainActivity.mainActivity.openInterstitial(finalInterstitial);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadLocationsFragment();
                                }
                            }, 500);
                        } else {
                            loadLocationsFragment();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } else {
            mainLayout.setVisibility(View.GONE);
            missingCitiesLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The chosen city is handed over by setting the new fragment's field before it is loaded. Any
     * exception, such as an index outside the cities list, is printed, and no fragment is loaded.
     */
    private void loadLocationsFragment() {
        try {
            LocationsFragment fragment = new LocationsFragment();
            fragment.city = cities.get(currentlySelectedCity);
            MainActivity.mainActivity.loadFragment(fragment, true, "LocationsFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Unlike onResume's banner setup, this request is made without a connectivity check. The
        // reply arrives later as InterstitialsForCitiesWereFetchedEvent, after registration above.
        AdvertisingNetworkManager mgr = new AdvertisingNetworkManager();
        mgr.fetchInterstitialsForCities();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupView();

        Support.notifyScreenToFirebase("location_picker_pro");
        Support.notifyTUNEContentView("Location picker PRO", null);
        Advertiser.with(imgBannerContainer).init("view_location_picker");
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Subscribe
    public void onInterstitialsForCitiesWereFetchedEvent(InterstitialsForCitiesWereFetchedEvent event) {
        // Only stores the list. The city listener reads this field at selection time, so it
        // affects taps made after the event.
        interstitials = event.getInterstitials();
    }
}
