/*
 * Requests one city's stats asynchronously and reports the outcome only as a
 * CityStatsWereFetchedEvent on the default EventBus, so callers learn the result only if they are
 * subscribed. fetchCityStats returns at once. The callback later parses the JSON body with Gson,
 * stores each returned Location through LocationRepository, and then posts the list. A transport
 * error, a non-2xx status, or an exception while parsing or storing each posts the event with
 * false and null data.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;

import net.solnemex.SolneMex.Events.Stats.CityStatsWereFetchedEvent;
import net.solnemex.SolneMex.Mappings.CityStatsResponse;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class StatsNetworkManager extends NetworkManager {

    public StatsNetworkManager() {
        super();
    }

    /**
     * Fetch stats of a city.
     *
     * @param cityId int - ID of the city to be fetched
     */
    public void fetchCityStats(int cityId) {
        Support.notifyBugsnag("StatsNetworkManager", "fetchCityStats()");

        Logger.debug("StatsNetworkManager: Attempting network call for fetch city stats.");
        // The POST parameters carry the city id as a decimal string, so cityId 12 becomes
        // city_id="12", plus the language LocaleHelper reports for the application context.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("city_id", String.valueOf(cityId));
        params.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        // enqueue returns without waiting, and the result arrives only through the callbacks
        // below, which run off the calling thread.
        client.newCall(getPostRequest(params, getCityStatsRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("StatsNetworkManager", "fetchCityStats() - onFailure()");

                Logger.debug("StatsNetworkManager: fetch city stats network call failure.");
                e.printStackTrace();
                EventBus.getDefault().post(new CityStatsWereFetchedEvent(false, null));
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // On this path the body is never read, so the response is closed here before the
                // failure event is posted.
                if (!response.isSuccessful()) {
                    Logger.debug("StatsNetworkManager: fetch city stats call successful but returned with error: " + response.code());
                    response.close();
                    EventBus.getDefault().post(new CityStatsWereFetchedEvent(false, null));
                    return;
                }

                Support.notifyBugsnag("StatsNetworkManager", "fetchCityStats() - success");

                try {
                    Gson gson = new Gson();
                    CityStatsResponse resp = gson.fromJson(response.body().charStream(), CityStatsResponse.class);

                    LocationRepository lr = new LocationRepository();
                    // Locations are written before the event is posted, so subscribers can already
                    // read them locally when it arrives; a null data list throws inside the try
                    // and is reported as a failure.
                    for (Location l: resp.getData()) {
                        lr.createLocation(l);
                    }

                    EventBus.getDefault().post(new CityStatsWereFetchedEvent(true, resp.getData()));
                } catch (Exception e){
                    EventBus.getDefault().post(new CityStatsWereFetchedEvent(false, null));
                }
            }
        });
    }

}
