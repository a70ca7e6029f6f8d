/*
 * Runs one database sync on the IntentService worker thread each time the service is started, in
 * the current language as read by LocaleHelper.
 */
package net.solnemex.SolneMex.Services;

import android.app.IntentService;
import android.content.Intent;

import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;
import net.solnemex.SolneMex.Utils.Network.SyncronizerNetworkManager;

public class DatabaseSyncronizerService extends IntentService {

    public DatabaseSyncronizerService() {
        super("database-syncronizer-service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("DatabaseSyncronizerService: service started.");

        // Sets the shared static flag to true before syncing, so whatever value it held from
        // before doesn't carry into this run.
        SyncronizerNetworkManager.shouldKeepSyncing = true;
        (new SyncronizerNetworkManager()).sync(LocaleHelper.getLanguage(this));

        Logger.debug("DatabaseSyncronizerService: service completed successfully.");
    }
}
