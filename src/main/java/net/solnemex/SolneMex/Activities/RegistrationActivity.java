/*
 * Collects an email and password for signup, validates them locally, and after the user accepts a
 * terms dialog sends a register request through AuthenticationNetworkManager. The result arrives
 * later as a RegistrationWasCompletedEvent on EventBus, which the activity receives only between
 * onStart and onStop. A failure brings the hidden form back and shows a toast. A success stores
 * the user and marks the session as logged in, then opens InitialSetupActivity once the loading
 * button's success animation ends, with or without a circular reveal. The registrationInProgress
 * flag is shared by the click handler and the event handler and links the two halves of the flow.
 */
package net.solnemex.SolneMex.Activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.rengwuxian.materialedittext.MaterialEditText;

import net.solnemex.SolneMex.Events.Authentication.RegistrationWasCompletedEvent;
import net.solnemex.SolneMex.Libraries.LoadingButton;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.UserRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;
import net.solnemex.SolneMex.Utils.Network.AuthenticationNetworkManager;
import net.solnemex.SolneMex.Utils.Network.NetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegistrationActivity extends AppCompatActivity {

    private LoadingButton btnRegister;
    private AppCompatButton btnSignupTerms;
    private MaterialEditText txtEmail, txtPassword, txtPasswordConfirmation;

    /**
     * Stays hidden until the success path makes it visible and grows it as a circular reveal from
     * the register button's center.
     */
    private View animateView;

    /**
     * Each flag becomes true on its field's first focus change, so the character limits are
     * applied once and not again on every later focus event.
     */
    private Boolean didSetValidationFilterForPassword = false;
    private Boolean didSetValidationFilterForPasswordConfirmation = false;
    private Boolean registrationInProgress = false;

    private TextView txtProgressCaption;

    /**
     * Holds the user returned by a successful registration event; the repository and preferences
     * are both written from this field.
     */
    private User currentUser;

    // Lifecycle Overrides
    // ----------------------------------------------------------------------
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);

        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);
        txtPasswordConfirmation = findViewById(R.id.txtPasswordConfirmation);
        btnRegister = findViewById(R.id.btnRegister);
        btnSignupTerms = findViewById(R.id.btnSignupTerms);
        txtProgressCaption = findViewById(R.id.txtProgressCaption);

        animateView = findViewById(R.id.animate_view);

        // Focus listeners fire both when a field gains focus and when it loses it. The isFocused
        // check limits validation to the moment the field is left, so a bad email shakes and
        // toasts as soon as the user moves on.
        txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!v.isFocused()) {
                    validateSingleField("email");
                }
            }
        });

        txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The 6 to 20 limits set here match the length checks in validateSingleField.
                if (!didSetValidationFilterForPassword) {
                    txtPassword.setMinCharacters(6);
                    txtPassword.setMaxCharacters(20);
                    didSetValidationFilterForPassword = true;
                }

                if (!v.isFocused()) {
                    validateSingleField("password");
                }
            }
        });

        txtPasswordConfirmation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!didSetValidationFilterForPasswordConfirmation) {
                    txtPasswordConfirmation.setMinCharacters(6);
                    txtPasswordConfirmation.setMaxCharacters(20);
                    didSetValidationFilterForPasswordConfirmation = true;
                }

                if (!v.isFocused()) {
                    validateSingleField("password_confirmation");
                }
            }
        });

        setupView();
    }

    private void setupView() {
        btnSignupTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(RegistrationActivity.this, BrowserActivity.class);
                browserIntent.putExtra("url", NetworkManager.getTermsRoute());
                startActivity(browserIntent);
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set to true only when the terms dialog is accepted and back to false only by a
                // failed registration event. While it is true, taps are
                // ignored so only one register request is in flight.
                if (registrationInProgress) return; // Don't do anything if registration is currently in progress.

                if (!Support.isConnected()) {
                    Toast.makeText(RegistrationActivity.this, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    return;
                }

                // The request starts only from the dialog's positive button; declining leaves the
                // form and the in-progress flag unchanged, so the user can tap register again.
                if (validateFields()) {
                    new AlertDialog.Builder(RegistrationActivity.this)
                            .setTitle(getString(R.string.registration_terms_and_conditions_title))
                            .setMessage(getString(R.string.registration_terms_and_conditions_message))
                            .setPositiveButton(getString(R.string.registration_terms_and_conditions_accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Raised before the request goes out, so a second tap during
                                    // the network call returns early.
                                    registrationInProgress = true;

                                    hideStuffWhileDisplayingProgress();
                                    btnRegister.startLoading();

                                    AuthenticationNetworkManager authenticationNetworkManager = new AuthenticationNetworkManager();
                                    // Only the trimmed email, the password as typed and the
                                    // current app language are filled in; the other User fields
                                    // are sent as empty strings. The confirmation field is not
                                    // sent, because validation has already matched it against the
                                    // password.
                                    User user = new User("", "", txtEmail.getText().toString().trim(), txtPassword.getText().toString(), "", LocaleHelper.getLanguage(RegistrationActivity.this), "");
                                    authenticationNetworkManager.register(user);
                                }
                            })
                            .setNegativeButton(getString(R.string.registration_terms_and_conditions_decline), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });

        // Runs after the click listeners are attached. setupUI starts at the root layout and walks
        // the whole view tree.
        setFilters();
        setupUI(findViewById(R.id.registrationActivityMainLayout));
    }

    /**
     * runOnUiThread runs the block at once on the main thread and posts it from any other thread,
     * so this works for any caller.
     */
    private void hideStuffWhileDisplayingProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtEmail.setVisibility(View.GONE);
                txtPassword.setVisibility(View.GONE);
                txtPasswordConfirmation.setVisibility(View.GONE);
                btnSignupTerms.setVisibility(View.GONE);
                txtProgressCaption.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reverses hideStuffWhileDisplayingProgress; the failure path uses it to bring the form back.
     */
    private void displayStuffAgain() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtEmail.setVisibility(View.VISIBLE);
                txtPassword.setVisibility(View.VISIBLE);
                txtPasswordConfirmation.setVisibility(View.VISIBLE);
                btnSignupTerms.setVisibility(View.VISIBLE);
                txtProgressCaption.setVisibility(View.GONE);
            }
        });
    }

    // Field Validation
    // Reject any input containing whitespace in the text fields
    private void setFilters() {
        // Returning "" drops the whole inserted chunk if any character in it is a Unicode space
        // separator, and returning null accepts the input unchanged. For example, pasting "ab c"
        // inserts nothing, while typing "abc" goes through.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        // setFilters replaces any filters the layout set, so these fields end up with this filter
        // alone.
        txtEmail.setFilters(new InputFilter[] { filter });
        txtPassword.setFilters(new InputFilter[] { filter });
        txtPasswordConfirmation.setFilters(new InputFilter[] { filter });
    }

    /**
     * Checks run in order and stop at the first failure, so at most one field shakes and one toast
     * appears. With an invalid email and an empty password, only the email message is shown.
     */
    private Boolean validateFields() {
        Boolean didPassValidation = validateSingleField("email");
        if (didPassValidation) {
            didPassValidation = validateSingleField("password");
            if (didPassValidation) {
                didPassValidation = validateSingleField("password_confirmation");
            }
        }

        return didPassValidation;
    }

    private Boolean validateSingleField(String field) {
        // Loaded on every call and used by whichever branch fails.
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);

        switch (field) {
            case "email":
                if (!Support.validateEmail(txtEmail.getText().toString())) {
                    txtEmail.startAnimation(shake);
                    Toast.makeText(RegistrationActivity.this, getString(R.string.email_validation_failure), Toast.LENGTH_LONG).show();
                    return false;
                }
                break;
            case "password":
                // Emptiness is checked before length so an empty field gets its own message
                // instead of the minimum-length one. Lengths from 6 to 20 are accepted: 5
                // characters fail the minimum, 21 fail the maximum, and 6 and 20 pass.
                if (txtPassword.getText().toString().equals("")) {
                    txtPassword.startAnimation(shake);
                    Toast.makeText(RegistrationActivity.this, getString(R.string.password_validation_failure_empty), Toast.LENGTH_LONG).show();
                    return false;
                } else if (txtPassword.getText().length() < 6) {
                    txtPassword.startAnimation(shake);
                    Toast.makeText(RegistrationActivity.this, getString(R.string.password_validation_failure_min), Toast.LENGTH_LONG).show();
                    return false;
                } else if (txtPassword.getText().toString().length() > 20) {
                    txtPassword.startAnimation(shake);
                    Toast.makeText(RegistrationActivity.this, getString(R.string.password_validation_failure_max), Toast.LENGTH_LONG).show();
                    return false;
                }
                break;
            case "password_confirmation":
                // Compares the full strings exactly, including case, so "Secret1" and "secret1" do
                // not match.
                if (!txtPasswordConfirmation.getText().toString().equals(txtPassword.getText().toString())) {
                    txtPasswordConfirmation.startAnimation(shake);
                    Toast.makeText(RegistrationActivity.this, getString(R.string.password_validation_failure_confirmation), Toast.LENGTH_LONG).show();
                    return false;
                }
                break;
        }

        // A field name the switch does not match falls through to true.
        return true;
    }

    // Setup the Hide Keyboard on Screen Touch function
    public void setupUI(View view) {
        // Edit fields are skipped so touching them still brings up the keyboard. Every other view,
        // including ViewGroups, gets the listener, which replaces any touch listener it already
        // had.
        if (!(view instanceof MaterialEditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(RegistrationActivity.this);
                    // Returning false leaves the touch unconsumed, so buttons and other views
                    // still get their clicks.
                    return false;
                }

            });
        }

        // Recursion visits every child, so nested layouts are covered at any depth.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    private void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view in the window has focus. The resulting
            // NullPointerException is caught, so a touch with nothing focused does nothing.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            // Don't do anything!
        }
    }

    // EventBus Implementation
    // ------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
        // EventBus rejects registering the same subscriber twice, so the check keeps a repeated
        // onStart from failing.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Support.notifyScreenToFirebase("registration");
        Support.notifyTUNEContentView("Registration", null);
    }

    @Override
    public void onStop() {
        // After this, events posted while the activity is stopped are not delivered to it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * With no thread mode given, the handler runs on the thread that posted the event. That is why
     * UI work below is wrapped in runOnUiThread.
     */
    @Subscribe
    public void onRegistrationWasCompletedEvent(final RegistrationWasCompletedEvent event) {
        Logger.debug("Got RegistrationWasCompletedEvent: " + event.getSuccess() + " - " + event.getReason());

        if (!event.getSuccess()) {
            // A failure without a reason restores the form and shows the generic server error.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag lets the next tap on register send a new request.
                    registrationInProgress = false;

                    btnRegister.loadingFailed();

                    displayStuffAgain();

                    // A missing reason and "server_error" map to the localized message; any other
                    // reason is shown as received.
                    if (event.getReason() == null || event.getReason().equals("server_error")) {
                        Toast.makeText(RegistrationActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(RegistrationActivity.this, event.getReason(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // On success the in-progress flag stays true, so the register button stays inert while
            // the success animation and navigation run.
            Bundle bundle = new Bundle();
            bundle.putString("sign_up_method", "android_app");
            MainApplication.mFirebaseAnalytics.logEvent("sign_up", bundle);

            currentUser = event.getUser();

            (new UserRepository()).createUser(currentUser);

            // The user and the logged-in state are saved before any animation starts, so they are
            // stored before navigation begins.
            PreferencesManager.getInstance().storeUser(currentUser);
            PreferencesManager.getInstance().setIsLoggedIn(true);

            performPostRegistrationChecks();
        }
    }

    private void performPostRegistrationChecks() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Navigation waits for the button's success animation to end, through the listener
                // set next.
                btnRegister.loadingSuccessful();

                btnRegister.setAnimationEndListener(new LoadingButton.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(LoadingButton.AnimationType animationType) {
                        // Set the general preference to initialize app
                        PreferencesManager.getInstance().setPreventSync(true);
                        // Both preference flags are set before either branch runs, so they hold no
                        // matter which way navigation goes.
                        PreferencesManager.getInstance().setAppNeedsInitialSetup(true);

                        // When needsVintageMode returns true, the circular reveal is skipped and
                        // InitialSetupActivity opens directly. NEW_TASK with CLEAR_TASK clears the
                        // existing task, so Back does not return to registration.
                        if (!Support.needsVintageMode()) {
                            fireActivityWithAnimation();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), InitialSetupActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
            }
        });
    }

    private void fireActivityWithAnimation() {
        // getLeft, getRight, getTop and getBottom are relative to the button's parent, and
        // averaging each pair gives its center. For example, left 100 and right 500 give cx 300,
        // and top 800 and bottom 920 give cy 860; the reveal starts from that point in
        // animateView.
        int cx = (btnRegister.getLeft() + btnRegister.getRight()) / 2;
        int cy = (btnRegister.getTop() + btnRegister.getBottom()) / 2;

        // get the final radius for the clipping circle
        float finalRadius = getResources().getDisplayMetrics().heightPixels * 1.2f;

        // Android native animator
        Animator animator =
                ViewAnimationUtils.createCircularReveal(animateView, cx, cy, 0, finalRadius);
        // The circle grows from 0 to 1.2 times the screen height, for example 2304 px on a 1920 px
        // tall screen. It takes 500 ms and speeds up as it goes.
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateInterpolator());

        // Made visible just before the animator starts, so the clip grows from a zero radius.
        animateView.setVisibility(View.VISIBLE);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the reveal ends, the button is reset and this activity finishes. The setup
                // screen then starts with clear-task flags, so it replaces the whole task.
                Intent intent = new Intent(RegistrationActivity.this, InitialSetupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                btnRegister.reset();

                finish();
                startActivity(intent);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
}
