/*
 * Finds out off the main thread whether a city has podcasts of type 1 and of type 0, then shows a
 * label for the result beside the city name. doInBackground first tries a Reservoir cache entry
 * keyed by the city id. If that fails it falls back to fetchStatsFromDB, which queries
 * CityRepository and writes the result back to the cache without waiting. onPostExecute chooses
 * the label text and background from the two flags, then limits the city name's width so both
 * views fit across the screen.
 */
package net.solnemex.SolneMex.Fragments.AvailableCities;

import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.anupcowkur.reservoir.Reservoir;
import com.anupcowkur.reservoir.ReservoirPutCallback;

import java.lang.ref.WeakReference;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Models.CityStats;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;

public class CityStatsWorkerTask extends AsyncTask<Integer, Void, CityStats> {
    /**
     * Weak references let the views be collected if they go away before the task finishes; in that
     * case onPostExecute does nothing.
     */
    WeakReference<TextView> txtCityNameReference;
    WeakReference<TextView> statsTextViewReference;

    public CityStatsWorkerTask(TextView txtCityName, TextView statsTextView) {
        this.txtCityNameReference = new WeakReference<>(txtCityName);
        this.statsTextViewReference = new WeakReference<>(statsTextView);
    }

    @Override
    protected CityStats doInBackground(final Integer... integers) {
        CityStats cityStats;

        try {
            // Initializes the cache with a size limit of 1024 * 10 = 10240. Any failure here or
            // during the lookup, including an entry that is missing or reads as null, falls
            // through to the database query.
            Reservoir.init(MainActivity.mainActivity.getApplicationContext(), 1024 * 10);

            // The key is the prefix plus the id: city 7 gives city_stats::7, the same key
            // fetchStatsFromDB writes.
            String cacheKey = "city_stats::" + integers[0];

            if (Reservoir.contains(cacheKey)) {
                cityStats = Reservoir.get(cacheKey, CityStats.class);

                if (cityStats != null) {
                    return cityStats;
                }
            }
        } catch (Exception ex) {
            // empty
        }

        cityStats = fetchStatsFromDB(integers[0]);

        return cityStats;
    }

    private CityStats fetchStatsFromDB(final int cityId) {
        CityRepository cityRepository = new CityRepository();
        // Type 1 supplies the pro flag and type 0 the social flag, in the constructor's argument
        // order.
        Boolean hasProCheck = cityRepository.hasPodcastsByType(cityId, 1);
        Boolean hasSocialCheck = cityRepository.hasPodcastsByType(cityId, 0);

        CityStats retval = new CityStats(cityId, hasProCheck, hasSocialCheck);

        try {
            // Store data to cache
            Reservoir.init(MainActivity.mainActivity.getApplicationContext(), 1024 * 10);
            // The write runs in the background and its outcome is ignored, so the value is
            // returned before it is cached, and cache errors never stop the result from being
            // shown.
            Reservoir.putAsync("city_stats::" + cityId, retval, new ReservoirPutCallback() {
                @Override
                public void onSuccess() {
                    // empty
                }

                @Override
                public void onFailure(Exception e) {
                    // empty
                }
            });
        } catch (Exception ex) {
            // empty
        }

        return retval;
    }

    @Override
    protected void onPostExecute(CityStats cityStats) {

        // A null result leaves both views untouched.
        if (cityStats != null) {
            TextView txtCityName = txtCityNameReference.get();
            TextView statsTextView = statsTextViewReference.get();

            if (statsTextView != null && txtCityName != null) {
                // Pro only, social only and both each get their own text. Both reuses the pro
                // background, and neither hides the label.
                if (cityStats.getHasProPodcasts() && !cityStats.getHasSocialPodcasts()) {
                    statsTextView.setText(MainActivity.mainActivity.getString(R.string.city_label_pro));
                    statsTextView.setVisibility(View.VISIBLE);
                    statsTextView.setBackground(ContextCompat.getDrawable(MainActivity.mainActivity, R.drawable.pro_city_label));
                } else if (cityStats.getHasSocialPodcasts() && !cityStats.getHasProPodcasts()) {
                    statsTextView.setText(MainActivity.mainActivity.getString(R.string.city_label_social));
                    statsTextView.setVisibility(View.VISIBLE);
                    statsTextView.setBackground(ContextCompat.getDrawable(MainActivity.mainActivity, R.drawable.social_city_label));
                } else if (cityStats.getHasProPodcasts() && cityStats.getHasSocialPodcasts()) {
                    statsTextView.setText(MainActivity.mainActivity.getString(R.string.city_label_pro_and_social));
                    statsTextView.setVisibility(View.VISIBLE);
                    statsTextView.setBackground(ContextCompat.getDrawable(MainActivity.mainActivity, R.drawable.pro_city_label));
                } else {
                    statsTextView.setText("");
                    statsTextView.setVisibility(View.GONE);
                }

                // measure(0, 0) measures with no size limit, which gives the label's natural
                // width; it runs even when the label was just hidden.
                statsTextView.measure(0, 0);
                int statsTextViewWidth = statsTextView.getMeasuredWidth();
                float fivePointsInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 5,
                        MainActivity.mainActivity.getResources().getDisplayMetrics());
                DisplayMetrics displayMetrics = new DisplayMetrics();
                MainActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;

                // Leaves room for the label plus three times 5 pt. Example: a 1080 px wide screen,
                // a 200 px label and 5 pt = 29.2 px at 420 dpi give 1080 - 200 - (int) 87.5 = 793.
                txtCityName.setMaxWidth(width - statsTextViewWidth - (int) (fivePointsInPixels * 3));
            }
        }
    }
}
