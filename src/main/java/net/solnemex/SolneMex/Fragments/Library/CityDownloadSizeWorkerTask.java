/*
 * Adds up the stored size of all downloaded podcasts across the locations of one city, off the UI
 * thread. It writes a human-readable form into a TextView on the UI thread and hands the raw total
 * to a delegate. The activity and TextView are held weakly: if the activity is gone the total
 * stays 0, and if the TextView is gone no text is set.
 */
package net.solnemex.SolneMex.Fragments.Library;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

public class CityDownloadSizeWorkerTask  extends AsyncTask<Void, Void, Void> {

    public interface AsyncResponse {
        void processFinish(Boolean result, int length);
    }

    /**
     * Called unconditionally at the end of doInBackground, on the worker thread rather than the UI
     * thread, so callers must pass a non-null delegate.
     */
    public AsyncResponse delegate = null;

    private int cityId;
    private final WeakReference<Activity> activity;
    private final WeakReference<TextView> sizeTextView;

    CityDownloadSizeWorkerTask(int cityId, Activity activity, TextView sizeTextView, AsyncResponse delegate) {
        this.cityId = cityId;
        this.activity = new WeakReference<Activity>(activity);
        this.sizeTextView = new WeakReference<>(sizeTextView);
        this.delegate = delegate;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Activity parentActivity = activity.get();
        int length = 0;
        // Passed to the repository as a Boolean. The call cannot reassign this local, so the
        // delegate receives true.
        Boolean result = true;

        if (parentActivity != null) {
            LocationRepository locationRepo = new LocationRepository();
            List<Location> cityLocations = locationRepo.getAllLocationsByCity(cityId, LocaleHelper.getLanguage(parentActivity), false, result);

            PodcastRepository podcastRepo = new PodcastRepository();

            // Sum the sizes of all downloaded podcasts of the city's locations
            for (Location l : cityLocations) {

                List<Podcast> downloadedPodcasts = podcastRepo.fetchDownloadedPodcastsForLocation(l.getId());
                for (Podcast p : downloadedPodcasts) {

                    // Sizes are stored as strings and parsed here. For example, "1048576" plus
                    // "524288" gives 1572864. A non-numeric value throws, and an int total wraps
                    // once it passes Integer.MAX_VALUE.
                    length += Integer.valueOf(p.getPodcastSize());
                }
            }

            final TextView txtSize = sizeTextView.get();
            if (txtSize != null) {
                // Formatted on the worker thread; only the setText call needs the UI thread.
                final String strSize = Support.humanReadableByteCount(length, true);

                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtSize.setText(strSize);
                    }
                });
            }
        }

        // Runs even when the activity was gone, with length 0.
        delegate.processFinish(result, length);
        return null;
    }
}
