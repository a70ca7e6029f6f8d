package net.solnemex.SolneMex.Utils.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Instrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start as the Android host performs it: the host instantiates the manifest's
 * Application class through Instrumentation. MainApplication builds the Checkout Billing object
 * while it is constructed, and Checkout refuses an empty public key; the key of the first commit is
 * emptied and stays so, so the start stops at this purchase check. The surrounding Robolectric
 * environment runs a plain Application only so that this refusal can be observed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainApplicationTest {

    @Test
    public void startStopsAtTheBillingPublicKeyCheck() throws Exception {
        try {
            new Instrumentation().newApplication(getClass().getClassLoader(), MainApplication.class.getName(), RuntimeEnvironment.getApplication());
            fail("MainApplication started without a billing public key");
        } catch (RuntimeException e) {
            assertEquals("org.solovyev.android.checkout.Check$AssertionException", e.getClass().getName());
            assertEquals("String should not be empty", e.getMessage());
        }
    }
}
