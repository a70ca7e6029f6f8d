/*
 * Drives the main activity through its user-facing jobs under Robolectric. Each test opens or
 * relaunches the main screen, acts through drawer items, clicks, menu items and dialogs, then
 * checks the shown fragment, the PreferencesManager user, the local repositories or the next
 * started activity. Steps that reach the backend are followed by await on the matching event
 * class, and usually by shown(), so assertions only read state after the reply has been handled.
 * Tests that change or delete an account sign in with their own address through signInAsNewUser,
 * and the server, the repositories and the preferences singleton are the state the checks share
 * with the app.
 */
package net.solnemex.SolneMex.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.google.gson.Gson;
import com.mikepenz.materialdrawer.Drawer;

import net.solnemex.SolneMex.Activities.LoginActivity;
import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Events.Application.NewsWereFetched;
import net.solnemex.SolneMex.Events.Application.NotificationsWereFetchedEvent;
import net.solnemex.SolneMex.Events.Application.SyncWasCompletedEvent;
import net.solnemex.SolneMex.Events.Authentication.LoginWasCompletedEvent;
import net.solnemex.SolneMex.Events.User.AvatarWasDeletedEvent;
import net.solnemex.SolneMex.Events.User.ChangePasswordWasCompletedEvent;
import net.solnemex.SolneMex.Events.User.FileUploadCompletedEvent;
import net.solnemex.SolneMex.Events.User.UsernameWasUpdatedEvent;
import net.solnemex.SolneMex.Events.User.UpdateUserWasCompletedEvent;
import net.solnemex.SolneMex.Events.User.UserWasDeletedEvent;
import net.solnemex.SolneMex.Host.MainScreenTestCase;
import net.solnemex.SolneMex.Models.ApplicationSettings;
import net.solnemex.SolneMex.Models.News;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Models.UserPurchase;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.ApplicationSettingsRepository;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.NewsRepository;
import net.solnemex.SolneMex.Repositories.NotificationReadRepository;
import net.solnemex.SolneMex.Repositories.UserRepository;
import net.solnemex.SolneMex.Utils.Application.CivitatisHelper;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.ReviewManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;
import net.solnemex.SolneMex.Utils.Network.AuthenticationNetworkManager;
import net.solnemex.SolneMex.Utils.Network.NetworkManager;

import org.junit.Test;
import server.BackendServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The main screen's jobs, each from the launcher with a logged-in user, against the backend replacement.
 */
public class MainScreenJobsTest extends MainScreenTestCase {

    @Test
    public void everyDrawerItemOpensItsScreen() {
        openMain();
        assertEquals("HomeFragment", shown().getClass().getSimpleName());
        // The two arrays are parallel: selecting drawer id items[i] must show screens[i]. For
        // example, id 12 shows SocialFragment. Ids 9 and 7 both show BrowserFragment, with
        // different pages, as the web page test checks.
        long[] items = {1, 12, 3, 4, 2, 5, 9, 10, 6, 7};
        String[] screens = {"LocationPickerFragment", "SocialFragment", "AroundMeFragment", "GamePickerFragment", "LibraryPickerFragment",
                "AvailableCitiesFragment", "BrowserFragment", "NotificationsFragment", "UpdateUserDetailsFragment", "BrowserFragment"};
        // Each selection replaces the shown screen straight from the previous one, without going
        // home in between, so the order of the arrays is the order of navigation.
        for (int i = 0; i < items.length; i++) {
            drawer(items[i]);
            assertEquals(screens[i], shown().getClass().getSimpleName());
        }

        // back with the drawer open leaves the screen as it is
        Drawer drawer = ReflectionHelpers.getField(main, "menuDrawer");
        // Passing false opens the slider without animation, so the drawer is already open when
        // back is pressed.
        drawer.getDrawerLayout().openDrawer(drawer.getSlider(), false);
        Fragment screen = shown();
        assertTrue(drawer.isDrawerOpen());
        // Back must only close the drawer: the same fragment stays shown and the activity does not
        // finish.
        main.onBackPressed();
        assertEquals(screen, shown());
        assertFalse(main.isFinishing());
    }

