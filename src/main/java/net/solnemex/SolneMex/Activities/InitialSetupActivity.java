/*
 * Runs the first-time setup screen, where the user picks a language, a distance unit and a
 * username, plus an email when none is stored. Submitting starts a chain of network steps that
 * ends on the main screen. A submit checks username availability, then sends the user update, then
 * stores the returned user and starts the database synchronizer service; each step reacts to an
 * EventBus event posted when the previous call finishes. A timer advances a circular indicator
 * through the first 30 percent and, if feed import has not begun when it runs out, abandons the
 * attempt, reports diagnostics and restores the form. Static DID_* flags record which stages the
 * current attempt reached; they gate the move to the dashboard and let late events from an
 * abandoned attempt only reset the screen.
 */
package net.solnemex.SolneMex.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Callback;
import com.bugsnag.android.Report;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.RadioButton;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.solnemex.SolneMex.Events.Application.ApplicationSyncStepPerformedEvent;
import net.solnemex.SolneMex.Events.Application.CheckUsernameAvailabilityEvent;
import net.solnemex.SolneMex.Events.Application.SyncWasCompletedEvent;
import net.solnemex.SolneMex.Events.User.UpdateUserWasCompletedEvent;
import net.solnemex.SolneMex.Events.User.UserDetailsWereFetchedEvent;
import net.solnemex.SolneMex.Events.User.UserSettingsWereUpdatedEvent;
import net.solnemex.SolneMex.Exceptions.SynchronizerException;
import net.solnemex.SolneMex.Libraries.Boast;
import net.solnemex.SolneMex.Libraries.LoadingButton;
import net.solnemex.SolneMex.Models.ApplicationSyncStatus;
import net.solnemex.SolneMex.Models.LanguageEntry;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Models.UserSettings;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.UserRepository;
import net.solnemex.SolneMex.Repositories.UserSettingsRepository;
import net.solnemex.SolneMex.Services.DatabaseSyncronizerService;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Diagnostic.Diagnosis;
import net.solnemex.SolneMex.Utils.Diagnostic.Diagnostic;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;
import net.solnemex.SolneMex.Utils.Network.ApplicationNetworkManager;
import net.solnemex.SolneMex.Utils.Network.SyncronizerNetworkManager;
import net.solnemex.SolneMex.Utils.Network.UserNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Subscriber methods below set no thread mode, so EventBus calls them on whichever thread posts
 * the event; that is why view work inside them goes through runOnUiThread.
 */
public class InitialSetupActivity extends AppCompatActivity
{
    /**
     * Spinner positions index this list, and the code at the chosen position is saved into the
     * user settings after a successful update.
     */
    private List<LanguageEntry> languages;
    private MaterialSpinner spinnerLanguage;
    private LinearLayout measurementUnitsLayout;
    private MaterialEditText txtEmail;
    private MaterialEditText txtUsername;
    private TextView lblUnit;
    private TextView txtHint;
    private RadioButton radioKm;
    private RadioButton radioMi;
    private CheckBox cbPartners;
    private LoadingButton btnSubmit;
    private TextView txtProgressCaption;
    private CircularProgressIndicator circularProgressIndicator;

    /**
     * Guards against a second setup run: set just before the timer starts and cleared only when
     * displayStuffAgain shows the form again.
     */
    private Boolean loadingAnimationInProgress;
    /**
     * Both managers are kept so eventuallyRestartConfiguration can cancel their pending requests;
     * onDestroy sets them to null.
     */
    private ApplicationNetworkManager applicationNetworkManager = new ApplicationNetworkManager();
    private UserNetworkManager userNetworkManager = new UserNetworkManager();

    /**
     * True only between a submit and the next reset; it tells onCheckUsernameAvailabilityEvent
     * whether an availability result belongs to a submit, which continues to the user update, or
     * to a plain focus-loss check, which can only report an error.
     */
    private Boolean performFullUserUpdate = false;
    /**
     * Spinner position of the chosen language, or -1 while nothing has been selected, which makes
     * validateFields fail.
     */
    private int currentlySelectedLanguage = -1;

    /**
     * Set in startSetupProcess and cancelled on reset, on the first sync progress value, on
     * timeout and in onDestroy.
     */
    private Timer progressBarInitialConfigurationTimer;
    private TimerTask timerTask;
    /**
     * Share of the indicator driven by the timer; sync progress fills the remaining 100 - 30 = 70
     * points.
     */
    public static int INITIAL_CONFIGURATION_STEP_PERCENTAGE = 30;
    /**
     * Measured in seconds; calculateSingleProcessIndicatorStepTime turns it into a tick period.
     */
    public static long TIME_TO_REACH_INITIAL_CONFIGURATION_STEP_PERCENTAGE = 90;

