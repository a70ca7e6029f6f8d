package net.solnemex.SolneMex.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import net.solnemex.SolneMex.Host.AppTestCase;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs, each from the launcher, against the backend replacement.
 */
public class AccountJobsTest extends AppTestCase {

    private static void type(android.app.Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    public void logInWithEmailAndPasswordOpensTheInitialSetup() {
        LoginActivity login = launch();
        type(login, R.id.txtEmail, "demo@example.org");
        type(login, R.id.txtPassword, "secret1");
        login.findViewById(R.id.btnLoginWrapper).performClick();

        Intent next = awaitStart(login);
        assertEquals(InitialSetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PreferencesManager.getInstance().isLoggedIn());
        assertEquals("demo", PreferencesManager.getInstance().getUser().getUsername());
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

    private void awaitToast(String text) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline && !text.equals(ShadowToast.getTextOfLatestToast())) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
