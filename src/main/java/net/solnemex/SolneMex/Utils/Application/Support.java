/*
 * Static helpers used across the app: version, device and network queries, text, number and date
 * formatting, unit conversion, subscription-day arithmetic, moving files into the app's private
 * folder, database cleanup, and EventBus posts that ask for navigation or interstitials. Helpers
 * that need Android state get it from MainApplication.getContext() or the static
 * MainActivity.mainActivity, so those must be set before such helpers run. Many methods first
 * record a Bugsnag breadcrumb through notifyBugsnag. The subscription helpers read UserPurchase
 * rows and fall back to application settings when a row or a stored value is missing.
 */
package net.solnemex.SolneMex.Utils.Application;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Patterns;

import androidx.fragment.app.Fragment;

import com.bugsnag.android.Bugsnag;
import com.sromku.simple.storage.SimpleStorage;
import com.sromku.simple.storage.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Events.Application.BackNavigationRequestedEvent;
import net.solnemex.SolneMex.Events.Application.CleanupBackstackRequestedEvent;
import net.solnemex.SolneMex.Events.Application.ClearFragmentsStackRequestedEvent;
import net.solnemex.SolneMex.Events.Application.InterstitialDisplayRequestedEvent;
import net.solnemex.SolneMex.Events.Application.NavigationRequestedEvent;
import net.solnemex.SolneMex.Libraries.EasyPermissions.EasyPermissions;
import net.solnemex.SolneMex.Models.ApplicationSettings;
import net.solnemex.SolneMex.Models.AroundMeArea;
import net.solnemex.SolneMex.Models.Device;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Models.UserPurchase;
import net.solnemex.SolneMex.Models.UserSettings;
import net.solnemex.SolneMex.Repositories.ApplicationSettingsRepository;
import net.solnemex.SolneMex.Repositories.CategoryRepository;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Repositories.SolneMexNotificationRepository;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Repositories.UserLikesRepository;
import net.solnemex.SolneMex.Repositories.UserPurchaseRepository;
import net.solnemex.SolneMex.Repositories.UserRepository;
import net.solnemex.SolneMex.Repositories.UserSettingsRepository;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import org.greenrobot.eventbus.EventBus;
import org.solovyev.android.checkout.Purchase;

public class Support {

    /**
     * Nothing in this class reassigns the flag, so the getter below returns true.
     */
    private static Boolean isDevelopmentEnvironment = true;
    public static Boolean isDevelopmentEnvironment() {
        return isDevelopmentEnvironment;
    }

    /*** Version Number ***/

    // SUPPORT: return app version
    public static String getAppVersionName() {
        // Reads the installed package's own info. On any failure it logs and returns an empty
        // string instead of throwing.
        try {
            Context context = MainApplication.getContext();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            Logger.debug("Support: unable to get app version name - " + e.getMessage());
        }
        return "";
    }

    // SUPPORT: return app version code
    public static int getAppVersionCode() {
        // Same lookup as getAppVersionName, but failures yield -1, a value a real version code
        // never takes.
        try {
            Context context = MainApplication.getContext();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            Logger.debug("Support: unable to get app version code - " + e.getMessage());
        }
        return -1;
    }

    /*** Network ***/

    // SUPPORT: Check if device is connected to the internet
    public static Boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which is treated as
        // disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    // SUPPORT: get device information (model, manufacturer, version, device id)
    public static Device getDeviceInfo() {
        notifyBugsnag("Support", "getDeviceInfo()");
        String release = android.os.Build.VERSION.RELEASE;
        String model = android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER;
        // Stays empty if READ_PHONE_STATE is not granted, so the Device can carry an empty id.
        String deviceId = "";
        try {
            String[] perms = { Manifest.permission.READ_PHONE_STATE };
            if (EasyPermissions.hasPermissions(MainActivity.mainActivity, perms)) {
                TelephonyManager telephonyManager = (TelephonyManager) MainActivity.mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // Falls back to ANDROID_ID when no telephony ID is available. Without
                    // READ_PHONE_STATE, or on any other exception, deviceId keeps whatever it held at
                    // that point.
                    try {
                        deviceId = telephonyManager.getDeviceId();
                    } catch (SecurityException ignore) {}
                }
                if (deviceId == null || deviceId.length() == 0) {
                    deviceId = android.provider.Settings.Secure.getString(MainActivity.mainActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                }
            }
        } catch (Exception ignore) {}
        return new Device(model, manufacturer, release, deviceId);
    }

