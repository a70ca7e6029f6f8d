/*
 * Persists login state, the JWT, the current user as JSON, cached permission answers and assorted
 * app flags and counters in one private SharedPreferences file. getInstance lazily creates the
 * singleton and keeps the preferences and a single Editor in static fields. Every getter reads
 * through mPreferences with a fixed default, and every setter writes through that shared Editor
 * and calls apply() right away. Most accessors first report their own name, and for setters the
 * value, through Support.notifyBugsnag. The two pull methods turn the gallery-refresh flags into
 * one-shot signals, and cleanup wipes the whole file.
 */
package net.solnemex.SolneMex.Utils.Application;

import android.content.Context;
import android.content.SharedPreferences;

import net.solnemex.SolneMex.Models.User;

public class PreferencesManager {

    /**
     * Name of the single private preferences file that holds every key below; changing it points
     * all reads at a different, empty file, so every getter would return its default.
     */
    private static final String APP_TAG = "SolneMex";

    /**
     * Set together on the first getInstance call and shared by all callers; mEditor is one Editor
     * reused for every write, which works because each put is followed at once by apply().
     */
    private static PreferencesManager mInstance;
    private static SharedPreferences mPreferences;
    private static SharedPreferences.Editor mEditor;

    /**
     * Keys inside the preferences file. Renaming one leaves the old value under the old key, so
     * its getter falls back to the default (false, 0 or "") until it is written again.
     */
    private static final String JWT_TAG = "SolneMex_JWT";
    private static final String LOGGED_IN_TAG = "SolneMex_Logged";
    private static final String USER_TAG = "SolneMex_User";
    private static final String READ_EXTERNAL_STORAGE = "SolneMex_ReadExternalFileStorage";
    private static final String WRITE_EXTERNAL_STORAGE = "SolneMex_WriteExternalFileStorage";
    private static final String PHONE_STATE_PERMISSION = "SolneMex_PhoneState";
    private static final String ACCESS_FINE_LOCATION = "SolneMex_AccessFineLocation";
    private static final String CAMERA = "SolneMex_Camera";
    private static final String TOTAL_DOWNLOADABLE_SIZE = "SolneMex_TotalDownloadableSize";
    private static final String SERVICE_LANG = "SolneMex_ServiceLang";
    private static final String SERVER_NEEDS_FCM_TOKEN = "SolneMex_ServerNeedsFcmToken";
    private static final String NEVER_SENT_FCM_TOKEN = "SolneMex_NeverSentFcmToken";
    private static final String PREVENT_SYNC = "SolneMex_PreventSync";
    private static final String SOCIAL_LOGIN_PROVIDER = "SolneMex_SocialLoginProvider";
    private static final String APP_NEEDS_INITIAL_SETUP = "SolneMex_AppNeedsInitialSetup";
    private static final String SHOULD_REFRESH_GALLERY_DUE_TO_POST_DELETION =
            "SolneMex_ShouldRefreshGalleryDueToPostDeletion";
    private static final String SHOULD_REFRESH_GALLERY_DUE_TO_POST_UPDATE =
            "SolneMex_ShouldRefreshGalleryDueToPostUpdate";
    private static final String APP_IS_CONFIGURING = "SolneMex_AppIsConfiguring";
    private static final String APP_FOREGROUND_LOCATION_TRACKING_ENABLED =
            "SolneMex_App_Foreground_Location_Tracking_Enabled";

    private static final String APP_MIGRATED_TO_LOCAL_STORAGE = "SolneMex_App_Migrated_To_Local_Storage";

    private static final String REVIEW_REMINDER_PLAYS_COUNT = "SolneMex_Review_Reminder_Plays_Count";

    private static final String APP_PRICE = "SolneMex_AppPrice";

    /**
     * Private so that instances only come from getInstance, which also sets up the static
     * preferences and editor that every method depends on.
     */
    private PreferencesManager() {}

    private static SharedPreferences getPreferences() {
        Context context = MainApplication.getContext();
        return context.getSharedPreferences(APP_TAG, Context.MODE_PRIVATE);
    }

