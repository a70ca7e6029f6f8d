/*
 * Runs the user settings screen, where the signed-in user edits first name, last name, gender and
 * distance unit, and can open password change, language change, clear image caches or delete the
 * profile. The form is filled from the user held by PreferencesManager. Radio listeners record the
 * choices in two int fields, and the submit handler reads those fields after connectivity and
 * field checks before calling UserNetworkManager.updateUser. Results come back as EventBus events
 * handled by the two subscriber methods, which store the returned user or show errors and dialogs.
 * Profile deletion runs confirm dialog, deleteUserProfile, progress HUD, then a result dialog, and
 * the HUD's visibility decides whether onStop keeps the EventBus registration.
 */
package net.solnemex.SolneMex.Fragments.User;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.widget.RadioButton;

import mehdi.sakout.fancybuttons.FancyButton;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Events.Authentication.UnauthorizedResponseReceivedEvent;
import net.solnemex.SolneMex.Events.User.UpdateUserWasCompletedEvent;
import net.solnemex.SolneMex.Events.User.UserWasDeletedEvent;
import net.solnemex.SolneMex.Libraries.Boast;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.UserRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;
import net.solnemex.SolneMex.Utils.Network.UserNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateUserDetailsFragment extends Fragment {
    private MaterialEditText txtFirstName;
    private MaterialEditText txtLastName;

    private TextView lblGender;
    private RadioButton radioMale;
    private RadioButton radioFemale;
    /**
     * 1 means male and 2 means female; -1 only until onCreateView seeds it from the stored user.
     * validateFields rejects any other value, and submit maps 2 to "F" and everything else to "M".
     */
    private int currentlySelectedGender = -1;

    private TextView lblUnit;
    private RadioButton radioKm;
    private RadioButton radioMi;
    /**
     * 1 means km and 2 means mi; -1 only until onCreateView seeds it. Submit maps 2 to "mi" and
     * everything else to "km".
     */
    private int currentlySelectedUnit = -1;

    private AppCompatButton btnChangePassword;

    /**
     * A new HUD is assigned on each toggleDeleteProfileHUDVisibility(true). onStop reads it to
     * decide whether to stay subscribed while a deletion is pending.
     */
    private KProgressHUD deleteProfileProgressHUD;

    private FancyButton btnSubmit;

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment, so
     * state is not passed in here.
     */
    public UpdateUserDetailsFragment() { }

    public static UpdateUserDetailsFragment newInstance() {
        return new UpdateUserDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked for this fragment, and the
        // profile_menu items would not appear.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_user_details, container, false);

        Support.notifyBugsnag("UpdateUserDetailsFragment", "UpdateUserDetailsFragment loaded");

        txtFirstName = view.findViewById(R.id.txtFirstName);
        txtLastName = view.findViewById(R.id.txtLastName);
        lblGender = view.findViewById(R.id.lblGender);
        lblUnit = view.findViewById(R.id.lblUnit);
        radioMale = view.findViewById(R.id.radioMale);
        radioFemale = view.findViewById(R.id.radioFemale);
        radioKm = view.findViewById(R.id.radioKm);
        radioMi = view.findViewById(R.id.radioMi);
        btnSubmit = view.findViewById(R.id.btnSubmit);
        btnChangePassword = view.findViewById(R.id.btnChangePassword);
        AppCompatButton btnClearCaches = view.findViewById(R.id.btnClearCaches);
        AppCompatButton btnChangeLanguage = view.findViewById(R.id.btnChangeLanguage);
        AppCompatButton btnDeleteProfile = view.findViewById(R.id.btnDeleteProfile);

        // A stored name starting with "guest_" is shown as empty so the user must type a real one.
        // For example, "guest_42" becomes "", which validateFields then rejects until at least two
        // letters are entered.
        String firstName = PreferencesManager.getInstance().getUser().getFirstName().startsWith("guest_") ? "" : PreferencesManager.getInstance().getUser().getFirstName();
        String lastName = PreferencesManager.getInstance().getUser().getLastName().startsWith("guest_") ? "" : PreferencesManager.getInstance().getUser().getLastName();
        txtFirstName.setText(firstName);
        txtLastName.setText(lastName);
        // Any stored gender other than exactly "M" selects female, so after this block the gender
        // field is always 1 or 2.
        if(PreferencesManager.getInstance().getUser().getGender().equals("M")){
            currentlySelectedGender = 1;
            radioMale.setCheckedImmediately(true);
        } else {
            currentlySelectedGender = 2;
            radioFemale.setCheckedImmediately(true);
        }

        // Any stored unit other than exactly "mi" selects km, so the unit field is always 1 or 2
        // from here on.
        if(PreferencesManager.getInstance().getUser().getUnit().equals("mi")){
            currentlySelectedUnit = 2;
            radioMi.setCheckedImmediately(true);
        } else {
            currentlySelectedUnit = 1;
            radioKm.setCheckedImmediately(true);
        }

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked before validation, so with no network the user sees only
                // the connectivity toast and no field errors.
                if(!Support.isConnected()){
                    Support.notifyBugsnag("User", "tap on submit button - connection missing");
                    Toast.makeText(MainActivity.mainActivity, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    return;
                }

                if(!validateFields())
                    return;

                String gender = (currentlySelectedGender == 2) ? "F" : "M";
                String unit = (currentlySelectedUnit == 2) ? "mi" : "km";

                Support.notifyBugsnag("User", "tap on submit button - submitting data");

                // Trimmed names, the mapped gender and unit, the unchanged stored country code and
                // the current app language are sent. Nothing is returned here; the screen reacts
                // to the outcome only in onUpdateUserWasCompleted.
                new UserNetworkManager().updateUser(
                        txtFirstName.getText().toString().trim(),
                        txtLastName.getText().toString().trim(),
                        gender,
                        unit,
                        PreferencesManager.getInstance().getUser().getCountryCode(),
                        LocaleHelper.getLanguage(MainActivity.mainActivity),
                        null,
                        null);
            }
        });

        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangePasswordFragment fragment = new ChangePasswordFragment();
                MainActivity.mainActivity.loadFragment(fragment, true, "ChangePasswordFragment");
            }
        });

        //if social login we can't do a password change - hide the button
        if(!PreferencesManager.getInstance().getSocialLoginProvider().equals("")){
            btnChangePassword.setVisibility(View.GONE);
        }

        // Radio listeners, keyboard-hiding touch listeners on the whole layout tree, and the
        // letter filters are all attached after the fields have been filled. As a result, the
        // seeded names are set before any filter exists.
        setupRadioButtonsHandlers();

        setupUI(view.findViewById(R.id.updateUserDetailsFragmentMainLayout));

        setFilters();

        btnClearCaches.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Glide requires clearMemory on the main thread and clearDiskCache off it, so
                // memory is cleared here and the disk cache on a new worker thread.
                Glide.get(MainApplication.getContext()).clearMemory();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // This method must be called on a background thread.
                        Glide.get(MainApplication.getContext()).clearDiskCache();
                        // The toast must be shown from the UI thread, so the worker posts it back
                        // after the disk cache is cleared.
                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Boast.makeText(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.clear_caches_success), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }).start();
            }
        });

        btnChangeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationSetupFragment fragment = new ApplicationSetupFragment();
                MainActivity.mainActivity.loadFragment(fragment, true, "ApplicationSetupFragment");
            }
        });

        btnDeleteProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The dialog is built only while the fragment is attached. Only the positive
                    // button starts deletion, and the null negative listener just dismisses.
                    new AlertDialog.Builder(activity, R.style.DeleteProfileAlertDialogTheme)
                            .setTitle(getString(R.string.delete_profile_dialog_title))
                            .setMessage(getString(R.string.delete_profile_dialog_message))
                            .setPositiveButton(getString(R.string.delete_profile_dialog_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteUserProfile();
                                }
                            })
                            .setNegativeButton(getString(R.string.delete_profile_dialog_cancel), null)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }
        });

        return view;
    }

    /**
     * The filter accepts an inserted chunk only if it is entirely letters or exactly one space,
     * and otherwise drops the whole chunk. Typing "A" or " " is kept, deletions (empty chunks) are
     * kept, but pasting "Ann Lee" or "Ann2" inserts nothing. Java's \p{Alpha} matches only ASCII
     * letters by default, so "é" is dropped too. setFilters replaces every filter the field
     * already had.
     */
    private void setFilters() {
        InputFilter filterLetters = new InputFilter() {
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                if (src.toString().matches("[\\p{Alpha}]*")) {
                    return src;
                }

                if(src.toString().equals(" ")){
                    return src;
                }

                return "";
            }
        };

        txtFirstName.setFilters(new InputFilter[]{filterLetters});
        txtLastName.setFilters(new InputFilter[]{filterLetters});
    }

    /**
     * The checks run in order and stop at the first failure, shaking the offending field or label
     * and showing one message. For example, first name " A " trims to "A", passes the empty check,
     * then fails the length check because 1 < 2. The last name is checked only once the first name
     * passes.
     */
    private Boolean validateFields(){
        Support.notifyBugsnag("UpdateUserDetailsFragment", "validateFields()");

        Animation shake = AnimationUtils.loadAnimation(MainActivity.mainActivity, R.anim.shake);
        if(txtFirstName.getText().toString().trim().equals("")){
            txtFirstName.startAnimation(shake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.first_name_validation_failure_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        // The length counts the trimmed text, matching the submitted value.
        if(txtFirstName.getText().toString().trim().length() < 2){
            txtFirstName.startAnimation(shake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.first_name_validation_failure_min), Toast.LENGTH_LONG).show();
            return false;
        }

        if(txtLastName.getText().toString().trim().equals("")){
            txtLastName.startAnimation(shake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.last_name_validation_failure_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        if(txtLastName.getText().toString().trim().length() < 2){
            txtLastName.startAnimation(shake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.last_name_validation_failure_min), Toast.LENGTH_LONG).show();
            return false;
        }

        // Values outside 1 and 2 fail, and the label shakes because the radio buttons themselves
        // carry no error state.
        if(currentlySelectedGender != 1 && currentlySelectedGender != 2){
            lblGender.startAnimation(shake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.gender_validation_failure), Toast.LENGTH_LONG).show();
            return false;
        }

        if(currentlySelectedUnit != 1 && currentlySelectedUnit != 2){
            lblUnit.startAnimation(shake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.unit_validation_failure), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Each listener clears the opposite button of its pair and records the choice, keeping each
     * pair mutually exclusive here. Tapping an already selected button just records the same value
     * again.
     */
    private void setupRadioButtonsHandlers() {
        radioMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Support.notifyBugsnag("User", "tap on male radio");

                if(radioFemale.isChecked())
                    radioFemale.setChecked(false);

                currentlySelectedGender = 1;
            }
        });

        radioFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Support.notifyBugsnag("User", "tap on female radio");

                if(radioMale.isChecked())
                    radioMale.setChecked(false);

                currentlySelectedGender = 2;
            }
        });

        radioKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Support.notifyBugsnag("User", "tap on km radio");

                if(radioMi.isChecked())
                    radioMi.setChecked(false);

                currentlySelectedUnit = 1;
            }
        });

        radioMi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Support.notifyBugsnag("User", "tap on mi radio");

                if(radioKm.isChecked())
                    radioKm.setChecked(false);

                currentlySelectedUnit = 2;
            }
        });
    }

    /**
     * The guards run in order: a detached fragment does nothing, a running download shows a toast,
     * and missing connectivity shows a toast. The HUD is shown before the network call so onStop
     * keeps the EventBus registration while the request is outstanding.
     */
    private void deleteUserProfile() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (Support.isDownloading()) {
            Toast.makeText(activity, getString(R.string.delete_download_in_progress), Toast.LENGTH_LONG).show();
            return;
        }

        if (!Support.isConnected()) {
            Toast.makeText(activity, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
            return;
        }

        toggleDeleteProfileHUDVisibility(true);
        new UserNetworkManager().deleteProfile();
    }

    /**
     * Showing builds a non-cancellable HUD so the user cannot dismiss it during deletion. Hiding
     * is a no-op unless a HUD exists and is showing, so calling it with false when nothing is
     * shown is harmless.
     */
    public void toggleDeleteProfileHUDVisibility(boolean show) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (show) {
            deleteProfileProgressHUD = KProgressHUD.create(activity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.delete_profile_loading_string))
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

        } else if (deleteProfileProgressHUD != null && deleteProfileProgressHUD.isShowing()) {
            deleteProfileProgressHUD.dismiss();
        }
    }

    /**
     * This error dialog only informs the user; its OK button has no listener and the screen stays
     * as it was.
     */
    private void displayUnableToDeleteProfileErrorMessage() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.delete_profile_dialog_title))
                .setMessage(getString(R.string.delete_profile_dialog_unable_to_delete_message))
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The success dialog has no action on OK itself. Its dismiss listener does the follow-up, so
     * the hand-off happens however the dialog is closed.
     */
    private void displayProfileDeletedSuccessfullyMessage() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.delete_profile_dialog_title))
                .setMessage(getString(R.string.delete_profile_dialog_deleted_successfully_message))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Posting UnauthorizedResponseReceivedEvent passes control to whatever
                        // subscribes to it, and this happens only after the user has closed the
                        // success dialog.
                        EventBus.getDefault().post(new UnauthorizedResponseReceivedEvent());
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Walks the view tree depth-first from the given root. Containers get the listener too, since
     * only MaterialEditText views are skipped. Returning false leaves the touch unconsumed, so
     * buttons and radios still receive their clicks. setOnTouchListener replaces any touch
     * listener a view already had.
     */
    public void setupUI(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if ( !(view instanceof MaterialEditText) ) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(MainActivity.mainActivity);
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * The keyboard is hidden using the window token of whichever view currently has focus in the
     * activity.
     */
    private void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            //no view currently has focus
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Items from profile_menu are added before the superclass call.
        menuInflater.inflate(R.menu.profile_menu, menu );

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // handle item selection
        switch (id)
        {
            // Only the avatar item is handled here; other ids fall through. The superclass result
            // is returned in every case, including after the avatar item has been handled.
            case R.id.mnuUpdateAvatarAndUsername:
                MainActivity.mainActivity.loadFragment(new UploadAvatarFragment(), true, "UploadAvatarFragment");
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, hence the check. Registration
        // normally lasts from onStart to onStop, so results that arrive while the fragment is
        // stopped are not received here, except while the delete HUD is showing.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning from a pushed fragment such as
        // ChangePasswordFragment reports the screen again.
        Support.notifyScreenToFirebase("user_settings");

        Support.notifyTUNEContentView("User settings", null);
    }

    @Override
    public void onStop() {
        // The keyboard is hidden before the screen stops, so it does not stay open over the next
        // screen.
        hideSoftKeyboard(MainActivity.mainActivity);
        // Stays registered while the delete HUD is showing so the deletion result still arrives.
        if (deleteProfileProgressHUD == null || !deleteProfileProgressHUD.isShowing()) {
            EventBus.getDefault().unregister(this);
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // This catches the case where onStop left the subscription in place for a pending
        // deletion. The isRegistered check skips the call when onStop already unregistered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe
    public void onUpdateUserWasCompleted(final UpdateUserWasCompletedEvent event){
        if(!event.getSuccess()){
            Support.notifyBugsnag("UpdateUserDetailsFragment", "onUpdateUserWasCompleted() - error");
            if(event.getReason() != null){
                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(event.getReason().equals("server_error") || event.getReason().length() == 0){
                            Toast.makeText(MainActivity.mainActivity, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MainActivity.mainActivity, event.getReason(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        } else {
            Support.notifyBugsnag("UpdateUserDetailsFragment", "onUpdateUserWasCompleted() - success");

            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    User user = event.getUser();
                    PreferencesManager.getInstance().storeUser(user);
                    new UserRepository().updateUser(user);

                    try {
                        // Filters also apply to setText, so they are removed first. Otherwise a
                        // returned name like "Mary Ann" would be rejected as one chunk and the
                        // field would be left empty. They are reapplied right after.
                        txtFirstName.setFilters(new InputFilter[]{});
                        txtLastName.setFilters(new InputFilter[]{});

                        String firstName = user.getFirstName().startsWith("guest_") ? "" : user.getFirstName();
                        String lastName = user.getLastName().startsWith("guest_") ? "" : user.getLastName();

                        txtFirstName.setText(firstName);
                        txtLastName.setText(lastName);

                        setFilters();

                        txtFirstName.clearFocus();
                        txtLastName.clearFocus();
                    } catch (Exception mex){
                        //ignored
                    }

                    // On success, a non-empty reason is shown in place of the standard success
                    // message, and this runs even if the field refresh above threw and was
                    // ignored.
                    if(event.getReason().length() > 0)
                        Toast.makeText(MainActivity.mainActivity, event.getReason(), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(MainActivity.mainActivity, getString(R.string.update_user_details_success), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * MAIN delivery lets this touch the UI directly. The HUD is hidden first, then one of the two
     * result dialogs is shown depending on the status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserWasDeletedEvent(UserWasDeletedEvent event) {
        toggleDeleteProfileHUDVisibility(false);

        if (!event.getStatus()) {
            displayUnableToDeleteProfileErrorMessage();

        } else {
            displayProfileDeletedSuccessfullyMessage();
        }
    }
}
