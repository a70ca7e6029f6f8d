/*
 * Base class for the app's network managers: each instance owns one OkHttp client and supplies
 * request builders plus the URLs of the API routes. A subclass picks a route getter and wraps its
 * URL with getRequest, getPostRequest or getFilePostRequest, which add a bearer token whenever one
 * is stored. It then enqueues the call on client. App API URLs are built as host, then /api/, then
 * a version segment (v1, or v2 for getters that pass apiVersionV2), then a route path, with some
 * getters appending an id, key or page number. Two static getters build web-page links from the UI
 * language instead.
 */
package net.solnemex.SolneMex.Utils.Network;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class NetworkManager
{
    // Each host can be pointed elsewhere by a system property named after it (e.g. a local replacement)
    private static final String appHost = System.getProperty("host.app.example", "https://app.example");
    private static final String developmentHost = appHost + "/api/";
    private static final String productionHost = appHost + "/api/";

    private static final String apiVersion = "v1";
    private static final String apiVersionV2 = "v2";

    private static final String registrationRoute = "user/register";
    private static final String guestRegistrationRoute = "user/guestregister";
    private static final String loginRoute = "user/login";
    private static final String socialLoginRoute = "user/socialregister";
    private static final String updateDetailsRoute = "user/update";
    private static final String changePasswordRoute = "user/changepwd";
    private static final String forgotPasswordRoute = "user/forgot";
    private static final String successfulDownloadRoute = "user/podcast/add";
    private static final String deleteDownloadRoute = "user/podcast/delete";
    private static final String trackerRoute = "user/tracker";
    private static final String userDetailsRoute = "user";
    private static final String checkUsernameAvailability = "user/verifyUsername";
    private static final String userSettingsRoute = "user/setting/update";
    private static final String dbSyncRoute = "feed";
    private static final String notifyPurchaseRoute = "user/purchase/add";
    private static final String fetchPurchasesHistory = "purchase/fetch";
    private static final String checkForUpdatesRoute = "services/version";
    private static final String applicationSettingsRoute = "services/setting";
    /**
     * Ends in a query key, so the getter appends the city id directly: city 7 gives
     * .../api/v1/search/location?city_id=7.
     */
    private static final String cityLocationsDetailsRoute = "search/location?city_id=";
    private static final String cityStatsRoute = "stats/location";
    private static final String referralRoute = "services/source";
    private static final String trialRoute = "feed/freepodcast";
    private static final String addTrialPodcastRoute = "user/podcast/addfree";

    private static final String baseTermsRoute = appHost + "/";
    private static final String termsSuffixRoute = "/webview/terms-and-conditions";
    private static final String partnersRoute = "advertiser/city/";
    private static final String partnersSuffixRoute = "/webview/partner";
    private static final String fetchLikesRoute = "feed/likespodcast";
    private static final String toggleLikeRoute = "user/podcast/like";
    private static final String newsRoute = "feed/news";
    private static final String notificationsRoute = "user/notificationmessage";
    private static final String fcmTokenRoute = "user/updatefcmtoken";
    private static final String podcastRatingRoute = "user/podcast/rate";
    private static final String notifyLocationVisitedRoute = "user/location/view";
    /**
     * The trailing slash lets getPodcastLikesRoute append the podcast id as the last path segment;
     * fetchLikesRoute is the same path without it.
     */
    private static final String podcastLikesRoute = "feed/likespodcast/";
    private static final String uploadAvatarRoute = "user/uploadavatar";
    private static final String deleteAvatarRoute = "user/deleteavatar";
    private static final String updateUsernameAndEmailRoute = "user/updateemail";
    private static final String createPostRoute = "post/create";
    private static final String fetchPostsRoute = "post";
    private static final String fetchPostsStreamRoute = "post/stream";
    private static final String fetchUserPosts = "user/post";
    private static final String fetchPostDetailsRoute = "post/";
    private static final String togglePostLikeRoute = "post/userlike";
    private static final String searchPostRoute = "post/search";
    private static final String searchByCityRoute = "post/search/";
    private static final String deletePost = "post/delete/";
    private static final String updatePost = "post/update/";
    private static final String quizCountriesRoute = "quiz/country";
    private static final String quizCitiesRoute = "quiz/city/";
    private static final String quizQuestionsRoute = "quiz/game/";
    /**
     * Absolute base for the external suggest API, overridable through its own system property like
     * appHost; its routes skip buildBaseRoute entirely.
     */
    private static final String musementHost = System.getProperty("host.api.musement.com", "https://api.musement.com") + "/api/v3/";
    private static final String suggestRoute = "suggest";
    /**
     * A complete URL whose query string has already started, so getGooglePlacesRoute adds further
     * parameters with an ampersand.
     */
    private static final String googlePlacesRoute = System.getProperty("host.maps.googleapis.com", "https://maps.googleapis.com") + "/maps/api/place/details/json?language=en&key=YOUR_GOOGLE_API_KEY";
    private static final String deleteProfileRoute = "user/delete";
    private static final String reviewReminderRoute = "services/notify/play";

    /**
     * Created once per manager instance in the constructor; subclasses enqueue on it, and
     * cancelPendingSyncRequests reaches only this instance's calls.
     */
    protected OkHttpClient client;

    public NetworkManager()
    {
        // Added with addInterceptor, so every call made through this client passes through the
        // UnauthorizedResponseInterceptor.
        client = new OkHttpClient.Builder()
                .addInterceptor(new UnauthorizedResponseInterceptor())
                .build();
    }

    public Request getRequest(String url)
    {
        // The token is read on every call, so a login or logout takes effect on the next request
        // built; with a null or empty token the request goes out without an Authorization header.
        String userToken = PreferencesManager.getInstance().getToken();

        if (userToken == null || userToken.isEmpty() || userToken.equals(""))
        {
            return new Request.Builder()
                    .url(url)
                    .build();
        }

        return new Request.Builder()
                .header("Authorization", "Bearer " + PreferencesManager.getInstance().getToken())
                .url(url)
                .build();
    }

    /**
     * Sends the UI language as Accept-Language and never the app token.
     */
    public Request getMusementRequest(String url)
    {
        return new Request.Builder()
                .header("Accept-Language", LocaleHelper.getLanguage(MainApplication.getContext()))
                .url(url)
                .build();
    }

    /**
     * Plain GET with no headers; package-private, so only code in this package can use it.
     */
    Request getGoogleRequest(String url)
    {
        return new Request.Builder()
                .url(url)
                .build();
    }

    /**
     * Builds a form-encoded POST and consumes parameters: each entry is removed from the caller's
     * map after it is copied, so the map must be mutable and ends empty. An empty map yields an
     * empty form, and a null key or value throws on toString.
     */
    public Request getPostRequest(Map<String, String> parameters, String url)
    {
        FormBody.Builder builder;
        Iterator itr = parameters.entrySet().iterator();
        builder = new FormBody.Builder();
        while (itr.hasNext())
        {
            Map.Entry pair = (Map.Entry)itr.next();
            builder.add(pair.getKey().toString(), pair.getValue().toString());
            itr.remove();
        }

        RequestBody formBody = builder.build();

        // Same token rule as getRequest: no Authorization header unless a non-empty token is
        // stored.
        String userToken = PreferencesManager.getInstance().getToken();

        if (userToken == null || userToken.isEmpty() || userToken.equals(""))
        {
            return new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
        }

        return new Request.Builder()
                .header("Authorization", "Bearer " + PreferencesManager.getInstance().getToken())
                .url(url)
                .post(formBody)
                .build();
    }

    /**
     * Multipart form POST that copies and removes every parameter as getPostRequest does. It then
     * adds the file as one part named filePathName, with the fixed file name 1.jpg and the given
     * media type, whatever the file is really called.
     */
    public Request getFilePostRequest(Map<String, String> parameters, String filePathName, File file, MediaType type, String url)
    {
        MultipartBody.Builder builder;
        Iterator itr = parameters.entrySet().iterator();
        builder = new MultipartBody.Builder();
        while (itr.hasNext())
        {
            Map.Entry pair = (Map.Entry)itr.next();
            builder.addFormDataPart(pair.getKey().toString(), pair.getValue().toString());
            itr.remove();
        }

        RequestBody formBody = builder
                .setType(MultipartBody.FORM)
                .addFormDataPart(filePathName, "1.jpg",
                        RequestBody.create(type, file))
                .build();

        String userToken = PreferencesManager.getInstance().getToken();

        if (userToken == null || userToken.isEmpty() || userToken.equals(""))
        {
            return new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
        }

        return new Request.Builder()
                .header("Authorization", "Bearer " + PreferencesManager.getInstance().getToken())
                .url(url)
                .post(formBody)
                .build();
    }

    /**
     * Cancel all requests of this client that are queued or currently running.
     */
    public void cancelPendingSyncRequests()
    {
        // Cancelling an enqueued call makes OkHttp deliver onFailure, so subclass callbacks still
        // post their failure events.
        for (Call call : client.dispatcher().queuedCalls())
        {
            call.cancel();
        }

        // Calls already executing are cancelled too; their callbacks likewise see a failure
        // instead of a response.
        for (Call call : client.dispatcher().runningCalls())
        {
            call.cancel();
        }
    }

    private String buildBaseRoute()
    {
        String baseApiRoute;
        if (Support.isDevelopmentEnvironment())
        {
            baseApiRoute = productionHost;
        }
        else
        {
            baseApiRoute = productionHost;
        }

        return baseApiRoute + apiVersion + "/";
    }

    private String buildBaseRoute(String version)
    {
        String baseApiRoute;
        if (Support.isDevelopmentEnvironment())
        {
            baseApiRoute = productionHost;
        }
        else
        {
            baseApiRoute = productionHost;
        }

        return baseApiRoute + version + "/";
    }

    protected String getRegisterRoute()
    {
        return buildBaseRoute() + registrationRoute;
    }

    protected String getRegisterGuestRoute()
    {
        return buildBaseRoute() + guestRegistrationRoute;
    }

    protected String getLoginRoute()
    {
        return buildBaseRoute() + loginRoute;
    }

    protected String getChangePasswordRoute()
    {
        return buildBaseRoute() + changePasswordRoute;
    }

    protected String getUpdateUserDetailsRoute()
    {
        return buildBaseRoute() + updateDetailsRoute;
    }

    protected String getForgotPasswordRoute()
    {
        return buildBaseRoute() + forgotPasswordRoute;
    }

    protected String getSuccessfulDownloadRoute()
    {
        return buildBaseRoute() + successfulDownloadRoute;
    }

    protected String getDeleteDownloadRoute()
    {
        return buildBaseRoute() + deleteDownloadRoute;
    }

    protected String getTrackerRoute()
    {
        return buildBaseRoute() + trackerRoute;
    }

    protected String getUserDetailsRoute()
    {
        return buildBaseRoute() + userDetailsRoute;
    }

    protected String getCheckUsernameAvailability()
    {
        return buildBaseRoute() + checkUsernameAvailability;
    }

    protected String getUserSettingsRoute()
    {
        return buildBaseRoute() + userSettingsRoute;
    }

    protected String getDbSyncRoute()
    {
        return buildBaseRoute() + dbSyncRoute;
    }

    /**
     * The purchase routes pass apiVersionV2 and so live under /api/v2/.
     */
    protected String getNotifyPurchaseRoute()
    {
        return buildBaseRoute(apiVersionV2) + notifyPurchaseRoute;
    }

    protected String getFetchPurchasesHistoryRoute()
    {
        return buildBaseRoute(apiVersionV2) + fetchPurchasesHistory;
    }

    protected String getCheckForUpdatesRoute()
    {
        return buildBaseRoute() + checkForUpdatesRoute;
    }

    /**
     * The key goes in raw after a slash: key theme gives .../api/v2/services/setting/theme.
     */
    protected String getApplicationSettingsByKeyRoute(String key)
    {
        return buildBaseRoute(apiVersionV2) + applicationSettingsRoute + "/" + key;
    }

    protected String getApplicationSettingsRoute()
    {
        return buildBaseRoute(apiVersionV2) + applicationSettingsRoute;
    }

    protected String getCityLocationsDetailsRoute(int cityId)
    {
        return buildBaseRoute() + cityLocationsDetailsRoute + String.valueOf(cityId);
    }

    protected String getReferralRoute()
    {
        return buildBaseRoute() + referralRoute;
    }

    protected String getTrialRoute()
    {
        return buildBaseRoute() + trialRoute;
    }

    protected String getAddTrialPodcastRoute()
    {
        return buildBaseRoute() + addTrialPodcastRoute;
    }

    /**
     * Maps the UI language to a fixed privacy-policy URL. A language outside de, en, es, fr, it,
     * ru and zh is first reset to en, and zh, like the default branch, returns the English policy.
     */
    public static String getTermsRoute()
    {
        String currentLanguage = LocaleHelper.getLanguage(MainApplication.getContext());

        if (!currentLanguage.equals("de") && !currentLanguage.equals("en") && !currentLanguage.equals("es") &&
                !currentLanguage.equals("fr") && !currentLanguage.equals("it") && !currentLanguage.equals("ru") &&
                !currentLanguage.equals("zh"))
        {
            currentLanguage = "en";
        }

        // After the reset the default branch cannot be reached, but the compiler still needs it so
        // that every path returns.
        switch (currentLanguage)
        {
            case "de":
                return "https://www.iubenda.com/privacy-policy/" + "POLICY_ID_DE";
            case "en":
                return "https://www.iubenda.com/privacy-policy/" + "POLICY_ID_EN";
            case "es":
                return "https://www.iubenda.com/privacy-policy/" + "POLICY_ID_ES";
            case "fr":
                return "https://www.iubenda.com/privacy-policy/" + "POLICY_ID_FR";
            case "it":
                return "https://www.iubenda.com/privacy-policy/" + "POLICY_ID_IT";
            case "ru":
                return "https://www.iubenda.com/privacy-policy/" + "POLICY_ID_RU";
            case "zh":
                return "https://www.iubenda.com/privacy-policy/" + "POLICY_ID_EN";
            default:
                return "https://www.iubenda.com/privacy-policy/" + "POLICY_ID_EN";
        }
    }

    protected String getFetchLikesRoute()
    {
        return buildBaseRoute() + fetchLikesRoute;
    }

    protected String getToggleLikeRoute()
    {
        return buildBaseRoute() + toggleLikeRoute;
    }

    protected String getNewsRoute()
    {
        return buildBaseRoute() + newsRoute;
    }

    public static String getPartnersRoute()
    {
        String currentLanguage = LocaleHelper.getLanguage(MainApplication.getContext());

        if (!currentLanguage.equals("de") && !currentLanguage.equals("en") && !currentLanguage.equals("es") &&
                !currentLanguage.equals("fr") && !currentLanguage.equals("it") && !currentLanguage.equals("ru") &&
                !currentLanguage.equals("zh"))
        {
            currentLanguage = "en";
        }

        return baseTermsRoute + currentLanguage + partnersSuffixRoute;
    }

    protected String getNotificationsRoute()
    {
        return buildBaseRoute() + notificationsRoute;
    }

    protected String getFcmTokenRoute()
    {
        return buildBaseRoute() + fcmTokenRoute;
    }

    protected String getSocialLoginRoute()
    {
        return buildBaseRoute() + socialLoginRoute;
    }

    protected String getPodcastRatingRoute()
    {
        return buildBaseRoute() + podcastRatingRoute;
    }

    protected String getNotifyLocationVisitedRoute()
    {
        return buildBaseRoute() + notifyLocationVisitedRoute;
    }

    protected String getCityStatsRoute()
    {
        return buildBaseRoute() + cityStatsRoute;
    }

    protected String getPodcastLikesRoute(int podcastId)
    {
        return buildBaseRoute() + podcastLikesRoute + podcastId;
    }

    protected String getUploadAvatarRoute()
    {
        return buildBaseRoute() + uploadAvatarRoute;
    }

    protected String getDeleteAvatarRoute()
    {
        return buildBaseRoute() + deleteAvatarRoute;
    }

    protected String getUpdateUsernameAndEmailRoute()
    {
        return buildBaseRoute() + updateUsernameAndEmailRoute;
    }

    protected String getCreatePostRoute()
    {
        return buildBaseRoute() + createPostRoute;
    }

    /**
     * nextPage goes into the query unchanged: page 3 gives .../api/v2/post?page=3.
     */
    protected String getFetchPostsRoute(int nextPage)
    {
        return buildBaseRoute(apiVersionV2) + fetchPostsRoute + "?page=" + nextPage;
    }

    protected String getFetchPostsStreamRoute()
    {
        return buildBaseRoute(apiVersionV2) + fetchPostsStreamRoute;
    }

    protected String getFetchUserPostsRoute(int nextPage)
    {
        return buildBaseRoute(apiVersionV2) + fetchUserPosts + "?page=" + nextPage;
    }

    protected String getFetchPostDetailsRoute(int postId)
    {
        return buildBaseRoute(apiVersionV2) + fetchPostDetailsRoute + postId;
    }

    protected String getTogglePostLikeRoute()
    {
        return buildBaseRoute(apiVersionV2) + togglePostLikeRoute;
    }

    protected String getSearchPostRoute(int nextPage)
    {
        return buildBaseRoute(apiVersionV2) + searchPostRoute + "?page=" + nextPage;
    }

    /**
     * The city id is a path segment and the page a query parameter: city 5, page 2 gives
     * .../api/v2/post/search/5?page=2.
     */
    protected String getSearchByCityRoute(int cityId, int nextPage)
    {
        return buildBaseRoute(apiVersionV2) + searchByCityRoute + cityId + "?page=" + nextPage;
    }

    protected String getDeletePostRoute(int postId)
    {
        return buildBaseRoute(apiVersionV2) + deletePost + postId;
    }

    protected String getUpdatePostRoute(int postId)
    {
        return buildBaseRoute(apiVersionV2) + updatePost + postId;
    }

    protected String getQuizCountriesRoute()
    {
        return buildBaseRoute() + quizCountriesRoute;
    }

    /**
     * The country code is appended as given: it gives .../api/v1/quiz/city/it.
     */
    protected String getQuizCitiesRoute(String countryCode)
    {
        return buildBaseRoute() + quizCitiesRoute + countryCode;
    }

    protected String getQuizQuestionsRoute(int quizId)
    {
        return buildBaseRoute() + quizQuestionsRoute + String.valueOf(quizId);
    }

    /**
     * An instance overload, separate from the static getPartnersRoute(): this one is the v2 API
     * path advertiser/city/{id}, not a web page.
     */
    protected String getPartnersRoute(int cityId)
    {
        return buildBaseRoute(apiVersionV2) + partnersRoute + String.valueOf(cityId);
    }

    protected String getMusementSuggestRoute(String query)
    {
        return musementHost + suggestRoute + "?" + "q=" + query;
    }

    /**
     * Appends the place id as one more query parameter to the fixed details URL.
     */
    String getGooglePlacesRoute(String placeId)
    {
        return googlePlacesRoute + "&placeid=" + placeId;
    }

    String getDeleteProfileRoute()
    {
        return buildBaseRoute() + deleteProfileRoute;
    }

    /**
     * Package-private like getDeleteProfileRoute, but on the v2 base:
     * .../api/v2/services/notify/play.
     */
    String getReviewReminderRoute()
    {
        return buildBaseRoute(apiVersionV2) + reviewReminderRoute;
    }
}