    /**
     * System diagnostic constants
     */
    public static boolean DID_KILL_FEED_SYNC = true;
    /**
     * These flags are static, so every instance of the screen shares them. resetEverything clears
     * all of them except DID_KILL_FEED_SYNC, which startSetupProcess clears and
     * eventuallyRestartConfiguration sets. Because DID_KILL_FEED_SYNC starts true, update and sync
     * events that arrive before any submit only reset the screen.
     */
    public static boolean DID_START_IMPORTING_FEED = false;
    public static boolean DID_PERFORM_USERNAME_NETWORK_CALL = false;
    public static boolean DID_PERFORM_USER_UPDATE_NETWORK_CALL = false;
    public static boolean DID_PARSE_FEED = false;
    public static boolean DID_DOWNLOAD_FEED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setup);

        // Bugsnag is started here so that reportSystemDiagnostic can send reports later.
        Bugsnag.init(MainApplication.getContext());

        // Attaches the stored user to crash reports; any failure, such as no stored user, is
        // ignored so the screen still opens.
        try {
            User user = PreferencesManager.getInstance().getUser();
            Bugsnag.setUser(String.valueOf(user.getId()), user.getEmail(), user.getFullName());
        } catch (Exception e) {

        }

        loadingAnimationInProgress = false;
        // Clears the synchronizer's shared keep-going flag on entry;
        // eventuallyRestartConfiguration clears it again when an attempt is abandoned.
        SyncronizerNetworkManager.shouldKeepSyncing = false;

        txtUsername = findViewById(R.id.txtUsername);
        lblUnit = findViewById(R.id.lblUnit);
        radioKm = findViewById(R.id.radioKm);
        radioMi = findViewById(R.id.radioMi);
        btnSubmit = findViewById(R.id.btnSubmit);
        txtEmail = findViewById(R.id.txtEmail);
        cbPartners = findViewById(R.id.cbPartners);
        spinnerLanguage = findViewById(R.id.spinnerLanguage);
        measurementUnitsLayout = findViewById(R.id.measurementUnitsLayout);
        txtHint = findViewById(R.id.txtHint);
        txtProgressCaption = findViewById(R.id.txtProgressCaption);
        circularProgressIndicator = findViewById(R.id.circularProgressIndicator);

        // Order matters: the spinner position the user chooses is later used as an index into this
        // list.
        languages = new ArrayList<LanguageEntry>();
        languages.add(new LanguageEntry("it", "Italiano"));
        languages.add(new LanguageEntry("en", "English"));
        languages.add(new LanguageEntry("de", "Deutsch"));
        languages.add(new LanguageEntry("zh", "中国"));
        languages.add(new LanguageEntry("fr", "Français"));
        languages.add(new LanguageEntry("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439"));
        languages.add(new LanguageEntry("es", "Español"));

        ArrayAdapter<LanguageEntry> dataAdapter = new ArrayAdapter<LanguageEntry>
                (InitialSetupActivity.this, R.layout.simple_spinner_item_white, languages);
        dataAdapter.setDropDownViewResource(R.layout.solnemex_custom_spinner_dropdown_item);
        spinnerLanguage.setAdapter(dataAdapter);

        setupCircularProgressIndicator();

        User user = null;
        UserSettings userSettings = null;

        // Any exception here, such as a missing user or settings row, skips the rest of the block
        // and leaves the default selection, with currentUser holding whatever was read before the
        // failure.
        try {
            user = PreferencesManager.getInstance().getUser();
            currentUser = user;
            UserSettingsRepository userSettingsRepository = new UserSettingsRepository();
            userSettings = userSettingsRepository.getUserSettings(user.getId());

            // Compares each entry's code with the stored language; for example, a stored "de"
            // selects position 2.
            for (int i = 0; i < languages.size(); i++) {
                if (languages.get(i).getCode().equals(userSettings.getLang())) {
                    spinnerLanguage.setSelection(i);
                }
            }
        } catch (Exception e) {

        }

        // A stored unit of "mi" selects miles as 2; anything else, including no user, falls back
        // to kilometres as 1, the only two values validateFields accepts.
        if (user != null && "mi".equals(user.getUnit())) {
            currentlySelectedUnit = 2;
            radioMi.setCheckedImmediately(true);
        } else {
            currentlySelectedUnit = 1;
            radioKm.setCheckedImmediately(true);
        }

        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View arg1, int id,
                                       long pos) {
                // The third parameter is the item position despite its name; a position of -1 is
                // ignored so a previous choice is kept.
                if (id != -1) {
                    currentlySelectedLanguage = id;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        /**
         * Checks the username availability when the field loses focus
         */
        txtUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The result arrives in onCheckUsernameAvailabilityEvent with
                // performFullUserUpdate false, so it can show an error but never starts the
                // update.
                if (!hasFocus) {
                    checkUsernameAvailability();
                }
            }
        });

        /**
         * Handle click on button; validate input and perform update
         */
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a setup run is active.
                if (loadingAnimationInProgress == true) {
                    return;
                }

                if (!Support.isConnected()) {
                    Toast.makeText(InitialSetupActivity.this, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();

                    return;
                }

                // The form is hidden and performFullUserUpdate set before startSetupProcess,
                // because its username check result must see the flag set to continue to the user
                // update.
                if (validateFields()) {
                    hideStuffWhileDisplayingProgress();
                    performFullUserUpdate = true;
                    startSetupProcess();
                }
            }
        });

        // Guest logins never see the partners option; displayStuffAgain applies the same rule when
        // restoring the form.
        if (PreferencesManager.getInstance().getSocialLoginProvider().equals("guest")) {
            cbPartners.setVisibility(View.GONE);
        }

        /**
         * Handle partner checkbox click; validate email and update the settings
         */
        cbPartners.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Subscribing requires a valid email when the email field is shown; an invalid one
                // unchecks the box, shakes the field and returns before any request.
                if (cbPartners.isChecked() && txtEmail.getVisibility() == View.VISIBLE) {
                    Animation shake = AnimationUtils.loadAnimation(InitialSetupActivity.this, R.anim.shake);
                    if (!Support.validateEmail(txtEmail.getText().toString())) {
                        cbPartners.setCheckedImmediately(false);
                        txtEmail.startAnimation(shake);
                        Boast.makeText(InitialSetupActivity.this, getString(R.string.email_validation_failure), Toast.LENGTH_LONG).show();

                        return;
                    }
                }

                // The box is disabled after each change and re-enabled by
                // onUserSettingsWereUpdatedEvent, so a second toggle cannot be sent until the
                // server has answered the first.
                if (cbPartners.isEnabled()) {
                    new UserNetworkManager().updateUserSettings("partners_subscribe", cbPartners.isChecked() ? "1" : "0");
                }

                cbPartners.setEnabled(false);
            }
        });

        setupRadioButtonsHandlers();
        // Walks the whole layout so that touching anywhere outside an edit field hides the
        // keyboard.
        setupUI(findViewById(R.id.initialSetupActivityMainLayout));
        setFilters();

        updateUI();

        // The fetched details arrive in onUserDetailsWereFetchedEvent, which refreshes currentUser
        // and the prefilled fields.
        if (Support.isConnected()) {
            /**
             * Fetch the user details from the server
             */
            new UserNetworkManager().fetchUserDetails();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // No further ticks are scheduled once the screen is destroyed.
        if (progressBarInitialConfigurationTimer != null) {
            progressBarInitialConfigurationTimer.cancel();
        }

        applicationNetworkManager = null;
        userNetworkManager = null;
    }

    /**
     * Update state for CircularProgressIndicator
     */
    private static final CircularProgressIndicator.ProgressTextAdapter percentageCircularProgressIndicatorTextAdapter = new CircularProgressIndicator.ProgressTextAdapter() {
        @Override
        public String formatText(double progress) {
            // Truncates toward zero, so 64.9 is shown as "64%".
            return ((int) progress) + "%";
        }
    };

    /**
     * Setup CircularProgressIndicator
     */
    private void setupCircularProgressIndicator() {
        // displayStuffAgain also calls this method to set the indicator back to 0 of 100.
        circularProgressIndicator.setProgressTextAdapter(percentageCircularProgressIndicatorTextAdapter);
        circularProgressIndicator.setMaxProgress(100);
        updateCircularProgressIndicatorProgress(0, 100);
    }

    /**
     * Update progress in the CircularProgressIndicator
     * @param progress
     * @param max
     */
    private void updateCircularProgressIndicatorProgress(double progress, double max) {
        // Posted to the UI thread because callers include EventBus handlers that may run on a
        // background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                circularProgressIndicator.setProgress(progress, max);
            }
        });
    }

    /**
     * Start the initial setup process
     */
    private void startSetupProcess() {
        // A second guard besides the click handler; a run already in progress is left untouched.
        if (loadingAnimationInProgress == true) {
            return;
        }

        if (Support.isConnected()) {
            // Clears flags, any old timer and the progress before the new run; DID_KILL_FEED_SYNC
            // is cleared separately here so events for this run are processed again.
            resetEverything();
            DID_KILL_FEED_SYNC = false;
            loadingAnimationInProgress = true;
            // A daemon timer, so it does not keep the process alive; the task cancels this local
            // copy, whatever the field later holds.
            final Timer timer = new Timer(true);
            progressBarInitialConfigurationTimer = timer;

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Reads the indicator on the timer thread and writes through runOnUiThread;
                    // each tick adds one point up to 30.
                    final double newProgress = circularProgressIndicator.getProgress() + 1;

                    if (newProgress <= INITIAL_CONFIGURATION_STEP_PERCENTAGE) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                circularProgressIndicator.setProgress(newProgress, 100);
                            }
                        });
                    } else {
                        // The first tick past 30 ends the timer; if city installation has not been
                        // reported by then, the attempt is abandoned.
                        timer.cancel();
                        timer.purge();

                        if (DID_START_IMPORTING_FEED == false) {
                            eventuallyRestartConfiguration();
                        }
                    }
                }
            };

            /**
             * Increase by 1 the initial setup step progress every X seconds calculated to travel from 0 to INITIAL_CONFIGURATION_STEP_PERCENTAGE every TIME_TO_REACH_INITIAL_CONFIGURATION_STEP_PERCENTAGE seconds
             */
            progressBarInitialConfigurationTimer.scheduleAtFixedRate(timerTask, 0, calculateSingleProcessIndicatorStepTime());
            // The first tick runs at once, so with the 2966 ms period the indicator reaches 30 at
            // 29 × 2966 = 86014 ms and the timeout check runs at 30 × 2966 = 88980 ms, unless a
            // sync progress value cancels the timer first. The availability check started here is
            // the first network step of the chain.
            checkUsernameAvailability();
        } else {
            // Connectivity was lost between the click and here, so the form is restored with a
            // server error message.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Boast.makeText(InitialSetupActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    performFullUserUpdate = false;
                    displayStuffAgain();
                }
            });
        }
    }

    /**
     * Calculate at which speed the progress indicator has to increase
     * @return
     */
    private long calculateSingleProcessIndicatorStepTime() {
        // With the defaults: (90 - 1) / 30 = 2.9667 seconds per point, truncated to 2966 ms.
        double actualTimeToReach = TIME_TO_REACH_INITIAL_CONFIGURATION_STEP_PERCENTAGE - 1;
        double secondsNeededToMakeOneStepPercentageMovement = actualTimeToReach / INITIAL_CONFIGURATION_STEP_PERCENTAGE;
        long millisecondsNeededToMakeOneStepPercentageMovement = (long) (secondsNeededToMakeOneStepPercentageMovement * 1000.00);

        return millisecondsNeededToMakeOneStepPercentageMovement;
    }

    /**
     * Stop the synchronization, report a diagnosis and display an error dialog
     */
    private void eventuallyRestartConfiguration() {
        // Set first, on the timer thread, so that any event still arriving for this attempt only
        // resets the screen.
        DID_KILL_FEED_SYNC = true;
        // Cancels outstanding requests on both managers and tells the synchronizer to stop.
        applicationNetworkManager.cancelPendingSyncRequests();
        userNetworkManager.cancelPendingSyncRequests();
        SyncronizerNetworkManager.shouldKeepSyncing = false;

        // The report carries the stage flags of this attempt, which are not reset until the next
        // resetEverything.
        reportSystemDiagnostic();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(InitialSetupActivity.this)
                        .setTitle(InitialSetupActivity.this.getString(R.string.browser_error_title))
                        .setMessage(InitialSetupActivity.this.getString(R.string.server_error))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Every way of closing the dialog, including the confirm button,
                                // ends here and restores the form.
                                performFullUserUpdate = false;
                                displayStuffAgain();
                            }
                        })
                        .setPositiveButton(InitialSetupActivity.this.getString(R.string.generic_confirm_message), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
    }

    /**
     * Report a synchronizer diagnosis
     */
    private void reportSystemDiagnostic() {
        try {
            // The exception is thrown and caught only to produce an exception object for Bugsnag;
            // the diagnosis is taken once, outside the callback.
            throw new SynchronizerException("sync exception");
        } catch (SynchronizerException e) {
            final Diagnosis diagnosis = Diagnostic.diagnose(this);

            Bugsnag.notify(e, new Callback()
            {
                @Override
                public void beforeNotify(Report report) {
                    JsonObject jsonObject = diagnosis.toJSON();

                    // Each diagnosis entry becomes its own field in the synchronizer tab; an entry
                    // that fails to convert is skipped so the rest still go out.
                    for (String key  : jsonObject.keySet()) {
                        try {
                            String value = jsonObject.get(key).toString();
                            report.getError().addToTab("synchronizer", key, value);
                        } catch (Exception e) {

                        }
                    }

                    // DID_START_IMPORTING_FEED is not added; this report is only sent from the
                    // timeout path, where it is false.
                    report.getError().addToTab("synchronizer", "diagnosis", diagnosis.toJSONString());
                    report.getError().addToTab("synchronizer", "didPerformUsernameNetworkCall", DID_PERFORM_USERNAME_NETWORK_CALL);
                    report.getError().addToTab("synchronizer", "didPerformUserUpdateNetworkCall", DID_PERFORM_USER_UPDATE_NETWORK_CALL);
                    report.getError().addToTab("synchronizer", "didDownloadFeed", DID_DOWNLOAD_FEED);
                    report.getError().addToTab("synchronizer", "didParseFeed", DID_PARSE_FEED);
                }
            });
        }
    }

    /**
     * Hide form while the initial configuration step is being perform in order to display the circular progressbar
     */
    private void hideStuffWhileDisplayingProgress() {
        // Wrapped in runOnUiThread so it can be called from any thread; displayStuffAgain undoes
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinnerLanguage.setVisibility(View.GONE);
                measurementUnitsLayout.setVisibility(View.GONE);
                txtUsername.setVisibility(View.GONE);
                cbPartners.setVisibility(View.GONE);
                txtHint.setVisibility(View.GONE);
                btnSubmit.setVisibility(View.GONE);

                txtProgressCaption.setVisibility(View.VISIBLE);
                circularProgressIndicator.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Display the form again and reset the circular progressbar position
     */
    private void displayStuffAgain() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the guard here, on the UI thread, is what allows the next submit; every
                // path that restores the form passes through this method.
                loadingAnimationInProgress = false;
                btnSubmit.setVisibility(View.VISIBLE);
                spinnerLanguage.setVisibility(View.VISIBLE);
                measurementUnitsLayout.setVisibility(View.VISIBLE);
                txtUsername.setVisibility(View.VISIBLE);

                if (!PreferencesManager.getInstance().getSocialLoginProvider().equals("guest")) {
                    cbPartners.setVisibility(View.VISIBLE);
                }

                txtHint.setVisibility(View.VISIBLE);
                txtProgressCaption.setVisibility(View.GONE);
                circularProgressIndicator.setVisibility(View.GONE);
                // Puts the indicator back to 0 so the next run starts from empty.
                setupCircularProgressIndicator();
            }
        });
    }

    /**
     * Apply filters to fields
     */
    private void setFilters() {
        // Returning "" drops the whole inserted chunk when any character in it is whitespace, a
        // surrogate or an other-symbol character; returning null keeps the input unchanged.
        // Pasting "john doe" inserts nothing, and emoji outside the basic plane are refused
        // because they arrive as surrogate pairs.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                for (int i = start; i < end; i++) {
                    int type = Character.getType(source.charAt(i));

                    if (Character.isWhitespace(source.charAt(i))) {
                        return "";
                    } else if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                        return "";
                    }
                }
                return null;
            }
        };

        txtUsername.setFilters(new InputFilter[] {
                filter
        });
    }

    /**
     * Validate input fields
     * @return
     */
    private Boolean validateFields() {
        // Checks run in this order and stop at the first failure, shaking the offending field; a
        // missing language shakes the spinner without any message.
        Animation shake = AnimationUtils.loadAnimation(InitialSetupActivity.this, R.anim.shake);

        if (txtUsername.getText().toString().equals("")) {
            txtUsername.startAnimation(shake);
            Boast.makeText(InitialSetupActivity.this, getString(R.string.first_name_validation_failure_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        // Limits are inclusive, so "ab" fails and "abc" passes.
        if (txtUsername.getText().length() < 3 || txtUsername.getText().length() > 30) {
            txtUsername.startAnimation(shake);
            Boast.makeText(InitialSetupActivity.this, getString(R.string.username_length_validation_failure), Toast.LENGTH_LONG).show();
            return false;
        }

        if (currentlySelectedUnit != 1 && currentlySelectedUnit != 2) {
            lblUnit.startAnimation(shake);
            Boast.makeText(InitialSetupActivity.this, getString(R.string.unit_validation_failure), Toast.LENGTH_LONG).show();
            return false;
        }

        // With no loaded user, the email is not checked at all.
        if (currentUser != null) {
            // The email is checked only when the stored email is null or an empty string.
            if ((currentUser.getEmail() == null || currentUser.getEmail().equals("")) && !Support.validateEmail(txtEmail.getText().toString())) {
                txtEmail.startAnimation(shake);
                Boast.makeText(InitialSetupActivity.this, getString(R.string.email_validation_failure), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        if (currentlySelectedLanguage == -1) {
            spinnerLanguage.startAnimation(shake);
            return false;
        }

        return true;
    }

    /**
     * Handle measure units radio buttons
     */
    private int currentlySelectedUnit = -1;
    /**
     * The two radio buttons clear each other by hand; km records 1 and miles 2, the values
     * validateFields accepts and onCheckUsernameAvailabilityEvent turns into "km" or "mi".
     */
    private void setupRadioButtonsHandlers() {
        radioKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radioMi.isChecked()) {
                    radioMi.setChecked(false);
                }

                currentlySelectedUnit = 1;
            }
        });

        radioMi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radioKm.isChecked()) {
                    radioKm.setChecked(false);
                }

                currentlySelectedUnit = 2;
            }
        });
    }

    /**
     * Hides the softkeyboard if opened
     * @param view
     */
    public void setupUI(View view) {
        // Edit fields are skipped so that touching them does not hide the keyboard; every other
        // view gets the hiding listener.
        if (! (view instanceof MaterialEditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(InitialSetupActivity.this);
                    // Returning false leaves the touch unconsumed, so the view's normal click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }

        // Recurses into every child so nested views get the listener too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Hides the softkeyboard if opened
     * @param activity
     */
    private void hideSoftKeyboard(Activity activity)
    {
        try
        {
            InputMethodManager inputManager = (InputMethodManager) activity.
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            // getCurrentFocus() returns null when no view has focus; the resulting
            // NullPointerException is caught and nothing is hidden.
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        catch (NullPointerException e)
        {
        }
    }

    /**
     * Read from preferences and refreshed after the server fetch; when it is null,
     * onCheckUsernameAvailabilityEvent refuses to build the update.
     */
    private User currentUser = null;

    /**
     * Update UI and prefill fields with data coming from the server/database
     */
    private void updateUI() {
        // The email field appears only when the user has no stored email; validateFields then
        // requires a valid typed address, and the update sends it.
        if (currentUser != null) {
            if (currentUser.getEmail() != null && !currentUser.getEmail().equals("")) {
                txtEmail.setVisibility(View.GONE);
            } else {
                txtEmail.setVisibility(View.VISIBLE);
            }

            if (currentUser.getUsername() != null) {
                txtUsername.setText(currentUser.getUsername());
            }
        }
    }

    /**
     * Check username availability
     */
    private void checkUsernameAvailability() {
        // Sends the current field text, even when empty; the result comes back as a
        // CheckUsernameAvailabilityEvent.
        applicationNetworkManager.checkUsernameAvailability(txtUsername.getText().toString());
    }

    private void continueToDashboard() {
        // Stores the setup-done, sync and migration preferences before the activity finishes and
        // MainActivity starts.
        PreferencesManager.getInstance().setAppNeedsInitialSetup(false);
        PreferencesManager.getInstance().setPreventSync(true);
        PreferencesManager.getInstance().setAppMigratedToLocalStorage(true);

        Intent intent = new Intent(InitialSetupActivity.this, MainActivity.class);

        finish();
        startActivity(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registration is checked first because EventBus throws when a subscriber is registered
        // twice.
        if (EventBus.getDefault().isRegistered(this) == false)
        {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop()
    {
        // Events posted while the screen is stopped are not delivered to this activity.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * After the user data have been fetched from the server
     * @param event
     */
    @Subscribe
    public void onUserDetailsWereFetchedEvent(UserDetailsWereFetchedEvent event) {
        // The user is read back from preferences; the event's contents are not used.
        currentUser = PreferencesManager.getInstance().getUser();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    /**
     * Displays a generic alert and stop the configuration process
     */
    private void displayErrorAndResetEverything(final String error, final boolean displayUsernameAnimation) {
        // Runs on the UI thread; an empty error string shows no message, which is how events from
        // an abandoned attempt reset quietly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (displayUsernameAnimation) {
                    Animation shake = AnimationUtils.loadAnimation(InitialSetupActivity.this, R.anim.shake);
                    txtUsername.startAnimation(shake);
                }

                if (!error.equals("")) {
                    Boast.makeText(InitialSetupActivity.this, error, Toast.LENGTH_LONG).show();
                }

                // Restores the form first, then clears the stage flags, timer and progress.
                performFullUserUpdate = false;
                displayStuffAgain();
                resetEverything();
            }
        });
    }

    /**
     * Reset default values
     */
    private void resetEverything() {
        DID_START_IMPORTING_FEED = false;
        DID_PERFORM_USERNAME_NETWORK_CALL = false;
        DID_PERFORM_USER_UPDATE_NETWORK_CALL = false;
        DID_PARSE_FEED = false;
        DID_DOWNLOAD_FEED = false;
        if (progressBarInitialConfigurationTimer != null) {
            this.progressBarInitialConfigurationTimer.cancel();
            this.progressBarInitialConfigurationTimer.purge();
            this.progressBarInitialConfigurationTimer = null;
        }
        circularProgressIndicator.setProgress(0, 100);
    }

    /**
     * After the username availability check
     * @param event
     */
    @Subscribe
    public void onCheckUsernameAvailabilityEvent(CheckUsernameAvailabilityEvent event) {
        // Once a submitted setup has been abandoned, a late availability result only restores the
        // form and clears the flags.
        if (DID_KILL_FEED_SYNC == true && performFullUserUpdate) {
            displayErrorAndResetEverything("", false);
            return;
        }

        // An error ends a submit and also reports a taken name after a focus-loss check; both
        // cases shake the username field.
        if (event.hasError()) {
            displayErrorAndResetEverything(getString(R.string.username_not_available), true);
            return;
        }

        if (performFullUserUpdate) {
            // Recorded before the user check so the timeout report shows that the availability
            // call returned.
            DID_PERFORM_USERNAME_NETWORK_CALL = true;

            // Without a loaded user the update cannot be built, so the form is restored with a
            // generic error.
            if (currentUser == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Boast.makeText(InitialSetupActivity.this, getString(R.string.generic_error_message), Toast.LENGTH_LONG).show();
                        resetEverything();
                    }
                });

                performFullUserUpdate = false;
                displayStuffAgain();

                return;
            }

            String firstName = currentUser.getFirstName();
            String lastName = currentUser.getLastName();
            // Gender and origin country are sent as fixed values; the unit maps 2 to "mi" and
            // anything else to "km".
            String gender = "M";
            String unit = (currentlySelectedUnit == 2) ? "mi" : "km";
            String email = currentUser.getEmail();
            String originCountry = "IT";

            // Empty names are replaced with "guest_user" before sending.
            if (firstName.equals("")) {
                firstName = "guest_user";
            }

            if (lastName.equals("")) {
                lastName = "guest_user";
            }

            // The typed address is used only when the stored email is null or an empty string.
            if (currentUser.getEmail() == null || currentUser.getEmail().equals("")) {
                email = txtEmail.getText().toString();
            }

            // The language sent is the app's current locale from LocaleHelper, not the spinner
            // choice; the spinner choice goes only into local settings after success.
            String languageString = LocaleHelper.getLanguage(this);
            String username = txtUsername.getText().toString();

            // The answer arrives as UpdateUserWasCompletedEvent.
            userNetworkManager.updateUser(firstName, lastName, gender, unit, originCountry, languageString, email, username);
        }
    }

    /**
     * After the user data have been updated
     * @param event
     */
    @Subscribe
    public void onUpdateUserWasCompleted(UpdateUserWasCompletedEvent event) {
        // An update that returns after the attempt was abandoned only resets the screen; nothing
        // is stored.
        if (DID_KILL_FEED_SYNC == true) {
            displayErrorAndResetEverything("", false);
            return;
        }

        if (event.getSuccess() == false) {
            if (event.getReason() != null) {
                // "server_error" or an empty reason shows the generic server message, and any
                // other reason is shown as it is; a failure with a null reason does nothing here.
                if (event.getReason().equals("server_error") || event.getReason().length() == 0) {
                    displayErrorAndResetEverything(getString(R.string.server_error), false);
                } else {
                    displayErrorAndResetEverything(event.getReason(), false);
                }
            }
        } else {
            DID_PERFORM_USER_UPDATE_NETWORK_CALL = true;
            User user = event.getUser();
            // The returned user goes to preferences and the local repository, and the spinner
            // choice to the user settings, before the synchronizer starts.
            PreferencesManager.getInstance().storeUser(user);

            UserRepository userRepository = new UserRepository();
            userRepository.updateUser(user);

            UserSettingsRepository userSettingsRepository = new UserSettingsRepository();
            // validateFields rejected -1 before the submit, so the index is a valid position in
            // languages.
            userSettingsRepository.createOrUpdateUserSettings(new UserSettings(user.getId(), languages.get(currentlySelectedLanguage).getCode()));

            if (Support.isConnected()) {
                // The service reports back through ApplicationSyncStepPerformedEvent and
                // SyncWasCompletedEvent; without a connection it is not started, and the running
                // timer later abandons the attempt.
                startService(new Intent(this, DatabaseSyncronizerService.class));
            }
        }
    }

    /**
     * After the partners setting update; reverts the checkbox on failure
     * @param event
     */
    @Subscribe
    public void onUserSettingsWereUpdatedEvent(final UserSettingsWereUpdatedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The box is flipped back while still disabled, so if that fires the checked
                // listener, its isEnabled check sends no new request; it is enabled only
                // afterwards.
                if (event.getStatus() == false) {
                    // Just undo the click
                    cbPartners.setCheckedImmediately(!cbPartners.isChecked());
                }

                cbPartners.setEnabled(true);
            }
        });
    }

    /**
     * Notified each time a synchronization step is performed
     * @param event
     */
    @Subscribe
    public void onApplicationSyncStepPerformedEvent(ApplicationSyncStepPerformedEvent event) {
        // Sync events that belong to an abandoned attempt only reset the screen.
        if (DID_KILL_FEED_SYNC == true) {
            displayErrorAndResetEverything("", false);
            return;
        }

        // Only one branch runs per event: the listed statuses set stage flags, and getDoubleData
        // is used only for other statuses and only when it is not zero.
        if (event.getStatus() == ApplicationSyncStatus.DOWNLOADING_FEED) {
            return;
        } else if (event.getStatus() == ApplicationSyncStatus.DOWNLOADED_FEED) {
            DID_DOWNLOAD_FEED = true;
        } else if (event.getStatus() == ApplicationSyncStatus.PARSED_FEED) {
            DID_PARSE_FEED = true;
        } else if (event.getStatus() == ApplicationSyncStatus.INSTALLING_CITIES) {
            DID_START_IMPORTING_FEED = true;
        } else if (event.getDoubleData() != 0) {
            // The first real progress value stops the timer, so the timeout check no longer runs
            // for this attempt.
            if (progressBarInitialConfigurationTimer != null) {
                progressBarInitialConfigurationTimer.cancel();
            }

            // Maps the sync fraction onto the last 70 points; a fraction of 0.5 gives 30 + 0.5 ×
            // 70 = 65, and 1.0 gives 100.
            double currentProgress = INITIAL_CONFIGURATION_STEP_PERCENTAGE + (event.getDoubleData() * (100 - INITIAL_CONFIGURATION_STEP_PERCENTAGE));
            updateCircularProgressIndicatorProgress(currentProgress, circularProgressIndicator.getMaxProgress());
        }
    }

    /**
     * When the synchronization was completed
     * @param event
     */
    @Subscribe
    public void onSyncWasCompletedEvent(SyncWasCompletedEvent event) {
        // Moves on only when this attempt was not abandoned and the username check, user update
        // and city import all happened; any other completion is ignored.
        if (DID_KILL_FEED_SYNC == false && DID_PERFORM_USERNAME_NETWORK_CALL == true && DID_PERFORM_USER_UPDATE_NETWORK_CALL == true && DID_START_IMPORTING_FEED == true) {
            continueToDashboard();
        }
    }
}
