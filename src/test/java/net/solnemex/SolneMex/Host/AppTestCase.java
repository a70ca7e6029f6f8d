package net.solnemex.SolneMex.Host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Activities.SplashActivity;
import net.solnemex.SolneMex.Events.Authentication.LoginWasCompletedEvent;
import net.solnemex.SolneMex.Events.Authentication.RegistrationWasCompletedEvent;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Repositories.UserRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Network.AuthenticationNetworkManager;
import net.solnemex.SolneMex.Utils.Network.SyncronizerNetworkManager;

import billing.UnpaidBillingService;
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
    protected ActivityController<? extends Activity> opened;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ServiceController<? extends Service>> started = new ArrayList<>();

    @Before
    public void startHost() throws IOException {
        if (backend == null) {
            backend = BackendServer.start(0);
            for (String setting : BackendServer.HOST_SETTINGS) {
                System.setProperty(setting, backend.origin());
            }
        }
        backend.setLatency(0);
        freshProcess();
        // the device's store billing service and media player
        useStore(new UnpaidBillingService());
        ShadowMediaPlayer.setMediaInfoProvider(AppTestCase::media);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "net.solnemex.SolneMex.FacebookInitProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "net.solnemex.SolneMex.firebaseinitprovider");
        EventBus.getDefault().register(this);
    }

    /** The store's billing service the app binds to: the stand-in, which answers unpaid, unless a test says otherwise. */
    protected void useStore(IBinder billingService) {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billingService);
    }

    /** What the media player finds at a podcast's address or file: the replacement's audio is 8 kbit/s, a byte a millisecond. */
    private static ShadowMediaPlayer.MediaInfo media(DataSource source) {
        String where = ReflectionHelpers.getField(source, "dataSource");
        File file = where.startsWith("http") ? new File("stubs/backend/data/files", where.substring(where.lastIndexOf('/') + 1)) : new File(where);
        return new ShadowMediaPlayer.MediaInfo((int) file.length(), 0);
    }

    /** A service the app binds to, running as Android runs it, with its binder handed to whoever binds. */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T boundService(Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.put(type.getName(), service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        return service.get();
    }

    /** Each test starts as a new process would: the app's singletons hold nothing of the last test's app. */
    private static void freshProcess() {
        ReflectionHelpers.setStaticField(PreferencesManager.class, "mInstance", null);
        OrmLiteSqliteOpenHelper helper = ReflectionHelpers.getStaticField(OpenHelperManager.class, "helper");
        if (helper != null) {
            helper.close();
        }
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        MainActivity.mainActivity = null;
        MainApplication.lastClickTime = SystemClock.elapsedRealtime();
        MainActivity.dataPaginator = null;
        SyncronizerNetworkManager.shouldKeepSyncing = true;
    }

    @After
    public void stopHost() {
        // what the app still runs in the background stops with the test, as with its process
        SyncronizerNetworkManager.shouldKeepSyncing = false;
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        try {
            tasksDone.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // and what the network still answers reaches this test's app, not the next one's
        settle();
        for (ServiceController<? extends Service> service : started) {
            service.destroy();
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /** Runs the app's clock and the services it starts until the activity has started another one, and returns its intent. */
    protected Intent awaitStart(Activity from) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            sleep();
        }
        fail(from.getClass().getSimpleName() + " started nothing");
        return null;
    }

    /** Runs the app's own services it has asked for, as Android would (an implicit intent is for Play services, not here). */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                // one running instance a service, as on Android: an IntentService works through its intents in turn
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, services.size());
                if (!started.contains(service)) {
                    started.add(service);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The state a finished initial setup leaves: the demo user logged in, the content synced. */
    protected User signInAndSync() {
        return signInAndSync("demo@example.org", "secret1");
    }

    /** The same for a user of the backend. */
    protected User signInAndSync(String email, String password) {
        new AuthenticationNetworkManager().login(email, password, "en");
        User user = await(LoginWasCompletedEvent.class).getUser();
        PreferencesManager.getInstance().storeUser(user);
        PreferencesManager.getInstance().setIsLoggedIn(true);
        new UserRepository().updateUser(user);
        new SyncronizerNetworkManager().sync("en");
        events.clear();
        return user;
    }

    /** A new user registered with the backend (password secret1), logged in, the content synced. */
    protected User signInAsNewUser(String email) {
        new AuthenticationNetworkManager().register(new User("Ada", "Guide", email, "secret1", "F", "en", "IT"));
        await(RegistrationWasCompletedEvent.class);
        return signInAndSync(email, "secret1");
    }

    /** Starts the launcher as Android does and follows it to the activity it opens. */
    protected <T extends Activity> T launch() {
        Intent next = awaitStart(Robolectric.buildActivity(SplashActivity.class).setup().get());
        return follow(next);
    }

    /** Opens the activity of the intent as Android would; opened drives it on (stop, recreate). */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            opened = Robolectric.buildActivity(type, intent).setup();
            return (T) opened.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts the view shows, one a line (a field's hint while it is empty). */
    protected static String screenText(View view) {
        StringBuilder texts = new StringBuilder();
        collectTexts(view, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets the backend's answers in flight reach the app, as a user waits for a screen to fill. */
    protected void settle() {
        long deadline = System.currentTimeMillis() + 5000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            quiet = backend.answering() == 0 ? quiet + 1 : 0;
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Forgets the events posted so far: await() then waits for what comes next. */
    protected void forgetEvents() {
        events.clear();
    }

    /** Runs the main looper until the condition holds (for the app's work that posts no event). */
    protected void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("The app did not get there");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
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
            sleep();
        }
        fail("The app posted no " + type.getSimpleName());
        return null;
    }
}
