package net.solnemex.SolneMex.Host;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sets up the host as Android does before the app's first screen: the real MainApplication (behind
 * the billing key check, ShadowCheck) and the manifest's init providers, which Robolectric does not
 * run by itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startHost() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "net.solnemex.SolneMex.FacebookInitProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "net.solnemex.SolneMex.firebaseinitprovider");
    }
}
