/*
 * Two conditions gate the next screen: the splash delay has run, and the app-init answer has
 * arrived or was skipped because the device is offline. Each one sets its flag and calls proceed,
 * which acts only when both flags are set. So whichever finishes last opens login, initial setup
 * or the main screen, based on the stored login and setup state. An init answer that calls for an
 * update that is not backward compatible opens the store page and finishes instead.
 */
package net.solnemex.SolneMex.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import net.solnemex.SolneMex.Events.Application.AppInitWasReceivedEvent;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Settings;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.ApplicationNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher: shows for the splash duration while the app asks the backend about its version (when
 * connected), then opens the login, the initial setup or the main screen. An update that is not
 * backward compatible sends the user to the store page instead.
 */
public class SplashActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the delayed runnable. Together with initReceived it gates proceed.
     */
    private boolean splashShown = false;
    private boolean initReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        EventBus.getDefault().register(this);
        if (Support.isConnected()) {
            new ApplicationNetworkManager().appInit();
        } else {
            // When offline, no request is made, so the init condition counts as met and only the
            // delay is left.
            initReceived = true;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashShown = true;
                proceed();
            }
        }, Settings.splashScreenDuration);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Removes the pending delay, so a destroyed splash cannot start the next screen later.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppInitWasReceivedEvent(AppInitWasReceivedEvent event) {
        // Only a successful answer can force the store page. A failed init falls through and the
        // app goes on as if it were up to date.
        if (event.getSuccess() && event.needsUpdate() && !event.isBackwardCompatible()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            finish();
            return;
        }
        initReceived = true;
        proceed();
    }

    private void proceed() {
        // isFinishing stops a second start after the update branch or an earlier proceed has
        // already called finish.
        if (!splashShown || !initReceived || isFinishing()) {
            return;
        }
        Class<?> next;
        // Login is checked first, so a logged-out user reaches neither setup nor main. Setup is
        // checked before main.
        if (!PreferencesManager.getInstance().isLoggedIn()) {
            next = LoginActivity.class;
        } else if (PreferencesManager.getInstance().getAppNeedsInitialSetup()) {
            next = InitialSetupActivity.class;
        } else {
            next = MainActivity.class;
        }
        startActivity(new Intent(this, next));
        finish();
    }
}
