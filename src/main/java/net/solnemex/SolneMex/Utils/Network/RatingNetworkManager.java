/*
 * Submits a podcast rating and reports the outcome as a RatingWasSubmittedEvent carrying a success
 * flag and a message string. The call is enqueued asynchronously. A 422 reply is parsed for a
 * server message to pass on, other error codes and successes post an empty message, and a
 * transport failure posts no event at all.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;

import net.solnemex.SolneMex.Events.Rating.RatingWasSubmittedEvent;
import net.solnemex.SolneMex.Mappings.GenericResponse;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class RatingNetworkManager extends NetworkManager {

    /**
     * Sends the podcast id under data and rate unchanged; no range check is made on rate here.
     */
    public void ratePodcast(int podcastId, final int rate) {
        Support.notifyBugsnag("RatingNetworkManager", "ratePodcast()");

        Logger.debug("RatingNetworkManager: Attempting network call for rate podcast.");

        ArrayMap<String, String> parameters = new ArrayMap<>();
        parameters.put("data", String.valueOf(podcastId));
        parameters.put("rate", String.valueOf(rate));
        parameters.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        client
                .newCall(getPostRequest(parameters, getPodcastRatingRoute()))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // Only logging happens on a transport failure, so subscribers waiting for
                        // a RatingWasSubmittedEvent receive nothing in this case.
                        Support.notifyBugsnag("RatingNetworkManager", "ratePodcast() - onFailure()");
                        Logger.debug("RatingNetworkManager: rate podcast network call failure.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("RatingNetworkManager: rate podcast call successful but returned with error: " + response.code());
                            // Only status 422 has its body parsed. For example, a 422 with
                            // hasError true and a non-empty msg posts (false, msg), while a 500
                            // posts (false, "") without reading the body.
                            if (response.code() == 422) {
                                Support.notifyBugsnag("RatingNetworkManager", "ratePodcast() - error 422");
                                try {
                                    GenericResponse genericResponse = new Gson().fromJson(response.body().charStream(), GenericResponse.class);
                                    if (genericResponse.hasError() && genericResponse.getMsg() != null && !genericResponse.getMsg().isEmpty() && !genericResponse.getMsg().equals("")) {
                                        EventBus.getDefault().post(new RatingWasSubmittedEvent(false, genericResponse.getMsg()));
                                        // The close is needed here because the early return skips
                                        // the close at the end of onResponse.
                                        response.close();
                                        return;
                                    }
                                } catch (Exception ignored) { }
                                EventBus.getDefault().post(new RatingWasSubmittedEvent(false, ""));
                            } else {
                                EventBus.getDefault().post(new RatingWasSubmittedEvent(false, ""));
                            }
                        } else {
                            // A 2xx reply counts as success without its body being read.
                            EventBus.getDefault().post(new RatingWasSubmittedEvent(true, ""));
                        }
                        response.close();
                    }
                });
    }

}
