/*
 * Shows the signed-in user's own posts as an endlessly scrolling list, fetching one page at a time
 * through SocialNetworkManager and rendering them with UserSocialGalleryAdapter. Requests go out
 * from fetchFeed, but results come back only as EventBus events, which are received between
 * onStart and onStop. A successful PostsWereFetchedEvent merges the page into the shared posts
 * list, replaces the page state in dataPaginator, and rebuilds the RecyclerView while keeping the
 * scroll position. The Paginate library drives further pages through onLoadMore, isLoading and
 * hasLoadedAllItems. Deleting a post, or a refresh flag found in onResume, clears the list, resets
 * to page 1 and reloads from scratch.
 */
package net.solnemex.SolneMex.Fragments.Social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.paginate.Paginate;
import com.paginate.recycler.LoadingListItemCreator;
import com.paginate.recycler.LoadingListItemSpanLookup;

import java.util.ArrayList;
import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Adapters.UserSocialGalleryAdapter;
import net.solnemex.SolneMex.Events.Social.PostWasDeletedEvent;
import net.solnemex.SolneMex.Events.Social.PostsWereFetchedEvent;
import net.solnemex.SolneMex.Libraries.Boast;
import net.solnemex.SolneMex.Models.Paginator;
import net.solnemex.SolneMex.Models.Post;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.SocialNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements Paginate.Callbacks so the Paginate instance bound in setupRecyclerView can ask this
 * fragment for more pages and check whether it is still loading or has run out of data.
 */
