/*
 * Makes two asynchronous POST calls about trial podcasts over the inherited client, and both send
 * the app's language. One fetches a free podcast id, a podcast and a list of trial podcasts; the
 * other reports that a given podcast was downloaded. Each method returns at once and gives its
 * outcome only as an event on the default EventBus, either TrialPodcastsWereFetchedEvent or
 * TrialPodcastNotifiedEvent. In both callbacks the body is parsed with Gson, and the parsed
 * response's hasError flag decides success, so a 2xx reply carrying an API error is still posted
 * as a failure. Nothing is stored between calls, and the two methods can be called in any order.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;

import net.solnemex.SolneMex.Events.Trial.TrialPodcastNotifiedEvent;
import net.solnemex.SolneMex.Events.Trial.TrialPodcastsWereFetchedEvent;
import net.solnemex.SolneMex.Mappings.AddTrialPodcastResponse;
import net.solnemex.SolneMex.Mappings.TrialPodcastsResponse;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class TrialNetworkManager extends NetworkManager {

    public TrialNetworkManager() {
        super();
    }

    /**
     * Fetch trial podcasts from the API.
     */
    public void fetchTrialPodcasts() {
        Support.notifyBugsnag("TrialNetworkManager", "fetchTrialPodcasts()");

        Logger.debug("TrialNetworkManager: Attempting network call for trial podcasts.");
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        client.newCall(getPostRequest(params, getTrialRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("TrialNetworkManager", "fetchTrialPodcasts() - onFailure()");

                Logger.debug("TrialNetworkManager: trial podcasts network call failure.");
                e.printStackTrace();
                // Failure events carry 0 as the free podcast id and null for both podcast fields,
                // so subscribers must check the success flag before reading them.
                EventBus.getDefault().post(new TrialPodcastsWereFetchedEvent(false, 0, null, null));
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // A non-2xx status is reported as a failure without reading the body.
                if (!response.isSuccessful()) {
                    Logger.debug("TrialNetworkManager: trial podcasts successful but returned with error: " + response.code());
                    EventBus.getDefault().post(new TrialPodcastsWereFetchedEvent(false, 0, null, null));
                    return;
                }

                Support.notifyBugsnag("TrialNetworkManager", "fetchTrialPodcasts() - success");

                try {
                    Gson gson = new Gson();
                    TrialPodcastsResponse resp = gson.fromJson(response.body().charStream(), TrialPodcastsResponse.class);

                    // hasError comes from the parsed body, so success needs both an HTTP 2xx and
                    // no API-level error.
                    if (!resp.hasError()) {
                        // Arguments follow the event constructor's order: success flag, free
                        // podcast id, podcast, trial podcast list. A null data object throws here
                        // and lands in the catch below.
                        EventBus.getDefault().post(new TrialPodcastsWereFetchedEvent(
                                true,
                                resp.getData().getFreePodcastId(),
                                resp.getData().getPodcast(),
                                resp.getData().getTrialPodcasts()
                        ));
                    } else {
                        EventBus.getDefault().post(new TrialPodcastsWereFetchedEvent(false, 0, null, null));
                    }
                } catch (Exception e){
                    EventBus.getDefault().post(new TrialPodcastsWereFetchedEvent(false, 0, null, null));
                }
            }
        });
    }

    /**
     * Notify the API that a trial podcast was downloaded.
     *
     * @param podcastId int ID of the podcast to be added to user's collection.
     */
    public void notifyTrialPodcastDownload(int podcastId) {
        Support.notifyBugsnag("TrialNetworkManager", "fetchTrialPodcasts()");

        Logger.debug("TrialNetworkManager: Attempting network call for trial podcasts.");
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        // The podcast id goes under the data key as a decimal string, so 42 becomes "42".
        params.put("data", String.valueOf(podcastId));

        client.newCall(getPostRequest(params, getAddTrialPodcastRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("TrialNetworkManager", "notifyTrialPodcastDownload() - onFailure()");

                Logger.debug("TrialNetworkManager: add trial podcast network call failure.");
                e.printStackTrace();
                // Failure events carry null data, so subscribers must check the flag before using
                // it.
                EventBus.getDefault().post(new TrialPodcastNotifiedEvent(false, null));
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Logger.debug("TrialNetworkManager: add trial podcast successful but returned with error: " + response.code());
                    EventBus.getDefault().post(new TrialPodcastNotifiedEvent(false, null));
                    return;
                }

                Support.notifyBugsnag("TrialNetworkManager", "notifyTrialPodcastDownload() - success");

                try {
                    Gson gson = new Gson();
                    AddTrialPodcastResponse resp = gson.fromJson(response.body().charStream(), AddTrialPodcastResponse.class);

                    // As with the fetch, an API-level error inside a 2xx body is posted as a
                    // failure with null data.
                    if (!resp.hasError()) {
                        EventBus.getDefault().post(new TrialPodcastNotifiedEvent(true, resp.getData()));
                    } else {
                        EventBus.getDefault().post(new TrialPodcastNotifiedEvent(false, null));
                    }
                } catch (Exception e){
                    EventBus.getDefault().post(new TrialPodcastNotifiedEvent(false, null));
                }
            }
        });
    }

}
