/*
 * Fetches the locations of one city with an asynchronous POST and stores each returned location
 * through LocationRepository. It then posts a CityLocationsWereFetched event whose flag says
 * whether the whole sequence finished. Callers get nothing back and learn the outcome only from
 * that event.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;

import net.solnemex.SolneMex.Events.City.CityLocationsWereFetched;
import net.solnemex.SolneMex.Mappings.CityLocationsResponse;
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

public class CityNetworkManager extends NetworkManager {

    public void fetchCityLocations(int cityId) {
        Logger.debug("CityNetworkManager: Attempting network call for fetch city locations.");

        ArrayMap<String, String> params = new ArrayMap<>();
        // The language is sent as LocaleHelper reports it, without the seven-language fallback
        // used by the authentication requests.
        params.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        // The city id goes into the route itself; the body carries only the language.
        client.newCall(getPostRequest(params, getCityLocationsDetailsRoute(cityId))).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("CityNetworkManager", "fetchCityLocations() - onFailure()");
                Logger.debug("CityNetworkManager: fetch city locations network call failure.");
                e.printStackTrace();
                EventBus.getDefault().post(new CityLocationsWereFetched(false));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Logger.debug("CityNetworkManager: fetch city locations call successful but returned with error: " + response.code());
                    // This path never reads the body, so the response is closed before the failure
                    // event is posted.
                    response.close();
                    EventBus.getDefault().post(new CityLocationsWereFetched(false));
                    return;
                }
                Support.notifyBugsnag("CityNetworkManager", "fetchCityLocations() - success");
                // Parsing, iteration and storing all sit in one try, so a malformed body, a null
                // data list or a failure in createLocation() all end in a false event; locations
                // created before the failure are not undone here.
                try {
                    Gson gson = new Gson();
                    CityLocationsResponse cityResponse = gson.fromJson(response.body().charStream(), CityLocationsResponse.class);
                    LocationRepository locationRepository = new LocationRepository();
                    for (Location location : cityResponse.getData()) {
                        locationRepository.createLocation(location);
                    }
                    // Posted only after every location has been handed to createLocation(); an
                    // empty data list still counts as success.
                    EventBus.getDefault().post(new CityLocationsWereFetched(true));
                } catch (Exception ex) {
                    EventBus.getDefault().post(new CityLocationsWereFetched(false));
                }
            }
        });
    }
}
