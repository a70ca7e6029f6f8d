/*
 * Screen where the user picks the app language from seven fixed entries; submitting it stores the
 * choice, clears cached network data and starts a database sync to refill it. The spinner stores
 * the chosen position as an index. The submit handler passes a chain of guards, then sets the
 * app-configuring flag in PreferencesManager, shows loading and calls performLanguageChange. That
 * method resets the user's last sync time, saves UserSettings, truncates five tables and starts
 * DatabaseSyncronizerService. Completion arrives as a SyncWasCompletedEvent, or is picked up in
 * onResume if the flag was cleared while the fragment was stopped. The next tap then clears the
 * fragment stack.
 */
package net.solnemex.SolneMex.Fragments.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Events.Application.SyncWasCompletedEvent;
import net.solnemex.SolneMex.Libraries.Boast;
import net.solnemex.SolneMex.Libraries.LoadingButton;
import net.solnemex.SolneMex.Models.LanguageEntry;
import net.solnemex.SolneMex.Models.UserSettings;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CategoryRepository;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Repositories.UserRepository;
import net.solnemex.SolneMex.Repositories.UserSettingsRepository;
import net.solnemex.SolneMex.Services.DatabaseSyncronizerService;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * This is the Fragment where users choose the application language
 */
public class ApplicationSetupFragment extends Fragment {
    private LoadingButton btnSubmit;

    private MaterialSpinner spinnerLanguage;
    private TextView txtHint;
    private List<LanguageEntry> languages;
    /**
     * A value of -1 means nothing has been chosen yet; validateFields rejects -1 before the index
     * is used on the languages list.
     */
    private int currentlySelectedLanguage = -1;

    /**
     * Together with operationInProgress this forms the states idle, in progress and ready to
     * redirect; only the sync completion paths set it to true.
     */
    private Boolean shouldRedirectToDashboard = false;
    private Boolean operationInProgress       = false;

    /**
     * Standard fragment method for creating new instances of this fragment
     *
     * @return
     */
    public static ApplicationSetupFragment newInstance() {
        return new ApplicationSetupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never called and the home shortcut does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_application_setup, container, false);
        Support.notifyBugsnag("LocationsFragment", "applicationSetupFragment loaded");

        txtHint = rootView.findViewById(R.id.txtHint);
        spinnerLanguage = rootView.findViewById(R.id.spinnerLanguage);
        btnSubmit = rootView.findViewById(R.id.btnSubmit);

        // Spinner positions are indexes into this list, so the order sets which code a position
        // selects. Each code is compared with LocaleHelper.getLanguage in validateFields.
        languages = new ArrayList<>();
        languages.add(new LanguageEntry("it", "Italiano"));
        languages.add(new LanguageEntry("en", "English"));
        languages.add(new LanguageEntry("de", "Deutsch"));
        languages.add(new LanguageEntry("zh", "\u4e2d\u56fd"));
        languages.add(new LanguageEntry("fr", "Fran\u00e7ais"));
        languages.add(new LanguageEntry("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439"));
        languages.add(new LanguageEntry("es", "Espa\u00f1ol"));