    /**
     * Builds the instance, preferences and editor on the first call, taking the context from
     * MainApplication.getContext(), which must already be available by then; later calls return
     * the same instance without touching the context.
     */
    public static PreferencesManager getInstance() {
        Support.notifyBugsnag("PreferencesManager", "getInstance()");

        if(mInstance == null){
            Context context = MainApplication.getContext();
            mInstance = new PreferencesManager();
            mPreferences = context.getSharedPreferences(APP_TAG, Context.MODE_PRIVATE);
            mEditor = mPreferences.edit();
        }
        return mInstance;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * getToken sees the new value immediately. Under the SharedPreferences contract a null token
     * removes the key, after which getToken returns "".
     */
    public void storeToken(String token){
        Support.notifyBugsnag("PreferencesManager", "storeToken()");

        mEditor.putString(JWT_TAG, token).apply();
    }

    /**
     * Returns "" rather than null when no token is stored, so callers check for an empty string.
     */
    public String getToken(){
        Support.notifyBugsnag("PreferencesManager", "getToken()");

        return mPreferences.getString(JWT_TAG, "");
    }

    /**
     * The Boolean is unboxed for putBoolean, so passing null throws a NullPointerException; the
     * same holds for every setter below that takes a Boolean.
     */
    public void setIsLoggedIn(Boolean loggedIn){
        Support.notifyBugsnag("PreferencesManager", "setIsLoggedIn() - "+loggedIn);

        mEditor.putBoolean(LOGGED_IN_TAG, loggedIn).apply();
    }

    /**
     * Defaults to false when the key has never been written or after cleanup().
     */
    public Boolean isLoggedIn(){
        Support.notifyBugsnag("PreferencesManager", "isLoggedIn()");

        return mPreferences.getBoolean(LOGGED_IN_TAG, false);
    }

    /**
     * A null user is stored as an empty string instead of JSON, which is also what getUser reads
     * when nothing was ever stored.
     */
    public void storeUser(User u){
        Support.notifyBugsnag("PreferencesManager", "storeUser()");

        String userJson = "";
        if(u != null)
            userJson = u.jsonify();
        mEditor.putString(USER_TAG, userJson).apply();
    }

    /**
     * The stored string, or "" when the key is absent, goes straight to User.jsonToUserModel, so
     * how an empty or stale value is handled is decided there.
     */
    public User getUser(){
        Support.notifyBugsnag("PreferencesManager", "getUser()");

        String userJson = mPreferences.getString(USER_TAG, "");
        return User.jsonToUserModel(userJson);
    }

    /**
     * Records whatever value the caller passes; nothing here queries the system for the actual
     * permission state, so the cached flag can differ from it. The same applies to the other
     * permission pairs below.
     */
    public void setReadExternalFileStorage(Boolean permissionGranted){
        Support.notifyBugsnag("PreferencesManager", "setReadExternalFileStorage() - "+permissionGranted);

        mEditor.putBoolean(READ_EXTERNAL_STORAGE, permissionGranted).apply();
    }

    /**
     * Falls back to false until a value has been recorded; the other permission getters do the
     * same.
     */
    public Boolean getReadExternalFileStorage(){
        Support.notifyBugsnag("PreferencesManager", "setReadExternalFileStorage()");

        return mPreferences.getBoolean(READ_EXTERNAL_STORAGE, false);
    }

    public void setWriteExternalFileStorage(Boolean permissionGranted){
        Support.notifyBugsnag("PreferencesManager", "setWriteExternalFileStorage() - "+permissionGranted);

        mEditor.putBoolean(WRITE_EXTERNAL_STORAGE, permissionGranted).apply();
    }

    public Boolean getWriteExternalFileStorage(){
        Support.notifyBugsnag("PreferencesManager", "getWriteExternalFileStorage()");

        return mPreferences.getBoolean(WRITE_EXTERNAL_STORAGE, false);
    }

    public void setPhoneStatePermission(Boolean permissionGranted){
        Support.notifyBugsnag("PreferencesManager", "setPhoneStatePermission() - "+permissionGranted);

        mEditor.putBoolean(PHONE_STATE_PERMISSION, permissionGranted).apply();
    }

    public Boolean getPhoneStatePermission(){
        Support.notifyBugsnag("PreferencesManager", "getPhoneStatePermission()");

        return mPreferences.getBoolean(PHONE_STATE_PERMISSION, false);
    }

    public void setAccessFineLocationPermission(Boolean permissionGranted){
        Support.notifyBugsnag("PreferencesManager", "setAccessFineLocationPermission() - "+permissionGranted);

        mEditor.putBoolean(ACCESS_FINE_LOCATION, permissionGranted).apply();
    }

    public Boolean getAccessFineLocationPermission(){
        Support.notifyBugsnag("PreferencesManager", "getAccessFineLocationPermission()");

        return mPreferences.getBoolean(ACCESS_FINE_LOCATION, false);
    }

    public void setCameraPermission(Boolean permissionGranted){
        Support.notifyBugsnag("PreferencesManager", "setCameraPermission() - "+permissionGranted);

        mEditor.putBoolean(CAMERA, permissionGranted).apply();
    }

    public Boolean getCameraPermission(){
        Support.notifyBugsnag("PreferencesManager", "getCameraPermission()");

        return mPreferences.getBoolean(CAMERA, false);
    }

    /**
     * Stored as an int, so the size must fit in 32 bits; getTotalDownloadableSize returns 0 until
     * it is set.
     */
    public void setTotalDownloadableSize(final int size){
        Support.notifyBugsnag("PreferencesManager", "setTotalDownloadableSize() - "+String.valueOf(size));

        mEditor.putInt(TOTAL_DOWNLOADABLE_SIZE, size).apply();
    }

    public int getTotalDownloadableSize(){
        Support.notifyBugsnag("PreferencesManager", "getTotalDownloadableSize()");

        return mPreferences.getInt(TOTAL_DOWNLOADABLE_SIZE, 0);
    }

    /**
     * Unlike most accessors, the service-language and FCM-token pairs write and read without a
     * Support.notifyBugsnag call.
     */
    public void setServiceLang(final String input){
        mEditor.putString(SERVICE_LANG, input).apply();
    }

    public String getServiceLang(){
        return mPreferences.getString(SERVICE_LANG, "");
    }

    /**
     * False by default, so a fresh install or a cleared store reports that the server needs no
     * token until this is set.
     */
    public void storeServerNeedsFcmToken(Boolean serverNeedsToken){ mEditor.putBoolean(SERVER_NEEDS_FCM_TOKEN, serverNeedsToken).apply(); }
    public Boolean getServerNeedsFcmToken(){ return mPreferences.getBoolean(SERVER_NEEDS_FCM_TOKEN, false); }

    public void setPreventSync(Boolean preventSync){
        Support.notifyBugsnag("PreferencesManager", "setPreventSync() - "+preventSync);

        mEditor.putBoolean(PREVENT_SYNC, preventSync).apply();
    }

    public Boolean getPreventSync(){
        Support.notifyBugsnag("PreferencesManager", "getPreventSync()");

        return mPreferences.getBoolean(PREVENT_SYNC, false);
    }

    public void setSocialLoginProvider(String provider){
        Support.notifyBugsnag("PreferencesManager", "setSocialLoginProvider()");

        mEditor.putString(SOCIAL_LOGIN_PROVIDER, provider).apply();
    }

    public String getSocialLoginProvider(){
        Support.notifyBugsnag("PreferencesManager", "getSocialLoginProvider()");

        return mPreferences.getString(SOCIAL_LOGIN_PROVIDER, "");
    }

    public void setAppNeedsInitialSetup(Boolean appNeedsInitialSetup){
        Support.notifyBugsnag("PreferencesManager", "setAppNeedsInitialSetup() - " + appNeedsInitialSetup);

        mEditor.putBoolean(APP_NEEDS_INITIAL_SETUP, appNeedsInitialSetup).apply();
    }

    public Boolean getAppNeedsInitialSetup() {
        Support.notifyBugsnag("PreferencesManager", "getAppNeedsInitialSetup()");

        return mPreferences.getBoolean(APP_NEEDS_INITIAL_SETUP, false);
    }

    public void setShouldRefreshGalleryDueToPostDeletion(Boolean shouldRefresh){
        Support.notifyBugsnag("PreferencesManager",
                "setShouldRefreshGalleryDueToPostDeletion() - " + shouldRefresh);

        mEditor.putBoolean(SHOULD_REFRESH_GALLERY_DUE_TO_POST_DELETION, shouldRefresh).apply();
    }

    public Boolean getShouldRefreshGalleryDueToPostDeletion() {
        Support.notifyBugsnag("PreferencesManager",
                "getShouldRefreshGalleryDueToPostDeletion()");

        return mPreferences.getBoolean(SHOULD_REFRESH_GALLERY_DUE_TO_POST_DELETION, false);
    }

    /**
     * Reads and clears the flag in one call so a refresh happens once per deletion: after a set of
     * true, the first pull returns true and stores false, and the next returns false. The read
     * must come before the reset, or the result would always be false.
     */
    public Boolean pullShouldRefreshGalleryDueToPostDeletion() {
        Support.notifyBugsnag("PreferencesManager",
                "pullShouldRefreshGalleryDueToPostDeletion()");

        Boolean shouldRefresh = getShouldRefreshGalleryDueToPostDeletion();
        setShouldRefreshGalleryDueToPostDeletion(false);

        return shouldRefresh;
    }

    public void setShouldRefreshGalleryDueToPostUpdate(Boolean shouldRefresh){
        Support.notifyBugsnag("PreferencesManager",
                "setShouldRefreshGalleryDueToPostUpdate() - " + shouldRefresh);

        mEditor.putBoolean(SHOULD_REFRESH_GALLERY_DUE_TO_POST_UPDATE, shouldRefresh).apply();
    }

    public Boolean getShouldRefreshGalleryDueToPostUpdate() {
        Support.notifyBugsnag("PreferencesManager",
                "getShouldRefreshGalleryDueToPostUpdate()");

        return mPreferences.getBoolean(SHOULD_REFRESH_GALLERY_DUE_TO_POST_UPDATE, false);
    }

    /**
     * Same read-then-reset as the deletion flag, kept under its own key so an update and a
     * deletion can be pending at once and are consumed separately.
     */
    public Boolean pullShouldRefreshGalleryDueToPostUpdate() {
        Support.notifyBugsnag("PreferencesManager",
                "pullShouldRefreshGalleryDueToPostUpdate()");

        Boolean shouldRefresh = getShouldRefreshGalleryDueToPostUpdate();
        setShouldRefreshGalleryDueToPostUpdate(false);

        return shouldRefresh;
    }

    public void setAppIsConfiguring(Boolean isConfiguringApp){
        Support.notifyBugsnag("PreferencesManager",
                "setAppIsConfiguring() - " + isConfiguringApp);

        mEditor.putBoolean(APP_IS_CONFIGURING, isConfiguringApp).apply();
    }

    public Boolean getAppIsConfiguring() {
        Support.notifyBugsnag("PreferencesManager",
                "getAppIsConfiguring()");

        return mPreferences.getBoolean(APP_IS_CONFIGURING, false);
    }

    /**
     * Takes a primitive boolean, so unlike the Boolean setters it cannot receive null.
     */
    public void setAppForegroundLocationTrackingEnabled(boolean locationTrackingEnabled) {
        Support.notifyBugsnag("PreferencesManager",
                "setAppForegroundLocationTrackingEnabled() - " + String.valueOf(locationTrackingEnabled));

        mEditor.putBoolean(APP_FOREGROUND_LOCATION_TRACKING_ENABLED, locationTrackingEnabled).apply();
    }

    public boolean getAppForegroundLocationTrackingEnabled() {
        Support.notifyBugsnag("PreferencesManager",
                "getAppForegroundLocationTrackingEnabled()");

        return mPreferences.getBoolean(APP_FOREGROUND_LOCATION_TRACKING_ENABLED, false);
    }

    public void setAppMigratedToLocalStorage(boolean appIsMigrated) {
        Support.notifyBugsnag("PreferencesManager",
                "setAppMigratedToLocalStorage() - " + String.valueOf(appIsMigrated));

        mEditor.putBoolean(APP_MIGRATED_TO_LOCAL_STORAGE, appIsMigrated).apply();
    }

    public boolean getAppMigratedToLocalStorage() {
        Support.notifyBugsnag("PreferencesManager",
                "getAppMigratedToLocalStorage()");

        return mPreferences.getBoolean(APP_MIGRATED_TO_LOCAL_STORAGE, false);
    }

    /**
     * Holds the listen count that ReviewManager.trackListenEvent compares with the threshold from
     * the review-reminder setting; it reads as 0 until first written.
     */
    public void setReviewReminderPlaysCount(int playsCount) {
        Support.notifyBugsnag("PreferencesManager",
                "setReviewReminderPlaysCount() - " + String.valueOf(playsCount));

        mEditor.putInt(REVIEW_REMINDER_PLAYS_COUNT, playsCount).apply();
    }

    public int getReviewReminderPlaysCount() {
        Support.notifyBugsnag("PreferencesManager",
                "getReviewReminderPlaysCount()");

        return mPreferences.getInt(REVIEW_REMINDER_PLAYS_COUNT, 0);
    }

    /**
     * Clears every key in the file through the shared editor, including token, login flag, user,
     * permission flags and migration flag, so each getter returns its default afterwards. The
     * singleton and editor stay valid for further use.
     */
    public void cleanup(){
        mEditor.clear().apply();
    }
}
