/*
 * Hosts the app's main screen for a signed-in user: a navigation drawer, a toolbar and one
 * fragment container whose contents change as the user moves around. onCreate sends signed-out
 * users to login; otherwise it builds the drawer, shows Home and starts sync, token, purchase and
 * settings requests while online. All fragment changes go through loadFragment, which posts a
 * FragmentLoaderRunnable; that runnable switches the toolbar between the drawer toggle and a back
 * arrow depending on whether the fragment is added to the back stack. Other components request
 * navigation, stack clearing, back presses, interstitials and logout through EventBus events,
 * which are received only between onStart and onStop.
 */
package net.solnemex.SolneMex.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bugsnag.android.BeforeNotify;
import com.bugsnag.android.Bugsnag;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerUIUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.annotation.Nonnull;

import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Events.Application.BackNavigationRequestedEvent;
import net.solnemex.SolneMex.Events.Application.CleanupBackstackRequestedEvent;
import net.solnemex.SolneMex.Events.Application.ClearFragmentsStackRequestedEvent;
import net.solnemex.SolneMex.Events.Application.InterstitialDisplayRequestedEvent;
import net.solnemex.SolneMex.Events.Application.NavigationRequestedEvent;
import net.solnemex.SolneMex.Events.Authentication.UnauthorizedResponseReceivedEvent;
import net.solnemex.SolneMex.Fragments.AroundMe.AroundMeFragment;
import net.solnemex.SolneMex.Fragments.AvailableCities.AvailableCitiesFragment;
import net.solnemex.SolneMex.Fragments.Browser.BrowserFragment;
import net.solnemex.SolneMex.Fragments.Game.GamePickerFragment;
import net.solnemex.SolneMex.Fragments.Home.HomeFragment;
import net.solnemex.SolneMex.Fragments.Library.LibraryPickerFragment;
import net.solnemex.SolneMex.Fragments.Location.LocationPickerFragment;
import net.solnemex.SolneMex.Fragments.Notifications.NotificationsFragment;
import net.solnemex.SolneMex.Fragments.ServiceFragment;
import net.solnemex.SolneMex.Fragments.Social.SocialFragment;
import net.solnemex.SolneMex.Fragments.User.ApplicationSetupFragment;
import net.solnemex.SolneMex.Fragments.User.UpdateUserDetailsFragment;
import net.solnemex.SolneMex.Interfaces.MigrateDataToScopedStorageDelegate;
import net.solnemex.SolneMex.Libraries.EasyRatingDialog;
import net.solnemex.SolneMex.Models.Paginator;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Models.UserPurchase;
import net.solnemex.SolneMex.Repositories.UserPurchaseRepository;
import net.solnemex.SolneMex.Services.DatabaseSyncronizerService;
import net.solnemex.SolneMex.Services.WasteBurner;
import net.solnemex.SolneMex.Tasks.MigrateDataToScopedStorageTask;
import net.solnemex.SolneMex.Utils.Application.CivitatisHelper;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;
import net.solnemex.SolneMex.Utils.Network.ApplicationNetworkManager;
import net.solnemex.SolneMex.Utils.Network.IAPNetworkManager;
import net.solnemex.SolneMex.Utils.Network.NetworkManager;
import net.solnemex.SolneMex.Utils.Network.SyncronizerNetworkManager;
import net.solnemex.SolneMex.Utils.Network.UserNetworkManager;
import net.solnemex.SolneMex.Utils.Notifications.PushNotificationsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchases;
import org.solovyev.android.checkout.RequestListener;

/**
 * Besides hosting the UI, the activity acts as the storage-migration delegate. It is also
 * reachable through the static mainActivity field, which the receiver, the notification view and
 * the logout path use.
 */
@SuppressLint("Registered")
@SuppressWarnings("ConstantConditions")
public class MainActivity extends AppCompatActivity implements MigrateDataToScopedStorageDelegate {

    /**
     * Kept in a field because drawMenu attaches it to both the support action bar and the drawer's
     * hamburger toggle.
     */
    private Toolbar toolbar;
    private Drawer menuDrawer;
    /**
     * Boxed flag set from the last loadFragment call and saved in onSaveInstanceState. It is null
     * until loadFragment runs or a saved state restores it.
     */
    private Boolean addFragmentToStack;
    private Bundle savedInstanceState;
    /**
     * Built and connected in onStart only when the social login provider is "google", so it stays
     * null for every other account type.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set to true in onCreate; onBackPressed handles the fragment back stack only while it is
     * true.
     */
    private Boolean backButtonEnabled;
    public static Paginator dataPaginator;
    /**
     * Assigned in onCreate only after the logged-in check passes. A launch that redirects to login
     * leaves whatever value an earlier instance stored here.
     */
    public static MainActivity mainActivity;
    /**
     * Latches after the first unauthorized-response event, so later events from the same instance
     * do not trigger a second logout.
     */
    private boolean unauthorizedResponseDetected = false;
    /**
     * Shared by the notification view's click listener and its two animation listeners. A tap sets
     * it, which stops the delayed slide-up and makes the slide-up's end open
     * NotificationsFragment.
     */
    private Boolean notificationViewDismissedByTheUser = false;
    private ActivityCheckout mCheckout;
    /**
     * Held so onDestroy can cancel the background purchase notification started by
     * updatePurchaseHistory.
     */
    private AsyncTask<Void, Void, Void> notifyPurchasesAsyncTask;
    EasyRatingDialog easyRatingDialog;

