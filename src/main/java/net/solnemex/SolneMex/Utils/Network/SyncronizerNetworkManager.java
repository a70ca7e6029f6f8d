/*
 * Runs a blocking database sync. It posts the language and the user's last sync time to the sync
 * route, parses the JSON feed with Gson, imports it into the local database, and stores the server
 * time as the new last sync time. Progress steps go out as ApplicationSyncStepPerformedEvent only
 * while the app needs initial setup, and a SyncWasCompletedEvent is posted at the end whether the
 * sync worked or not. The static shouldKeepSyncing flag, read at two checkpoints, lets other code
 * abort a run. Because execute() is used, sync() holds the calling thread until the response
 * arrives.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;

import net.solnemex.SolneMex.Events.Application.ApplicationSyncStepPerformedEvent;
import net.solnemex.SolneMex.Events.Application.SyncWasCompletedEvent;
import net.solnemex.SolneMex.Mappings.FeedResponse;
import net.solnemex.SolneMex.Models.ApplicationSyncStatus;
import net.solnemex.SolneMex.Repositories.UserRepository;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Database.FeedImporter;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Sends an API request to the servers in order to sync
 * some data locally.
 */
public class SyncronizerNetworkManager extends NetworkManager {

    /**
     * Volatile, so a write from another thread is seen by a sync in progress. It is checked after
     * the response arrives and after parsing, but not during the import, and nothing here sets it
     * back to true.
     */
    public static volatile boolean shouldKeepSyncing = true;

    /**
     * Send a synchronization request to the API.
     *
     * @param lang string Language to request.
     */
    public void sync(String lang) {
        Support.notifyBugsnag("SyncronizerNetworkManager", "sync()");

        Logger.debug("SyncronizerNetworkManager: Attempting network call for DB sync.");
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("lang", lang);

        UserRepository ur = new UserRepository();
        // Stays empty when the user lookup throws or returns null, so last_update is then sent as
        // an empty string.
        String lastSyncTime = "";
        try {
            Support.notifyBugsnag("SyncronizerNetworkManager", "sync() - obtaining the last sync from the server");
            String comp = ur.getLastSyncTime(PreferencesManager.getInstance().getUser().getId());
            if (comp != null) {
                lastSyncTime = comp;
            }
        } catch (Exception e) {

        }
        params.put("last_update", lastSyncTime);
        Response response = null;

        try {
            // fetch data
            if (PreferencesManager.getInstance().getAppNeedsInitialSetup()) {
                EventBus.getDefault().post(new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.DOWNLOADING_FEED));
            }

            response = client.newCall(getPostRequest(params, getDbSyncRoute())).execute();
            // A stop request seen here is handled like an HTTP error: it jumps to the catch, so
            // nothing is imported and the stored sync time is left unchanged.
            if (!response.isSuccessful() || !shouldKeepSyncing) {
                Support.notifyBugsnag("SyncronizerNetworkManager", "sync() - got unexpected error");
                throw new IOException("SyncronizerNetworkManager: got unexpected error - (code) " + response);
            }

            if (PreferencesManager.getInstance().getAppNeedsInitialSetup()) {
                EventBus.getDefault().post(new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.DOWNLOADED_FEED));
            }

            // process feed response objects
            Gson gson = new Gson();
            FeedResponse resp = gson.fromJson(response.body().charStream(), FeedResponse.class);

            // Second stop checkpoint, placed after the parse and before anything is written to the
            // database.
            if (!shouldKeepSyncing) {
                throw new IOException("SyncronizerNetworkManager: sync was stopped");
            }

            if (PreferencesManager.getInstance().getAppNeedsInitialSetup()) {
                EventBus.getDefault().post(new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.PARSED_FEED));
            }

            // import fetched data into the local database
            if (!PreferencesManager.getInstance().getAppNeedsInitialSetup() && !PreferencesManager.getInstance().getAppIsConfiguring()) {
                FeedImporter.importStuffFromFeedResponse(resp);
            } else {
                FeedImporter.prioritizedImportStuffFromFeedResponse(resp);
            }

            // save the server time to be used as the last synced time
            Support.notifyBugsnag("SyncronizerNetworkManager", "sync() - saving the latest update timestamp");
            // Saved only after the import returns without throwing, so a failed import keeps the
            // old timestamp and the next call sends that old value again.
            ur.setLastSyncTime(PreferencesManager.getInstance().getUser().getId(), resp.getServerTime());
        } catch (Exception e) {
            Support.notifyBugsnag("SyncronizerNetworkManager", "sync() - throwing exception");

            Logger.debug("SyncronizerNetworkManager: CRITICAL IOException on sync()");
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
        }

        // Runs after both success and a caught failure, so the configuring flag is cleared once a
        // sync attempt ends.
        if (PreferencesManager.getInstance().getAppIsConfiguring()) {
            PreferencesManager.getInstance().setAppIsConfiguring(false);
        }

        // Posted after both outcomes, so subscribers cannot tell from this event whether the sync
        // succeeded.
        EventBus.getDefault().post(new SyncWasCompletedEvent());
    }

}
