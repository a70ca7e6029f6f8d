package net.solnemex.SolneMex.Advertising.Networking;

import androidx.collection.ArrayMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseAdvertisingNetworkManager {

    // The ad host can be pointed elsewhere by the system property host.ads.example
    private static final String adsHost = System.getProperty("host.ads.example", "https://ads.example");
    private static final String developmentHost = adsHost + "/api/";
    private static final String productionHost  = adsHost + "/api/";
    private static final String apiVersion   = "v2";

    /**
     * Routes
     */
    private static final String fetchAdsRoute        = "banner/";
    private static final String fetchAdsForCityRoute = "banner/city/";
    /**
     * There is no trailing slash because this route takes no id, unlike fetchAdsForCityRoute.
     */
    private static final String fetchInterstitialsForCities = "banner/city";
    private static final String fetchPromoBannerRoute = "banner/promo/";
    private static final String notifyAdImpression   = "banner/view/";
    private static final String notifyAdClickRoute   = "banner/click/";

    /**
     * Client to perform requests
     */
    protected OkHttpClient client = new OkHttpClient();

    /**
     * Package-private, so instances come from this package or through subclasses such as
     * AdvertisingNetworkManager.
     */
    BaseAdvertisingNetworkManager() {
    }

    /**
     * build a POST request carrying the given data as form fields;
     * the entries are removed from the map while they are added
     *
     * @param arrayMap    the ArrayMap containing the data
     * @param route       the route to the server
     **/
    public Request getPostRequest(Map<String, String> arrayMap, String route) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        // Removal goes through the iterator so the loop stays valid while entries are deleted.
        for (Iterator<Map.Entry<String, String>> it = arrayMap.entrySet().iterator(); it.hasNext(); ){
            Map.Entry<String, String> entry = it.next();
            // A null key or value throws NullPointerException here, for example a null viewCode.
            formBuilder.add(entry.getKey().toString(), entry.getValue().toString());
            it.remove();
        }
        FormBody formBody = formBuilder.build();

        String token = PreferencesManager.getInstance().getToken();
        // The Authorization header is sent only when a non-empty token is stored. Otherwise the
        // request goes out without it.
        if (token != null && !token.isEmpty() && !token.equals("")) {
            return new Request.Builder()
                    .header("Authorization", "Bearer " + PreferencesManager.getInstance().getToken())
                    .url(route)
                    .post(formBody)
                    .build();
        } else {
            return new Request.Builder()
                    .url(route)
                    .post(formBody)
                    .build();
        }
    }

    /**
     * build the request that will be sent to the server
     *
     * @param route    the route to the server
     **/
    public Request getRequest(String route) {
        String token = PreferencesManager.getInstance().getToken();
        // Same token rule as getPostRequest: the header is added only for a non-empty token.
        if (token != null && !token.isEmpty() && !token.equals("")) {
            return new Request.Builder()
                    .header("Authorization", "Bearer " + PreferencesManager.getInstance().getToken())
                    .url(route)
                    .build();
        } else {
            return new Request.Builder()
                    .url(route)
                    .build();
        }
    }

    /**
     * Attempts to perform a network call using the supplied route
     *
     * @param route the route to which we'll perform the network call
     */
    Response performNetworkCall(String route) throws IOException {
        // Build the request body
        Logger.debug("AdvertisingNetworkManager: Attempting network call for " + route);

        // Every ad fetch is a POST carrying lang and os, even when the id is already in the path.
        // The call is synchronous, so it blocks the caller until the response arrives and cannot
        // run on Android's main thread.
        ArrayMap<String, String> arrayMap = new ArrayMap<>();

        arrayMap.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        arrayMap.put("os", "Android");

        // Get request
        Request request = getPostRequest(arrayMap, route);

        //Return network response
        return client.newCall(request).execute();
    }

    /**
     * Get the correct API route
     *
     * @return string
     */
    private String buildBaseRoute() {
        String orientation = (Support.isDevelopmentEnvironment()) ? developmentHost : productionHost;

        return orientation + apiVersion + "/";
    }

    /**
     * Get the request's fetch ads route for a specific route code
     *
     * @param key
     * @return string
     */
    String getFetchAdsRoute(String key) {
        // key is appended without encoding, so it must already be a valid path segment.
        return buildBaseRoute() + fetchAdsRoute + key;
    }

    /**
     * Get the request's fetch ads route for a specific city id
     *
     * @param cityId
     * @return string
     */
    String getFetchAdsForCityRoute(int cityId) {
        return buildBaseRoute() + fetchAdsForCityRoute + cityId;
    }

    /**
     * Get the request's fetch interstitial for cities route
     *
     * @return string
     */
    String getFetchInterstitialsForCitiesRoute() {
        return buildBaseRoute() + fetchInterstitialsForCities;
    }

    /**
     * Get the request's fetch promo banner route
     *
     * @param id
     * @return string
     */
    String getFetchPromoBannerRoute(String id) {
        return buildBaseRoute() + fetchPromoBannerRoute + id;
    }

    /**
     * Get the request's notify ad impression route
     *
     * @param bannerId
     * @return string
     */
    String getNotifyAdImpressionRoute(int bannerId) {
        // The bannerId goes into the path. Only the form body carries view_code.
        return buildBaseRoute() + notifyAdImpression + bannerId;
    }

    /**
     * Get the request's notify ad click route for a specific ad
     *
     * @param bannerId
     * @return string
     */
    String getNotifyAdClickRoute(int bannerId) {
        return buildBaseRoute() + notifyAdClickRoute + bannerId;
    }
}
