/*
 * Runs each account flow end to end through real activities under Robolectric: the version check
 * at the splash screen, email login, initial setup, registration, guest, Facebook and Google
 * sign-in, password reset, and logout from the drawer or after a refused token. Each test starts
 * an activity and acts on its views as a user would. It then follows the Intent that activity
 * starts and checks the next screen and what PreferencesManager and the repositories hold
 * afterwards. Server answers come back asynchronously, so tests wait on an event, the main looper
 * or a toast before asserting. The messages asserted are the exact texts the backend returns.
 * logIn is the shared first step for flows that need a fresh session.
 */
package net.solnemex.SolneMex.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.mikepenz.materialdrawer.Drawer;

import net.solnemex.SolneMex.Events.User.UserDetailsWereFetchedEvent;
import net.solnemex.SolneMex.Host.AppTestCase;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.UserSettingsRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Network.NetworkManager;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs, each from the launcher, against the backend replacement.
 */
public class AccountJobsTest extends AppTestCase {

    /**
     * Sets the text directly, without key events, so text watchers still fire but no keyboard is
     * involved; the id must name an EditText in the activity's current layout or the cast throws.
     */
    private static void type(android.app.Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * With the installed versionName forced to 0.9, SplashActivity must start a store view Intent
     * instead of the login; the test checks its action and the listing address for this package.
     */
    @Test
    public void anInstalledVersionTheBackendNoLongerSupportsIsSentToTheStore() {
        // an older installation of the app on the device
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("net.solnemex.SolneMex").versionName = "0.9";
        // setup() takes the splash through create, start and resume, and awaitStart hands back the
        // Intent it launched.
        Intent store = awaitStart(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=net.solnemex.SolneMex", store.getDataString());
    }

    /**
     * Fills credentials the backend accepts and clicks the login wrapper, returning the Intent the
     * login screen starts; the session is already stored by then, so callers can read
     * PreferencesManager right after.
     */
    private Intent logIn() {
        LoginActivity login = launch();
        type(login, R.id.txtEmail, "demo@example.org");
        type(login, R.id.txtPassword, "secret1");
        login.findViewById(R.id.btnLoginWrapper).performClick();
        return awaitStart(login);
    }

    /**
     * A first successful login leads to InitialSetupActivity, not the main screen, and leaves the
     * session flag set and the username stored.
     */
    @Test
    public void logInWithEmailAndPasswordOpensTheInitialSetup() {
        // The preference checks below rely on the test running under the app's own
        // MainApplication, which this confirms first.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertEquals(InitialSetupActivity.class.getName(), logIn().getComponent().getClassName());
        assertTrue(PreferencesManager.getInstance().isLoggedIn());
        assertEquals("demo", PreferencesManager.getInstance().getUser().getUsername());
    }

    @Test
    public void initialSetupSyncsTheContentAndOpensTheMainScreen() {
        // follow turns the started Intent into the running InitialSetupActivity, which is then
        // filled in.
        InitialSetupActivity setup = follow(logIn());
        // The username field is filled only after the user details come back, so the test waits
        // for that event and drains the main looper before reading it.
        await(UserDetailsWereFetchedEvent.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("demo", ((EditText) setup.findViewById(R.id.txtUsername)).getText().toString());
        ((Spinner) setup.findViewById(R.id.spinnerLanguage)).setSelection(1);
        // Runs 100 ms of main-looper time so the spinner's selection callback fires before the
        // submit click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        setup.findViewById(R.id.btnSubmit).performClick();

        // Submitting syncs the content: three cities end up in the local table, and spinner
        // position 1 is saved as language en for the logged-in user.
        assertEquals(MainActivity.class.getName(), awaitStart(setup).getComponent().getClassName());
        assertFalse(PreferencesManager.getInstance().getAppNeedsInitialSetup());
        assertEquals(3, new CityRepository().getAllCities().size());
        assertEquals("en", new UserSettingsRepository().getUserSettings(PreferencesManager.getInstance().getUser().getId()).getLang());
    }

    /**
     * The client-side checks answer with a toast at once, so the latest toast can be read
     * directly; only the last attempt reaches the server.
     */
    @Test
    public void theLoginFormRefusesABadEmailAndShowsTheServersAnswerToAWrongPassword() {
        LoginActivity login = launch();
        type(login, R.id.txtEmail, "not-an-email");
        type(login, R.id.txtPassword, "secret1");
        login.findViewById(R.id.btnLoginWrapper).performClick();
        // The address has no valid email form, so the email check fails before the password is
        // looked at.
        assertEquals(login.getString(R.string.email_validation_failure), ShadowToast.getTextOfLatestToast());

        type(login, R.id.txtEmail, "demo@example.org");
        type(login, R.id.txtPassword, "");
        login.findViewById(R.id.btnLoginWrapper).performClick();
        assertEquals(login.getString(R.string.password_validation_failure_empty), ShadowToast.getTextOfLatestToast());

        // The wrong password passes local checks and is refused by the server, whose message
        // arrives later; awaitToast polls for it instead of reading the latest toast.
        type(login, R.id.txtPassword, "wrong-one");
        login.findViewById(R.id.btnLoginWrapper).performClick();
        awaitToast("These credentials do not match our records.");
    }

    /**
     * Covers the terms page, both password checks and the confirmation dialog before the account
     * is created.
     */
    @Test
    public void registerAcceptsTheTermsAndOpensTheInitialSetup() {
        LoginActivity login = launch();
        login.findViewById(R.id.btnRegister).performClick();
        RegistrationActivity registration = follow(awaitStart(login));

        registration.findViewById(R.id.btnSignupTerms).performClick();
        // The terms button starts BrowserActivity with the terms route under the url extra; the
        // same route must be what its WebView loaded once the main looper is idle.
        Intent terms = shadowOf(registration).getNextStartedActivity();
        assertEquals(NetworkManager.getTermsRoute(), terms.getStringExtra("url"));
        BrowserActivity browser = follow(terms);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetworkManager.getTermsRoute(), shadowOf((WebView) browser.findViewById(R.id.browserFragmentWebView)).getLastLoadedUrl());

        type(registration, R.id.txtEmail, "fresh.visitor@example.org");
        // Five characters trip the minimum-length check; the eight of secret12 pass it, so the
        // next failure is the confirmation mismatch alone.
        type(registration, R.id.txtPassword, "short");
        type(registration, R.id.txtPasswordConfirmation, "short");
        registration.findViewById(R.id.btnRegister).performClick();
        assertEquals(registration.getString(R.string.password_validation_failure_min), ShadowToast.getTextOfLatestToast());

        type(registration, R.id.txtPassword, "secret12");
        type(registration, R.id.txtPasswordConfirmation, "secret13");
        registration.findViewById(R.id.btnRegister).performClick();
        assertEquals(registration.getString(R.string.password_validation_failure_confirmation), ShadowToast.getTextOfLatestToast());

        type(registration, R.id.txtPasswordConfirmation, "secret12");
        registration.findViewById(R.id.btnRegister).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // On a valid form a dialog appears, and only its positive button sends the registration;
        // the new account's email is then the stored user's.
        assertEquals(InitialSetupActivity.class.getName(), awaitStart(registration).getComponent().getClassName());
        assertEquals("fresh.visitor@example.org", PreferencesManager.getInstance().getUser().getEmail());
    }

    /**
     * The guest button needs no form; the session is stored with the social provider guest.
     */
    @Test
    public void aGuestIsRegisteredAndOpensTheInitialSetup() {
        LoginActivity login = launch();
        login.findViewById(R.id.guestRegistrationButton).performClick();
        assertEquals(InitialSetupActivity.class.getName(), awaitStart(login).getComponent().getClassName());
        assertTrue(PreferencesManager.getInstance().isLoggedIn());
        assertEquals("guest", PreferencesManager.getInstance().getSocialLoginProvider());
    }

    /**
     * Only the hand-off is tested: the login button starts the Facebook activity for a result, and
     * a cancelled result fed back through receiveResult must surface the social_login_failed
     * toast.
     */
    @Test
    public void theFacebookAnswerReachesTheLoginCallback() {
        LoginActivity login = launch();
        login.findViewById(R.id.loginButton).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());

        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        assertEquals(login.getString(R.string.social_login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGoogleAnswerLogsInThroughTheBackend() throws Exception {
        LoginActivity login = launch();
        // the sign-in button hands its inner button's click on
        ((ViewGroup) login.findViewById(R.id.googleSignInButton)).getChildAt(0).performClick();
        // The click can record plain starts, with request code -1, ahead of the sign-in request,
        // so the loop skips them until the entry that carries a real request code.
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        while (google.requestCode == -1) {
            google = shadowOf(login).getNextStartedActivityForResult();
        }
        // The same Intent is also recorded among plain started activities; this checks it and
        // takes it off that queue.
        assertEquals(google.intent, shadowOf(login).getNextStartedActivity());

        // The result carries an account built from JSON and a success status under the two extra
        // keys of the sign-in result; the backend then logs in that email with the provider
        // google.
        Intent answer = new Intent();
        answer.putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"id\":\"g-42\",\"email\":\"ada@example.org\","
                + "\"displayName\":\"Ada Guide\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"g-42\",\"grantedScopes\":[]}"));
        answer.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, answer);

        assertEquals(InitialSetupActivity.class.getName(), awaitStart(login).getComponent().getClassName());
        assertEquals("ada@example.org", PreferencesManager.getInstance().getUser().getEmail());
        assertEquals("google", PreferencesManager.getInstance().getSocialLoginProvider());
    }

    /**
     * An unknown address brings the server's not-found message; a known one brings the
     * confirmation and closes the screen.
     */
    @Test
    public void forgotPasswordShowsTheServersAnswer() {
        LoginActivity login = launch();
        login.findViewById(R.id.btnForgotPassword).performClick();
        ForgotPasswordActivity forgot = follow(awaitStart(login));

        type(forgot, R.id.txtEmail, "nobody@example.org");
        forgot.findViewById(R.id.btnSubmit).performClick();
        awaitToast("We can't find a user with that email address.");

        type(forgot, R.id.txtEmail, "demo@example.org");
        forgot.findViewById(R.id.btnSubmit).performClick();
        awaitToast("We have emailed your password reset link.");
        assertTrue(forgot.isFinishing());
    }

    /**
     * signInAndSync prepares a logged-in user with synced content before MainActivity starts;
     * selecting drawer item 8 with its listener fired logs out.
     */
    @Test
    public void logOutFromTheDrawerCleansTheAppAndOpensTheLogin() {
        signInAndSync();
        MainActivity main = launch();
        // menuDrawer is private, so it is read by reflection; renaming the field breaks this test
        // at run time, not at compile time.
        Drawer drawer = ReflectionHelpers.getField(main, "menuDrawer");
        drawer.setSelection(8, true);

        // After logout the token is the empty string, the session flag is off and the city table
        // is empty.
        assertEquals(LoginActivity.class.getName(), awaitStart(main).getComponent().getClassName());
        assertFalse(PreferencesManager.getInstance().isLoggedIn());
        assertEquals("", PreferencesManager.getInstance().getToken());
        assertTrue(new CityRepository().getAllCities().isEmpty());
    }

    /**
     * A token the backend refuses must end on the login screen just like the drawer's logout.
     */
    @Test
    public void aTokenTheBackendRefusesLogsOutTheSameWay() {
        signInAndSync();
        MainActivity main = launch();
        // The stored token is overwritten after launch, so only the request sent by drawer item 10
        // carries it.
        PreferencesManager.getInstance().storeToken("expired");
        Drawer drawer = ReflectionHelpers.getField(main, "menuDrawer");
        drawer.setSelection(10, true);

        assertEquals(LoginActivity.class.getName(), awaitStart(main).getComponent().getClassName());
        assertFalse(PreferencesManager.getInstance().isLoggedIn());
    }

    /**
     * Polls for up to 10000 ms of wall-clock time, draining the main looper each round so posted
     * callbacks such as a network answer's toast can run; if the text never shows, the final
     * assert fails and reports the last toast seen. Matching is by text, so an earlier toast with
     * the same text passes at once.
     */
    private void awaitToast(String text) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline && !text.equals(ShadowToast.getTextOfLatestToast())) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
