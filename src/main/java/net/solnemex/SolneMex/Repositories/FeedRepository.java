package net.solnemex.SolneMex.Repositories;

import org.greenrobot.eventbus.EventBus;

import net.solnemex.SolneMex.Events.Application.ApplicationSyncStepPerformedEvent;
import net.solnemex.SolneMex.Mappings.FeedResponse;
import net.solnemex.SolneMex.Models.ApplicationSyncStatus;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Database.FeedImporter;

/**
 * The import of a whole feed while the app is being set up or configured: it announces that the
 * content is being installed, then stores cities, categories, locations and podcasts with their
 * progress steps.
 */
public class FeedRepository {

    public void importFeedData(FeedResponse feedResponse) {
        Support.notifyBugsnag("FeedRepository", "importFeedData()");

        EventBus.getDefault().post(new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.INSTALLING_CITIES));
        FeedImporter.importStuffFromFeedResponse(feedResponse);
    }
}
