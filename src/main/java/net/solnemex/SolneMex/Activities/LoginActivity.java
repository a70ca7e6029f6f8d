/*
 * Runs the login screen, which offers four ways in: email and password, Facebook, Google sign-in,
 * and guest registration. Each way records its provider name in PreferencesManager, locks the
 * competing controls and hands the request to AuthenticationNetworkManager. Results come back as
 * EventBus events, which the activity receives while it is registered between onStart and
 * onDestroy. On success the user is stored, setup flags are set and the screen moves on to
 * InitialSetupActivity. On failure the controls are restored and any Facebook or Google session is
 * signed out. The shared loginInProgress flag keeps a second attempt from starting while one is
 * pending.
 */
package net.solnemex.SolneMex.Activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rengwuxian.materialedittext.MaterialEditText;

import net.solnemex.SolneMex.Events.Authentication.LoginWasCompletedEvent;
import net.solnemex.SolneMex.Events.Authentication.RegistrationWasCompletedEvent;
import net.solnemex.SolneMex.Libraries.LoadingButton;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.UserRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;
import net.solnemex.SolneMex.Utils.Network.AuthenticationNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Event handlers run on whatever thread posts the event (EventBus's default mode), so every UI
 * change they trigger is wrapped in runOnUiThread.
 */
public class LoginActivity extends AppCompatActivity {

    /*# User */
    private User currentUser;

    /*# GUI */
    private RelativeLayout guestRegistrationButton;
    /**
     * The email and password fields get a no-spaces input filter in setFilters and are the only
     * views left without the keyboard-hiding touch listener.
     */
    private MaterialEditText txtEmail;
    private MaterialEditText txtPassword;
    private AppCompatButton btnForgotPassword;
    /**
     * btnLogin is visible only while a login runs; at rest btnLoginWrapper is shown in its place
     * and forwards clicks to it.
     */
    private LoadingButton btnLogin;
    private Button btnLoginWrapper;
    private LinearLayout btnRegister;
    private LoginButton facebookLoginButton;
    private SignInButton googleSignInButton;
    private View animateView;

    /*# Facebook */
    private CallbackManager mCallbackManager;
    /**
     * Created only by the guest registration path; continueToInitialSetup and notifyErrorToTheUser
     * dismiss it only when it is non-null and showing.
     */
    private KProgressHUD networkHUD;
    /**
     * Set true when an email, Facebook or Google login starts, and checked by the login and guest
     * buttons. It is cleared in notifyErrorToTheUser and in the Facebook parsing failure path; the
     * guest path checks it but never sets it.
     */
    private Boolean loginInProgress = false;

    /*# Google */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code that onActivityResult compares against to pick out the Google sign-in result
     * from other activity results.
     */
    private int RC_SIGN_IN = 123;

    /*# Callback for Facebook button */
    private FacebookCallback<LoginResult> mFacebookCallbackManager = new FacebookCallback<LoginResult>() {
        // Runs after Facebook grants a token. It locks the UI, then fetches the profile fields
        // needed for the backend social login.
        @Override
        public void onSuccess(LoginResult loginResult) {

            // The UI changes are posted to the main thread because view calls must not run on
            // another thread.
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideStuffWhileDisplayingProgress();
                    btnLogin.startLoading();
                    loginInProgress = true;
                }
            });

            // The Graph "me" request returns the current user's profile for the token; the
            // callback turns it into a socialLogin call.
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            String firstName;
                            String lastName;
                            String facebookID;
                            String email;

                            // "id" is read with getString, which throws if it is absent, so a
                            // missing id goes to the catch branch. Missing email or name fields
                            // fall back to empty strings.
                            try {
                                facebookID = object.getString("id");
                                email = object.has("email") ? object.getString("email") : "";
                                firstName = object.has("first_name") ? object.getString("first_name") : "";
                                lastName = object.has("last_name") ? object.getString("last_name") : "";

                                // The provider is stored before the network call because
                                // continueToInitialSetup later branches on it to choose between
                                // the guest and the animated transition.
                                PreferencesManager.getInstance().setSocialLoginProvider("facebook");
                                AuthenticationNetworkManager networkManager = new AuthenticationNetworkManager();
                                networkManager.socialLogin(firstName, lastName, email, "facebook", facebookID);

                            } catch (Exception e) {
                                // Undoes the partial login: ends the Facebook session, clears the
                                // in-progress flag, shows the failure state and re-enables the
                                // buttons.
                                LoginManager.getInstance().logOut();
                                loginInProgress = false;
                                btnLogin.loadingFailed();
                                displayStuffAgain();
                                Toast.makeText(LoginActivity.this, getString(R.string.social_login_failed), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

            // The "fields" parameter limits the Graph response to exactly the four keys parsed
            // above.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,email,first_name,last_name");
            request.setParameters(parameters);
            request.executeAsync();
        }

        // The UI was never locked on cancel or error, because only onSuccess locks it, so a toast
        // is enough here.
        @Override
        public void onCancel() {
            Toast.makeText(LoginActivity.this, getString(R.string.social_login_failed), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(FacebookException error) {
            Toast.makeText(LoginActivity.this, getString(R.string.social_login_failed), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Builds the Google client, binds all views and their click handlers, then installs the input
     * filters and keyboard-hiding listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        /*# Set up Google Sign in client */
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .build();

        // enableAutoManage ties the Google client's connect and disconnect to this activity's
        // lifecycle; connection failures only show a toast.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Toast.makeText(LoginActivity.this, getString(R.string.social_login_failed), Toast.LENGTH_LONG).show();
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        /*# Load the background image */
        final ImageView backgroundImageView = findViewById(R.id.loginBackgroundImage);

        // centerCrop fills the background view without distortion; the cross-fade softens the
        // image appearing.
        RequestOptions options = new RequestOptions()
                .centerCrop();

        Glide.with(this)
                .load(R.drawable.login_background_image)
                .apply(options)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(backgroundImageView);

        /*# GUI */
        guestRegistrationButton = findViewById(R.id.guestRegistrationButton);
        btnRegister = findViewById(R.id.btnRegister);
        btnLogin = findViewById(R.id.btnLogin);
        animateView = findViewById(R.id.animate_view);
        googleSignInButton = findViewById(R.id.googleSignInButton);
        facebookLoginButton = findViewById(R.id.loginButton);
        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);
        btnForgotPassword = findViewById(R.id.btnForgotPassword);
        btnLoginWrapper = findViewById(R.id.btnLoginWrapper);

        /*# Guest registration */
        guestRegistrationButton.setOnClickListener(new View.OnClickListener() {
            // Guest registration shows a blocking, non-cancellable spinner instead of the login
            // button animation.
            @Override
            public void onClick(View v) {
                if ( loginInProgress ) {
                    return;
                }

                // With no connection the click only shows a toast and nothing is locked or sent.
                if ( !Support.isConnected() )
                {
                    Toast.makeText(LoginActivity.this, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    networkHUD = KProgressHUD.create(LoginActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getString(R.string.generic_waiting_message))
                            .setCancellable(false)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();

                    // Recording "guest" makes continueToInitialSetup skip the button animation and
                    // go straight to setup.
                    PreferencesManager.getInstance().setSocialLoginProvider("guest");
                    AuthenticationNetworkManager networkManager = new AuthenticationNetworkManager();
                    networkManager.guestRegister();
                }
            }
        });

        /*# Set fraction for hint line */
        txtEmail.setFocusFraction((float) 1.0);
        // A focus fraction of 1.0 draws the field's underline in its fully focused look, even when
        // the field is not focused.
        txtPassword.setFocusFraction((float) 1.0);

        /*# Setup the two different buttons */
        facebookLoginButton.setReadPermissions("public_profile", "email");

        // The callback manager has to receive activity results, which onActivityResult forwards,
        // or the Facebook callback never fires.
        mCallbackManager = CallbackManager.Factory.create();
        facebookLoginButton.registerCallback(mCallbackManager,
                mFacebookCallbackManager);

        // The widths of the Facebook button and its row are only known after layout, so the
        // padding is computed in a global layout callback.
        ViewTreeObserver vto = googleSignInButton.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                TableRow tableRow = findViewById(R.id.facebookLoginButtonContainer);

                // Centres the Facebook button's content by padding it out to the row width. For
                // example, with a row of 400px and a button of 300px, the difference is 100, fhPx
                // is 152, and 76px is added on each side.
                int widthDiff = tableRow.getWidth() - facebookLoginButton.getWidth();
                if (widthDiff > 0) {
                    int fhPx = (int) (widthDiff+52);
                    facebookLoginButton.setPadding(fhPx/2, facebookLoginButton.getPaddingTop(), fhPx/2, facebookLoginButton.getPaddingBottom());
                }

                // The listener removes itself after the first pass, so the padding is not enlarged
                // again on every later layout.
                googleSignInButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });

        /*# Setup button click callbacks to switch activities */
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
                // NEW_TASK with CLEAR_TASK clears the existing task, so Back from registration
                // does not return to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgot password is opened without flags, so Back returns to this login screen.
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        // callOnClick invokes btnLogin's listener even while btnLogin is hidden, so both buttons
        // share one login handler.
        btnLoginWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLogin.callOnClick();
            }
        });

        // Email login runs only when no login is pending, the device is online and both fields
        // pass validateFields.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( loginInProgress ) {
                    return;
                }

                if ( !Support.isConnected() )
                {
                    Toast.makeText(LoginActivity.this, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    if ( validateFields() == true )
                    {
                        btnLogin.startLoading();

                        hideStuffWhileDisplayingProgress();
                        loginInProgress = true;

                        // Forgot password is disabled only on this path; notifyErrorToTheUser
                        // re-enables it.
                        btnForgotPassword.setEnabled(false);

                        // An empty provider marks a plain email login, which takes the animated
                        // branch in continueToInitialSetup.
                        PreferencesManager.getInstance().setSocialLoginProvider("");

                        AuthenticationNetworkManager networkManager = new AuthenticationNetworkManager();
                        // The current app language from LocaleHelper is sent with the credentials.
                        networkManager.login(txtEmail.getText().toString(), txtPassword.getText().toString(), LocaleHelper.getLanguage(LoginActivity.this));
                    }
                }
            }
        });

        // The filters and touch listeners must be installed after the views are bound above.
        setFilters();
        setupUI(findViewById(R.id.loginActivityMainLayout));
    }

    /**
     * Rejects any edit whose inserted text holds a space character. Returning "" discards the
     * whole inserted chunk, while null accepts it unchanged; pasting "a b" therefore inserts
     * nothing at all.
     */
    private void setFilters() {
        /*# Setup our filters */
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                for (int i = start; i < end; i++) {
                    if (Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        InputFilter[] filters = new InputFilter[1];
        filters[0] = filter;

        // setFilters replaces the fields' existing filter array with this single filter.
        txtEmail.setFilters(filters);
        txtPassword.setFilters(filters);
    }

    /**
     * Walks the view tree recursively and gives every view except the text fields a touch listener
     * that hides the keyboard. Returning false leaves the touch to be handled normally, so buttons
     * still work.
     */
    public void setupUI(View view) {
        if(!(view instanceof MaterialEditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(LoginActivity.this);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * getCurrentFocus returns null when no view has focus; the resulting NullPointerException is
     * swallowed because there is then no keyboard to hide.
     */
    private void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);

        } catch(NullPointerException npe) {

        }
    }

    /**
     * Checks email first and stops at the first failure, so only one field shakes and only one
     * toast is shown per click.
     */
    private Boolean validateFields()
    {
        Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);

        if ( Support.validateEmail(txtEmail.getText().toString()) == false )
        {
            txtEmail.startAnimation(shake);
            Toast.makeText(LoginActivity.this, getString(R.string.email_validation_failure), Toast.LENGTH_LONG).show();
            return false;
        }

        // Only an empty password is rejected; the space filter already keeps typed whitespace out
        // of the field.
        if ( txtPassword.getText().toString().equals("") )
        {
            txtPassword.startAnimation(shake);
            Toast.makeText(LoginActivity.this, getString(R.string.password_validation_failure_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Swaps the resting wrapper for the loading button and disables registration and both social
     * buttons; displayStuffAgain reverses exactly these five changes.
     */
    private void hideStuffWhileDisplayingProgress()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnLoginWrapper.setVisibility(View.GONE);
                btnLogin.setVisibility(View.VISIBLE);
                btnRegister.setEnabled(false);
                facebookLoginButton.setEnabled(false);
                googleSignInButton.setEnabled(false);
            }
        });
    }

    private void displayStuffAgain()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnLoginWrapper.setVisibility(View.VISIBLE);
                btnLogin.setVisibility(View.GONE);
                btnRegister.setEnabled(true);
                facebookLoginButton.setEnabled(true);
                googleSignInButton.setEnabled(true);
            }
        });
    }

    /**
     * Plays a circular reveal of animateView starting from btnLogin's centre, then opens the next
     * screen when it ends. The end radius is 1.2 times the screen height, so the reveal covers the
     * screen.
     */
    private void fireActivityWithAnimation(String classType) {
        final String activityName = classType;

        // The centre is the midpoint of the button's edges; for example, left 100 and right 300
        // give centerX 200.
        int centerX = (btnLogin.getLeft() + btnLogin.getRight()) / 2;
        int centerY = (btnLogin.getTop() + btnLogin.getBottom()) / 2;

        Animator anim = ViewAnimationUtils.createCircularReveal(animateView,
                centerX, centerY, 0,
                getResources().getDisplayMetrics().heightPixels * 1.2f);

        anim.setDuration(500);
        anim.setInterpolator(new AccelerateInterpolator());

        animateView.setVisibility(View.VISIBLE);
        anim.start();

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                Intent intent;

                // Only "initialsetup" opens InitialSetupActivity; any other string opens
                // MainActivity.
                if ( activityName.equals("initialsetup"))
                    intent = new Intent(LoginActivity.this, InitialSetupActivity.class);
                else
                    intent = new Intent(LoginActivity.this, MainActivity.class);

                // The button is reset and this activity finished before the next one starts, so
                // Back does not return to the login screen.
                btnLogin.reset();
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

    /**
     * Guest logins dismiss the spinner and switch at once. Other logins play btnLogin's success
     * animation first and, when it ends, set preventSync and switch either with the reveal or, in
     * vintage mode, directly.
     */
    public void continueToInitialSetup()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /*# Animate task then switch */
                if ( PreferencesManager.getInstance().getSocialLoginProvider().equals("guest") )
                {
                    if (networkHUD != null && networkHUD.isShowing()) {
                        networkHUD.dismiss();
                    }

                    Intent intent = new Intent(LoginActivity.this, InitialSetupActivity.class);

                    finish();
                    startActivity(intent);
                }
                else
                {
                    btnLogin.loadingSuccessful();
                    btnLogin.setAnimationEndListener(new LoadingButton.AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(LoadingButton.AnimationType type) {
                            PreferencesManager.getInstance().setPreventSync(true);

                            if ( Support.needsVintageMode() == false )
                            {
                                fireActivityWithAnimation("initialsetup");
                            }
                            else
                            {
                                Intent intent = new Intent(LoginActivity.this, InitialSetupActivity.class);

                                finish();
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The isRegistered check keeps a repeated onStart from registering this activity twice.
     * Because it unregisters only in onDestroy, events are also received while the activity is
     * stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if ( EventBus.getDefault().isRegistered(this) == false )
        {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Reports a screen view to Firebase and TUNE each time the screen comes to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        /*# Notify Firebase and TUNE */
        Support.notifyScreenToFirebase("login");
        Support.notifyTUNEContentView("Login", null);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A failure with a null reason is ignored here. A success clears the local database before
     * storing the new user, then follows the same steps as a login.
     */
    @Subscribe
    public void onRegistrationWasCompletedEvent(RegistrationWasCompletedEvent event) {
        if ( event.getSuccess() == false ) {
            if ( event.getReason() != null )
            {
                notifyErrorToTheUser(event.getReason());
            }
        } else {
            Support.cleanupDatabase();

            currentUser = event.getUser();

            /*# Store the user locally */
            UserRepository userRepository = new UserRepository();
            userRepository.updateUser(currentUser);

            PreferencesManager.getInstance().storeUser(currentUser);
            PreferencesManager.getInstance().setIsLoggedIn(true);

            performPostLoginChecks();
        }
    }

    /**
     * Unlike registration, a successful login logs a Firebase "login" event and does not clear the
     * local database before storing the user.
     */
    @Subscribe
    public void onLoginWasCompletedEvent(LoginWasCompletedEvent event) {
        if ( event.getSuccess() == false )
        {
            if ( event.getReason() != null )
            {
                notifyErrorToTheUser(event.getReason());
            }
        }
        else
        {
            /*# Log it with Firebase Analytics */
            MainApplication.mFirebaseAnalytics.logEvent("login", null);

            /*# This is then a valid object, save it */
            currentUser = event.getUser();

            /*# Store the user locally */
            final UserRepository userRepository = new UserRepository();
            userRepository.updateUser(currentUser);

            PreferencesManager.getInstance().storeUser(currentUser);
            PreferencesManager.getInstance().setIsLoggedIn(true);

            performPostLoginChecks();
        }
    }

    /**
     * Every successful login or registration marks the app as needing initial setup, then
     * navigates there.
     */
    private void performPostLoginChecks()
    {
        /*# Flag that the app needs the initial setup */
        PreferencesManager.getInstance().setAppNeedsInitialSetup(true);

        /*# Continue to the initial setup */
        continueToInitialSetup();
    }

    /**
     * Restores the idle UI after a failed login or registration. The reason "server_error" is
     * mapped to a localized message; any other reason is shown as it is.
     */
    private void notifyErrorToTheUser(final String reason)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginInProgress = false;
                btnRegister.setEnabled(true);
                btnForgotPassword.setEnabled(true);

                btnLogin.loadingFailed();

                if ( reason.equals("server_error") )
                    Toast.makeText(LoginActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(LoginActivity.this, reason, Toast.LENGTH_LONG).show();

                displayStuffAgain();

                if (networkHUD != null && networkHUD.isShowing()) {
                    networkHUD.dismiss();
                }

                // Signs out of Facebook, and of Google when connected, so the next social attempt
                // starts from a fresh session.
                LoginManager.getInstance().logOut();

                if (  mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                }
            }
        });
    }

    /**
     * The whole Google display name is sent as the first name with an empty last name. If reading
     * the account throws, the fields collected so far, possibly empty, are still sent.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        String firstName = "";
        String lastName = "";
        String email = "";
        String id = "";

        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();

            try {
                id = (account.getId() != null) ? account.getId() : "";
                email = (account.getEmail() != null) ? account.getEmail() : "";
                firstName = (account.getDisplayName() != null ) ? account.getDisplayName() : "";

                // Clearing the default account means the next Google sign-in asks the user to pick
                // an account again.
                mGoogleApiClient.clearDefaultAccountAndReconnect();
            } catch (Exception n) {
                if ( mGoogleApiClient != null && mGoogleApiClient.isConnected() )
                {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                }
            }

            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideStuffWhileDisplayingProgress();
                    btnLogin.startLoading();
                    loginInProgress = true;
                }
            });

            // Stores "google" as the provider before the backend call, as the Facebook path does.
            PreferencesManager.getInstance().setSocialLoginProvider("google");

            AuthenticationNetworkManager networkManager = new AuthenticationNetworkManager();
            networkManager.socialLogin(firstName, lastName, email, "google", id);
        } else {
            Toast.makeText(LoginActivity.this, getString(R.string.social_login_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every result goes to the Facebook callback manager first; only results with RC_SIGN_IN are
     * parsed as Google sign-in results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }
}
