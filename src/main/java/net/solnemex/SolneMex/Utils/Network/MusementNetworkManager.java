/*
 * Asks the external Musement suggest API for matches to a query and delivers them through the
 * event bus. The request carries the UI language as Accept-Language and no app token. The JSON
 * reply is parsed as an array of suggestions and posted with true. Transport failure, an error
 * status or a parse error each post a MusementSuggestResponseEvent with false and null, so
 * subscribers must check the flag before using the array.
 */
package net.solnemex.SolneMex.Utils.Network;

import com.google.gson.Gson;

import java.io.IOException;

import net.solnemex.SolneMex.Events.Musement.MusementSuggestResponseEvent;
import net.solnemex.SolneMex.Mappings.MusementSuggestResponse;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class MusementNetworkManager extends NetworkManager
{
    public void suggest(String query)
    {
        Logger.debug("MusementNetworkManager: Attempting network call for suggest.");
        // Uses getMusementRequest rather than getRequest, so the app's bearer token is not sent to
        // this host.
        client.newCall(getMusementRequest(getMusementSuggestRoute(query))).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Support.notifyBugsnag("MusementNetworkManager", "suggest() - onFailure()");
                Logger.debug("MusementNetworkManager: suggest network call failure.");
                e.printStackTrace();

                EventBus.getDefault().post(new MusementSuggestResponseEvent(false, null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                if (!response.isSuccessful())
                {
                    Logger.debug("MusementNetworkManager: suggest call successful but returned with error: " + response.code());
                    response.close();
                    EventBus.getDefault().post(new MusementSuggestResponseEvent(false, null));
                }
                else
                {
                    Support.notifyBugsnag("MusementNetworkManager", "suggest() - success");
                    try
                    {
                        // A body that is not a JSON array makes Gson throw, which the catch turns
                        // into a false event.
                        MusementSuggestResponse[] musementSuggestResponses = new Gson().fromJson(response.body().charStream(), MusementSuggestResponse[].class);
                        EventBus.getDefault().post(new MusementSuggestResponseEvent(true, musementSuggestResponses));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        EventBus.getDefault().post(new MusementSuggestResponseEvent(false, null));
                    }
                }
            }
        });
    }
}