    /**
     * Runs crash reporting setup, the login gate, drawer and Home setup, then network work, in
     * that order. Bugsnag is initialised before super.onCreate so the rest of startup can already
     * be reported.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Initialize Bugsnag for analytic purpose
        Bugsnag.init(MainApplication.getContext());

        //Add account default values to bugsnag
        try {
            // If the stored user is null, or any getter throws, the catch skips all user tagging,
            // including the beforeNotify hook, and startup continues.
            final User user = PreferencesManager.getInstance().getUser();
            MainApplication.mFirebaseAnalytics.setUserProperty("favorite_unit", user.getUnit());
            MainApplication.mFirebaseAnalytics.setUserId(String.valueOf(user.getId()));
            Bugsnag.setUser(String.valueOf(user.getId()), user.getEmail(), user.getFullName());
            // The hook captures the user read at launch, so every later report carries that
            // snapshot even if the stored user changes afterwards.
            Bugsnag.beforeNotify(new BeforeNotify() {
                @Override
                public boolean run(com.bugsnag.android.Error error) {
                    error.addToTab("Account", "Country Code", user.getCountryCode());
                    error.addToTab("Account", "Language", user.getLang());
                    error.addToTab("Account", "Units", user.getUnit());
                    error.addToTab("Account", "JSON", user.jsonify());
                    // Returning true lets the report be sent; returning false from a beforeNotify
                    // callback would drop it.
                    return true;
                }
            });
        } catch (Exception ignored) {

        }

        //Notify Bugsnag of application start
        Support.notifyBugsnag("MainActivity", "App launched");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The layout is already set, but a signed-out user is sent to LoginActivity and nothing
        // below runs. Because finish is called inside onCreate, Android skips onStart, onResume
        // and onPause, and the null checks in onDestroy handle the state that was never set up.
        if (!PreferencesManager.getInstance().isLoggedIn()) {
            goToLogin();
            return;
        }

        //Keep a static reference to the activity
        mainActivity = this;

        //Set default value, avoid to perform some operations in certain contexts
        backButtonEnabled = true;

        //Keep a reference to savedInstanceState for future use
        this.savedInstanceState = savedInstanceState;

        //Draw left drawer menu
        drawMenu(savedInstanceState);

        if (null == savedInstanceState) {
            //If savedInstanceState is not null, means the new activity is coming from a orientation change
            //so no need to load Home fragment again
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment(), "HomeFragment").commit();

            //Start background service
            startService(new Intent(this, WasteBurner.class));
        } else {
            // The assignment both restores the saved flag into the field and tests it. A missing
            // key reads as false, so the drawer toggle stays as built.
            if (addFragmentToStack = savedInstanceState.getBoolean("addFragmentToStack")) {
                //Re display the back arrow for go back on nested fragments
                try {
                    // Mirrors what FragmentLoaderRunnable does for stacked fragments: hide the
                    // hamburger, show the up arrow and lock the drawer closed, because the
                    // restored stack still has a nested fragment on top.
                    menuDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    menuDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } catch (Exception ignored) {

                }
            }
        }

        //Launch user configuration process, if needed
        if (PreferencesManager.getInstance().getAppIsConfiguring()) {
            // Pushed onto the back stack above Home. While the configuring flag is set,
            // onBackPressed returns at once, so the user cannot leave setup with the back key.
            loadFragment(new ApplicationSetupFragment(), true, "ApplicationSetupFragment");
        }

        // Runs after the setup check, so a launch from a notification can push
        // NotificationsFragment above the setup fragment.
        prepareForFirebaseNotifications();

        if (Support.isConnected()) {
            // Sync is skipped when preventSync is set or setup is in progress. In that branch
            // preventSync is cleared, so a single skip request only suppresses the next launch's
            // sync.
            if (!PreferencesManager.getInstance().getPreventSync() && !PreferencesManager.getInstance().getAppIsConfiguring()) {
                startService(new Intent(this, DatabaseSyncronizerService.class));
            } else {
                PreferencesManager.getInstance().setPreventSync(false);
            }

            // Like the FCM token and purchase uploads below, this only runs when
            // Support.isConnected() reports a connection at launch.
            new UserNetworkManager().updateTracker(LocaleHelper.getLanguage(this));
            updateFCMToken();
            updatePurchaseHistory();
        }

        if (Support.isConnected()) {
            // The user details request runs behind its own connectivity check, separate from the
            // sync block above.
            new UserNetworkManager().fetchUserDetails();
        }

        if (Support.isConnected()) {
            new ApplicationNetworkManager().fetchApplicationSettings();
        }

        // Starts the billing checkout every time, even offline. PurchaseHistoryLoader then waits
        // until billing is ready, checks that purchase history is supported, loads the whole
        // in-app history and only uploads it when the list is non-empty and the device is
        // connected.
        getPurchasesHistory();

        //Check if user has not previously migrated to scoped storage. If not, start the migration process
        migrateToScopedStorage();

        if (PreferencesManager.getInstance().isLoggedIn()) {
            setupAppRating();
        }
    }

    /**
     * Retrieve user purchase history from IAP store
     */
    private void getPurchasesHistory() {
        //Initialize checkout
        mCheckout = Checkout.forActivity(this, MainApplication.get(MainActivity.this).getBilling());
        //Must always start checkout
        mCheckout.start();
        //Launch purchase listener
        mCheckout.whenReady(new PurchaseHistoryLoader());
    }

    /**
     * Prepare and display app rating dialogs
     */
    private void setupAppRating() {
        // onStart is called on the dialog helper here, right after construction, before
        // showIfNeeded decides whether to display it.
        easyRatingDialog = new EasyRatingDialog(this);
        easyRatingDialog.onStart();
        easyRatingDialog.showIfNeeded();
    }

    /**
     * Draw main and header menu
     *
     * @param savedInstanceState
     */
    @SuppressLint("RestrictedApi")
    public void drawMenu(Bundle savedInstanceState) {
        /*Set top toolbar*/
        toolbar = findViewById(R.id.toolbarMainActivity);
        // Must happen before DrawerBuilder.withToolbar so the drawer's toggle binds to the support
        // action bar. The image loader registered next is global to the drawer library and loads
        // drawer images through Glide.
        setSupportActionBar(toolbar);

        //initialize and create the image loader logic
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                // The placeholder chosen by placeholder() below is shown until Glide finishes
                // loading the uri.
                RequestOptions options = new RequestOptions().placeholder(placeholder);

                Glide.with(imageView.getContext()).load(uri).apply(options).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                // Clearing the view cancels any Glide request still pending for it when the drawer
                // recycles the image.
                Glide.with(imageView.getContext()).clear(imageView);
            }

