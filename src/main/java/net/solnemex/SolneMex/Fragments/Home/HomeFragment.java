/*
 * Shows the home screen: a looping news pager, six shortcut buttons and a promo banner image. On
 * view creation it either starts a network news fetch or fills the pager from the local
 * repository. Fetched news arrive later as a NewsWereFetched event on the EventBus, which is
 * registered in onStart and unregistered in onStop, and the pager is then rebuilt on the main
 * thread through a static Handler. Most button taps go through navigateToFragment, which may show
 * an interstitial dialog first. A banner click event opens a promotion dialog.
 */
package net.solnemex.SolneMex.Fragments.Home;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.balysv.materialripple.MaterialRippleLayout;
import com.rey.material.app.Dialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.solnemex.SolneMex.Adapters.NewsPageAdapter;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.Fragments.GfStudioInterstitialImageDialog;
import net.solnemex.SolneMex.Advertising.GfStudioInterstitialDelegateInterface;
import net.solnemex.SolneMex.Advertising.Models.Banner;
import net.solnemex.SolneMex.Events.Advertising.BannerWasClickedEvent;
import net.solnemex.SolneMex.Events.Application.NewsWereFetched;
import net.solnemex.SolneMex.Fragments.AroundMe.AroundMeFragment;
import net.solnemex.SolneMex.Fragments.Game.GamePickerFragment;
import net.solnemex.SolneMex.Fragments.Library.LibraryPickerFragment;
import net.solnemex.SolneMex.Fragments.Location.LocationPickerFragment;
import net.solnemex.SolneMex.Fragments.Social.SocialFragment;
import net.solnemex.SolneMex.Models.News;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.NewsRepository;
import net.solnemex.SolneMex.Utils.Application.CivitatisHelper;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Sharer;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;
import net.solnemex.SolneMex.Utils.Network.ApplicationNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeFragment extends Fragment {

    /**
     * Static and bound to the main looper, so it holds no fragment reference itself; the runnables
     * posted to it reach the fragment only weakly through WeakRunnable.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Backing list for the pager. Each data source assigns a new list rather than mutating the old
     * one, and setupNewsPager reads whatever list is current.
     */
    private ArrayList<News> news = null;
    private LoopingViewPager viewPager;
    private NewsPageAdapter newsPageAdapter = null;
    private ProgressBar newsPreloader;
    private ImageView imgBannerContainer;

    /**
     * Set on the first tap that navigates, so a second quick tap cannot start a second navigation;
     * onResume clears it when the screen comes back.
     */
    private Boolean clickedOnSomething = false;
    /**
     * Becomes true once a fetch event with a non-null list has arrived; it lives on the fragment,
     * so it survives a view being recreated on the same instance.
     */
    private Boolean newsFetched = false;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        this.setHasOptionsMenu(true);
        Support.notifyBugsnag("HomeFragment", "HomeFragment loaded");

        // Find activity buttons
        LinearLayout btnFindPodcasts = view.findViewById(R.id.btnFindPodcasts);
        LinearLayout btnPlayGame = view.findViewById(R.id.btnPlayGame);
        LinearLayout btnFindTicket = view.findViewById(R.id.btnFindTicket);
        LinearLayout btnAroundMe = view.findViewById(R.id.btnAroundMe);
        LinearLayout btnSocial = view.findViewById(R.id.btnSocial);
        LinearLayout btnLibrary = view.findViewById(R.id.btnLibrary);

        // Preparing pager
        viewPager = view.findViewById(R.id.homeFragmentViewPager);
        newsPreloader = view.findViewById(R.id.newsPreloader);

        imgBannerContainer = view.findViewById(R.id.imgBannerContainer);

        // News manager
        if (Support.isConnected() && newsFetched == false) {
            ApplicationNetworkManager appNetworkManager = new ApplicationNetworkManager();
            appNetworkManager.fetchNews();
        }
        else {
            NewsRepository newsRepository = new NewsRepository();
            news = new ArrayList<>();
            news.addAll(newsRepository.getAllNews(LocaleHelper.getLanguage(getContext())));

            // Online after a previous fetch: the cached list is loaded, but the pager is only
            // built when the new fetch's event arrives.
            if (Support.isConnected()) {
                ApplicationNetworkManager appNetworkManager = new ApplicationNetworkManager();
                appNetworkManager.fetchNews();
            }
            else if (news == null || news.size() == 0) {
                news = new ArrayList<>();
                // Adding a ghost news object to be read if no connection
                news.add(new News(0, "", "", "", "", 0, 1, "", "", 0));
                setupNewsPager();
            }
            else {
                setupNewsPager();
            }
        }

        // OnClick listener for allowing pickup activity:
        // Play Podcasts
        btnFindPodcasts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Support.notifyBugsnag("User", "tap on 'find podcasts'");
                if (!clickedOnSomething) {
                    clickedOnSomething = true;
                    navigateToFragment(new LocationPickerFragment(), "LocationPickerFragment");
                }
            }
        });

        // Play Game
        btnPlayGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Support.notifyBugsnag("User", "tap on 'play game'");
                if (!clickedOnSomething) {
                    clickedOnSomething = true;
                    navigateToFragment(new GamePickerFragment(), "GamePickerFragment");
                }
            }
        });

        // Find a Ticket
        btnFindTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Support.notifyBugsnag("User", "tap on 'find ticket'");
                // This button does not set clickedOnSomething, so each tap opens the browser
                // unless another button has already been tapped.
                if (!clickedOnSomething) {
                    CivitatisHelper.openCivitatisOnBrowser();
                }
            }
        });

        // Find things that are around the user
        btnAroundMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Support.notifyBugsnag("User", "tap on 'around me'");
                if (!clickedOnSomething) {
                    clickedOnSomething = true;
                    navigateToFragment(new AroundMeFragment(), "AroundMeFragment");
                }
            }
        });

        // Social page
        btnSocial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Support.notifyBugsnag("User", "tap on 'social'");
                if (!clickedOnSomething) {
                    clickedOnSomething = true;
                    navigateToFragment(new SocialFragment(), "SocialFragment");
                }
            }
        });

        // My downloads
        btnLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Support.notifyBugsnag("User", "tap on 'my downloads'");
                if (!clickedOnSomething) {
                    clickedOnSomething = true;
                    navigateToFragment(new LibraryPickerFragment(), "LibraryPickerFragment");
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, so a start without a matching
        // stop would fail without this check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Support.notifyScreenToFirebase("home");
        Support.notifyTUNEContentView("Home", null);
        // Re-enables the buttons when the user returns to this screen.
        clickedOnSomething = false;
        // Relies on imgBannerContainer having been found in onCreateView, which runs before
        // onResume.
        Advertiser advertiser = Advertiser.with(imgBannerContainer);
        advertiser.initPromo("view_home");
    }

    // Adds the share button to the menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; every other item falls through to default handling.
        if (item.getItemId() != R.id.shareMenuButton) {
            return super.onOptionsItemSelected(item);
        }
        else {
            // show the share picker
            Sharer.presentSharePicker();
            return true;
        }
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart. A news event posted while the fragment is
        // stopped is not received, so the pager keeps its earlier content.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void navigateToFragment(final Fragment fr, final String tag) {
        // When an interstitial is available, navigation happens only in the dialog's onDismiss
        // callback. If there is no activity, the dialog is not shown and no navigation occurs.
        if (Advertiser.hasInterstitial()) {
            // Open the interstitial dialog and then the intended fragment
            GfStudioInterstitialImageDialog dialog = GfStudioInterstitialImageDialog.newInstance(new GfStudioInterstitialDelegateInterface() {
                @Override
                public void onDismiss() {
                    // Navigate to inserted fragment on dismiss
                    Support.triggerNavigationEvent(fr, true, tag);
                }
            });
            // Set after newInstance and before show, so the dialog has its content when it
            // appears.
            dialog.interstitial = Advertiser.getInterstitial();
            if (getActivity() != null) {
                dialog.show(getActivity().getSupportFragmentManager(), "GfStudioInterstitialImage");
            }
        }
        else {
            // Proceed to the inserted fragment
            Support.triggerNavigationEvent(fr, true, tag);
        }
    }

    /**
     * Wraps each given layout in a ripple effect with the fixed colour, 20% alpha and hover
     * enabled.
     */
    private void applyRippleEffect(LinearLayout... lls) {
        for (LinearLayout ll : lls) {
            MaterialRippleLayout.on(ll)
                    .rippleColor(Color.parseColor("#d00405"))
                    .rippleAlpha(0.2f)
                    .rippleHover(true)
                    .create();
        }
    }

    /**
     * Builds a fresh adapter over the current news list and swaps the preloader for the pager. It
     * touches views, so it must run on the main thread after onCreateView has found them: either
     * directly from onCreateView or through WeakRunnable.
     */
    private void setupNewsPager() {
        newsPageAdapter = new NewsPageAdapter(MainApplication.getContext(), news, true);
        newsPageAdapter.notifyDataSetChanged();
        viewPager.setAdapter(newsPageAdapter);

        newsPreloader.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * EventBus's default thread mode delivers on the poster's thread, which is why the pager
     * update is posted to the main-thread Handler.
     */
    @Subscribe
    public void onNewsWereFetchedEvent(NewsWereFetched event) {
        if (event == null) {
            return;
        }

        if (event.getNews() != null) {
            newsFetched = true;

            news = new ArrayList<>();
            for (News n : event.getNews()) {
                // Keeps only active items that have a non-empty image URL. For example, from three
                // items, one inactive and one with an empty URL, a single page remains. If every
                // item is filtered out, the list stays empty, and unlike the null case no
                // placeholder is added.
                if (n.getIsActive() == 1 && !n.getImageUrl().equals("")) {
                    news.add(n);
                }
            }
        }
        else {
            news = new ArrayList<>();
            // Adding a ghost news object when no news were received
            news.add(new News(0, "", "", "", "", 0, 1, "", "", 0));
        }

        // Only a weak reference is queued, so a fragment that is gone before the post runs is
        // skipped.
        mHandler.post(new WeakRunnable(this));
    }

    @Subscribe
    public void onBannerWasClickedEvent(final BannerWasClickedEvent event) {
        // The event is dropped when the fragment has no activity, because the dialog needs a
        // context and the UI thread.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Banner banner = event.getBanner();
                    if (banner != null) {
                        // Built on the UI thread. The close image dismisses it, and
                        // cancelable(true) also lets it be cancelled.
                        final Dialog dialog = new Dialog(getContext());
                        dialog.contentView(R.layout.home_promotion_dialog)
                                .layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                .cancelable(true);

                        ImageView imgCloseButton = dialog.findViewById(R.id.imgCloseButton);
                        TextView txtText = dialog.findViewById(R.id.txtPromotionDialogText);
                        txtText.setText(banner.getDescription());
                        imgCloseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Runnable for the static Handler. If the fragment has already been collected when it runs, it
     * does nothing.
     */
    private static final class WeakRunnable implements Runnable {

        private final WeakReference<HomeFragment> parentFragment;

        protected WeakRunnable(HomeFragment parentFragmentInstance) {
            parentFragment = new WeakReference<>(parentFragmentInstance);
        }

        @Override
        public void run() {
            HomeFragment parentFragmentInstance = parentFragment.get();
            if (parentFragmentInstance != null) {
                parentFragmentInstance.setupNewsPager();
            }
        }
    }
}
