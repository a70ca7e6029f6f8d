/*
 * Sends podcast like requests to the server and reports the results as events on the default
 * EventBus, not as return values. Each public method builds a parameter map with the current
 * language and asks the inherited getPostRequest to build the request for an inherited route. It
 * then enqueues the request on the shared client, so the method returns at once and the callbacks
 * run later on an OkHttp background thread. On success the callbacks write the returned values
 * into new PodcastRepository and UserLikesRepository instances before posting the success event.
 * Transport errors, non-2xx codes and parse exceptions post the event with false.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;

import net.solnemex.SolneMex.Events.Location.LikesWereFetched;
import net.solnemex.SolneMex.Events.Podcast.ToggleLikeEvent;
import net.solnemex.SolneMex.Mappings.FetchLikesResponse;
import net.solnemex.SolneMex.Mappings.LikeData;
import net.solnemex.SolneMex.Mappings.ToggleLikeResponse;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Repositories.UserLikesRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class PodcastNetworkManager extends NetworkManager {

    /**
     * Asks the server to toggle the like on podcastId. The reply's data is used only as the new
     * like count, and the like flag stored locally is the caller's liked value exactly as given.
     */
    public void toggleLike(final int podcastId, final Boolean liked) {
        Logger.debug("PodcastNetworkManager: Attempting network call for toggle like.");

        ArrayMap<String, String> parameters = new ArrayMap<>();
        parameters.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        // The podcast id travels in the parameters under the key data, not in the route as it does
        // in fetchLikes.
        parameters.put("data", String.valueOf(podcastId));

        client
                .newCall(getPostRequest(parameters, getToggleLikeRoute()))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Support.notifyBugsnag("PodcastNetworkManager", "toggleLike() - onFailure()");
                        Logger.debug("PodcastNetworkManager: toggle like network call failure.");
                        e.printStackTrace();
                        EventBus.getDefault().post(new ToggleLikeEvent(false));
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("PodcastNetworkManager: toggle like call successful but returned with error: " + response.code());
                            // The body is closed before posting because this branch never reads
                            // it; the success branch closes it in its finally block instead.
                            response.close();
                            EventBus.getDefault().post(new ToggleLikeEvent(false));
                        } else {
                            Support.notifyBugsnag("PodcastNetworkManager", "toggleLike() - success");
                            try {
                                // A null body or malformed JSON throws here and goes to the catch,
                                // which posts a failure event and skips both repository writes.
                                ToggleLikeResponse toggleLikeResponse = new Gson().fromJson(response.body().charStream(), ToggleLikeResponse.class);

                                PodcastRepository podcastRepository = new PodcastRepository();
                                // The like count is written before the like flag, so if
                                // setUserLike throws, the count is already updated even though a
                                // failure event is posted.
                                podcastRepository.updateLikesCount(podcastId, toggleLikeResponse.getData());

                                UserLikesRepository userLikesRepository = new UserLikesRepository();
                                userLikesRepository.setUserLike(podcastId, liked);

                                EventBus.getDefault().post(new ToggleLikeEvent(true));
                            } catch (Exception e) {
                                EventBus.getDefault().post(new ToggleLikeEvent(false));
                            } finally {
                                response.close();
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the like count, the user's like state and the rating. podcastId only shapes the
     * route, and the repositories are updated under the id returned in LikeData, not under
     * podcastId.
     */
    public void fetchLikes(final int podcastId) {
        Logger.debug("PodcastNetworkManager: Attempting network call for fetch podcast likes.");

        ArrayMap<String, String> parameters = new ArrayMap<>();
        parameters.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        client
                .newCall(getPostRequest(parameters, getPodcastLikesRoute(podcastId)))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Support.notifyBugsnag("PodcastNetworkManager", "fetchLikes() - onFailure()");
                        Logger.debug("PodcastNetworkManager: fetch podcast likes network call failure.");
                        e.printStackTrace();
                        EventBus.getDefault().post(new LikesWereFetched(false));
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("PodcastNetworkManager: fetch podcast likes call successful but returned with error: " + response.code());
                            response.close();
                            EventBus.getDefault().post(new LikesWereFetched(false));
                        } else {
                            Support.notifyBugsnag("PodcastNetworkManager", "fetchLikes() - success");
                            try {
                                FetchLikesResponse fetchLikesResponse = new Gson().fromJson(response.body().charStream(), FetchLikesResponse.class);

                                boolean gotData = false;
                                // Only the first entry of the returned list is used. An empty list
                                // leaves gotData false and yields a failure event, while a null
                                // list throws and is caught the same way.
                                if (fetchLikesResponse.getData().size() > 0) {
                                    gotData = true;

                                    PodcastRepository podcastRepository = new PodcastRepository();
                                    UserLikesRepository userLikesRepository = new UserLikesRepository();

                                    // If the first element is not a LikeData, this cast throws and
                                    // the catch posts a failure event.
                                    LikeData likeData = (LikeData) fetchLikesResponse.getData().get(0);
                                    podcastRepository.updateLikesCount(likeData.getId(), likeData.getLikeCount());
                                    userLikesRepository.setUserLike(likeData.getId(), likeData.getUserHasLike());
                                    podcastRepository.updateRating(likeData.getId(), likeData.getRating());

                                    LikesWereFetched likesWereFetched = new LikesWereFetched(true);
                                    // Subscribers receive the rating directly on the event as well
                                    // as the success flag, so they need not read it back from the
                                    // repository.
                                    likesWereFetched.setRating(likeData.getRating());

                                    EventBus.getDefault().post(likesWereFetched);
                                }

                                if (!gotData) {
                                    EventBus.getDefault().post(new LikesWereFetched(false));
                                }
                            } catch (Exception e) {
                                EventBus.getDefault().post(new LikesWereFetched(false));
                            } finally {
                                response.close();
                            }
                        }
                    }
                });
    }
}