    @Test
    public void homeShowsTheActiveNewsAndSharesTheApp() {
        openMain();
        // The pager adapter is only read once the news fetch event has arrived. The backend
        // answers with two active items, and the first is titled "Florence is free".
        await(NewsWereFetched.class);
        LoopingViewPager pager = shown().getView().findViewById(R.id.homeFragmentViewPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // itemList is a private field of the adapter, so it is read by reflection.
        List<News> news = ReflectionHelpers.getField(pager.getAdapter(), "itemList");
        assertEquals(2, news.size());
        assertEquals("Florence is free", news.get(0).getTitle());

        // The find-podcasts button pushes the location picker, and a single back press must return
        // to home.
        shown().getView().findViewById(R.id.btnFindPodcasts).performClick();
        assertEquals("LocationPickerFragment", shown().getClass().getSimpleName());
        main.onBackPressed();
        assertEquals("HomeFragment", shown().getClass().getSimpleName());

        // The share item starts a chooser that wraps the real send intent in EXTRA_INTENT, and
        // that inner intent's text must contain the main share URL.
        shadowOf(main).clickMenuItem(R.id.shareMenuButton);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(Support.buildMainShareUrl()));
    }

    @Test
    public void offlineTheHomeShowsTheNewsStoredLastTime() {
        openMain();
        await(NewsWereFetched.class);
        // The test polls until both fetched news rows are stored for "en", so the offline launch
        // has something to read.
        until(() -> new NewsRepository().getAllNews("en").size() == 2);

        // With no active network info the relaunched screen cannot fetch, so its two pager items
        // can only come from the stored news.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = launch();
        LoopingViewPager pager = shown().getView().findViewById(R.id.homeFragmentViewPager);
        List<News> news = ReflectionHelpers.getField(pager.getAdapter(), "itemList");
        assertEquals(2, news.size());
    }

    @Test
    public void theStartSyncsTheContent() {
        // The login goes through the network manager rather than the UI. The returned user is then
        // stored in preferences, flagged as logged in and written to the user repository, so the
        // launch starts signed in.
        new AuthenticationNetworkManager().login("demo@example.org", "secret1", "en");
        User user = await(LoginWasCompletedEvent.class).getUser();
        PreferencesManager.getInstance().storeUser(user);
        PreferencesManager.getInstance().setIsLoggedIn(true);
        new UserRepository().updateUser(user);

        main = launch();
        // Sync completion is awaited only after the started services are run, and the city table
        // then holds the three cities the backend serves.
        runStartedServices();
        await(SyncWasCompletedEvent.class);
        assertEquals(3, new CityRepository().getAllCities().size());
    }

