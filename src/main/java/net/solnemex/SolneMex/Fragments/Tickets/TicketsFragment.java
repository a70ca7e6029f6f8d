/*
 * Search screen that turns typed text into Musement suggestion requests and shows the results in a
 * vertical list. Each change to the search box sends a request through MusementNetworkManager once
 * the text has three or more characters. The answer comes back later as a
 * MusementSuggestResponseEvent on the default EventBus, which this fragment listens to between
 * onStart and onStop. The handler then either rebuilds the RecyclerView or shows the no-results
 * message. Touching any view except a MaterialEditText hides the soft keyboard, and the banner
 * image is set up for advertising on every resume.
 */
package net.solnemex.SolneMex.Fragments.Tickets;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.MaterialEditText;

import net.solnemex.SolneMex.Adapters.MusementSuggestAdapter;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Events.Musement.MusementSuggestResponseEvent;
import net.solnemex.SolneMex.Mappings.MusementSuggestResponse;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Network.MusementNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fragment that lets the user search Musement suggestions
 */
public class TicketsFragment extends Fragment {
    private TextView txtNoResultsFound;
    private MusementNetworkManager musementNetworkManager;
    private RecyclerView ticketsFragmentRecyclerView;
    private TextView txtHint;

    private LinearLayoutManager recyclerViewLayoutManager;
    private MusementSuggestAdapter musementSuggestAdapter;
    /**
     * Holds the suggestions from the last successful response; each successful, non-empty response
     * replaces it and hands it to a fresh adapter.
     */
    private MusementSuggestResponse[] suggestions;
    private ImageView imgBannerContainer;

    public TicketsFragment() {
        // Created with the fragment instance and cleared in onDestroy; only the search text
        // watcher uses it.
        musementNetworkManager = new MusementNetworkManager();
    }

    public static TicketsFragment newInstance() {
        return new TicketsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_tickets, container, false);

        txtNoResultsFound = rootView.findViewById(R.id.txtNoResultsFound);
        TextView txtSearch = rootView.findViewById(R.id.txtSearch);
        ticketsFragmentRecyclerView = rootView.findViewById(R.id.ticketsFragmentRecyclerView);
        imgBannerContainer = rootView.findViewById(R.id.imgBannerContainer);
        txtHint = rootView.findViewById(R.id.txtHint);

        // we are going to use recycler view
        txtSearch.setLongClickable(false);
        // Nested scrolling is turned off so the list does not run its own nested scroll inside the
        // main layout.
        ticketsFragmentRecyclerView.setHasFixedSize(true);
        ticketsFragmentRecyclerView.setNestedScrollingEnabled(false);

        recyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        ticketsFragmentRecyclerView.setLayoutManager(recyclerViewLayoutManager);

        // each time the search text changes
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Below three characters the hint comes back and any earlier no-results message is
                // hidden, but the list keeps its last results. For example, deleting from "rom" to
                // "ro" shows the hint and sends no request.
                if (s.length() < 3) {
                    txtHint.setVisibility(View.VISIBLE);
                    txtNoResultsFound.setVisibility(View.GONE);
                } else {
                    txtHint.setVisibility(View.GONE);
                }

                if (s.length() >= 3) {
                    // A request goes out on every change at three or more characters, so typing
                    // "rome" sends one for "rom" and another for "rome"; whichever response is
                    // handled last decides what is shown.
                    musementNetworkManager.suggest(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // set up keyboard management
        setupUI(rootView.findViewById(R.id.ticketsFragmentMainLayout));

        return rootView;
    }

    /**
     * Make this fragment hide the soft keyboard when it loses focus
     *
     * @param view
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof MaterialEditText)) {
            // Container views get this listener too, because only MaterialEditText is excluded.
            // Returning false lets the touch go on to the view's normal handling, so taps still
            // work while the keyboard hides.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(getActivity());
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Walks the tree depth first, recursing into each child of every ViewGroup.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Hides the keyboard
     * @param activity
     */
    private void hideSoftKeyboard(Activity activity) {
        // If no view has focus, getCurrentFocus returns null and the resulting
        // NullPointerException is swallowed. A null activity is swallowed the same way.
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException ex) {} // no text box is focused
    }

    /**
     * Called when the search yields no results
     *
     * @param toggle
     */
    private void toggleNoResultsFound(Boolean toggle) {
        // With true, the message shows, the list becomes INVISIBLE (it keeps its space in the
        // layout) and the hint is hidden. With false, the list shows, the message is hidden and
        // the hint becomes visible.
        txtNoResultsFound.setVisibility((toggle)?View.VISIBLE:View.GONE);
        ticketsFragmentRecyclerView.setVisibility((toggle)?View.INVISIBLE:View.VISIBLE);
        txtHint.setVisibility((!toggle)?View.VISIBLE:View.GONE);
    }

    /**
     * Called when there are results to display to the user
     */
    private void setupRecyclerView() {
        // Builds a new adapter over the current suggestions array on every call instead of
        // updating the old one.
        musementSuggestAdapter = new MusementSuggestAdapter(suggestions);
        ticketsFragmentRecyclerView.setAdapter(musementSuggestAdapter);
        musementSuggestAdapter.notifyDataSetChanged();
        toggleNoResultsFound(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checking first avoids registering twice, because EventBus throws on a second
        // registration; onStop always unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the banner is set up again each time the fragment comes back to
        // the foreground.
        Advertiser.with(imgBannerContainer).init("view_tickets");
    }

    @Override
    public void onStop() {
        // Unregister any EventBus callbacks.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops the network manager and hides any keyboard left open before the fragment is
        // destroyed.
        musementNetworkManager = null;
        hideSoftKeyboard(getActivity());

        super.onDestroy();
    }

    /**
     * Called when the suggestions have been fetched from the API (or not)
     *
     * @param musementSuggestResponseEvent
     */
    @Subscribe
    public void onMusementSuggestResponseEvent(final MusementSuggestResponseEvent musementSuggestResponseEvent) {
        // With the default @Subscribe mode, the handler runs on the thread that posted the event,
        // so view changes are sent to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (musementSuggestResponseEvent.getSuccess()) {
                    suggestions = musementSuggestResponseEvent.getSuggestions();
                    // A successful response with an empty array and a failed response both show
                    // the no-results message; only a non-empty array rebuilds the list.
                    if (suggestions.length == 0) {
                        toggleNoResultsFound(true);
                    } else {
                        setupRecyclerView();
                    }
                } else {
                    toggleNoResultsFound(true);
                }
            }
        });
    }
}
