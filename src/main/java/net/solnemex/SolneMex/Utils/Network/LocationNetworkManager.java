/*
 * Sends two location-related POST calls to the app API and reports their results asynchronously.
 * fetchLikesForLocation sends the UI language and a location id, then parses the reply into local
 * repositories: for each item it writes the like count, the user's like flag and the rating. Its
 * outcome arrives as a LikesWereFetched event, true or false. notifyLocationView only logs or
 * reports its outcome and posts no event. Both build their requests with the inherited
 * getPostRequest and enqueue them on the inherited client, so neither blocks the caller.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;

import net.solnemex.SolneMex.Events.Location.LikesWereFetched;
import net.solnemex.SolneMex.Mappings.FetchLikesResponse;
import net.solnemex.SolneMex.Mappings.LikeData;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Repositories.UserLikesRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class LocationNetworkManager extends NetworkManager
{
    /**
     * Returns at once; the result arrives only as a LikesWereFetched event, posted from OkHttp's
     * callback thread rather than the caller's thread.
     */
    public void fetchLikesForLocation(int locationId)
    {
        Logger.debug("LocationNetworkManager: Attempting network call for fetch likes for location.");

        ArrayMap<String, String> parameters = new ArrayMap<>();
        parameters.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        parameters.put("location_id", String.valueOf(locationId));
        // getPostRequest copies these pairs into the form body and removes them from the map, so
        // parameters is empty afterwards; the bearer header is added only when a token is stored.
        Request request = getPostRequest(parameters, getFetchLikesRoute());

        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Support.notifyBugsnag("LocationNetworkManager", "fetchLikesForLocation() - onFailure()");
                Logger.debug("LocationNetworkManager: fetch likes for locations network call failure.");
                e.printStackTrace();
                // Transport failures post the same false event as HTTP errors and parse failures,
                // so subscribers cannot tell them apart.
                EventBus.getDefault().post(new LikesWereFetched(false));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // A non-2xx status closes the response without reading the body and reports
                // failure.
                if (!response.isSuccessful())
                {
                    Logger.debug("LocationNetworkManager: fetch likes for locations call successful but returned with error: " + response.code());
                    response.close();
                    EventBus.getDefault().post(new LikesWereFetched(false));
                }
                else
                {
                    Support.notifyBugsnag("LocationNetworkManager", "fetchLikesForLocation() - success");
                    // Any exception in this block, such as malformed JSON or a null data list,
                    // lands in the catch and reports false; repository writes already made for
                    // earlier items stay in place.
                    try
                    {
                        FetchLikesResponse locations = new Gson().fromJson(response.body().charStream(), FetchLikesResponse.class);
                        PodcastRepository podcastRepo = new PodcastRepository();
                        UserLikesRepository likesRepo = new UserLikesRepository();

                        // Three separate writes per item, keyed by the same id in both
                        // repositories; an empty data list writes nothing and still reports
                        // success.
                        for(LikeData likeData : locations.getData())
                        {
                            podcastRepo.updateLikesCount(likeData.getId(), likeData.getLikeCount());
                            likesRepo.setUserLike(likeData.getId(), likeData.getUserHasLike());
                            podcastRepo.updateRating(likeData.getId(), likeData.getRating());
                        }

                        EventBus.getDefault().post(new LikesWereFetched(true));
                    }
                    catch (Exception e)
                    {
                        EventBus.getDefault().post(new LikesWereFetched(false));
                    }
                }
            }
        });
    }

    public void notifyLocationView(int locationId)
    {
        Logger.debug("LocationNetworkManager: Attempting network call for notify location view.");

        ArrayMap<String, String> parameters = new ArrayMap<>();
        parameters.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        // This endpoint takes the location id under the key data, not location_id as the likes
        // call does.
        parameters.put("data", String.valueOf(locationId));
        Request request = getPostRequest(parameters, getNotifyLocationVisitedRoute());

        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Support.notifyBugsnag("LocationNetworkManager", "notifyLocationView() - onFailure()");
                Logger.debug("LocationNetworkManager: notify location view network call failure.");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The body is never read, and closing it releases the connection; any status,
                // including an error code, takes this path.
                response.close();
                Support.notifyBugsnag("LocationNetworkManager", "notifyLocationView() - success");
            }
        });
    }
}
