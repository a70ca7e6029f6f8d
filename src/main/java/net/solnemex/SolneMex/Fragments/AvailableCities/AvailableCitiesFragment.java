/*
 * Loads all cities from CityRepository once per view and shows them in a RecyclerView. As each
 * card attaches, a background task fills in its stats label. The interstitial list is handed to
 * the adapter once and then refilled in place whenever the ad backend answers, so the adapter
 * always reads the latest fetch through the same list object. A fetch starts on every onStart, and
 * its answer is received only while the fragment is started.
 */
package net.solnemex.SolneMex.Fragments.AvailableCities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import net.solnemex.SolneMex.Adapters.AvailableCitiesAdapter;
import net.solnemex.SolneMex.Advertising.Events.InterstitialsForCitiesWereFetchedEvent;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Advertising.Networking.AdvertisingNetworkManager;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Utils.Application.Support;

/**
 * Lists every active city as a card, with its pro/social label; a tap opens its locations, after
 * the city's interstitial when it has one.
 */
public class AvailableCitiesFragment extends Fragment {

    private List<City> cities;
    /**
     * Final and shared with the adapter. The event handler clears and refills this same list and
     * never replaces it.
     */
    private final List<Interstitial> interstitials = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_available_cities, container, false);
        Support.notifyBugsnag("AvailableCitiesFragment", "AvailableCitiesFragment loaded");

        cities = new CityRepository().getAllCities();

        final RecyclerView recyclerView = view.findViewById(R.id.availableCitiesRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new AvailableCitiesAdapter(cities, interstitials, Glide.with(this)));
        // Each card gets its label once it is shown; coming-soon cities keep theirs.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View child) {
                // NO_POSITION covers a child with no bound item, such as one being removed.
                // Coming-soon cities get no stats task.
                int position = recyclerView.getChildAdapterPosition(child);
                if (position == RecyclerView.NO_POSITION || cities.get(position).getIsComingSoon()) {
                    return;
                }
                // A new task runs on every attach, so a card scrolled out and back in fetches its
                // stats again. Each task writes into that card's own name and stats views.
                new CityStatsWorkerTask((TextView) child.findViewById(R.id.txtCityName), (TextView) child.findViewById(R.id.statsTextView))
                        .execute(cities.get(position).getId());
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) {
            }
        });

        // Set only from the list loaded above and not updated later.
        view.findViewById(R.id.lblNoCities).setVisibility(cities.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Runs on every start, after registering, so the answer can reach the handler below.
        new AdvertisingNetworkManager().fetchInterstitialsForCities();
    }

    @Override
    public void onResume() {
        super.onResume();
        Support.notifyScreenToFirebase("available_cities");
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInterstitialsForCitiesWereFetchedEvent(InterstitialsForCitiesWereFetchedEvent event) {
        // A null list in the event clears the previous interstitials rather than keeping them.
        interstitials.clear();
        if (event.getInterstitials() != null) {
            interstitials.addAll(event.getInterstitials());
        }
    }
}
