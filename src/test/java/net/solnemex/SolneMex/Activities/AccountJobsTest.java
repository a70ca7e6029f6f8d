package net.solnemex.SolneMex.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import net.solnemex.SolneMex.Events.User.UserDetailsWereFetchedEvent;
import net.solnemex.SolneMex.Host.AppTestCase;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.UserSettingsRepository;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Network.NetworkManager;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs, each from the launcher, against the backend replacement.
 */
public class AccountJobsTest extends AppTestCase {

    private static void type(android.app.Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private Intent logIn() {
        LoginActivity login = launch();
        type(login, R.id.txtEmail, "demo@example.org");
        type(login, R.id.txtPassword, "secret1");
        login.findViewById(R.id.btnLoginWrapper).performClick();
        return awaitStart(login);
    }

    @Test
    public void logInWithEmailAndPasswordOpensTheInitialSetup() {
        assertEquals(InitialSetupActivity.class.getName(), logIn().getComponent().getClassName());
        assertTrue(PreferencesManager.getInstance().isLoggedIn());
        assertEquals("demo", PreferencesManager.getInstance().getUser().getUsername());
    }

    @Test
    public void initialSetupSyncsTheContentAndOpensTheMainScreen() {
        InitialSetupActivity setup = follow(logIn());
        await(UserDetailsWereFetchedEvent.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("demo", ((EditText) setup.findViewById(R.id.txtUsername)).getText().toString());
        ((Spinner) setup.findViewById(R.id.spinnerLanguage)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        setup.findViewById(R.id.btnSubmit).performClick();

        assertEquals(MainActivity.class.getName(), awaitStart(setup).getComponent().getClassName());
        assertFalse(PreferencesManager.getInstance().getAppNeedsInitialSetup());
        assertEquals(3, new CityRepository().getAllCities().size());
        assertEquals("en", new UserSettingsRepository().getUserSettings(PreferencesManager.getInstance().getUser().getId()).getLang());
    }

    @Test
    public void theLoginFormRefusesABadEmailAndShowsTheServersAnswerToAWrongPassword() {
        LoginActivity login = launch();
        type(login, R.id.txtEmail, "not-an-email");
        type(login, R.id.txtPassword, "secret1");
        login.findViewById(R.id.btnLoginWrapper).performClick();
        assertEquals(login.getString(R.string.email_validation_failure), ShadowToast.getTextOfLatestToast());

        type(login, R.id.txtEmail, "demo@example.org");
        type(login, R.id.txtPassword, "");
        login.findViewById(R.id.btnLoginWrapper).performClick();
        assertEquals(login.getString(R.string.password_validation_failure_empty), ShadowToast.getTextOfLatestToast());

        type(login, R.id.txtPassword, "wrong-one");
        login.findViewById(R.id.btnLoginWrapper).performClick();
        awaitToast("These credentials do not match our records.");
    }

    @Test
    public void registerAcceptsTheTermsAndOpensTheInitialSetup() {
        LoginActivity login = launch();
        login.findViewById(R.id.btnRegister).performClick();
        RegistrationActivity registration = follow(awaitStart(login));

        registration.findViewById(R.id.btnSignupTerms).performClick();
        Intent terms = shadowOf(registration).getNextStartedActivity();
        assertEquals(NetworkManager.getTermsRoute(), terms.getStringExtra("url"));
        BrowserActivity browser = follow(terms);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetworkManager.getTermsRoute(), shadowOf((WebView) browser.findViewById(R.id.browserFragmentWebView)).getLastLoadedUrl());

        type(registration, R.id.txtEmail, "fresh.visitor@example.org");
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
        assertEquals(InitialSetupActivity.class.getName(), awaitStart(registration).getComponent().getClassName());
        assertEquals("fresh.visitor@example.org", PreferencesManager.getInstance().getUser().getEmail());
    }

    @Test
    public void aGuestIsRegisteredAndOpensTheInitialSetup() {
        LoginActivity login = launch();
        login.findViewById(R.id.guestRegistrationButton).performClick();
        assertEquals(InitialSetupActivity.class.getName(), awaitStart(login).getComponent().getClassName());
        assertTrue(PreferencesManager.getInstance().isLoggedIn());
        assertEquals("guest", PreferencesManager.getInstance().getSocialLoginProvider());
    }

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

    private void awaitToast(String text) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline && !text.equals(ShadowToast.getTextOfLatestToast())) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