    @Test
    public void notificationsAreListedReadAndOpenedFromAPush() {
        openMain();
        // Drawer id 10 is the notifications screen, as in the drawer test's arrays.
        drawer(10);
        shown();
        await(NotificationsWereFetchedEvent.class);
        View list = shown().getView();
        RecyclerView rows = list.findViewById(R.id.notificationsRecyclerView);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Before any click, the first row shows the unread marker.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.unreadNotificationImageView).getVisibility());

        rows.getChildAt(0).findViewById(R.id.notificationContainer).performClick();
        Fragment details = shown();
        assertEquals("NotificationDetailsFragment", details.getClass().getSimpleName());
        // Either id is accepted, so the check does not depend on which notification is listed
        // first.
        assertTrue(new NotificationReadRepository().exists(2) || new NotificationReadRepository().exists(1));
        // the server's year-month-day date, and the same notification once the screen is turned
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new GregorianCalendar(2026, Calendar.FEBRUARY, 3, 10, 0).getTime());
        assertEquals(date, ((TextView) details.getView().findViewById(R.id.txtNotificationDate)).getText().toString());
        // turn() gives the screen after a rotation, and it must still show the same notification's
        // title.
        assertEquals("New guides", ((TextView) turn().getView().findViewById(R.id.txtNotificationTitle)).getText().toString());
        // back in the list, only the unread title is bold
        main.onBackPressed();
        RecyclerView again = shown().getView().findViewById(R.id.notificationsRecyclerView);
        // For each row, a visible unread marker must go with a bold title, and a hidden one with a
        // normal title.
        for (int i = 0; i < again.getChildCount(); i++) {
            View row = again.getChildAt(i);
            boolean unread = row.findViewById(R.id.unreadNotificationImageView).getVisibility() == View.VISIBLE;
            assertEquals(unread ? Typeface.BOLD : Typeface.NORMAL, ((TextView) row.findViewById(R.id.txtNotificationTitle)).getTypeface().getStyle());
        }
        // Opening a notification keeps both rows in the list.
        assertEquals(2, again.getChildCount());

        // A MainActivity started with the "notification" action must land on the notifications
        // list. The main looper is advanced one second before the frame container is checked.
        MainActivity pushed = Robolectric.buildActivity(MainActivity.class, new Intent("notification")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("NotificationsFragment", pushed.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass().getSimpleName());
    }

    @Test
    public void webPagesTheStoreAndTheTicketSiteOpen() {
        openMain();
        // Drawer id 7 loads the terms route and id 9 the partners route into the browser
        // fragment's WebView.
        drawer(7);
        WebView terms = shown().getView().findViewById(R.id.browserFragmentWebView);
        assertEquals(NetworkManager.getTermsRoute(), shadowOf(terms).getLastLoadedUrl());
        drawer(9);
        WebView partners = shown().getView().findViewById(R.id.browserFragmentWebView);
        assertEquals(NetworkManager.getPartnersRoute(), shadowOf(partners).getLastLoadedUrl());

        // Id 13 starts a view intent for the app's store listing, and id 11 starts one for the
        // ticket site's base URL with the "en" language suffix.
        drawer(13);
        assertEquals("https://play.google.com/store/apps/details?id=net.solnemex.SolneMex", shadowOf(main).getNextStartedActivity().getDataString());
        drawer(11);
        assertEquals(CivitatisHelper.BASE_URL + "en", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void theProfileChecksItsFieldsAndSavesNamesAndUnits() {
        signInAsNewUser("profile@example.org");
        main = launch();
        drawer(6);
        View profile = shown().getView();
        type(profile, R.id.txtFirstName, "Ada");
        // A one-letter last name must fail the minimum-length check with its toast.
        type(profile, R.id.txtLastName, "L");
        profile.findViewById(R.id.btnSubmit).performClick();
        assertEquals(main.getString(R.string.last_name_validation_failure_min), ShadowToast.getTextOfLatestToast());

        type(profile, R.id.txtLastName, "Lovelace");
        // Selecting the miles radio button is saved as the unit "mi".
        profile.findViewById(R.id.radioMi).performClick();
        profile.findViewById(R.id.btnSubmit).performClick();
        // Only after the update event are the new last name and unit read back from the
        // preferences user.
        await(UpdateUserWasCompletedEvent.class);
        shown();
        assertEquals("Lovelace", PreferencesManager.getInstance().getUser().getLastName());
        assertEquals("mi", PreferencesManager.getInstance().getUser().getUnit());
    }

    @Test
    public void theChangedPasswordIsTheOneTheBackendAccepts() {
        signInAsNewUser("password@example.org");
        main = launch();
        drawer(6);
        shown().getView().findViewById(R.id.btnChangePassword).performClick();
        Fragment change = shown();
        assertEquals("ChangePasswordFragment", change.getClass().getSimpleName());

        View form = change.getView();
        type(form, R.id.txtOldPassword, "not-mine");
        type(form, R.id.txtPassword, "newpass1");
        // The confirmation differs from the new password, so the confirmation-failure toast is
        // expected.
        type(form, R.id.txtPasswordConfirmation, "newpass2");
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals(main.getString(R.string.password_validation_failure_confirmation), ShadowToast.getTextOfLatestToast());

        // Once the confirmation matches, the request reaches the backend, which rejects the wrong
        // old password with the message shown as a toast.
        type(form, R.id.txtPasswordConfirmation, "newpass1");
        form.findViewById(R.id.btnSubmit).performClick();
        await(ChangePasswordWasCompletedEvent.class);
        shown();
        assertEquals("The old password is not correct.", ShadowToast.getTextOfLatestToast());

        // "secret1" is the same password the deletion test logs in with for a signInAsNewUser
        // account, and with it the change succeeds and the profile screen returns.
        type(form, R.id.txtOldPassword, "secret1");
        form.findViewById(R.id.btnSubmit).performClick();
        await(ChangePasswordWasCompletedEvent.class);
        assertEquals("UpdateUserDetailsFragment", shown().getClass().getSimpleName());

        // Logging in with the new password proves that the backend stored it.
        new AuthenticationNetworkManager().login("password@example.org", "newpass1", "en");
        assertTrue(await(LoginWasCompletedEvent.class).getSuccess());
    }

    @Test
    public void aDeletedProfileLogsOut() {
        signInAsNewUser("leaving@example.org");
        main = launch();
        drawer(6);
        shown().getView().findViewById(R.id.btnDeleteProfile).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(UserWasDeletedEvent.class);
        shown();
        // The dialog shown after the deletion is dismissed, and the next started activity must
        // then be LoginActivity.
        ShadowDialog.getLatestDialog().dismiss();

        assertEquals(LoginActivity.class.getName(), awaitStart(main).getComponent().getClassName());
        new AuthenticationNetworkManager().login("leaving@example.org", "secret1", "en");
        // The old credentials must now fail, because the account is gone from the backend.
        assertFalse(await(LoginWasCompletedEvent.class).getSuccess());
    }

    @Test
    public void aProfileDeletionTheServerNeverGetsKeepsTheUserSignedIn() throws IOException {
        signInAsNewUser("staying@example.org");
        main = launch();
        drawer(6);
        // The port is kept so that the server can be restarted at the same origin. Stopping it
        // makes the deletion request fail.
        int port = URI.create(backend.origin()).getPort();
        backend.stop();
        try {
            shown().getView().findViewById(R.id.btnDeleteProfile).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertFalse(await(UserWasDeletedEvent.class).getStatus());
        } finally {
            // This restarts the backend in finally, so it is back up whether or not the assertion
            // held.
            backend = BackendServer.start(port);
        }
        shown();
        // The failure dialog's message text, read from android.R.id.message, must be the
        // unable-to-delete string. The user must stay logged in, and no activity may be started.
        assertEquals(main.getString(R.string.delete_profile_dialog_unable_to_delete_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(PreferencesManager.getInstance().isLoggedIn());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anAvatarIsPickedCroppedUploadedAndRemovedAndTheUsernameSet() throws Exception {
        signInAsNewUser("avatar@example.org");
        main = launch();
        // The camera and storage permissions are granted before picking a photo.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        drawer(6);
        // The avatar and username screen is opened by the options item rather than by a view
        // click.
        shown().onOptionsItemSelected(new RoboMenuItem(R.id.mnuUpdateAvatarAndUsername));
        View avatar = shown().getView();

        pickAndCropPhoto(avatar.findViewById(R.id.imgAvatar));
        assertTrue(await(FileUploadCompletedEvent.class).getSuccess());
        // The uploaded avatar's URL must point under the backend's /files/avatar- path.
        assertTrue(PreferencesManager.getInstance().getUser().getAvatar().startsWith(backend.origin() + "/files/avatar-"));

        shown();
        // The removal dialog is a platform android.app.AlertDialog, not the appcompat one, so the
        // cast differs from the profile deletion tests.
        avatar.findViewById(R.id.imgRemoveAvatar).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(AvatarWasDeletedEvent.class);
        // After removal the stored avatar is the empty string.
        assertEquals("", PreferencesManager.getInstance().getUser().getAvatar());

        avatar.findViewById(R.id.usernameLayout).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtUsernameField)).setText("ad");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that the toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.username_length_validation_failure), ShadowToast.getTextOfLatestToast());
        avatar.findViewById(R.id.usernameLayout).performClick();
        dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtUsernameField)).setText("ada_guide");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(UsernameWasUpdatedEvent.class);
        assertEquals("ada_guide", PreferencesManager.getInstance().getUser().getUsername());
    }

    @Test
    public void aNewContentLanguageEmptiesTheTablesSyncsAgainAndReturnsHome() {
        openMain();
        drawer(6);
        shown().getView().findViewById(R.id.btnChangeLanguage).performClick();
        View setup = shown().getView();
        ((Spinner) setup.findViewById(R.id.spinnerLanguage)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        setup.findViewById(R.id.btnSubmit).performClick();
        // The submit empties the city table at once, before any resync.
        assertTrue(new CityRepository().getAllCities().isEmpty());

        // The resync brings city 1 back under the name it has in the chosen language, "Roma".
        runStartedServices();
        await(SyncWasCompletedEvent.class);
        shown();
        assertEquals("Roma", new CityRepository().findCity(1).getName());
        // A second submit once the sync is done returns to the home screen.
        setup.findViewById(R.id.btnSubmit).performClick();
        assertEquals("HomeFragment", shown().getClass().getSimpleName());
    }

    @Test
    public void onlyStaffAccountsSetTheServiceLanguage() {
        openMain();
        // The demo account's drawer has no item 777, and it only appears for the account signed in
        // below.
        assertNull(((Drawer) ReflectionHelpers.getField(main, "menuDrawer")).getDrawerItem(777));

        signInAsNewUser("service@company.example");
        main = launch();
        drawer(777);
        View service = shown().getView();
        // The language typed into the field becomes the locale language reported by LocaleHelper.
        type(service, R.id.langField, "de");
        service.findViewById(R.id.btnChangeLang).performClick();
        assertEquals("de", LocaleHelper.getLanguage(main));
    }

    @Test
    public void theRatingPromptAsksAfterFiveStartsOverAWeek() {
        // Four earlier launches and a first launch eight days ago (8 × 86,400,000 = 691,200,000
        // ms) are seeded, so openMain makes the fifth start after more than a week.
        RuntimeEnvironment.getApplication().getSharedPreferences("SolneMex.EasyRatingDialog", Context.MODE_PRIVATE).edit().putInt("launches", 4)
                .putLong("first_launch", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).apply();
        openMain();
        AlertDialog prompt = null;
        // The prompt is found by its message text among every shown dialog, and the last match
        // wins.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(main.getString(R.string.rate_dialog_message))) {
                prompt = (AlertDialog) shown;
            }
        }
        // The positive button must open the app's store listing.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=net.solnemex.SolneMex", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void theReviewReminderCountsPlaysOrPurchaseDays() {
        openMain();
        // the backend's setting, stored at the start: NUMBER_OF_PLAY:5
        until(ReviewManager::shouldTrackListenEvents);
        // Seven plays are tracked, but the stored count stops at the setting's 5.
        for (int play = 0; play < 7; play++) {
            ReviewManager.trackListenEvent();
        }
        assertEquals(5, PreferencesManager.getInstance().getReviewReminderPlaysCount());

        // The after-purchase reminder is set to 30 days by writing the setting row directly.
        new ApplicationSettingsRepository().createOrUpdateApplicationSettings(
                new Gson().fromJson("{\"key\":\"REVIEW_REMINDER_AFTER_PURCHASE\",\"value\":\"DAY:30\"}", ApplicationSettings.class));
        assertTrue(ReviewManager.shouldNotifyBasedOnDaysAfterPurchase());
        long day = 24L * 60 * 60 * 1000;
        // Against DAY:30, a purchase 31 days old is old enough and one 29 days old is not. Both
        // have duration 180.
        assertTrue(ReviewManager.isPurchaseOldEnough(new UserPurchase("", "o-1", 1, "t-1", System.currentTimeMillis() - 31 * day, 180)));
        assertFalse(ReviewManager.isPurchaseOldEnough(new UserPurchase("", "o-2", 1, "t-2", System.currentTimeMillis() - 29 * day, 180)));
    }
}
