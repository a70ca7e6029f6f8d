/*
 * Shows a paged feed of social posts in a RecyclerView, as a three-column grid or a single-column
 * list, with a filter by city, a filter by a searched place, swipe-to-refresh and a menu of
 * buttons for posting or opening the user's gallery. fetchFeed picks one of three
 * SocialNetworkManager requests from cityId and fetchFromSearchEndpoint. The @Subscribe handlers
 * take the fetched posts from EventBus events, merge them through buildPostsList and rebind the
 * list through updateRecyclerViewKeepingScrollPosition and setupRecyclerView. Paging state lives
 * in the static MainActivity.dataPaginator, which onLoadMore advances and each successful fetch
 * event replaces. EventBus registration spans onStart to onStop, so results that arrive while the
 * screen is stopped are not delivered here.
 */
package net.solnemex.SolneMex.Fragments.Social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.paginate.Paginate;
import com.paginate.recycler.LoadingListItemCreator;
import com.paginate.recycler.LoadingListItemSpanLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Adapters.SocialThumbnailsAdapter;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.Fragments.GfStudioInterstitialImageDialog;
import net.solnemex.SolneMex.Advertising.GfStudioInterstitialDelegateInterface;
import net.solnemex.SolneMex.Events.Google.GooglePlaceDetailsWereFetchedEvent;
import net.solnemex.SolneMex.Events.Social.PostsWereFetchedEvent;
import net.solnemex.SolneMex.Events.Social.PostsWereFetchedWithoutPaginatorEvent;
import net.solnemex.SolneMex.Fragments.User.UploadAvatarFragment;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Paginator;
import net.solnemex.SolneMex.Models.Post;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Utils.Application.FirebaseAnalyticsManager;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.GoogleNetworkManager;
import net.solnemex.SolneMex.Utils.Network.SocialNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements Paginate.Callbacks: the Paginate binding built in setupRecyclerView asks isLoading
 * and hasLoadedAllItems, and calls onLoadMore when the user nears the end of the list.
 */
public class SocialFragment extends Fragment implements Paginate.Callbacks {

    private TextView txtFeedError;
    private RelativeLayout searchBarLayout;
    private AutocompleteSupportFragment autocompleteFragment;
    private RecyclerView thumbnailsRecyclerView;
    private FloatingActionsMenu fabMenu;
    private FloatingActionButton addSocialFAB;
    private FloatingActionButton userGalleryFAB;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar loadingFeedProgressBar;
    private ImageView imgBannerContainer;

    /**
     * Merged posts shown by the adapter; created lazily by buildPostsList, cleared on refresh or
     * when a new search's results arrive.
     */
    private List<Post> posts;

    private SocialThumbnailsAdapter socialThumbnailsAdapter;
    /**
     * The current Paginate binding; it is unbound before each rebuild so that only one binding
     * drives onLoadMore.
     */
    private Paginate recyclerViewPaginator;
    private SocialNetworkManager socialNetworkManager;
    /**
     * City filter, -1 meaning none. It is public and must be set before onCreate for the options
     * menu to appear; choosing a place or clearing the search resets it to -1.
     */
    public int cityId = -1;
    /**
     * Text put back into the search box by onResume while cityId is set.
     */
    public String cityName = "";
    /**
     * Returned by isLoading; set by onLoadMore and cleared when a PostsWereFetchedEvent reports
     * success.
     */
    private Boolean isLoadingMoreData;
    /**
     * Becomes true once buildPostsList ends with a non-empty list; onResume uses it to choose
     * between a first fetch and a lighter update.
     */
    private Boolean hasLoadedSomeData;
    /**
     * Set by refreshData so the fetch handlers know to stop the swipe spinner.
     */
    private Boolean isRefreshing;
    /**
     * Name of the chosen place, used as the search text; an empty string means no place search.
     */
    private String currentlySelectedPlace;
    /**
     * Place details from GooglePlaceDetailsWereFetchedEvent, passed with the place name to
     * searchPosts; emptied when a fetch fails.
     */
    private String currentPlaceData;
    /**
     * True from place selection until the next buildPostsList, which then replaces the list
     * instead of merging into it.
     */
    private Boolean isSearching;
    /**
     * Makes fetchFeed use searchPosts when no city is set; cleared when the search is reset or a
     * fetch fails.
     */
    private Boolean fetchFromSearchEndpoint;
    /**
     * Limits analytics to one screen view per page; onLoadMore resets it so each new page is
     * logged once.
     */
    Boolean alreadyNotifiedToFirebase;
    private ImageView changeLayoutIcon;
    private int currentLayoutManager = 0; // 0 grid, 1 list.
    /**
     * Grid manager, non-null only after setupRecyclerView built it in grid mode; the layout toggle
     * nulls both managers.
     */
    private GridLayoutManager recyclerViewLayoutManager;
    private LinearLayoutManager recyclerViewLinearLayoutManager;
    /**
     * Set in onPause and cleared in onResume; makes a rebuilt view's first fetchFeed reuse the posts in memory.
     */
    private Boolean doNotFetchFeed;
    private City city;
    /**
     * Adapter position of the child most recently attached in list mode, or -1 before any;
     * refreshVisibleItems turns it into a page number.
     */
    private int currentEstimatedVisiblePostId;