public class UserSocialGalleryFragment extends Fragment implements Paginate.Callbacks
    {
        // UI references.
        private TextView txtFeedError;
        private ProgressBar loadingFeedProgressBar;

        private RecyclerView thumbnailsRecyclerView;
        private UserSocialGalleryAdapter socialThumbnailsAdapter;
        private LinearLayoutManager recyclerViewLayoutManager;

        private SocialNetworkManager socialNetworkManager;

        private Paginate recyclerViewPaginator;
        /**
         * Reported to Paginate through isLoading; it is set in onLoadMore and cleared once a
         * successful fetch event has been handled, so Paginate does not request a second page
         * while one is in flight.
         */
        private Boolean isLoadingMoreData = false;
        /**
         * Becomes true the first time buildPostsList ends with a non-empty list; onResume uses it
         * to choose between a first load and a refresh of existing data.
         */
        private Boolean hasLoadedSomeData = false;

        /**
         * Accumulates posts across every fetched page and is created lazily in buildPostsList; the
         * same list object is handed to the adapter constructor, and refreshes clear it in place.
         */
        private List<Post> posts;
        /**
         * Holds the current and last page numbers; each successful fetch event replaces it with
         * the paginator carried by the event.
         */
        private Paginator dataPaginator;

        public UserSocialGalleryFragment() {}

        public static UserSocialGalleryFragment newInstance()
            {
                return new UserSocialGalleryFragment();
            }

        @Override
        public void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                // Without this, onCreateOptionsMenu below is never called, so the home shortcut
                // would not appear.
                setHasOptionsMenu(true);
            }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            {
                // Inflate the layout for this fragment
                final View fragmentView = inflater.inflate(R.layout.fragment_user_social_gallery, container, false);

                // Initialize UI references.
                txtFeedError = fragmentView.findViewById(R.id.txtFeedError);
                thumbnailsRecyclerView = fragmentView.findViewById(R.id.thumbnailsRecyclerView);
                loadingFeedProgressBar = fragmentView.findViewById(R.id.loadingFeedProgressBar);

                // Initialize Social Network Manager
                socialNetworkManager = new SocialNetworkManager();

                // Keeps the existing paginator when the view is recreated on the same fragment
                // instance, so the page counter survives.
                if (dataPaginator == null)
                    {
                        dataPaginator = new Paginator();
                    }

                // Initialize the Paginate instance.
                initializePaginator();

                return fragmentView;
            }

        /**
         * Drops any bound Paginate so it stops calling onLoadMore against the old adapter, then
         * requests the current page. Paginate is bound again only in setupRecyclerView, once
         * results arrive.
         */
        private void initializePaginator()
            {
                // Initialize the Recycler View Paginator.
                if (recyclerViewPaginator != null)
                    {
                        recyclerViewPaginator.unbind();
                    }

                if (Support.isConnected())
                    {
                        // Nothing is returned here; the list changes only when a
                        // PostsWereFetchedEvent reaches onPostsWereFetchedEvent.
                        fetchFeed(dataPaginator.getCurrentPage());
                    }
                else
                    {
                        // isVisible true with noFeed false shows the "unable to load" text and
                        // hides the list.
                        toggleFeedErrorVisibility(true, false);
                    }
            }

        Boolean alreadyNotifiedToFirebase = false;

        /**
         * Asks the manager for the given page number; the caller decides whether that is the
         * current page or the next one.
         */
        private void fetchFeed(int pageNumber)
            {
                socialNetworkManager.fetchUserPosts(pageNumber);

                if (!alreadyNotifiedToFirebase)
                    {
                        alreadyNotifiedToFirebase = true;
                    }
            }

        /**
         * Merges a fetched page into posts, skipping entries that contains() reports as already
         * present. For example, posts [A, B] plus a page [B, C] becomes [A, B, C]. A null page,
         * which is what the failure path passes, adds nothing and only re-evaluates what is
         * already held.
         */
        private void buildPostsList(List<Post> postList)
            {
                if (posts == null)
                    {
                        posts = new ArrayList<>();
                    }

                if (postList != null)
                    {
                        for (Post post : postList)
                            {
                                if (!posts.contains(post))
                                    {
                                        posts.add(post);
                                    }
                            }
                    }

                // An empty list after merging means the user has no posts, so the empty-feed text
                // is shown instead of the load-error text.
                if (posts.size() == 0)
                    {
                        toggleFeedErrorVisibility(true, true);
                    }
                else
                    {
                        toggleFeedErrorVisibility(false, false);
                        hasLoadedSomeData = true;
                    }

                // Runs in every case, so the spinner disappears after both success and failure.
                toggleProgressBarVisibility(false);
            }

        private void toggleFeedErrorVisibility(final Boolean isVisible, final Boolean noFeed)
            {
                // EventBus subscribers run by default on the thread that posted the event, and
                // this method is reached from those handlers, so view changes are posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                            {
                                // The text depends only on noFeed and the visibility only on
                                // isVisible; the error text and the list are never shown together.
                                txtFeedError.setText((noFeed) ? getString(R.string.social_empty_feed) : getString(R.string.social_unable_to_load_feed));
                                txtFeedError.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
                                thumbnailsRecyclerView.setVisibility((isVisible) ? View.GONE : View.VISIBLE);
                            }
                    });
            }

        private void toggleProgressBarVisibility(final Boolean isVisible)
            {
                // Like the error toggle, this is posted to the UI thread; the spinner and the list
                // take turns being visible.
                getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                            {
                                loadingFeedProgressBar.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
                                thumbnailsRecyclerView.setVisibility((isVisible) ? View.GONE : View.VISIBLE);
                            }
                    });
            }

        /**
         * Rebuilds the list after data changes. The first call installs the animator and layout
         * manager and drops any adapter, so a fresh one is created. Later calls reuse the adapter
         * and bind Paginate again.
         */
        private void setupRecyclerView()
            {
                // Setup the layout and items size and cache for better performance, this operations do not depend of our dataset being modified.
                if (thumbnailsRecyclerView.getLayoutManager() == null)
                    {
                        thumbnailsRecyclerView.setItemAnimator(new DefaultItemAnimator());
                        recyclerViewLayoutManager = new LinearLayoutManager(MainApplication.getContext());
                        thumbnailsRecyclerView.setLayoutManager(recyclerViewLayoutManager);
                        // Nulling the adapter here sends the first call into the else branch
                        // below, so a new adapter and Paginate binding are created.
                        socialThumbnailsAdapter = null;
                    }

                // Since we are using the Paginate library to improve the ListView behaviour we need to manage differently the swap of the adapter.
                if (socialThumbnailsAdapter != null && thumbnailsRecyclerView.getAdapter() != null)
                    {
                        // Paginate is rebuilt only if one already existed, because callers unbind
                        // it before coming here and it must be bound again to keep loading pages.
                        if (recyclerViewPaginator != null)
                            {
                                recyclerViewPaginator.unbind();
                                // The loading row is requested with a span size of 3; with the
                                // LinearLayoutManager set above, each row takes the full width
                                // anyway.
                                recyclerViewPaginator = Paginate.with(thumbnailsRecyclerView, this)
                                                                .addLoadingListItem(true)
                                                                .setLoadingListItemCreator(new CustomLoadingListItemCreator())
                                                                .setLoadingListItemSpanSizeLookup(new LoadingListItemSpanLookup()
                                                                    {
                                                                        @Override
                                                                        public int getSpanSize()
                                                                            {
                                                                                return 3;
                                                                            }
                                                                    })
                                                                .build();
                            }

                        // Passing false keeps the existing item views instead of recycling them,
                        // so the visible thumbnails do not flicker.
                        thumbnailsRecyclerView.swapAdapter(socialThumbnailsAdapter, false);
                    }
                else
                    {
                        // The adapter gets the shared posts list, which buildPostsList has already
                        // created before any path reaches here.
                        socialThumbnailsAdapter = new UserSocialGalleryAdapter(posts, Glide.with(this));
                        thumbnailsRecyclerView.setAdapter(socialThumbnailsAdapter);

                        // Enable Pagination Library Behaviour.
                        recyclerViewPaginator = Paginate.with(thumbnailsRecyclerView, this)
                                                        .addLoadingListItem(true)
                                                        .setLoadingListItemCreator(new CustomLoadingListItemCreator())
                                                        .setLoadingListItemSpanSizeLookup(new LoadingListItemSpanLookup()
                                                            {
                                                                @Override
                                                                public int getSpanSize()
                                                                    {
                                                                        return 3;
                                                                    }
                                                            })
                                                        .build();

                        // Forces a full rebind after the fresh adapter and Paginate wrapper are in
                        // place.
                        socialThumbnailsAdapter.notifyDataSetChanged();
                    }
            }

        /**
         * Remembers the first visible row, rebuilds the list, then scrolls back to it. For
         * example, if row 12 was at the top, it is placed at the top again with offset 0, so only
         * the partial scroll within that row is lost.
         */
        private void updateRecyclerViewKeepingScrollPosition()
            {
                if (recyclerViewLayoutManager != null)
                    {
                        // Store previous scroll position.
                        int previousScrollPosition = recyclerViewLayoutManager.findFirstVisibleItemPosition();

                        // Update RecyclerView.
                        setupRecyclerView();

                        // Update scroll position.
                        recyclerViewLayoutManager.scrollToPositionWithOffset(previousScrollPosition, 0);
                    }
                else
                    {
                        // On the very first build there is no layout manager yet and no position
                        // to keep.
                        setupRecyclerView();
                    }
            }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
            {
                inflater.inflate(R.menu.quick_home_menu, menu);
                super.onCreateOptionsMenu(menu, inflater);
            }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
            {
                switch (item.getItemId())
                    {
                        // Clears the fragment stack through the static MainActivity reference. The
                        // superclass result is still returned, so the selection is not reported as
                        // consumed here.
                        case R.id.mnuHomeShortcut:
                            MainActivity.mainActivity.clearFragmentsStack();
                            break;
                    }

                return super.onOptionsItemSelected(item);
            }

        @Override
        public void onStart()
            {
                super.onStart();

                // EventBus throws if the same subscriber registers twice, so the check guards
                // against repeated onStart calls.
                if (!EventBus.getDefault().isRegistered(this))
                    {
                        EventBus.getDefault().register(this);
                    }
            }

        @Override
        public void onResume()
            {
                super.onResume();

                // Three cases: offline with nothing loaded shows the error; online with nothing
                // loaded starts the first fetch; online with data either refreshes or tops up the
                // current list.
                if (!Support.isConnected() && !hasLoadedSomeData)
                    {
                        toggleFeedErrorVisibility(true, false);
                    }
                else if (Support.isConnected())
                    {
                        // First time the fragment was opened?
                        if (!hasLoadedSomeData)
                            {
                                // Yes, we have no data yet...
                                initializePaginator();
                            }
                        else
                            {
                                // We already have some data, do we need to update our gallery: the user deleted one (or more) of his posts or updated them recently?
                                Boolean shouldRefreshGalleryDueToPostUpdate = PreferencesManager.getInstance().pullShouldRefreshGalleryDueToPostUpdate();
                                // Refreshing empties posts and resets the page to 1. It also nulls
                                // the adapter so setupRecyclerView builds a new one once page 1
                                // arrives.
                                if (shouldRefreshGalleryDueToPostUpdate)
                                    {
                                        // Yes, we need to refresh. We let the user load again his gallery.

                                        // Clean the previous list of posts (if any).
                                        if (posts != null)
                                            {
                                                posts.clear();
                                            }

                                        // Reset the pagination data.
                                        dataPaginator.setCurrentPage(1);

                                        // And finally clear the old adapter so we can recreate it.
                                        socialThumbnailsAdapter = null;
                                        initializePaginator();
                                    }
                                else
                                    {
                                        // No, we already have some data and haven't modified it.
                                        // - Check if we have to fetch more data to load.
                                        int lastCompletelyVisibleItem = recyclerViewLayoutManager.findLastCompletelyVisibleItemPosition();

                                        // let plus 1 as my last item is the loading indicator
                                        if (lastCompletelyVisibleItem + 1 == posts.size())
                                            {
                                                // The page is requested as current + 1 without
                                                // incrementing here, because the paginator arriving
                                                // with the fetch event replaces dataPaginator.
                                                if (dataPaginator.getCurrentPage() < dataPaginator.getLastPage())
                                                    {
                                                        // We do! Then fetch the next results, and add them to our current list (if any) using scrolling.
                                                        fetchFeed(dataPaginator.getCurrentPage() + 1);
                                                    }
                                            }

                                        // - Rebind the paginator so we can load more data when we get there.
                                        if (recyclerViewPaginator != null)
                                            {
                                                // Unbinding first lets setupRecyclerView, reached
                                                // through updateRecyclerViewKeepingScrollPosition,
                                                // bind a fresh Paginate to the current adapter.
                                                recyclerViewPaginator.unbind();
                                                updateRecyclerViewKeepingScrollPosition();
                                            }
                                    }
                            }
                    }
            }

        @Override
        public void onStop()
            {
                // After this, fetch and delete events are no longer delivered to this fragment
                // until onStart registers it again.
                EventBus.getDefault().unregister(this);

                super.onStop();
            }

        @Override
        public void onDestroy()
            {
                super.onDestroy();

                // Drops the page state and network manager; onCreateView creates new ones if a
                // view is built again.
                dataPaginator = null;
                socialNetworkManager = null;
            }

        /* From this point onwards are the methods for the List View Pagination Library. */

        @Override
        public void onLoadMore()
            {
                // Paginate calls this when the user nears the end of the list, isLoading is false
                // and hasLoadedAllItems is false. Offline, the loading row is switched off.
                // Online, the page is advanced and fetched; for example, page 2 becomes 3 and page
                // 3 is requested.
                if (!Support.isConnected())
                    {
                        recyclerViewPaginator.setHasMoreDataToLoad(false);
                    }
                else
                    {
                        isLoadingMoreData = true;

                        // Update the page counter.
                        dataPaginator.incrementCurrentPage();

                        alreadyNotifiedToFirebase = false;

                        // Next page.
                        fetchFeed(dataPaginator.getCurrentPage());
                    }
            }

        /**
         * Polled by Paginate before each onLoadMore; it stays true from the request until a
         * successful fetch event clears it.
         */
        @Override
        public synchronized boolean isLoading()
            {
                return isLoadingMoreData;
            }

        @Override
        public boolean hasLoadedAllItems()
            {
                // Stops pagination once the current page equals the last page, for example page 3
                // of 3. The failure path sets both to 1, which also ends loading.
                return dataPaginator.getCurrentPage() == dataPaginator.getLastPage();
            }

        /* From this point onwards, we have our Custom Loading List Item Creator code. */

        private class CustomLoadingListItemCreator implements LoadingListItemCreator
        {

            public CustomLoadingListItemCreator()
                {
                }

            /**
             * Inflates the loading row shown at the bottom while Paginate waits, and wraps it in
             * SocialFragment's LoadMoreItem holder.
             */
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
                {
                    return new SocialFragment.LoadMoreItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_loading_list_item, parent, false));
                }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
                {
                    ((SocialFragment.LoadMoreItem) holder).tvLoading.setText(String.format(getString(R.string.social_loading_more_data_hint), socialThumbnailsAdapter.getItemCount()));
                }
        }

        /**
         * Holds the loading row's text view, looked up once when the holder is created.
         */
        static class LoadMoreItem extends RecyclerView.ViewHolder
        {
            TextView tvLoading;

            LoadMoreItem(View itemView)
                {
                    super(itemView);

                    tvLoading = itemView.findViewById(R.id.txtLoadingText);
                }
        }

        /* From this point onwards, we have our Event Bus code. */

        @Subscribe
        public void onPostsWereFetchedEvent(PostsWereFetchedEvent postsWereFetchedEvent)
            {
                // On success, stores the returned paginator in MainActivity's static field and
                // here, merges the posts, rebuilds the list on the UI thread and clears the
                // loading flag. On failure, the current list is re-evaluated for the right message
                // and pagination is pinned to 1 of 1.
                if (postsWereFetchedEvent.getStatus())
                    {
                        // MainActivity keeps its own static copy of the latest page state
                        // alongside this fragment's.
                        MainActivity.dataPaginator = postsWereFetchedEvent.getPaginator();
                        dataPaginator = postsWereFetchedEvent.getPaginator();

                        // Build the list of posts (if there are any)...
                        buildPostsList(postsWereFetchedEvent.getPosts());

                        // ... and reset the adapter.
                        getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                    {
                                        updateRecyclerViewKeepingScrollPosition();
                                    }
                            });
                        // Clearing this lets Paginate's isLoading check pass again, so the next
                        // scroll to the end can request another page.
                        isLoadingMoreData = false;
                    }
                else
                    {
                        // With null, buildPostsList keeps existing posts and shows the empty-feed
                        // text only if nothing has been loaded.
                        buildPostsList(null);
                        dataPaginator.setCurrentPage(1);
                        dataPaginator.setLastPage(1);
                    }
            }

        @Subscribe
        public void onPostWasDeletedEvent(final PostWasDeletedEvent postWasDeletedEvent)
            {
                // The whole handler runs on the UI thread because it shows a toast and, on
                // success, resets the list.
                getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                            {
                                // A successful deletion reloads the gallery from page 1 rather
                                // than removing the single item locally.
                                if (postWasDeletedEvent.getStatus())
                                    {
                                        Boast.makeText(MainApplication.getContext(), getString(R.string.delete_post_confirmation_message), Toast.LENGTH_LONG).show();

                                        // Notify the preference manager that we should once again hit the server.
                                        PreferencesManager.getInstance().setShouldRefreshGalleryDueToPostDeletion(true);

                                        // Clean the previous list of posts (if any).
                                        if (posts != null)
                                            {
                                                posts.clear();
                                            }

                                        // Reset the pagination data.
                                        dataPaginator.setCurrentPage(1);

                                        // And finally clear the old adapter so we can recreate it.
                                        socialThumbnailsAdapter = null;

                                        // Finally, reload the content.
                                        initializePaginator();
                                    }
                                else
                                    {
                                        // On failure only a generic error toast is shown; the list
                                        // and page state stay as they were.
                                        Boast.makeText(MainApplication.getContext(), getString(R.string.generic_error_message), Toast.LENGTH_LONG).show();
                                    }
                            }
                    });
            }
    }
