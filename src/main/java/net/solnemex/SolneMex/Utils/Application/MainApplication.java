package net.solnemex.SolneMex.Utils.Application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import androidx.multidex.MultiDex;

import com.google.firebase.analytics.FirebaseAnalytics;

import javax.annotation.Nonnull;

import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import org.solovyev.android.checkout.Billing;

public class MainApplication extends Application {

    public static final long CLICK_TIME_INTERVAL = 800;

    private static Context context;
    public static long lastClickTime = SystemClock.elapsedRealtime();
    public static FirebaseAnalytics mFirebaseAnalytics;

    @Nonnull
    private final Billing mBilling =  new Billing(this, new Billing.DefaultConfiguration() {
        @Nonnull
        @Override
        public String getPublicKey() {
            return IAPEncryption.decrypt("" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "", "");
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        MainApplication.context = getApplicationContext();

        MainApplication.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));

        MultiDex.install(this);
    }

    public static MainApplication get(Activity activity) {
        return (MainApplication) activity.getApplication();
    }

    @Nonnull
    public Billing getBilling() {
        return mBilling;
    }
}
