/*
 * Talks to the ad server over OkHttp, using routes and request builders from the base manager and
 * its shared client. fetchAds runs synchronously, parses the body with Gson and returns an Ad or
 * null. The impression, click and city-interstitial calls are enqueued instead: impression and
 * interstitial outcomes reach the rest of the app only as EventBus events posted from the OkHttp
 * callback, while click replies are discarded. Each POST sent here carries the lang and os form
 * fields.
 */
package net.solnemex.SolneMex.Advertising.Networking;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;

import net.solnemex.SolneMex.Advertising.Events.InterstitialsForCitiesWereFetchedEvent;
import net.solnemex.SolneMex.Advertising.Events.TrackerIdWasFetchedEvent;
import net.solnemex.SolneMex.Advertising.Models.Ad;
import net.solnemex.SolneMex.Advertising.Responses.FetchAdsResponse;
import net.solnemex.SolneMex.Advertising.Responses.FetchInterstitialsForCitiesResponse;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AdvertisingNetworkManager extends BaseAdvertisingNetworkManager {

    /**
     * Fetch ads from the server for the @param key
     *
     * @param key    the ad key
     * @param cityId the id of the city
     * @param promo  whether to fetch the promo banner
     * @return Ad
     */
    public Ad fetchAds(String key, int cityId, Boolean promo) {
        try {
            Response response;
            String notifyRoute;

            // A null promo throws while unboxing, and the outer catch turns that into a null
            // return.
            if (promo) {
                notifyRoute = getFetchPromoBannerRoute(key);
                // Executes synchronously, blocking the calling thread until the reply arrives.
                response = performNetworkCall(notifyRoute);
            } else {
                 // A cityId of -1 selects the key route, e.g. key "home" gives the base route plus
                 // banner/home; any other id ignores key, e.g. 12 gives banner/city/12.
                 notifyRoute = (cityId == -1) ? getFetchAdsRoute(key) : getFetchAdsForCityRoute(cityId);
                 response = performNetworkCall(notifyRoute);
            }

            Gson gson = new Gson();
            FetchAdsResponse adsResponse;
            try {
                // If parsing throws, the finally still releases the connection before the outer
                // catch runs.
                adsResponse = gson.fromJson(response.body().charStream(), FetchAdsResponse.class);
            } finally {
                response.close();
            }

            // A missing status throws and yields null; any status other than OK also falls through
            // to null, with no error detail.
            if (adsResponse.getStatus().equals("OK")) {
                // A missing data object throws here and yields null as well.
                return new Ad(adsResponse.getData().getBanner(), adsResponse.getData().getInterstitial(), adsResponse.getData().getSmartBanners());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("AdvertisingNetworkManager: fetch ads network call failure.");
        }

        return null;
    }

    /**
     * Notify the server that you saw/loaded/impressed a specific ad.
     * fetch the trackerId that will be associated with the action of actually clicking the ad, in the future.
     *
     * @param viewCode    the ad view code
     * @param bannerId    the ad id
     */
    public void notifyAdImpression(String viewCode, final int bannerId) {
        // getPostRequest removes each entry while copying it into the form, so this map is empty
        // afterwards and cannot be reused.
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        arrayMap.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        arrayMap.put("os", "Android");
        arrayMap.put("view_code", viewCode);

        Request request = getPostRequest(arrayMap, getNotifyAdImpressionRoute(bannerId));

        // Enqueued, so the method returns at once; the outcome arrives only as a
        // TrackerIdWasFetchedEvent with a success flag, the banner id and the tracker id, -1 when
        // none.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new TrackerIdWasFetchedEvent(false, bannerId, -1));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    EventBus.getDefault().post(new TrackerIdWasFetchedEvent(false, bannerId, -1));
                    return;
                }

                try {
                    // Reading the body as a string consumes it; a reply shaped like
                    // {"data":{"tracker_id":N}} is expected, and any other shape lands in the
                    // catch.
                    JSONObject responseObject = new JSONObject(response.body().string());
                    int trackerId = responseObject.getJSONObject("data").getInt("tracker_id");
                    EventBus.getDefault().post(new TrackerIdWasFetchedEvent(true, bannerId, trackerId));

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new TrackerIdWasFetchedEvent(false, bannerId, -1));
                }
            }
        });
    }

    /**
     * Notify the server that you clicked on a specific ad
     *
     * @param bannerId    the id of the ad.
     */
    public void notifyAdClick(int bannerId) {
        Request request = getRequest(getNotifyAdClickRoute(bannerId));

        // Fire-and-forget: failures are ignored and the response is closed unread only to release
        // the connection.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * Fetch interstitials for cities from the server
     *
     */
    public void fetchInterstitialsForCities() {
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        arrayMap.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        arrayMap.put("os", "Android");

        Request request = getPostRequest(arrayMap, getFetchInterstitialsForCitiesRoute());

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }

                try {
                    Gson gson = new Gson();
                    FetchInterstitialsForCitiesResponse returnedResponse = gson.fromJson(response.body().charStream(), FetchInterstitialsForCitiesResponse.class);

                    // getError is a boxed Boolean, so a missing error field throws, is swallowed
                    // below and posts nothing; since no failure path posts an event, subscribers
                    // hear only of success.
                    if (!returnedResponse.getError()) {
                        EventBus.getDefault().post(new InterstitialsForCitiesWereFetchedEvent(returnedResponse.getData().getInterstitials()));
                    }

                } catch (Exception e) {

                } finally {
                    response.close();
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }
}
