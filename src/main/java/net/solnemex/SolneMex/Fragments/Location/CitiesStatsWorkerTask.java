/*
 * A background task that builds one CityStats per stored city and hands the list to the delegate's
 * processFinish on the main thread, in onPostExecute. Each city's stats are read from the
 * Reservoir disk cache under "city_stats::" plus the city id. On a cache miss they are computed
 * from two repository queries, and the result is written back to the cache asynchronously.
 */
package net.solnemex.SolneMex.Fragments.Location;

import android.os.AsyncTask;

import com.anupcowkur.reservoir.Reservoir;
import com.anupcowkur.reservoir.ReservoirPutCallback;

import java.util.ArrayList;
import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.CityStats;
import net.solnemex.SolneMex.Repositories.CityRepository;

public class CitiesStatsWorkerTask extends AsyncTask<Void, List<CityStats>, List<CityStats>> {

    public AsyncResponse delegate = null;

    public CitiesStatsWorkerTask(AsyncResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    protected List<CityStats> doInBackground(Void... params) {
        CityRepository cityRepository = new CityRepository();
        List<CityStats> stats = new ArrayList<>();
        List<City> cities = cityRepository.getAllCities();

        try {
            // Reservoir is initialised with a 10240-byte cache before any read. Any exception,
            // from init or from a read, ends the loop silently and returns only the stats gathered
            // so far. For example, if the third of five cities throws, the delegate gets two
            // entries.
            Reservoir.init(MainActivity.mainActivity.getApplicationContext(), 1024 * 10); //in bytes
            for (City city : cities) {
                // City id 42 gives the key "city_stats::42"; fetchStatsFromDB writes under the
                // same key format.
                String key = "city_stats::" + String.valueOf(city.getId());
                if (Reservoir.contains(key)) {
                    stats.add(Reservoir.get(key, CityStats.class));
                } else {
                    stats.add(fetchStatsFromDB(city.getId()));
                }
            }
        } catch (Exception e) {}

        return stats;
    }

    @Override
    protected void onPostExecute(List<CityStats> result) {
        delegate.processFinish(result);
    }

    private CityStats fetchStatsFromDB(int cityId) {
        CityRepository cityRepository = new CityRepository();

        Boolean podcastsWordpress = cityRepository.hasPodcastsByType(cityId, 1);
        Boolean podcastsExternal = cityRepository.hasPodcastsByType(cityId, 0);

        CityStats stats = new CityStats(cityId, podcastsWordpress, podcastsExternal);

        try {
            Reservoir.init(MainActivity.mainActivity.getApplicationContext(), 1024 * 10); //in bytes
            // putAsync returns before the write finishes, and both callbacks are empty. A failed
            // write only leaves the entry uncached, so the next run recomputes it, and the stats
            // are returned either way.
            Reservoir.putAsync("city_stats::" + String.valueOf(cityId), stats, new ReservoirPutCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(Exception e) {
                }
            });
        } catch (Exception e) {}

        return stats;
    }

    public interface AsyncResponse {
        void processFinish(List<CityStats> stats);
    }
}
