/*
 * Runs the quiz picker screen, where the user chooses a country, then a city, then starts a game.
 * On each resume it either shows a connectivity message or shows a progress bar and requests the
 * country list. Fetch results come back as EventBus events and are applied on the UI thread.
 * Picking a country disables the country spinner and requests its cities. Picking a valid city
 * opens the game for that city id, after an interstitial dialog when one is available.
 */
package net.solnemex.SolneMex.Fragments.Game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.Fragments.GfStudioInterstitialImageDialog;
import net.solnemex.SolneMex.Advertising.GfStudioInterstitialDelegateInterface;
import net.solnemex.SolneMex.Events.Quiz.QuizCitiesWereFetchedEvent;
import net.solnemex.SolneMex.Events.Quiz.QuizCountriesWereFetchedEvent;
import net.solnemex.SolneMex.Models.QuizCity;
import net.solnemex.SolneMex.Models.QuizCountry;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.QuizNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GamePickerFragment extends Fragment {

	private MaterialSpinner spinnerCountries;
	private TextView lblCountries;
	private ProgressBar loadingProgressBar;
	private TextView txtConnectivityError;

	private MaterialSpinner spinnerCities;
	private TextView lblCities;
	/**
	 * Latest lists from the fetch events; spinner positions index straight into them because each
	 * adapter wraps the same list object.
	 */
	private List<QuizCity> cities;
	private List<QuizCountry> countries;

	private ImageView imgBannerContainer;

	public static GamePickerFragment newInstance() {
        return new GamePickerFragment();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_game_picker, container, false);

		loadingProgressBar = view.findViewById(R.id.loadingProgressBar);
		txtConnectivityError = view.findViewById(R.id.txtConnectivityError);

		lblCountries = view.findViewById(R.id.lblCountries);
		spinnerCountries = view.findViewById(R.id.spinnerCountries);

		lblCities = view.findViewById(R.id.lblCities);
		spinnerCities = view.findViewById(R.id.spinnerCities);

		imgBannerContainer = view.findViewById(R.id.imgBannerContainer);

		spinnerCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Skip when no real item is selected.
				if ( position == -1 ) {
					return;
				}

				lblCities.setVisibility(View.GONE);
				spinnerCities.setVisibility(View.GONE);

				// The position indexes countries directly since setupCountriesSpinner built the
				// adapter over this list.
				QuizCountry country = countries.get(position);
				// A null entry or an empty ISO code cannot be fetched, so both show the generic
				// error, which also hides the city controls.
				if ( country == null ) {
					toggleErrorLabelVisibility(true, true);
				}
				else if ( country.getIsoCode().equals("") ) {
					toggleErrorLabelVisibility(true, true);
				}
				else {
					// The result arrives as a QuizCitiesWereFetchedEvent, handled in
					// onQuizCitiesWereFetchedEvent.
					// The country spinner stays disabled until then, so only one city fetch is
					// in flight at a time.
					spinnerCountries.setEnabled(false);
					new QuizNetworkManager().fetchCities(country.getIsoCode());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }

		});

		spinnerCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Skip when no real item is selected.
				if ( position == -1 ) {
					return;
				}

				// A null city or an id of 0 is treated as invalid and shows the generic error
				// instead of starting a game.
				final QuizCity city = cities.get(position);
				if ( city == null ) {
					toggleErrorLabelVisibility(true, true);
				}
				else if ( city.getId() == 0 ) {
					toggleErrorLabelVisibility(true, true);
				}
				else {
					// With an interstitial, the game is loaded only from onDismiss, so it opens
					// after the dialog closes; without one it loads at once.
					if ( Advertiser.hasInterstitial() ) {
						final GfStudioInterstitialImageDialog nagDialog = GfStudioInterstitialImageDialog
								.newInstance(new GfStudioInterstitialDelegateInterface() {
							@Override
							public void onDismiss() {
								loadGameFragment(city.getId());
							}
						});
						// The interstitial is assigned after newInstance and before show, so the
						// dialog has it when it is displayed.
						nagDialog.interstitial = Advertiser.getInterstitial();
						nagDialog.show(MainActivity.mainActivity.getSupportFragmentManager(), "GfStudioInterstitialImage");
					}
					else {
						loadGameFragment(city.getId());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }

		});
		return view;
	}

	private void loadGameFragment(int cityId) {
		GameFragment fragment = new GameFragment();
		// The city id is passed as a public field on the new GameFragment before it is handed to
		// the activity.
		fragment.cityId = cityId;
		MainActivity.mainActivity.loadFragment(fragment, true, "GameFragment");
	}

	private void fetchCountries() {
		new QuizNetworkManager().fetchCountries();
	}

	/**
	 * The progress bar and the country controls are mutually exclusive: loading shows the bar and
	 * hides the label and spinner, and not loading does the reverse.
	 */
	private void toggleProgressBarVisibility(Boolean isLoading) {
		loadingProgressBar.setVisibility( (isLoading) ? View.VISIBLE : View.GONE );
		lblCountries.setVisibility( (isLoading) ? View.GONE : View.VISIBLE );
		spinnerCountries.setVisibility( (isLoading) ? View.GONE : View.VISIBLE );
	}

	/**
	 * Always hides the progress bar first. isGenericError picks the text: true gives the generic
	 * error, false the missing-connectivity message. Showing the error hides the country and city
	 * controls; hiding it restores only the country controls and leaves the city ones as they are.
	 */
	private void toggleErrorLabelVisibility(Boolean isVisible, Boolean isGenericError) {
		toggleProgressBarVisibility(false);
		txtConnectivityError.setText((isGenericError) ? getString(R.string.generic_error_message) :
			getString(R.string.quiz_missing_network_connectivity));

		txtConnectivityError.setVisibility( (isVisible) ? View.VISIBLE : View.GONE );
		lblCountries.setVisibility( (isVisible) ? View.GONE : View.VISIBLE );
		spinnerCountries.setVisibility( (isVisible) ? View.GONE : View.VISIBLE );

		if ( isVisible ) {
			lblCities.setVisibility(View.GONE);
			spinnerCities.setVisibility(View.GONE);
		}
	}

	private void setupCountriesSpinner() {
		// An empty list shows the generic error rather than an empty spinner.
		if ( countries.size() > 0 ) {
			ArrayAdapter<QuizCountry> dataAdapter = new ArrayAdapter<>(MainActivity.mainActivity,
					android.R.layout.simple_spinner_item, countries);
			dataAdapter.setDropDownViewResource(R.layout.solnemex_custom_spinner_dropdown_item);
			spinnerCountries.setAdapter(dataAdapter);
			lblCountries.setVisibility(View.VISIBLE);
			spinnerCountries.setVisibility(View.VISIBLE);
			toggleProgressBarVisibility(false);
		}
		else {
			toggleErrorLabelVisibility(true, true);
		}
	}

	private void setupCitiesSpinner() {
		// As with countries, an empty city list becomes the generic error.
		if ( cities.size() > 0 ) {
			ArrayAdapter<QuizCity> dataAdapter = new ArrayAdapter<>(MainActivity.mainActivity,
					android.R.layout.simple_spinner_item, cities);
			dataAdapter.setDropDownViewResource(R.layout.solnemex_custom_spinner_dropdown_item);
			spinnerCities.setAdapter(dataAdapter);
			lblCities.setVisibility(View.VISIBLE);
			spinnerCities.setVisibility(View.VISIBLE);
		}
		else {
			toggleErrorLabelVisibility(true, true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The check avoids registering twice, which EventBus rejects with an exception.
		if ( !EventBus.getDefault().isRegistered(this) ) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Offline gives (true, false), the connectivity message. Online first clears the error,
		// which makes the country controls visible, then toggleProgressBarVisibility(true) hides
		// them again behind the bar until the countries event arrives. Countries are refetched on
		// every resume.
		if ( !Support.isConnected() ) {
			toggleErrorLabelVisibility(true, false);
		}
		else {
			toggleErrorLabelVisibility(false, false);
			toggleProgressBarVisibility(true);
			fetchCountries();
		}

		// Re-enabled on every resume, so a city result missed while unregistered does not leave
		// the spinner locked.
		spinnerCountries.setEnabled(true);
		Advertiser.with(imgBannerContainer).init("view_game_picker");
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Subscribe
	public void onQuizCountriesWereFetchedEvent(final QuizCountriesWereFetchedEvent event) {
		// EventBus delivers on the posting thread by default, so view changes are moved to the UI
		// thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if ( event.getStatus() ) {
					countries = event.getCountries();
					setupCountriesSpinner();
				}
				else {
					toggleErrorLabelVisibility(true, true);
				}
			}
		});
	}

	@Subscribe
	public void onQuizCitiesWereFetchedEvent(final QuizCitiesWereFetchedEvent event) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Re-enabled on both success and failure, releasing the lock set when a country
				// was picked.
				spinnerCountries.setEnabled(true);
				if ( event.getStatus() ) {
					cities = event.getCities();
					setupCitiesSpinner();
				}
				else {
					toggleErrorLabelVisibility(true, true);
				}
			}
		});
	}

}
