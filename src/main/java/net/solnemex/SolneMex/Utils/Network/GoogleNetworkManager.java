/*
 * Requests details for one place from the Google Places service through the inherited
 * getGoogleRequest() and route helper. The result is reported by posting a
 * GooglePlaceDetailsWereFetchedEvent carrying a success flag, the status field and the raw JSON
 * body.
 */
package net.solnemex.SolneMex.Utils.Network;

import java.io.IOException;

import net.solnemex.SolneMex.Events.Google.GooglePlaceDetailsWereFetchedEvent;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GoogleNetworkManager extends NetworkManager {

    public void fetchPlaceDetails(String placeId) {
        Support.notifyBugsnag("GoogleNetworkManager", "fetchPlaceDetails()");
        Logger.debug("GoogleNetworkManager: Attempting network call for fetch place details");


        // No form parameters are sent; the place id only shapes the route.
        client.newCall(getGoogleRequest(getGooglePlacesRoute(placeId))).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("GoogleNetworkManager: fetch place details network call failure.");
                e.printStackTrace();
                EventBus.getDefault().post(new GooglePlaceDetailsWereFetchedEvent(false, "", ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Logger.debug("GoogleNetworkManager: fetch place details call successful but returned with error: " + response.code());
                    EventBus.getDefault().post(new GooglePlaceDetailsWereFetchedEvent(false, "", ""));
                    return;
                }
                try {
                    // The body can be read only once, so it is read into a string, and that same
                    // string is both parsed and passed on in the event.
                    String responseString = response.body().string();
                    JSONObject json = new JSONObject(responseString);
                    String status = json.getString("status");
                    // Only the status "OK" counts as success; any other status is still posted
                    // with the raw body, so a subscriber can inspect why the lookup failed.
                    if (status.equals("OK")) {
                        EventBus.getDefault().post(new GooglePlaceDetailsWereFetchedEvent(true, status, responseString));
                    } else {
                        EventBus.getDefault().post(new GooglePlaceDetailsWereFetchedEvent(false, status, responseString));
                    }
                } catch (Exception ex) {
                    // A body that is not JSON or lacks a status field throws and is reported like
                    // a network failure, with an empty status and body.
                    ex.printStackTrace();
                    EventBus.getDefault().post(new GooglePlaceDetailsWereFetchedEvent(false, "", ""));
                }
            }
        });
    }
}
