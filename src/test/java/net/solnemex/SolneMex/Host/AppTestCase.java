package net.solnemex.SolneMex.Host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.BackendServer;

/**
 * Sets up the host as Android does before the app's first screen: the real MainApplication (behind
 * the billing key check, ShadowCheck) and the manifest's init providers, which Robolectric does not
 * run by itself. The backend replacement (stubs/backend) runs in-process on a free loopback port, and
 * the host settings point the app at it. Every event the app posts is recorded for await().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static BackendServer backend;
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void startHost() throws IOException {
        if (backend == null) {
            backend = BackendServer.start(0);
            for (String setting : BackendServer.HOST_SETTINGS) {
                System.setProperty(setting, backend.origin());
            }
        }
        Robolectric.setupContentProvider(FacebookInitProvider.class, "net.solnemex.SolneMex.FacebookInitProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "net.solnemex.SolneMex.firebaseinitprovider");
        EventBus.getDefault().register(this);
    }

    @After
    public void stopHost() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /** Runs the main looper until the app has posted an event of the type, and returns the latest. */
    protected <T> T await(Class<T> type) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = events.size() - 1; i >= 0; i--) {
                if (type.isInstance(events.get(i))) {
                    return type.cast(events.remove(i));
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("The app posted no " + type.getSimpleName());
        return null;
    }
}