        // ArrayAdapter shows each entry through its toString. It is built on the static
        // MainActivity.mainActivity context rather than the fragment's activity.
        ArrayAdapter<LanguageEntry> adapter = new ArrayAdapter<>(MainActivity.mainActivity, android.R.layout.simple_spinner_item, languages);
        adapter.setDropDownViewResource(R.layout.solnemex_custom_spinner_dropdown_item);
        spinnerLanguage.setAdapter(adapter);
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int location, long l) {
                // A -1 position leaves the earlier selection unchanged instead of clearing it.
                if (location != -1) {
                    currentlySelectedLanguage = location;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // when the user taps on the 'done' button
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The guards run in order. Taps are ignored while work is running. After success,
                // a tap only returns to the dashboard. The connectivity check comes before
                // validation, so when offline the user sees a toast and the spinner does not
                // shake.
                if (operationInProgress) return;

                if (shouldRedirectToDashboard) {
                    MainActivity.mainActivity.clearFragmentsStack();
                    return;
                }

                if (!Support.isConnected()) {
                    Toast.makeText(MainActivity.mainActivity, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    return;
                }

                if (validateFields()) {
                    // The flag is set before any work starts, so the home shortcut is blocked and
                    // onResume can later tell whether the sync has finished.
                    PreferencesManager.getInstance().setAppIsConfiguring(true);
                    btnSubmit.startLoading();
                    hideStuffWhileDisplayingProgress();
                    operationInProgress = true;

                    // The index is valid here because validateFields returns true only when a
                    // position other than -1 was stored.
                    performLanguageChange(languages.get(currentlySelectedLanguage).getCode());
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers an event missed while unregistered. If the configuring flag is no longer set but
        // this fragment still marks work in progress, it finishes the same way
        // onSyncWasCompletedEvent does.
        if (!PreferencesManager.getInstance().getAppIsConfiguring() && operationInProgress) {
            operationInProgress = false;
            btnSubmit.loadingSuccessful();
            shouldRedirectToDashboard = true;
        }
    }

    /**
     * Sets the language as the user selected in the fragment
     *
     * @param languageCode
     */
    private void performLanguageChange(String languageCode) {
        final UserRepository userRepository = new UserRepository();
        final UserSettingsRepository userSettingsRepository = new UserSettingsRepository();

        // when the language configuration is successful then we should flush the sync time
        userRepository.resetLastSyncTime(PreferencesManager.getInstance().getUser().getId());

        // first store the selected language in the db
        userSettingsRepository.createOrUpdateUserSettings(new UserSettings(PreferencesManager.getInstance().getUser().getId(), languageCode));

        // then we drop all entries in the database that are related to network data
        final CityRepository cityRepository   = new CityRepository();
        final CategoryRepository categoryRepository = new CategoryRepository();
        final LocationRepository locationRepository = new LocationRepository();
        final PodcastRepository podcastRepository  = new PodcastRepository();
        final UserDownloadRepository userDownloadRepository = new UserDownloadRepository();

        // Only the five network-data tables are emptied; the user and settings records stay, so
        // the new language choice survives the refill.
        cityRepository.truncateTable();
        categoryRepository.truncateTable();
        locationRepository.truncateTable();
        podcastRepository.truncateTable();
        userDownloadRepository.truncateTable();

        // and then we parse the feed to insert all data in the database
        parseFeed();
    }

    /**
     * Reparse the feed to refill the database
     */
    private void parseFeed() {
        // startService returns at once; the only completion signal this fragment handles is
        // SyncWasCompletedEvent.
        Intent syncronizer = new Intent(MainActivity.mainActivity, DatabaseSyncronizerService.class);
        MainActivity.mainActivity.startService(syncronizer);
    }

    /**
     * Returns false if there are errors in the form, otherwise it returns true
     * @return
     */
    private Boolean validateFields() {
        // One loaded shake animation is shared by both failure cases below.
        Animation shakeAnimation = AnimationUtils.loadAnimation(MainActivity.mainActivity, R.anim.shake);

        // a language must be selected
        if (currentlySelectedLanguage == -1) {
            spinnerLanguage.startAnimation(shakeAnimation);
            return false;
        }

        // Example: with the current locale "en", picking English (position 1) shows a toast,
        // shakes the spinner and returns false; picking Italiano (position 0) passes.
        String currentLanguageCode = LocaleHelper.getLanguage(MainApplication.getContext());

        // check if the selected new language is the same as the current one
        if (languages.get(currentlySelectedLanguage).getCode().equals(currentLanguageCode)) {
            Boast.makeText(MainActivity.mainActivity, getString(R.string.app_configuration_still_same_language), Toast.LENGTH_LONG).show();
            spinnerLanguage.startAnimation(shakeAnimation);
            return  false;
        }

        return true;
    }

    /**
     * Hides the language spinner and shows the configuration message
     */
    private void hideStuffWhileDisplayingProgress() {
        spinnerLanguage.setVisibility(View.GONE);
        txtHint.setText(getString(R.string.initial_setup_configuration_message));
    }

    /**
     * Displays stuff again if some error reverts the scenario we created with hideStuffWhileDisplayingProgress
     */
    private void displayStuffAgain() {
        // Reverses hideStuffWhileDisplayingProgress by showing the spinner again and putting back
        // the default hint text.
        spinnerLanguage.setVisibility(View.VISIBLE);
        txtHint.setText(getString(R.string.app_configuration_hint));
    }

    /**
     * Standard fragment method for the implementation of the shortcut to home
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quick_home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Standard action taken job for menu items
     *
     * @param menuItem
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // While the configuring flag is set, the shortcut does nothing here and only falls through
        // to the superclass.
        if (menuItem.getItemId() == R.id.mnuHomeShortcut) {
            if (!PreferencesManager.getInstance().getAppIsConfiguring()) {
                MainActivity.mainActivity.clearFragmentsStack();
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Uses the same register-once pattern as onStop, so a second onStart does not register
        // again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Unregister any EventBus callbacks.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Called when the database sync has completed
     *
     * @param event
     */
    @Subscribe
    public void onSyncWasCompletedEvent(SyncWasCompletedEvent event) {
        // The flag is cleared on the posting thread right away; only the view and state changes
        // are sent to the UI thread, through the static activity.
        PreferencesManager.getInstance().setAppIsConfiguring(false);
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                operationInProgress = false;
                // The button shows success, but the user must tap it again, which goes through the
                // shouldRedirectToDashboard branch in the click handler.
                btnSubmit.loadingSuccessful();
                shouldRedirectToDashboard = true;
            }
        });
    }
}
