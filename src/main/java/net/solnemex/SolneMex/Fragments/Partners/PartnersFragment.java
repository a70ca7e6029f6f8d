/*
 * Lists the partners of one city, requested from the network each time the view is created. cityId
 * is given to newInstance and kept in the arguments. onCreateView either shows the
 * missing-connectivity message or asks ApplicationNetworkManager for that city's partners. The
 * result arrives as a PartnersForCityWereFetchedEvent, received only while the fragment is
 * registered on the default EventBus between onStart and onStop, and it is applied on the UI
 * thread. The options menu adds a home shortcut that clears MainActivity's fragment stack.
 */
package net.solnemex.SolneMex.Fragments.Partners;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Adapters.Locations.PartnersAdapter;
import net.solnemex.SolneMex.Events.Partners.PartnersForCityWereFetchedEvent;
import net.solnemex.SolneMex.Models.Partner;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.ApplicationNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PartnersFragment extends Fragment {

    private ProgressBar partnersPageFragmentProgressBar;
    private TextView txtEmptyPartners;
    private RecyclerView partnersRecyclerView;

    /**
     * Holds the last non-empty list taken from an event. setupRecyclerView reads it when building
     * the adapter.
     */
    private List<Partner> partners;
    /**
     * Stays -1 unless newInstance sets it. It is kept in the arguments, so a fragment recreated by
     * the system restores it in onCreate.
     */
    int cityId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The current value is used as the default, so if the key is missing cityId keeps
            // whatever it already held.
            cityId = getArguments().getInt("cityId", cityId);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_partners,
                container, false);


        partnersPageFragmentProgressBar = view.findViewById(R.id.partnersPageFragmentProgressBar);
        txtEmptyPartners = view.findViewById(R.id.txtEmptyPartners);
        partnersRecyclerView = view.findViewById(R.id.partnersRecyclerView);

        if (!Support.isConnected()) {

            // When offline, no request is made; the empty text is replaced by the connectivity
            // message and the progress bar is hidden.
            txtEmptyPartners.setText(getString(R.string.missing_network_connectivity));
            txtEmptyPartners.setVisibility(View.VISIBLE);
            partnersPageFragmentProgressBar.setVisibility(View.GONE);

        } else {
            // fetch partners for city
            ApplicationNetworkManager networkManager = new ApplicationNetworkManager();
            // Sent on every view creation while connected, so coming back to this screen reloads
            // the list.
            networkManager.fetchPartnersForCity(this.cityId);
        }


        return view;
    }

    public static PartnersFragment newInstance(int cityId) {
        PartnersFragment fragment = new PartnersFragment();
        fragment.cityId = cityId;
        Bundle args = new Bundle();
        args.putInt("cityId", cityId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared by a failed fetch and an empty result. The text shown is whatever the view already
     * holds.
     */
    private void displayEmptyPartners() {
        txtEmptyPartners.setVisibility(View.VISIBLE);
        partnersRecyclerView.setVisibility(View.GONE);
        partnersPageFragmentProgressBar.setVisibility(View.GONE);
    }

    /**
     * Runs for each non-empty result. It reapplies the layout settings and puts a new adapter in
     * place before showing the list.
     */
    private void setupRecyclerView() {
        partnersRecyclerView.setHasFixedSize(true);

        partnersRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        partnersRecyclerView.setLayoutManager(recyclerViewLayoutManager);

        // Glide.with(this) ties the image requests to this fragment's lifecycle.
        PartnersAdapter partnersAdapter = new PartnersAdapter(this.partners, Glide.with(this));
        // Passing false to swapAdapter keeps the current item views instead of removing and
        // recycling them all.
        this.partnersRecyclerView.swapAdapter(partnersAdapter, false);
        partnersAdapter.notifyDataSetChanged();

        partnersRecyclerView.setVisibility(View.VISIBLE);
        partnersPageFragmentProgressBar.setVisibility(View.GONE);
        txtEmptyPartners.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quick_home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mnuHomeShortcut) {
            MainActivity.mainActivity.clearFragmentsStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This is where we register to the event bus
        // so we can receive the partners once they
        // have been fetched
        if (!EventBus.getDefault().isRegistered(this)) {
            // The guard avoids a second registration, which EventBus rejects.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        Support.notifyScreenToFirebase("partners");
    }

    @Subscribe
    public void onPartnersForCityWereFetchedEvent(final PartnersForCityWereFetchedEvent event) {
        // With the default thread mode this runs on the posting thread, so the view updates are
        // moved to the UI thread.
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: status true with five partners stores them and shows the list. Status
                // true with zero partners or null, or status false, shows the empty message.
                if (event.getStatus()) {

                    if (event.getPartners() == null || event.getPartners().size() <= 0) {
                        displayEmptyPartners();
                    } else {
                        partners = event.getPartners();

                        setupRecyclerView();
                    }
                } else {
                    displayEmptyPartners();
                }
            }
        });
    }
}