    /*** Random Functions ***/

    public static int getRandomNumber (int min, int max) {
        Random r = new Random();
        // Both bounds are inclusive. For min 1 and max 6, nextInt(6) gives 0..5, and adding 1
        // gives 1..6. If max is below min, the bound passed to nextInt is not positive and Random
        // throws IllegalArgumentException.
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * 36 characters: ten digits and the lowercase letters.
     */
    private static final String randomCharactersAllowed = "0123456789qwertyuiopasdfghjklzxcvbnm";
    public static String getRandomString(int length) {
        Random rand = new Random();
        StringBuilder randomString = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each position is drawn on its own from the allowed characters, so a length of 0
            // returns an empty string.
            randomString.append(randomCharactersAllowed.charAt(rand.nextInt(randomCharactersAllowed.length())));
        }
        return randomString.toString();
    }

    /*** Email Validation ***/

    // SUPPORT: check an email address for validation consistency
    public static Boolean validateEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /*** Text Formatting ***/

    // SUPPORT: format HTML to affect Spanned (Html.fromHtml is deprecated on newer APIs)
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        notifyBugsnag("Support", "fromHtml()");
        Spanned result;
        // On API 24 and above the flagged overload is used, because the one-argument form is
        // deprecated there. FROM_HTML_MODE_LEGACY keeps the older parsing behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /*** Google Maps ***/

    public static AroundMeArea estimateAroundMeArea(double userLng, double userLat, int userRadius) {
        notifyBugsnag("Support", "estimateAroundMeArea()");

        // Roughly the number of kilometres in one degree of latitude. The same figure is applied
        // to longitude.
        double kmPerDegree = 111.11;
        double multiplicationFactor = 1.5;

        // For a radius of 10 km: 10 / 111.11 ≈ 0.09 degrees, times 1.5 ≈ 0.135 degrees around the
        // centre.
        double totalDegree = ((double) userRadius / kmPerDegree) * multiplicationFactor;

        // The offsets are symmetric: top and bottom are latitude minus and plus the same amount,
        // and left and right do the same for longitude.
        double top = userLat - totalDegree;
        double bottom = userLat + totalDegree;
        double left = userLng - totalDegree;
        double right = userLng + totalDegree;

        return new AroundMeArea(top, bottom, left, right);
    }

    /*** User Downloads ***/