    /**
     * Every state flag starts false or empty here; cityId and cityName come from their field
     * initialisers.
     */
    public SocialFragment() {
        // Required empty public constructor
        isLoadingMoreData = false;
        hasLoadedSomeData = false;
        isRefreshing = false;
        currentlySelectedPlace = "";
        currentPlaceData = "";
        isSearching = false;
        fetchFromSearchEndpoint = false;
        alreadyNotifiedToFirebase = false;
        currentLayoutManager = 0;
        doNotFetchFeed = false;
        currentEstimatedVisiblePostId = -1;
    }

    public static SocialFragment newInstance() {
        return new SocialFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The options menu with the home shortcut is enabled only when a city filter was set
        // before this call.
        if (this.cityId != -1) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds the views and wires the listeners, then initializePaginator either requests the
        // current page or reuses the posts kept in memory after onPause.
        View view = inflater.inflate(R.layout.fragment_social, container, false);

        this.txtFeedError = view.findViewById(R.id.txtFeedError);
        this.searchBarLayout = view.findViewById(R.id.searchBarLayout);
        this.thumbnailsRecyclerView = view.findViewById(R.id.thumbnailsRecyclerView);
        this.fabMenu = view.findViewById(R.id.fabMenu);
        this.addSocialFAB = view.findViewById(R.id.addSocialFAB);
        this.userGalleryFAB = view.findViewById(R.id.userGalleryFAB);
        this.swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        this.loadingFeedProgressBar = view.findViewById(R.id.loadingFeedProgressBar);

        View autocompleteCallbackView = view.findViewById(R.id.autocompleteCallbackView);
        this.imgBannerContainer = view.findViewById(R.id.imgBannerContainer);

        this.changeLayoutIcon = view.findViewById(R.id.changeLayoutIcon);

        // Places must be initialised before the autocomplete fragment runs; the check keeps it to
        // one initialisation per process.
        if (!Places.isInitialized()) {
            Places.initialize(getActivity(), getString(R.string.google_maps_api_key));
        }

        // The autocomplete is a child fragment from the layout; only ID and NAME are requested
        // because the listener uses just the ID for the details lookup and the name as the search
        // text.
        this.autocompleteFragment = (AutocompleteSupportFragment) getChildFragmentManager().findFragmentById(R.id.placeAutocompleteFragment);
        this.autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME));

        this.socialNetworkManager = new SocialNetworkManager();

        // onDestroy nulls this shared paginator, so a new instance recreates it here before
        // initializePaginator reads its current page.
        if (MainActivity.dataPaginator == null) {
            MainActivity.dataPaginator = new Paginator();
        }

        initializePaginator();

        // The icon shows the layout a tap switches to: the list icon while in grid mode, the grid
        // icon in list mode.
        changeLayoutIcon.setImageDrawable(ContextCompat.getDrawable(
                currentLayoutManager == 0 ? getContext() : getContext(),
                currentLayoutManager == 0 ? R.drawable.ic_list_view : R.drawable.ic_grid_view));

        this.addSocialFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check for custom avatar.
                User user = PreferencesManager.getInstance().getUser();

                // Posting needs a username; with no stored user, or a null or empty username, a
                // dialog offers the avatar upload screen instead.
                if (user == null || user.getUsername() == null || user.getUsername().equals("")) {
                    // Show dialog.
                    new AlertDialog.Builder(MainActivity.mainActivity)
                            .setTitle(getString(R.string.provide_an_avatar_dialog_title))
                            .setPositiveButton(getString(R.string.provide_an_avatar_dialog_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fabMenu.collapse();
                                    loadFragment(new UploadAvatarFragment(), "UploadAvatarFragment");
                                }
                            })
                            .setNegativeButton(getString(R.string.provide_an_avatar_dialog_deny), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Nothing to do.
                                }
                            })
                            .show();

                    return;
                }

                fabMenu.collapse();
                loadFragment(new SubmitSocialFragment(), "SubmitSocialFragment");
            }
        });

        this.userGalleryFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapse();

                loadFragment(new UserSocialGalleryFragment(), "UserSocialGallery");
            }
        });

        // Offline, refreshData is never called and no fetch event will arrive, so the spinner has
        // to be stopped right away.
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (fabMenu != null && fabMenu.isExpanded()) {
                    fabMenu.collapse();
                }

                if (Support.isConnected()) {
                    refreshData();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // Selecting a place only starts the details lookup; the search itself runs in
        // onGooglePlaceDetailsWereFetchedEvent. The city filter is dropped, and isSearching makes
        // the first results replace the current list.
        this.autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // Cleared so that a later fetchFeed goes to the network instead of reusing the
                // posts in memory.
                doNotFetchFeed = false;
                GoogleNetworkManager googleNetworkManager = new GoogleNetworkManager();
                googleNetworkManager.fetchPlaceDetails(place.getId());

                currentlySelectedPlace = place.getName().toString();
                cityId = -1;

                toggleProgressBarVisibility(true);

                isSearching = true;
                fetchFromSearchEndpoint = true;
            }

            @Override
            public void onError(@NonNull Status status) {
                Toast.makeText(getActivity(), getString(R.string.generic_error_message), Toast.LENGTH_LONG).show();
            }
        });

        autocompleteCallbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear the current search, if any, and fetch the full feed.
                if (currentlySelectedPlace.equals("") && cityId == -1) {
                    return;
                }

                // Reset ids and fetch.
                isSearching = false;
                fetchFromSearchEndpoint = false;
                currentlySelectedPlace = "";
                cityId = -1;
                cityName = "";
                autocompleteFragment.setText("");

                doNotFetchFeed = false;

                refreshData();
            }
        });

        Handler handler = new Handler();
        // The hint is set 300 ms later, and getString throws IllegalStateException if the fragment
        // has been detached by then, so the call is wrapped in a catch.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    autocompleteFragment.setHint(getString(R.string.submit_social_search_hint));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300);

        changeLayoutIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Change layout onClick.
                recyclerViewLinearLayoutManager = null;
                recyclerViewLayoutManager = null;
                thumbnailsRecyclerView.setLayoutManager(null);

                currentLayoutManager = currentLayoutManager == 0 ? 1 : 0;
                changeLayoutIcon.setImageDrawable(ContextCompat.getDrawable(
                        currentLayoutManager == 0 ? getContext() : getContext(),
                        currentLayoutManager == 0 ? R.drawable.ic_list_view : R.drawable.ic_grid_view));

                updateRecyclerViewKeepingScrollPosition();
            }
        });

        // setOnScrollChangeListener needs API 23, so on older devices the button menu does not
        // collapse on scroll.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.thumbnailsRecyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (fabMenu != null && fabMenu.isExpanded()) {
                        fabMenu.collapse();
                    }
                }
            });
        }

        this.thumbnailsRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // Only list mode records positions; the child attached last wins, so the value
                // follows the bottom edge while scrolling down and the top edge while scrolling
                // up.
                if (currentLayoutManager == 1) {
                    currentEstimatedVisiblePostId = thumbnailsRecyclerView.getChildAdapterPosition(view);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {

            }
        });

        return view;
    }

    /**
     * Load the select fragment.
     *
     * @param fragment
     * @param tag
     */
    private void loadFragment(Fragment fragment, String tag) {
        // With an interstitial ready, navigation waits until the ad dialog is dismissed; otherwise
        // the fragment is pushed at once onto the back stack.
        if (Advertiser.hasInterstitial()) {
            GfStudioInterstitialImageDialog interstitial = GfStudioInterstitialImageDialog.newInstance(new GfStudioInterstitialDelegateInterface() {
                @Override
                public void onDismiss() {
                    MainActivity.mainActivity.loadFragment(fragment, true, tag);
                }
            });

            interstitial.interstitial = Advertiser.getInterstitial();
            interstitial.show(MainActivity.mainActivity.getSupportFragmentManager(), "GfStudioInterstitialImage");
        } else {
            MainActivity.mainActivity.loadFragment(fragment, true, tag);
        }
    }

    /**
     * Refresh posts data.
     */
    private void refreshData() {
        // Outside search mode a leftover place name is cleared. In search or city mode the filter
        // stays, and the refresh reruns that query from page 1.
        if (!this.fetchFromSearchEndpoint && !this.currentlySelectedPlace.equals("")) {
            this.currentlySelectedPlace = "";
            this.autocompleteFragment.setText("");
        }

        this.isRefreshing = true;

        // The list is emptied before the fetch because buildPostsList only adds posts it does not
        // already hold; without this, refreshed pages would merge into the old ones.
        if (this.posts != null) {
            this.posts.clear();

            if (this.socialThumbnailsAdapter != null) {
                this.socialThumbnailsAdapter.notifyDataSetChanged();
            }
        }

        MainActivity.dataPaginator.setCurrentPage(1);

        // With no adapter, setupRecyclerView takes its rebuild branch and creates a new adapter
        // and Paginate binding once the posts arrive.
        this.socialThumbnailsAdapter = null;
        initializePaginator();
    }

    /**
     * Fetch the current page, or show the network error when offline.
     */
    private void initializePaginator() {
        // Releases the old Paginate binding; setupRecyclerView binds a new one after the fetch
        // result is applied.
        if (this.recyclerViewPaginator != null) {
            this.recyclerViewPaginator.unbind();
        }

        // Offline, the error text shows, and the search bar, list and button menu are hidden.
        if (Support.isConnected()) {
            // Fetch posts.
            fetchFeed(MainActivity.dataPaginator.getCurrentPage());
        } else {
            // Show network error.
            toggleFeedErrorVisibility(true, false);
        }
    }

    /**
     * Fetches the feed.
     */
    private void fetchFeed(int page) {
        // After onPause the posts in memory are shown again without a request, and the flag is
        // cleared so the next call fetches.
        if (this.doNotFetchFeed) {
            doNotFetchFeed = false;

            buildPostsList(this.posts);

            updateRecyclerViewKeepingScrollPosition();

            return;
        }

        // Request choice, e.g. cityId 5 gives searchPostsByCity(5, page, true); cityId -1 with
        // fetchFromSearchEndpoint false gives fetchPosts; otherwise searchPosts with the place
        // name and details. refreshVisibleItems makes the same calls with false.
        if (this.cityId != -1) {
            this.socialNetworkManager.searchPostsByCity(this.cityId, page, true);

            // The City is looked up once and cached; if the lookup throws, it stays null,
            // analytics are skipped and the next fetch tries again.
            if (this.city == null) {
                try {
                    this.city = new CityRepository().findCity(this.cityId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (city != null && !this.alreadyNotifiedToFirebase) {
                FirebaseAnalyticsManager.logSocialScreenView(page, cityId, this.city);
                this.alreadyNotifiedToFirebase = true;
            }
        } else if (!this.fetchFromSearchEndpoint) {
            this.socialNetworkManager.fetchPosts(page, true);

            if (!this.alreadyNotifiedToFirebase) {
                FirebaseAnalyticsManager.logSocialScreenView(page);
                this.alreadyNotifiedToFirebase = true;
            }
        } else {
            this.socialNetworkManager.searchPosts(currentlySelectedPlace, currentPlaceData, page, true);

            if (!this.alreadyNotifiedToFirebase) {
                FirebaseAnalyticsManager.logSocialScreenView(page, currentlySelectedPlace);
                this.alreadyNotifiedToFirebase = true;
            }
        }
    }

    /**
     * Build the posts list to feed the adapter with.
     *
     * @param incomingPosts
     */
    private void buildPostsList(List<Post> incomingPosts) {
        // Merges by List.contains, so duplicates are judged by Post.equals: holding [A, B] and
        // receiving [B, C] leaves [A, B, C] in order.
        if (this.posts == null) {
            this.posts = new ArrayList<>();
        }

        // A pending search replaces the list instead of adding to it.
        if (this.isSearching) {
            this.posts.clear();
        }

        if (incomingPosts != null) {
            for (Post post : incomingPosts) {
                // Check for unique item.
                if (!this.posts.contains(post)) {
                    this.posts.add(post);
                }
            }
        }

        // When empty, the plain feed shows the load-failure text and hides the search bar; a city
        // or place search shows the empty-feed text and keeps the search bar so another search can
        // be made.
        if (posts.size() == 0) {
            if (!this.isSearching && this.cityId == -1) {
                toggleFeedErrorVisibility(true, false);
            } else {
                toggleFeedErrorVisibility(true, true);
            }
        } else {
            toggleFeedErrorVisibility(false, false);
            this.hasLoadedSomeData = true;
        }

        toggleProgressBarVisibility(false);

        // Reset here, so only the first result after a place selection replaces the list and later
        // pages merge.
        if (this.isSearching) {
            this.isSearching = false;
        }
    }

    /**
     * Toggles no feed/feed error visibility.
     *
     * @param isVisible
     * @param noFeed
     */
    private void toggleFeedErrorVisibility(Boolean isVisible, Boolean noFeed) {
        // Posted to the UI thread because it is also reached from EventBus handlers, which run on
        // the posting thread by default; runOnUiThread runs at once when already on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtFeedError.setText(noFeed ? getString(R.string.social_empty_feed) : getString(R.string.social_unable_to_load_feed));
                txtFeedError.setVisibility(isVisible ? View.VISIBLE : View.GONE);

                // The empty-feed case (noFeed true) leaves the search bar as it is.
                if (!noFeed) {
                    searchBarLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                }

                thumbnailsRecyclerView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                fabMenu.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Toggles progress bar visibility.
     *
     * @param isVisible
     */
    private void toggleProgressBarVisibility(Boolean isVisible) {
        // The progress bar and the list are shown alternately, never together.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingFeedProgressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                thumbnailsRecyclerView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void setupRecyclerView() {
        // A missing layout manager means a first setup or a layout toggle: a manager for the
        // current mode is built, and the adapter is dropped so the rebuild branch below creates
        // one for that mode.
        if (this.thumbnailsRecyclerView.getLayoutManager() == null) {
            this.thumbnailsRecyclerView.setItemAnimator(new DefaultItemAnimator());

            if (currentLayoutManager == 0) {
                this.recyclerViewLayoutManager = new GridLayoutManager(MainApplication.getContext(), 3);
                this.thumbnailsRecyclerView.setLayoutManager(recyclerViewLayoutManager);
            } else {
                this.recyclerViewLinearLayoutManager = new LinearLayoutManager(MainApplication.getContext());
                this.thumbnailsRecyclerView.setLayoutManager(recyclerViewLinearLayoutManager);
            }

            this.socialThumbnailsAdapter = null;
        }

        // The adapter is reused when it exists and is attached; swapAdapter with false keeps the
        // current item views, and the Paginate binding is rebuilt only if one was already bound.
        if (socialThumbnailsAdapter != null && this.thumbnailsRecyclerView.getAdapter() != null) {
            if (this.recyclerViewPaginator != null) {
                this.recyclerViewPaginator.unbind();

                this.recyclerViewPaginator = Paginate.with(this.thumbnailsRecyclerView, this)
                        .addLoadingListItem(true)
                        .setLoadingListItemCreator(new CustomLoadingListItemCreator())
                        .setLoadingListItemSpanSizeLookup(new LoadingListItemSpanLookup() {
                            @Override
                            public int getSpanSize() {
                                // Three spans match the grid's three columns, so the loading row
                                // fills a whole row.
                                return 3;
                            }
                        }).build();
            }

            thumbnailsRecyclerView.swapAdapter(socialThumbnailsAdapter, false);
        } else {
            if (this.recyclerViewPaginator != null) {
                this.recyclerViewPaginator.unbind();
            }

            // The adapter is built over this.posts with the current layout mode and a Glide
            // request manager tied to this fragment, then bound with a new Paginate binding.
            this.socialThumbnailsAdapter = new SocialThumbnailsAdapter(this.posts, currentLayoutManager, Glide.with(this));
            this.thumbnailsRecyclerView.setAdapter(socialThumbnailsAdapter);

            this.recyclerViewPaginator = Paginate.with(this.thumbnailsRecyclerView, this)
                    .addLoadingListItem(true)
                    .setLoadingListItemCreator(new CustomLoadingListItemCreator())
                    .setLoadingListItemSpanSizeLookup(new LoadingListItemSpanLookup() {
                        @Override
                        public int getSpanSize() {
                            return 3;
                        }
                    }).build();

            this.socialThumbnailsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Update the recycler view keeping the current scroll position.
     */
    private void updateRecyclerViewKeepingScrollPosition() {
        // Remembers the first visible item, rebuilds, then scrolls back: with item 12 first,
        // scrollToPositionWithOffset(12, 0) puts item 12 back at the top. Any partial scroll
        // inside that item is lost. With no manager yet, it only sets up.
        if (currentLayoutManager == 0) {
            if (this.recyclerViewLayoutManager != null) {
                int currentPosition = this.recyclerViewLayoutManager.findFirstVisibleItemPosition();

                setupRecyclerView();

                this.recyclerViewLayoutManager.scrollToPositionWithOffset(currentPosition, 0);
            } else {
                this.setupRecyclerView();
            }
        } else {
            if (this.recyclerViewLinearLayoutManager != null) {
                int currentPosition = this.recyclerViewLinearLayoutManager.findFirstVisibleItemPosition();

                setupRecyclerView();

                this.recyclerViewLinearLayoutManager.scrollToPositionWithOffset(currentPosition, 0);
            } else {
                this.setupRecyclerView();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quick_home_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home shortcut clears the activity's fragment stack; the item is still passed to
        // super.
        if (item.getItemId() == R.id.mnuHomeShortcut) {
            MainActivity.mainActivity.clearFragmentsStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if an object registers twice, so registration is guarded; onStop
        // unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A rebuilt view has already used the flag in onCreateView, so it no longer applies.
        this.doNotFetchFeed = false;

        if (this.fabMenu != null && this.fabMenu.isExpanded()) {
            this.fabMenu.collapse();
        }

        // Puts the active filter back into the search box after 500 ms, with the city name taking
        // precedence over a place name.
        if (!this.currentlySelectedPlace.equals("") || this.cityId != -1) {
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cityId != -1) {
                            autocompleteFragment.setText(cityName);
                        } else {
                            autocompleteFragment.setText(currentlySelectedPlace);
                        }
                    }
                }, 500);
            } catch (Exception e) {
            }
        }

        // Offline with nothing loaded shows the error; online with nothing loaded starts a fetch.
        // Online with data, it does a full refresh when the deletion flag is pulled, or in list
        // mode re-requests the pages around the visible item. Offline with data keeps what is
        // shown.
        if (!Support.isConnected() && !this.hasLoadedSomeData) {
            this.toggleFeedErrorVisibility(true, false);
        } else if (Support.isConnected()) {
            if (!this.hasLoadedSomeData) {
                this.initializePaginator();
            } else {
                if (PreferencesManager.getInstance().pullShouldRefreshGalleryDueToPostDeletion()) {
                    refreshData();
                } else {
                    if (currentLayoutManager == 1) {
                        refreshVisibleItems();
                    }
                }
            }
        }

        // Loads the banner into its container for the view_social placement.
        Advertiser.with(imgBannerContainer).init("view_social");
    }

    /**
     * Update the posts around the current estimated visible item.
     */
    private void refreshVisibleItems() {
        // Converts the position to a page by rounding up: position 45 with 20 per page gives 2
        // remainder 5, so page 3, and pages 2, 3 and 4 are requested. The initial -1 gives 0
        // remainder -1, so page 1.
        int currentPage = this.currentEstimatedVisiblePostId / MainActivity.dataPaginator.getPerPage();

        if (this.currentEstimatedVisiblePostId %  MainActivity.dataPaginator.getPerPage() != 0) {
            currentPage++;
        }

        // The previous page is requested only above page 1; the same three request types as in
        // fetchFeed are used, with false as the last argument.
        if (this.cityId != -1) {
            if (currentPage > 1) {
                this.socialNetworkManager.searchPostsByCity(this.cityId, currentPage - 1, false);
            }

            this.socialNetworkManager.searchPostsByCity(this.cityId, currentPage, false);
            this.socialNetworkManager.searchPostsByCity(this.cityId, currentPage + 1, false);
        } else if (!this.fetchFromSearchEndpoint) {
            if (currentPage > 1) {
                this.socialNetworkManager.fetchPosts(currentPage - 1, false);
            }

            this.socialNetworkManager.fetchPosts(currentPage, false);
            this.socialNetworkManager.fetchPosts(currentPage + 1, false);
        } else {
            if (currentPage > 1) {
                this.socialNetworkManager.searchPosts(this.currentlySelectedPlace, this.currentPlaceData, currentPage - 1, false);
            }

            this.socialNetworkManager.searchPosts(this.currentlySelectedPlace, this.currentPlaceData, currentPage, false);
            this.socialNetworkManager.searchPosts(this.currentlySelectedPlace, this.currentPlaceData, currentPage + 1, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        this.doNotFetchFeed = true;
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, so events posted after this point are not delivered to
        // this fragment.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the shared paginator makes the next SocialFragment start again from a fresh
        // Paginator.
        MainActivity.dataPaginator = null;
        this.socialNetworkManager = null;
    }

    @Override
    public void onLoadMore() {
        if (this.fabMenu != null && this.fabMenu.isExpanded()) {
            this.fabMenu.collapse();
        }

        // Offline, Paginate is told there is no more data so the loading row stops; the new
        // binding built in the next setupRecyclerView replaces this one.
        if (!Support.isConnected()) {
            this.recyclerViewPaginator.setHasMoreDataToLoad(false);
            return;
        }

        this.isLoadingMoreData = true;

        // Advances the shared page before fetching, and clears the analytics flag so the new page
        // is logged once.
        MainActivity.dataPaginator.incrementCurrentPage();
        this.alreadyNotifiedToFirebase = false;

        fetchFeed(MainActivity.dataPaginator.getCurrentPage());
    }

    @Override
    public synchronized boolean isLoading() {
        return this.isLoadingMoreData;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // Paging stops when the current page equals the last page; a failed fetch sets both to 1
        // to force this.
        return MainActivity.dataPaginator.getCurrentPage() == MainActivity.dataPaginator.getLastPage();
    }

    /**
     * Fired when posts were fetched.
     *
     * @param postsWereFetchedEvent
     */
    @Subscribe
    public void onPostsWereFetchedEvent(PostsWereFetchedEvent postsWereFetchedEvent) {
        // On success the server's paginator replaces the shared one, and the merge and rebind run
        // on the UI thread. isLoadingMoreData is cleared straight away, not inside the runnable,
        // so Paginate may request the next page.
        if (postsWereFetchedEvent.getStatus()) {
            MainActivity.dataPaginator = postsWereFetchedEvent.getPaginator();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Build the posts list on the UI thread, where the adapter reads it, while
                    // the screen is still shown.
                    if (getActivity() == null) {
                        return;
                    }
                    buildPostsList(postsWereFetchedEvent.getPosts());
                    updateRecyclerViewKeepingScrollPosition();

                    if (isRefreshing) {
                        isRefreshing = false;
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });

            this.isLoadingMoreData = false;
        } else {
            // A failure leaves search mode, so the next fetchFeed falls back to the full feed
            // unless a city is set.
            this.currentPlaceData = "";
            this.fetchFromSearchEndpoint = false;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    // With null nothing is merged, so the error only shows if the list is already
                    // empty, or if a search was pending and cleared it.
                    buildPostsList(null);
                }
            });
            // Setting the current and last page to 1 makes hasLoadedAllItems true, which stops
            // further onLoadMore calls.
            MainActivity.dataPaginator.setCurrentPage(1);
            MainActivity.dataPaginator.setLastPage(1);

            if (this.isRefreshing) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    /**
     * Fired when posts was fetched without any interception with the paginator or any status change
     * (ie. refresh without loading more data).
     *
     * @param postsWereFetchedWithoutPaginatorEvent
     */
    @Subscribe
    public void onPostsWereFetchedWithoutPaginatorEvent(PostsWereFetchedWithoutPaginatorEvent postsWereFetchedWithoutPaginatorEvent) {
        // Updates the like count and liked state in place for posts already shown, matched by id;
        // posts not in the list are ignored and nothing is added.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Post incomingPost : postsWereFetchedWithoutPaginatorEvent.getPosts()) {
                    int index = 0;

                    // index tracks the position of post in posts, so it is incremented on both
                    // paths to stay aligned for notifyItemChanged.
                    for (Post post : posts) {
                        if (incomingPost.getId() != post.getId()) {
                            index++;
                            continue;
                        }

                        // Only rows whose like values actually changed are rebound.
                        if (post.getLike() != incomingPost.getLike() || post.getUserHasLiked() != incomingPost.getUserHasLiked()) {
                            posts.get(index).setLike(incomingPost.getLike());
                            posts.get(index).setUserHasLike(incomingPost.getUserHasLiked());

                            socialThumbnailsAdapter.notifyItemChanged(index);
                        }

                        index++;
                    }
                }
            }
        });
    }

    /**
     * Fired when google place details were fetched.
     *
     * @param googlePlaceDetailsWereFetchedEvent
     */
    @Subscribe
    public void onGooglePlaceDetailsWereFetchedEvent(GooglePlaceDetailsWereFetchedEvent googlePlaceDetailsWereFetchedEvent) {
        // Failed lookups only hide the progress bar. The search always starts at page 1 and is logged directly.
        if (googlePlaceDetailsWereFetchedEvent.getStatus()) {
            if (Support.isConnected()) {
                // fetchFromSearchEndpoint was already set at selection, so later pages from
                // onLoadMore also go through searchPosts with these stored details.
                this.currentPlaceData = googlePlaceDetailsWereFetchedEvent.getData();

                SocialNetworkManager networkManager = new SocialNetworkManager();
                networkManager.searchPosts(this.currentlySelectedPlace, this.currentPlaceData, 1, true);

                // notify to the logger.
                FirebaseAnalyticsManager.logSocialScreenView(1, this.currentlySelectedPlace);
            } else {
                // Offline, the details are dropped, a toast explains why, and the progress bar is
                // hidden.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    }
                });
                toggleProgressBarVisibility(false);
            }
        } else {
            toggleProgressBarVisibility(false);
        }
    }

    /**
     * Builds and binds the row Paginate shows while more posts load; the adapter's current item
     * count is formatted into the social_loading_more_data_hint text.
     */
    private class CustomLoadingListItemCreator implements LoadingListItemCreator {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_loading_list_item, parent, false);
            LoadMoreItem loadMoreItem = new LoadMoreItem(view);

            return loadMoreItem;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LoadMoreItem loadMoreItem = (LoadMoreItem) holder;
            loadMoreItem.tvLoading.setText(String.format(getString(R.string.social_loading_more_data_hint), socialThumbnailsAdapter.getItemCount()));
        }
    }

    /**
     * Holder for the loading row, keeping its text view so binding does not look it up again.
     */
    static class LoadMoreItem extends RecyclerView.ViewHolder {
        TextView tvLoading;

        LoadMoreItem(View itemView) {
            super(itemView);
            tvLoading = itemView.findViewById(R.id.txtLoadingText);
        }
    }
}