            @Override
            public Drawable placeholder(Context ctx, String tag) {
                //define different placeholders for different imageView targets
                //default tags are accessible via the DrawerImageLoader.Tags
                //custom ones can be checked via string
                if (DrawerImageLoader.Tags.PROFILE.name().equals(tag)) {
                    return DrawerUIUtils.getPlaceHolder(ctx);
                } else if (DrawerImageLoader.Tags.ACCOUNT_HEADER.name().equals(tag)) {
                    // Both custom placeholders are 56dp blank icon drawables that differ only in
                    // background colour. Any other tag falls through to the library default.
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.primary).sizeDp(56);
                } else if ("customUrlItem".equals(tag)) {
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.md_red_500).sizeDp(56);
                }

                //we use the default one for
                //DrawerImageLoader.Tags.PROFILE_DRAWER_ITEM.name()

                return super.placeholder(ctx, tag);
            }
        });

        //Draw footer drawerMenu (sticky footer)
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated without a parent because the drawer builder attaches it as a sticky footer.
        ViewGroup footerView = (ViewGroup) layoutInflater.inflate(R.layout.drawer_footer, null, false);

        TextView appVersionTextView = footerView.findViewById(R.id.drawerFooterAppVersion);
        // The version name from Support is substituted into the localized format string, so the
        // footer shows the running build's version.
        appVersionTextView.setText(String.format(getString(R.string.solnemex_app_version), Support.getAppVersionName()));

        View headerView = LayoutInflater.from(this).inflate(R.layout.drawer_header, null, false);

        /**
         * Add padding on the top of the header view
         */
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Only on API level 19 and below, the header's frame gets a 22-pixel top margin.
            // setMargins takes pixels, not dp.
            FrameLayout frameLayout = headerView.findViewById(R.id.drawerHeaderFrameLayout);
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            llp.setMargins(0, 22, 0, 0);
            frameLayout.setLayoutParams(llp);
        }

        // Items are matched by identifier, not position. For example, the first row has identifier
        // 1 and the second has 12, and the click switch routes on these numbers. Changing an
        // identifier means changing the matching case too.
        menuDrawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHeader(headerView)
                .addDrawerItems(
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_guides_pro))
                                .withIcon(R.drawable.ic_audio_guide)
                                .withIdentifier(1)
                                .withSelectable(true),
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_social_gallery))
                                .withIcon(R.drawable.ic_social)
                                .withIdentifier(12)
                                .withSelectable(true),
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_ticket))
                                .withIcon(R.drawable.ic_ticket)
                                .withIdentifier(11)
                                .withSelectable(true),
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_around_me))
                                .withIcon(R.drawable.ic_around_me)
                                .withIdentifier(3)
                                .withSelectable(true),
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_game))
                                .withIcon(R.drawable.ic_game)
                                .withIdentifier(4)
                                .withSelectable(true),
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_library))
                                .withIcon(R.drawable.ic_library)
                                .withIdentifier(2)
                                .withSelectable(true),
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_cities))
                                .withIcon(R.drawable.ic_cities)
                                .withIdentifier(5)
                                .withSelectable(true),
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_partners))
                                .withIcon(R.drawable.ic_partners)
                                .withIdentifier(9)
                                .withSelectable(true),
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_rate))
                                .withIcon(R.drawable.ic_thumb_up_red)
                                .withIdentifier(13)
                                .withSelectable(true),
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_notifications))
                                .withIcon(R.drawable.ic_notifications_red)
                                .withIdentifier(10)
                                .withSelectable(true),
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_profile_settings))
                                .withIcon(R.drawable.ic_drawer_settings)
                                .withIdentifier(6)
                                .withSelectable(true),
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_terms))
                                .withIcon(R.drawable.ic_drawer_terms)
                                .withIdentifier(7)
                                .withSelectable(true),
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem()
                                .withName(this.getString(R.string.drawer_menu_logout))
                                .withIcon(R.drawable.ic_drawer_logout)
                                .withIdentifier(8)
                                .withSelectable(true)
                )
                .withOnDrawerNavigationListener(new Drawer.OnDrawerNavigationListener() {
                    // Wired so the toolbar's back arrow behaves exactly like the hardware back
                    // key, including the configuring and browser-history checks in onBackPressed.
                    @Override
                    public boolean onNavigationClickListener(View clickedView) {
                        //this method is only called if the Arrow icon is shown. The hamburger is automatically managed by the MaterialDrawer
                        //if the back arrow is shown, go back
                        onBackPressed();
                        //return true if we have consumed the event
                        return true;
                    }
                })
                .withStickyFooter(footerView)
                .withStickyFooterShadow(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    // Builds the fragment for the tapped item, then clears the back stack and
                    // pushes it, so each drawer pick sits on top of Home. Cases 8, 11 and 13 leave
                    // fragment null and therefore never navigate.
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        if (null != drawerItem) {
                            Fragment fragment = null;
                            Bundle bundle = new Bundle();
                            // Shadows the activity field; loadFragment copies it back into the
                            // field when the fragment is pushed.
                            Boolean addFragmentToStack = false;
                            String fragmentTag = "";

                            // The identifier is a long in the drawer library; the cast keeps the
                            // switch on int. Identifier 777 only arrives from the service item
                            // added after build.
                            switch ((int)drawerItem.getIdentifier()) {
                                case 1:
                                    Support.notifyBugsnag("User", "tap on 'find podcasts'");
                                    fragment = new LocationPickerFragment();
                                    addFragmentToStack = true;
                                    fragmentTag = "LocationPickerFragment";
                                    break;
                                case 2:
                                    Support.notifyBugsnag("User", "tap on 'my downloads'");
                                    fragment = new LibraryPickerFragment();
                                    addFragmentToStack = true;
                                    fragmentTag = "LibraryPickerFragment";
                                    break;
                                case 3:
                                    Support.notifyBugsnag("User", "tap on 'around me'");
                                    fragment = new AroundMeFragment();
                                    addFragmentToStack = true;
                                    fragmentTag = "AroundMeFragment";
                                    break;
                                case 4:
                                    Support.notifyBugsnag("User", "tap on 'game'");
                                    fragment = new GamePickerFragment();
                                    addFragmentToStack = true;
                                    fragmentTag = "GamePickerFragment";
                                    break;
                                case 5:
                                    Support.notifyBugsnag("User", "tap on 'available cities'");
                                    fragment = new AvailableCitiesFragment();
                                    addFragmentToStack = true;
                                    fragmentTag = "AvailableCitiesFragment";
                                    break;
                                case 6:
                                    Support.notifyBugsnag("User", "tap on 'profile settings'");
                                    fragment = new UpdateUserDetailsFragment();
                                    addFragmentToStack = true;
                                    fragmentTag = "UpdateUserDetailsFragment";
                                    break;
                                case 7:
                                    Support.notifyBugsnag("User", "tap on 'terms and conditions'");
                                    // Terms and partners both open BrowserFragment with a URL
                                    // argument and the same tag, so onBackPressed's web-history
                                    // check covers either page.
                                    bundle.putString("URL", NetworkManager.getTermsRoute());
                                    fragment = new BrowserFragment();
                                    fragment.setArguments(bundle);
                                    addFragmentToStack = true;
                                    fragmentTag = "BrowserFragment";
                                    break;
                                case 8:
                                    Support.notifyBugsnag("User", "tap on logout");
                                    //check if app is downloading something
                                    if (Support.isDownloading()) {
                                        // Logout is refused while a download runs, because logout
                                        // wipes the database.
                                        Toast.makeText(MainActivity.this, getString(R.string.logout_download_in_progress), Toast.LENGTH_LONG).show();

                                        //Deselect item from Drawer
                                        try {
                                            // Deselects so the logout row does not stay
                                            // highlighted after the refusal.
                                            menuDrawer.deselect();
                                        } catch (Exception ignored) {

                                        }
                                    } else {
                                        //Allow logout only if app is not downloading
                                        performLogout();
                                    }
                                    // Logout finishes this activity, so nothing after the switch
                                    // needs to run for it.
                                    break;
                                case 9:
                                    Support.notifyBugsnag("User", "tap on 'partners'");
                                    bundle.putString("URL", NetworkManager.getPartnersRoute());
                                    fragment = new BrowserFragment();
                                    fragment.setArguments(bundle);
                                    addFragmentToStack = true;
                                    fragmentTag = "BrowserFragment";
                                    break;
                                case 10:
                                    Support.notifyBugsnag("User", "tap on 'notifications'");
                                    fragment = new NotificationsFragment();
                                    addFragmentToStack = true;
                                    fragmentTag = "NotificationsFragment";
                                    break;
                                case 11:
                                    Support.notifyBugsnag("User", "tap on 'tickets'");

                                    //Open Civitatis on an external browser
                                    CivitatisHelper.openCivitatisOnBrowser();
                                    break;
                                case 12:
                                    Support.notifyBugsnag("User", "tap on 'social gallery'");
                                    fragment = new SocialFragment();
                                    addFragmentToStack = true;
                                    fragmentTag = "SocialFragment";
                                    break;
                                case 13:
                                    Support.notifyBugsnag("User", "tap on 'rate'");
                                    Support.redirectUserToPlayStoreForRating();
                                    break;
                                case 777:
                                    //Service item, shown to service accounts only
                                    fragment = new ServiceFragment();
                                    addFragmentToStack = true;
                                    fragmentTag = "ServiceFragment";
                                    break;
                            }

                            // Every tap clears the highlight, so no drawer row stays visually
                            // selected.
                            menuDrawer.deselect();

                            // cleanupBackStack empties the stack synchronously before loadFragment
                            // posts the new transaction.
                            if (null != fragment) {
                                //always start from Home when tap on drawer item, regardless the current status of the backstack
                                cleanupBackStack();

                                //push tapped fragment on top
                                loadFragment(fragment, addFragmentToStack, fragmentTag);
                            }
                        }

                        // False means the click is not consumed, so the drawer library's default
                        // handling, including closing the drawer, still runs.
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .withShowDrawerOnFirstLaunch(false)
                .withSelectedItem(-1)
                .build();

        //If user email matches one of the service accounts, show additional options
        if (Support.isGfAccount(PreferencesManager.getInstance().getUser().getEmail())) {
            // Added after build and marked non-selectable. Only accounts that Support.isGfAccount
            // accepts see identifier 777 and the ServiceFragment it opens.
            menuDrawer.addItem(
                new PrimaryDrawerItem()
                    .withName("-- Service --")
                    .withIcon(R.drawable.ic_drawer_settings)
                    .withIdentifier(777)
                    .withSelectable(false)
            );
        }

        //Close the menu drawer, if opened
        if (menuDrawer.isDrawerOpen()) {
            // Only needed when the drawer comes back open, for example after a restored saved
            // state.
            menuDrawer.closeDrawer();
        }
    }

    /**
     * Log the user out and launch the target activity
     *
     * @param targetClass
     */
    private void performLogout(Class<?> targetClass) {
        //Clean up underlying database records
        Support.cleanupDatabase();

        //Update main preference to mark user as logged out, clean up user details
        PreferencesManager.getInstance().setIsLoggedIn(false);
        // The empty provider string matters beyond logout: onStart compares it with "google" to
        // decide whether to build the sign-in client.
        PreferencesManager.getInstance().setSocialLoginProvider("");
        // Clearing the stored user before finishing means the next launch fails the isLoggedIn
        // gate and goes to login.
        PreferencesManager.getInstance().storeUser(null);
        PreferencesManager.getInstance().storeToken("");

        //Reset language preference
        LocaleHelper.resetPreferences(MainApplication.getContext());

        //In case of Facebook account, disconnect the user
        LoginManager.getInstance().logOut();

        //In case of Google account, disconnect the user
        if (null != mGoogleApiClient) {
            // Google sign-out is only attempted when onStart built the client and it has
            // connected. Otherwise the Google session is left untouched.
            if (mGoogleApiClient.isConnected()) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            }
        }

        //Stop keep on syncing data
        SyncronizerNetworkManager.shouldKeepSyncing = false;

        //Unregister for push notifications
        PushNotificationsHelper.unregisterForNotifications();

        //Finally, close this activity and launch the target one
        Intent intent = new Intent(MainActivity.this, targetClass);
        // Finishes through the static reference, which onCreate set to this instance, then starts
        // the target screen.
        mainActivity.finish();
        startActivity(intent);
    }

    /**
     * Default logout target is LoginActivity. It is used by the drawer, the unauthorized-response
     * event and external callers.
     */
    public void performLogout() {
        performLogout(LoginActivity.class);
    }

    /**
     * True when either tagged fragment is attached. The receiver then stays quiet, and the
     * download-complete toast is left to the screen that is showing.
     */
    private Boolean downloadDelegateFragmentExists() {
        return (getSupportFragmentManager().findFragmentByTag("LocationsFragment") != null || getSupportFragmentManager().findFragmentByTag("LocationDetailsFragment") != null);
    }

    /**
     * Clear the underlying fragments stack
     */
    public void cleanupBackStack() {
        // The first call queues a pop of every entry. The loop then pops synchronously until the
        // count reaches zero, so callers can rely on an empty stack as soon as this returns.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Unlike cleanupBackStack alone, this also restores the hamburger and unlocks the drawer,
     * which matters when the caller does not push another stacked fragment.
     */
    public void clearFragmentsStack() {
        cleanupBackStack();
        hideBackButton();
    }

    /**
     * Hides the back arrow after clearing, then pushes SocialFragment, whose stacked load shows
     * the arrow again.
     */
    public void goToSocialFragment() {
        cleanupBackStack();
        hideBackButton();
        loadFragment(new SocialFragment(), true, "SocialFragment");
    }

    /**
     * Open game fragment
     */
    public void goToGamePickerFragment() {
        // Unlike goToSocialFragment, the back button is not hidden here, because the stacked load
        // that follows shows the back arrow anyway.
        cleanupBackStack();
        loadFragment(new GamePickerFragment(), true, "GamePickerFragment");
    }

    /**
     * Picks the video or image screen from the model's isVideo flag and passes the interstitial as
     * the "interstitial" extra.
     */
    public void openInterstitial(Interstitial interstitial) {
        Intent intent;
        if (interstitial.isVideo()) {
            intent = new Intent(this, VideoInterstitialActivity.class);
        } else {
            intent = new Intent(this, ImageInterstitialActivity.class);
        }

        intent.putExtra("interstitial", interstitial);

        startActivity(intent);
    }

    /**
     * Load in the main container the Fragment received as param
     *
     * @param fragment
     * @param addFragmentToStack
     */
    public void loadFragment(Fragment fragment, Boolean addFragmentToStack, String fragmentTag) {
        // Records the flag for onSaveInstanceState, closes the drawer if it exists, then posts a
        // FragmentLoaderRunnable. Stacked loads run on the next loop pass (0 ms); non-stacked
        // loads wait 300 ms. The runnable gets the action bar and drawer as they are now.
        this.addFragmentToStack = addFragmentToStack;
        if (null != menuDrawer) {
            menuDrawer.closeDrawer();
        }

        //Post the fragment load, delayed when it is not added to the back stack
        new Handler().postDelayed(new FragmentLoaderRunnable(getSupportFragmentManager(), fragment, fragmentTag, this.addFragmentToStack, menuDrawer, getSupportActionBar()), addFragmentToStack ? 0 : 300);
    }

    /**
     * Hide back button on ActionBar and restore the drawer toggle
     */
    private void hideBackButton() {
        // Undoes the stacked-fragment toolbar state: up arrow off, hamburger on, drawer unlocked.
        // Any exception, such as a missing drawer or action bar, is swallowed.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            menuDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
            menuDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception ignored) {

        }
    }

    /**
     * Toggle main toolbar visibility
     */
    public void toggleMainToolbarVisibility() {
        // Looks the toolbar up again instead of using the field, and flips it between VISIBLE and
        // GONE. GONE also frees its layout space.
        Toolbar toolbar = findViewById(R.id.toolbarMainActivity);
        if (toolbar.getVisibility() == View.VISIBLE) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Close current view and re-open LoginActivity
     */
    private void goToLogin() {
        // CLEAR_TOP removes any activities above an existing LoginActivity in the task. finish
        // makes sure this screen is not left behind.
        Intent intent = new Intent(this, LoginActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    /**
     * Check if the launching intent has 'action' === 'notification'
     * This means the push notifications has been pressed from the Notification bar
     */
    private void prepareForFirebaseNotifications() {
        // Launches from a notification tap carry the action "notification" and open
        // NotificationsFragment on the back stack. Any failure is printed and ignored so startup
        // continues.
        try {
            String action = getIntent().getAction();
            if (action != null && action.equals("notification")) {
                NotificationsFragment notificationsFragment = new NotificationsFragment();
                mainActivity.loadFragment(notificationsFragment, true, "NotificationsFragment");
            }
        } catch (Exception ex) {
            //Catch all errors to prevent the app from crashing on launch
            ex.printStackTrace();
        }
    }

    /**
     * Send client Firebase Token to the backend
     */
    private void updateFCMToken() {
        // Re-checked here even though onCreate has already passed the login gate.
        if (PreferencesManager.getInstance().isLoggedIn()) {
            new UserNetworkManager().updateFCMToken(FirebaseInstanceId.getInstance().getToken());
        }
    }

    /**
     * Send to Backend user purchase history stored on device
     */
    private void updatePurchaseHistory() {
        // The task reference is kept so onDestroy can cancel it. Nothing starts when the user is
        // signed out or offline.
        if (PreferencesManager.getInstance().isLoggedIn() && Support.isConnected()) {
            notifyPurchasesAsyncTask = new NotifyPurchasesAsyncTask().execute();
        }
    }

    /**
     * Check if app already migrated to scoped storage, if not start process
     */
    private void migrateToScopedStorage() {
        //If user already migrated do nothing
        if (PreferencesManager.getInstance().getAppMigratedToLocalStorage()) {
            return;
        }

        // The activity acts as both context and delegate for the migration task.
        new MigrateDataToScopedStorageTask(this, this).execute();
    }

    /**
     * Animate notification view with passed data
     * Note: This layout always reside on Main Activity
     *
     * @param title
     * @param body
     */
    public void displayNotificationView(String title, String body){
        // Slides the container down from one height above its position to y=1 over 800 ms, waits 4
        // s, then slides it up by height plus 100 over 700 ms. For a 120 px container: from -120
        // to 1, then from 0 to -220.
        final RelativeLayout slideInAndOut = findViewById(R.id.notificationContainer);
        TextView txtPushNotificationTitle = findViewById(R.id.txtPushNotificationTitle);
        TextView txtPushNotificationBody = findViewById(R.id.txtPushNotificationBody);
        txtPushNotificationTitle.setText(title);
        txtPushNotificationBody.setText(body);
        final TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, -slideInAndOut.getHeight(), 1f); //fromX, toX, fromY, toY
        final TranslateAnimation slideUp = new TranslateAnimation(0.0f, 0.0f, 0.0f, -((slideInAndOut.getHeight()) + 100));
        animation.setDuration(800);
        slideUp.setDuration(700);
        // fillAfter keeps each animation's end position on screen; without it the view would jump
        // back once the animation finishes.
        animation.setFillAfter(true);
        slideUp.setFillAfter(true);

        //Animation listener
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible only when the slide-in starts, so the view is not shown at rest
                // before the animation.
                slideInAndOut.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The 4 s countdown starts when the slide-in ends. A tap during that window starts
                // slideUp at once, and the flag stops this delayed call from starting it a second
                // time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Only slide up if user not dismissed view by tapping on the notification view
                        if (!notificationViewDismissedByTheUser) {
                            slideInAndOut.startAnimation(slideUp);
                        }
                    }
                }, 4000); //4sec
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        //Slide up animation listener
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE keeps the container's measured height, so the next
                // call computes the same slide distances.
                slideInAndOut.setVisibility(View.INVISIBLE);

                /**
                 * If user tap on the notification view, it means he's interested into reading the news, so direct him to NotificationsFragment
                 */
                if (notificationViewDismissedByTheUser) {
                    NotificationsFragment notificationsFragment = new NotificationsFragment();
                    mainActivity.loadFragment(notificationsFragment, true, "NotificationsFragment");
                }
                // Clickability is dropped after every dismissal. setOnClickListener in the next
                // call makes the view clickable again.
                slideInAndOut.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Resets before starting, so a tap on an earlier notification does not affect this one.
        notificationViewDismissedByTheUser = false;
        slideInAndOut.startAnimation(animation);

        /**
         * Track user's tap on the notification view
         */
        slideInAndOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts only the first tap while the view is showing; repeated taps during the
                // slide-up are ignored.
                if (slideInAndOut.getVisibility() == View.VISIBLE && !notificationViewDismissedByTheUser) {
                    notificationViewDismissedByTheUser = true;
                    slideInAndOut.startAnimation(slideUp);
                }
            }
        });
    }

    /**
     * Registers for EventBus here and unregisters in onStop, so navigation and logout events are
     * only handled while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        //If user logged in with Google, initialize the GoogleApiClient
        if (PreferencesManager.getInstance().getSocialLoginProvider().equals("google")) {
            // Default sign-in options are enough because the client is only used for signing out
            // in performLogout.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();

            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
            // Connecting is asynchronous; performLogout skips the sign-out if the connection has
            // not completed yet.
            mGoogleApiClient.connect();
        }
    }

    /**
     * BroadcastReceiver implementation
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Handles the download service broadcast only when no download screen is attached. A toast
        // appears only when "result" is 0 and "message" equals "done"; a missing message defaults
        // to "error" and is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            //Only notify if no download delegate fragment exists
            if (!downloadDelegateFragmentExists()) {
                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        if (bundle.getInt("result") == 0) {
                            if (bundle.getString("message", "error").equals("done")) {
                                Support.notifyBugsnag("LocationsFragment", "FileDownloadService completed, refresh view");
                                Toast.makeText(mainActivity, getString(R.string.download_all_complete), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch (Exception ignored) {

                }
            }
        }
    };

    /**
     * The receiver is registered only while the activity is in the foreground, so broadcasts sent
     * while paused are never seen here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // register for events from download service
        registerReceiver(receiver, new IntentFilter("net.solnemex.SolneMex.service.receiver"));
    }

    /**
     * Pairs with onResume's registration. Each pause unregisters the receiver that the matching
     * resume registered.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // unregister for events from download service
        unregisterReceiver(receiver);
    }

    /**
     * Matches the register call in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Unboxing a null addFragmentToStack throws, for example on a fresh launch with no
     * loadFragment call yet. The catch then leaves the key out, and onCreate reads the missing key
     * as false.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putBoolean("addFragmentToStack", this.addFragmentToStack);
        } catch (Exception ignored) {

        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Checks run in order: setup in progress, browser history, open drawer, then the fragment back
     * stack. The first three return early; every other path ends in the default back handling.
     */
    @Override
    public void onBackPressed() {
        //Do not behave on back if app is configuring
        if (PreferencesManager.getInstance().getAppIsConfiguring()) {
            return;
        }

        //If a BrowserFragment currently in use, can go back on its navigation stack
        try{
            // A WebView with history goes back one page and consumes the press. The cast or field
            // access failing is swallowed, and handling continues.
            if (getSupportFragmentManager().findFragmentByTag("BrowserFragment") != null) {
                BrowserFragment browserFragment = (BrowserFragment) getSupportFragmentManager().findFragmentByTag("BrowserFragment");

                //If BrowserFragment fragment exists && user can go back on his navigation stack, do that
                if (browserFragment.webView.canGoBack()) {
                    browserFragment.webView.goBack();
                    return;
                }
            }
        } catch (Exception ignored){

        }

        //If drawer is open, close it
        if (menuDrawer != null && menuDrawer.isDrawerOpen()) {
            // An open drawer only closes; the press goes no further.
            menuDrawer.closeDrawer();
            return;
        } else {
            // The count is read before popping. When it is exactly 1, this press returns to Home,
            // so the back arrow is swapped for the hamburger and the drawer selection is cleared
            // with -1.
            if (backButtonEnabled) {
                //Get current fragments back stack count
                int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();

                if (backStackEntryCount > 0) {
                    getFragmentManager().popBackStack();
                }

                if (backStackEntryCount == 1) {
                    //Return to homepage
                    hideBackButton();
                    menuDrawer.setSelection(-1);
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * Permission results are passed on only to fragments that are visible, added and not detaching
     * or being removed, so hidden or outgoing fragments do not react.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Send permission callback to all fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            try {
                //Only forward the result to fragments that are visible, added and not being detached or removed
                if (fragment.isVisible() && fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving()) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Forward onActivityResult() call to embedded fragments
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike permission results, activity results go to every fragment regardless of state.
        // Each call is isolated so one failing fragment does not block the rest.
        super.onActivityResult(requestCode, resultCode, data);

        // Forward result to all fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            try {
                fragment.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Forward result to checkout, if initialized
        if (mCheckout != null) {
            // Checkout needs the result to complete purchase flows it started. It is null only
            // when onCreate returned before getPurchasesHistory ran.
            mCheckout.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Removes every status-bar notification from this app, then cancels the purchase task without
     * interrupting it and stops checkout. Null checks cover the early return from onCreate.
     */
    @Override
    protected void onDestroy() {
        //Cancels all push notifications from StatusBar
        NotificationManagerCompat.from(MainApplication.getContext()).cancelAll();

        //Dispose NotifyPurchasesAsyncTask
        try {
            if (null != notifyPurchasesAsyncTask) {
                // cancel(false) lets doInBackground finish its current loop; only the completion
                // callbacks are skipped.
                notifyPurchasesAsyncTask.cancel(false);
            }
        } catch (Exception ignored) {

        }

        //Allow checkout to perform some house keeping operations
        if (null != mCheckout) {
            // Stops checkout, balancing mCheckout.start in getPurchasesHistory.
            mCheckout.stop();
        }

        super.onDestroy();
    }

    /*
        EventBus Subscribers
     */

    /**
     * Handle subscribed events of type NavigationRequestedEvent
     * This event will route new fragment view
     *
     * @param navigationRequestedEvent
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigationRequestedEvent(NavigationRequestedEvent navigationRequestedEvent) {
        // ThreadMode.MAIN delivers on the UI thread, as the fragment transaction and toolbar
        // changes in loadFragment need.
        loadFragment(navigationRequestedEvent.getFragment(), navigationRequestedEvent.getAddToStack(), navigationRequestedEvent.getFragmentTag());
    }

    /**
     * Handle subscribed events of type InterstitialDisplayRequestedEvent
     * This event will open new activity to display Interstitial content
     *
     * @param interstitialDisplayRequestedEvent
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInterstitialDisplayRequestedEvent(InterstitialDisplayRequestedEvent interstitialDisplayRequestedEvent) {
        // The event only carries the interstitial; openInterstitial picks the screen type.
        openInterstitial(interstitialDisplayRequestedEvent.getInterstitial());
    }

    /**
     * Handle subscribed events of type CleanupBackstackRequestedEvent
     * This event will allow the system to clean up the underlying backstack (remove all added fragments)
     *
     * @param cleanupBackstackRequestedEvent
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCleanupBackstackRequestedEvent(CleanupBackstackRequestedEvent cleanupBackstackRequestedEvent) {
        // Leaves the toolbar as it is; senders that also need the hamburger back use
        // ClearFragmentsStackRequestedEvent.
        cleanupBackStack();
    }

    /**
     * Handle subscribed events of type ClearFragmentsStackRequestedEvent
     * This event will allow the system to clean up the underlying backstack (remove all added fragments)
     * The back button will be hidden as well
     *
     * @param clearFragmentsStackRequestedEvent
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearFragmentsStackRequestedEvent(ClearFragmentsStackRequestedEvent clearFragmentsStackRequestedEvent) {
        // Clears the stack and also restores the hamburger and unlocked drawer.
        clearFragmentsStack();
    }

    /**
     * Handle subscribed events of type BackNavigationRequestedEvent
     * This event will allow the system to navigate to the fragment displayed before
     *
     * @param backNavigationRequestedEvent
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackNavigationRequestedEvent(BackNavigationRequestedEvent backNavigationRequestedEvent) {
        // Goes through the same checks as a hardware back press, including the setup lock and
        // browser history.
        onBackPressed();
    }

    /**
     * Handle unauthorized API calls requests
     *
     * @param unauthorizedResponseReceivedEvent
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnauthorizedResponseReceivedEvent(UnauthorizedResponseReceivedEvent unauthorizedResponseReceivedEvent) {
        //Prevent the app to perform logout multiple times
        if (!unauthorizedResponseDetected) {
            // The flag is set before logging out and never reset in this class, so a burst of
            // unauthorized responses triggers one logout.
            unauthorizedResponseDetected = true;
            performLogout();
        }
    }

    /*
        App Migration Delegate
     */


    @Override
    public void dataMigrationToScopedStorageCompleted(Boolean success) {
        // Only success shows a dialog; a failed migration is reported to this delegate but
        // produces no UI.
        if (success) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.update_completed))
                    .setMessage(getString(R.string.migration_to_local_storage_completed))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * Retrieve user purchase history
     */
    private class PurchaseHistoryLoader extends Checkout.EmptyListener implements RequestListener<Purchases> {
        /**
         * Checks that purchase history is supported before asking for it. A null continuation
         * token requests the history from the start, and the result comes back to this same
         * listener's onSuccess.
         */
        @Override
        public void onReady(@Nonnull final BillingRequests requests) {
            requests.isGetPurchaseHistorySupported(ProductTypes.IN_APP, new EmptyRequestListener<Object>() {
                @Override
                public void onSuccess(@Nonnull Object result) {
                    requests.getWholePurchaseHistory(ProductTypes.IN_APP, null, PurchaseHistoryLoader.this);
                }
            });
        }

        @Override
        public void onSuccess(@Nonnull Purchases purchases) {
            // An empty history or no connection skips the upload, so only devices with at least
            // one in-app purchase contact the purchase backend.
            if (purchases.list.size() > 0 && Support.isConnected()) {
                new IAPNetworkManager().fetchPurchasesHistory(purchases.list);
            }
        }

        /**
         * Billing errors are dropped; startup goes on without the history upload.
         */
        @Override
        public void onError(int i, @Nonnull Exception e) {

        }
    }

    /**
     * Notify of unnotified purchases
     */
    private static class NotifyPurchasesAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * A static nested class, so the task keeps no reference to the activity. It runs off the
         * UI thread and sends each stored unnotified purchase one at a time; an empty list makes
         * no requests.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        protected Void doInBackground(final Void... params) {
            List<UserPurchase> unnotifiedPurchases = new UserPurchaseRepository().fetchUnnotifiedPurchases();
            IAPNetworkManager iapNetworkManager = new IAPNetworkManager();

            for (UserPurchase unnotifiedPurchase : unnotifiedPurchases) {
                iapNetworkManager.notifyPurchase(unnotifiedPurchase);
            }

            return null;
        }
    }

    /**
     * Runs the actual fragment swap once loadFragment's delay elapses. The manager, drawer and
     * action bar are held weakly so the pending post does not keep them alive.
     */
    private static class FragmentLoaderRunnable implements Runnable {
        private final WeakReference<FragmentManager> fragmentManager;
        private final Fragment fragment;
        private final String fragmentTag;
        private final Boolean addFragmentToStack;
        private final WeakReference<Drawer> menuDrawerWeakReference;
        private final WeakReference<ActionBar> actionBarWeakReference;

        FragmentLoaderRunnable(FragmentManager fragmentManager, Fragment fragment, String fragmentTag, Boolean addFragmentToStack, Drawer menuDrawer, ActionBar actionBar) {
            this.fragmentManager = new WeakReference<>(fragmentManager);
            this.fragment = fragment;
            this.fragmentTag = fragmentTag;
            this.addFragmentToStack = addFragmentToStack;
            this.menuDrawerWeakReference = new WeakReference<>(menuDrawer);
            this.actionBarWeakReference = new WeakReference<>(actionBar);
        }

        @Override
        public void run() {
            FragmentManager fragmentManager = this.fragmentManager.get();
            Fragment fragment = this.fragment;

            // The manager is held weakly: if it has been collected by the time this runs, the load
            // is skipped without any error. The fragment is held until it is loaded.
            if (null != fragmentManager && null != fragment) {
                // The transaction is built before any back-stack clearing below but committed
                // after it, so the replace applies to an already emptied stack.
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.replace(R.id.frame_container, fragment, this.fragmentTag);

                if (this.addFragmentToStack) {
                    // A null name means the entry can only be popped by position or all at once,
                    // which is what cleanupBackStack and onBackPressed do.
                    transaction.addToBackStack(null);

                    // Hide menu toggle burger and show back arrow
                    Drawer menuDrawer;
                    ActionBar actionBar;

                    try {
                        menuDrawer = this.menuDrawerWeakReference.get();
                        actionBar = this.actionBarWeakReference.get();

                        // Toolbar changes are skipped if either weak reference was collected; the
                        // fragment still loads.
                        if (null != menuDrawer && null != actionBar) {
                            menuDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
                            actionBar.setDisplayHomeAsUpEnabled(true);
                            menuDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        }
                    } catch (Exception ignored) {

                    }
                } else {
                    // If backstack is not empty, clean it
                    if (fragmentManager.getBackStackEntryCount() > 0 && !this.addFragmentToStack) {
                        Drawer menuDrawer;
                        ActionBar actionBar;
                        menuDrawer = this.menuDrawerWeakReference.get();
                        actionBar = this.actionBarWeakReference.get();
                        if (null != menuDrawer && null != actionBar) {
                            try {
                                // Show menu toggle burger and hide back arrow
                                actionBar.setDisplayHomeAsUpEnabled(false);
                                menuDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
                                menuDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            } catch (Exception ignored) {

                            }
                        }

                        // Pops synchronously so a non-stacked load, such as returning to a root
                        // screen, ends with an empty stack and the hamburger visible.
                        while (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStackImmediate();
                        }
                    }
                }

                // Unlike commit, this does not throw if the activity's state has already been
                // saved; the transaction may then be lost on restore instead.
                transaction.commitAllowingStateLoss();
            }
        }
    }
}