    public static Boolean alreadyDownloaded(Podcast podcast) {
        UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
        // Needs a logged-in user in PreferencesManager, because the check is made against that
        // user's id.
        return userDownloadRepository.checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast);
    }

    /*** Measurement Unit Conversions ***/

    private static final double KM_IN_MI = 1.609344;
    private static final double MI_IN_KM = 0.621371192;

    public static int convertKmToMi(int valueInKm) {
        notifyBugsnag("Support", "convertKmToMi()");
        // The cast truncates. For 10 km, 10 / 1.609344 ≈ 6.21, which returns 6.
        return (int) ((double) valueInKm / KM_IN_MI);
    }

    public static double convertKmToMiWithoutLoss(double valueInKm) {
        notifyBugsnag("Support", "convertKmToMiWithoutLoss()");
        // Same conversion as convertKmToMi, but the fraction is kept.
        return (valueInKm / KM_IN_MI);
    }

    public static int convertMiToKm(int valueInMi) {
        notifyBugsnag("Support", "convertMiToKm()");
        // Dividing miles by miles-per-kilometre gives kilometres. For 10 mi, 10 / 0.621371192 ≈
        // 16.09, truncated to 16.
        return (int) ((double) valueInMi / MI_IN_KM);
    }

    /*** MD5 ***/

    private static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII input.
            digest.update(in.getBytes());
            byte[] hashBytes = digest.digest();
            int len = hashBytes.length;
            // Each digest byte becomes two hex characters, so MD5's 16 bytes give a 32-character
            // lowercase string.
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte hashByte : hashBytes) {
                sb.append(Character.forDigit((hashByte & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(hashByte & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ignored) { }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    /*** Misc ***/

    public static Boolean isEmulator() {
        notifyBugsnag("Support", "isEmulator()");
        // Both the manufacturer and the model prefixes must match. Other emulator images return
        // false.
        return android.os.Build.MANUFACTURER.startsWith("unknown") && android.os.Build.MODEL.startsWith("Android SDK built for x86");
    }

    public static Boolean isDownloading() {
        return (new PodcastRepository().isDownloadingSomething());
    }

    @SuppressLint("DefaultLocale")
    public static String humanReadableByteCount(long bytes, boolean si) {
        notifyBugsnag("Support", "humanReadableByteCount()");
        int unit = si ? 1000 : 1024;
        // Values under one unit are printed as whole bytes, e.g. "512 B".
        if (bytes < unit) return bytes + " B";
        // exp is the power of the unit that fits. For 1536 bytes with si false:
        // log(1536)/log(1024) ≈ 1.06, so exp is 1, the prefix is "Ki", and the result is "1.5
        // KiB". With si true the same input gives "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        // String.format without a Locale uses the default locale, so the decimal separator can
        // differ between devices.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static void resetDownloads() {
        PodcastRepository repo = new PodcastRepository();
        // Sets the download status of every podcast row to 0 in a single repository call.
        repo.setPodcastDownloadStatusForAll(0);
    }

    public static void notifyBugsnag(String className, String methodName) {
        try {
            // Produces a breadcrumb such as "[Support] fromHtml().". Any exception is swallowed,
            // so a missing or failing Bugsnag client never breaks the caller.
            Bugsnag.leaveBreadcrumb("[" + className + "] " + methodName + ".");
        } catch (Exception ignored) {}
    }

    /**
     * Created once on first use with the locale current at that moment, and then reused. Later
     * locale changes do not affect it.
     */
    private static NumberFormat nf = null;
    public static String numberFormat(int number) {
        if (nf == null) {
            nf = NumberFormat.getInstance();
        }
        return nf.format(number);
    }

    // SUPPORT: check whether the email belongs to one of the internal accounts
    public static Boolean isGfAccount(String email) {
        // A switch on a String throws NullPointerException for null, so callers must pass a
        // non-null email.
        switch (email) {
            case "service@company.example":
            case "user.one@studio.example":
            case "user.two@studio.example":
                return true;
            default:
                return false;
        }
    }

    public static void notifyTUNEContentView(String category, String address) {
    }

    public static void notifyScreenToFirebase(String screen_id) {
        // Prefixes the id, so "home" is logged as the event "screen_home". Requires
        // MainApplication.mFirebaseAnalytics to be initialised.
        MainApplication.mFirebaseAnalytics.logEvent("screen_" + screen_id, null);
    }

    public static void notifyEventToFirebase(String event_id) {
        MainApplication.mFirebaseAnalytics.logEvent(event_id, null);
    }

    public static String getCurrentDateTimeAsString() {
        try {
            // SHORT date with MEDIUM time in the default locale. Slashes are then replaced below
            // so the text can be used in a filename.
            DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
            String dateForFilename = df.format(new Date());
            return dateForFilename.replaceAll("/", "-");
        } catch(Exception ignored) {
            // Any formatting failure still gives a usable, though random, six-character name.
            return getRandomString(6);
        }
    }

    public static Boolean needsVintageMode() {
        // True only below API 21.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static void launchBrowserActivity(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Depends on MainActivity.mainActivity being set. startActivity throws if no app can
        // handle the URL.
        MainActivity.mainActivity.startActivity(browserIntent);
    }

    public static String formatRating(double rating) {
        // Whole numbers drop the decimals and others keep one: 4.0 becomes "4", and 4.5 stays
        // "4.5".
        if (rating == (long) rating)
            return String.format("%.0f", rating);
        else
            return String.format("%.1f", rating);
    }

    public static CharSequence timeAgo(final Date date, final String format) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            long when = System.currentTimeMillis();
            long postdate = date.getTime();
            // The span is relative to now with minute resolution, e.g. "5 minutes ago". The
            // formatter built above does not affect the result. A null date or any other exception
            // returns an empty string.
            return DateUtils.getRelativeTimeSpanString(postdate, when, DateUtils.MINUTE_IN_MILLIS);
        } catch (Exception exception) {
            return "";
        }
    }

    // SUPPORT: get the real path on storage for a Uri
    public static String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Audio.Media.DATA };
        CursorLoader loader = new CursorLoader(MainApplication.getContext(), contentUri, proj, null, null, null);
        // loadInBackground runs the query synchronously on the calling thread, so this should not
        // be called from the UI thread.
        Cursor cursor = loader.loadInBackground();
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            // Only the first row's DATA column is returned. The cursor is closed in every case by
            // the finally block.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    // SUPPORT: redirect user to Play Store
    public static void redirectUserToPlayStoreForRating() {
        final String appPackageName = MainActivity.mainActivity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        // NEW_TASK lets the store page open in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity.mainActivity.startActivity(intent);
    }

    // Event Bus Trigger Event
    public static void triggerNavigationEvent(Fragment destinationFragment, Boolean animated, String eventConfig) {
        // Posts on the default EventBus, and whichever subscriber is registered for the event
        // performs the fragment change. The trigger methods below follow the same pattern.
        EventBus.getDefault().post(new NavigationRequestedEvent(destinationFragment, animated, eventConfig));
    }

    // Event Bus Trigger Event
    public static void triggerInterstitialDisplayRequestEvent(Interstitial interstitial) {
        EventBus.getDefault().post(new InterstitialDisplayRequestedEvent(interstitial));
    }

    // Event Bus Trigger Event
    public static void triggerCleanupBackstack() {
        EventBus.getDefault().post(new CleanupBackstackRequestedEvent());
    }

    // Event Bus Trigger Event
    public static void triggerClearFragmentsStack() {
        EventBus.getDefault().post(new ClearFragmentsStackRequestedEvent());
    }

    // Event Bus Trigger Event
    public static void triggerBackNavigation() {
        EventBus.getDefault().post(new BackNavigationRequestedEvent());
    }

    public static int getPurchaseDuration() {
        // Falls back to 180 when the setting is missing or not a positive integer.
        return getIntApplicationSetting("API_PURCHASE_DURATION", 180);
    }

    public static int getSubscriptionDuration() {
        // Defaults to 1095. getSubscriptionRemainingDays subtracts elapsed days from this value,
        // so it is a number of days.
        return getIntApplicationSetting("API_SUBSCRIPTION_DURATION", 1095);
    }

    public static int getIntApplicationSetting(String keyName, int defaultValue) {
        ApplicationSettingsRepository repo = new ApplicationSettingsRepository();
        ApplicationSettings setting = repo.getApplicationSettings(keyName);
        if (setting != null) {
            try {
                int result = Integer.valueOf(setting.getValue());
                // Zero, negative and non-numeric values all keep the default. For example "365"
                // gives 365, while "0" or "abc" return defaultValue.
                if (result > 0) {
                    defaultValue = result;
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
        return defaultValue;
    }

    public static boolean isSubscriptionStillValid(String orderId, String token) {
        UserPurchaseRepository repo = new UserPurchaseRepository();
        UserPurchase purchase = repo.getPurchase(orderId, token);
        if (purchase != null) {

            // Now calculate days
            int elapsedDays = 1095;

            try {
                Date datetimeNow = new Date();
                long timestamp = purchase.getTimestamp();
                long diffInMillis = datetimeNow.getTime() - timestamp;
                // Conversion truncates to whole days, so 47 hours counts as 1 day. The timestamp
                // must be in epoch milliseconds.
                elapsedDays = (int)TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
            } catch (Exception ignore) {}

            // Compare elapsedDays and the purchase subscription duration to understand if the subscription is still valid
            return (elapsedDays <= purchase.getDuration());

        } else {
            // No stored purchase for this order id and token means the subscription is not
            // considered valid.
            return false;
        }
    }

    /**
     * Returns days left, which can be negative once the period has passed. For a duration of 30
     * and 35 elapsed days the result is -5.
     */
    public static int getSubscriptionRemainingDays(Purchase purchase) {
        UserPurchaseRepository repo = new UserPurchaseRepository();
        UserPurchase purchaseFromRepo = repo.getPurchase(purchase.orderId, purchase.token);
        if (purchaseFromRepo != null) {
            try {
                Date datetimeNow = new Date();
                long timestamp = purchaseFromRepo.getTimestamp();

                long diffInMillis = datetimeNow.getTime() - timestamp;
                int elapsedDays = (int)TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
                int duration = purchaseFromRepo.getDuration();

                // Remaining days of the purchase subscription duration
                return duration - elapsedDays;
            } catch (Exception ignore) {}
        }

        // Without a usable UserPurchase record in our database, we simply fallback
        // to the default configured Subscription Duration (Application Setting)
        long diffInMillis2 = new Date().getTime() - purchase.time;
        // The fallback uses the store Purchase's own time in place of the stored timestamp.
        int elapsedDays2 = (int)TimeUnit.DAYS.convert(diffInMillis2, TimeUnit.MILLISECONDS);
        int defaultSubscriptionDuration = getSubscriptionDuration();

        return defaultSubscriptionDuration - elapsedDays2;
    }

    public static double calculateProgressForApplicationSyncStep(int currentStep, int totalSteps) {
        // Produces a fraction rather than a percentage: step 3 of 12 gives 300 / 12 = 25, then
        // 0.25. A totalSteps of 0 yields Infinity, or NaN when currentStep is also 0.
        double result = 100 * currentStep;
        result = result / totalSteps;
        result = result / 100;
        return result;
    }

    public static String truncatedPodcastDescription(String input) {
        int half = input.length() / 2;
        String firstHalf = input.substring(0, half);
        // If the midpoint is not a space, the cut moves back to the last space in the first half.
        // For "hello big world" (length 15), half is 7, the first half is "hello b", and charAt(7)
        // is 'i', so the text is cut at index 5 and the result is "hello ...". An empty input, or
        // a first half with no space, throws StringIndexOutOfBoundsException.
        if (input.charAt(half) != ' ') {
            firstHalf = firstHalf.substring(0, firstHalf.lastIndexOf(" "));
        }
        return firstHalf + " ...";
    }

    public static String buildMainShareUrl() {
        String currentLanguage = LocaleHelper.getLanguage(MainApplication.getContext());
        // Replaces every "{LANG}" placeholder with the current language code from LocaleHelper.
        return Settings.mainShareURL.replace("{LANG}", currentLanguage);
    }

    public static String buildStandardShareText() {
        return Settings.mainShareText + " " + buildMainShareUrl();
    }

    public static void cleanupDatabase() {

        // Get user language
        String currentLanguage = LocaleHelper.getLanguage(MainApplication.getContext());

        // RESET LOCAL USER LAST SYNC TIME AND SAVE HIS LAST SETTINGS
        if (PreferencesManager.getInstance().isLoggedIn()) {
            // The user id comes from PreferencesManager, not from the tables cleared below. User
            // settings are not among the truncated tables, so the saved language survives the
            // cleanup.
            UserRepository userRepository = new UserRepository();
            UserSettingsRepository userSettingsRepository = new UserSettingsRepository();
            userRepository.resetLastSyncTime(PreferencesManager.getInstance().getUser().getId());
            userSettingsRepository.createOrUpdateUserSettings(new UserSettings(PreferencesManager.getInstance().getUser().getId(), currentLanguage));
        }

        // Create some of the most recurrent repositories
        CategoryRepository categoryRepository = new CategoryRepository();
        CityRepository cityRepository = new CityRepository();
        LocationRepository locationRepository = new LocationRepository();
        PodcastRepository podcastRepository = new PodcastRepository();
        UserRepository userRepository = new UserRepository();
        UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
        SolneMexNotificationRepository solneMexNotificationRepository = new SolneMexNotificationRepository();
        UserLikesRepository userLikesRepository = new UserLikesRepository();

        // Every listed table is emptied. Anything needing their contents must re-sync afterwards.
        categoryRepository.truncateTable();
        cityRepository.truncateTable();
        locationRepository.truncateTable();
        podcastRepository.truncateTable();
        userRepository.truncateTable();
        userDownloadRepository.truncateTable();
        solneMexNotificationRepository.truncateTable();
        userLikesRepository.truncateTable();

    }

    public static void copyDatabaseToExternalStorage() {
        try {

            Logger.debug("COPY DATABASE: Attempt to copy the database to external storage");
            // Copies the "solnemex" database file from the app's data directory. If external storage
            // isn't writable, internal storage is used instead. Failures are only printed.
            String path = "//data//" + MainApplication.getContext().getPackageName() + "//databases//solnemex";
            File f = new File(Environment.getDataDirectory(), path);
            Storage storage = SimpleStorage.isExternalStorageWritable() ? SimpleStorage.getExternalStorage() : SimpleStorage.getInternalStorage(MainApplication.getContext());
            // The target folder is created if absent, before the copy into it.
            boolean directoryExists = storage.isDirectoryExists("SolneMex/Database");
            if (!directoryExists) {
                storage.createDirectory("SolneMex/Database");
            }
            storage.copy(f, "SolneMex/Database", "solnemex.db");
            Logger.debug("COPY DATABASE: Database copied to external storage");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*** App Storage Management ***/

    // SUPPORT: Get the application storage path
    public static String getMainStoragePath(Context context) {
        // Lives in the app's internal files directory, so no storage permission is needed.
        return context.getFilesDir().getAbsolutePath() + "/SolneMex";
    }

    // SUPPORT: Get the storage path for a podcast file in the app folder
    public static String getStoragePathForPodcast(Context context, String fileName) {
        return getMainStoragePath(context) + "/" + fileName;
    }

    // SUPPORT: list the files in the application storage folder
    public static File[] getPodcastsFromInternalStorage(Context context) {
        try {
            File appDirectory = new File(getMainStoragePath(context));
            // File.listFiles returns null, not an empty array, when the folder does not exist.
            // Callers must handle both null and empty.
            return appDirectory.listFiles();
        } catch (Exception e) {
            return new File[0];
        }
    }

    /**
     * 32 KiB copy buffer.
     */
    private static final int BYTES_BUFFER_SIZE = 32 * 1024;
    public static boolean moveFileToInternalStorage(Context context, File f, String fileName) {
        String fullPathClean = getMainStoragePath(context);

        // First of all, check if the app storage folder exists
        File appFolder = new File(fullPathClean);
        if (!appFolder.exists()) {
            // mkdirs creates any missing parent folders. Its result is not checked.
            appFolder.mkdirs();
        }

        // A missing source file returns false before anything is written.
        if (!f.exists()) return false;

        try {

            // Create input stream
            try (InputStream in = new FileInputStream(f);
                 // Create output stream
                 OutputStream out = new FileOutputStream(fullPathClean + "/" + fileName)) {

                // Copy the bits from input stream to output stream
                byte[] buf = new byte[BYTES_BUFFER_SIZE];
                // Copies in chunks until read returns -1. An existing file with the same name is
                // overwritten, because FileOutputStream truncates it.
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }

            // Delete original file
            f.delete();

            // Return true as the file has been successfully copied
            return true;

        } catch(Exception e) {
            // Any I/O failure returns false. The source is then left in place, since the delete
            // above was not reached.
            return false;
        }

    }

}
