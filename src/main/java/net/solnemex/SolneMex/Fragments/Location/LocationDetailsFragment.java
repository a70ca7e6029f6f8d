/*
 * Shows one location's podcasts with its image, name and total size, and drives bulk download,
 * cancel and removal of those podcasts. onAttach starts a billing checkout; onCreateView restores
 * saved fields and binds the views; onResume either resumes download progress or fetches likes,
 * registers the receiver for download-service broadcasts and checks purchases to reveal the
 * download box. fetchPodcastsList rebuilds the adapter from the repository and is re-run after
 * likes arrive, on each service broadcast, and after cancel or removal. One shared action field,
 * read by the button setup, click handlers and receiver, decides what the single button does.
 */
package net.solnemex.SolneMex.Fragments.Location;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Adapters.PodcastsAdapter;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Events.Location.LikesWereFetched;
import net.solnemex.SolneMex.Events.Podcast.RequestToggleLikeEvent;
import net.solnemex.SolneMex.Events.Podcast.ToggleLikeEvent;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Services.FileDownloadService;
import net.solnemex.SolneMex.Services.WasteBurner;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.LocationNetworkManager;
import net.solnemex.SolneMex.Utils.Network.PodcastNetworkManager;
import net.solnemex.SolneMex.Utils.Network.UserNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.IntentStarter;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Purchases;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.UiCheckout;

/**
 * Callers assign location and the flag fields after newInstance and before the view is created,
 * because onCreateView reads location at once unless saved state supplies it.
 */
public class LocationDetailsFragment extends Fragment {

    /**
     * Lets the checkout library launch purchase flows through the fragment, so their results
     * return to this fragment's onActivityResult, which hands them back to the checkout.
     */
    private static class IAPIntentStarter implements IntentStarter {

        @Nonnull
        private final Fragment mFragment;

        IAPIntentStarter(@Nonnull Fragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void startForResult(@Nonnull IntentSender intentSender, int requestCode, @Nonnull Intent fillInIntent) throws IntentSender.SendIntentException {
            // Zero flag masks, zero extra flags and no options bundle, so the fill-in intent is
            // applied exactly as the library gives it.
            mFragment.startIntentSenderForResult(intentSender, requestCode, fillInIntent, 0, 0, 0, null);
        }
    }

    private ImageView imgBannerContainer;
    /**
     * Must be non-null by onCreateView; it is saved in onSaveInstanceState and read back on
     * recreation.
     */
    public Location location;
    private TextView txtLocationSize;
    private RecyclerView podcastsRecyclerView;
    private PodcastsAdapter podcastsAdapter;
    private LinearLayoutManager recyclerViewLayoutManager;
    private ImageView downloadDeleteAllButton;
    /**
     * isSocial and skipSocialCheck are passed unchanged to each repository query for this
     * location, so the list, the size, the download set and the removal all select the same
     * podcasts.
     */
    public Boolean isSocial = false;
    public Boolean skipSocialCheck = false;
    /**
     * When true, fetchPodcastsList looks up the social podcast count and shows the banner if it is
     * above zero.
     */
    public Boolean displayAvailableSocialPodcasts = false;
    /**
     * Library mode: only library podcasts are listed, the button only deletes, and an empty list
     * navigates back.
     */
    public Boolean libraryConstrain = false;
    /**
     * Backs the current adapter; like requests index into it by adapter position, so it is always
     * replaced together with the adapter.
     */
    private List<Podcast> podcastsList;
    private TextView txtSocialPodcastsAvailableCount;
    private LinearLayout availableSocialPodcastsLayout;
    private NestedScrollView locationDetailsMainScrollView;
    private ProgressBar fetchLikesLoadingIndicator;

    /**
     * Button modes: ACTION_DOWNLOAD asks to download, ACTION_DOWNLOADING cancels, and any other
     * value falls to the remove-downloads branch of the click handler.
     */
    private final int ACTION_DOWNLOAD = 0;
    private final int ACTION_DOWNLOADING = 1;
    private final int ACTION_DELETE = 3;

    private int action = ACTION_DOWNLOAD;

    /**
     * Byte total used as the progress denominator; it is mirrored in preferences so a recreated
     * fragment can keep showing the same run's percentage.
     */
    int totalDownloadableSize = 0;

    /**
     * Set by the cancel tap so the later "done" broadcast does not report a completed download.
     */
    private Boolean userHitCancel = false;

    /**
     * False until the first LikesWereFetched event; while false, onResume shows the spinner and
     * waits for that event instead of building the list itself.
     */
    private Boolean likesWereFetched = false;

    /**
     * Returns a bare fragment; location and flags must be set on it afterwards.
     */
    public static LocationDetailsFragment newInstance() {
        return new LocationDetailsFragment();
    }

    public LocationDetailsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which adds the home shortcut.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_details, container, false);

        Support.notifyBugsnag("LocationDetailsFragment", "LocationDetailsFragment loaded");

        ImageView locationImage = view.findViewById(R.id.locationImage);
        txtLocationSize = view.findViewById(R.id.txtLocationSize);
        podcastsRecyclerView = view.findViewById(R.id.podcastsRecyclerView);
        downloadDeleteAllButton = view.findViewById(R.id.locationDetailsDownloadDeleteAll);
        TextView txtLocationName = view.findViewById(R.id.txtLocationName);
        txtSocialPodcastsAvailableCount = view.findViewById(R.id.txtSocialPodcastsAvailableCount);
        availableSocialPodcastsLayout = view.findViewById(R.id.availableSocialPodcastsLayout);
        locationDetailsMainScrollView = view.findViewById(R.id.locationDetailsMainScrollView);
        fetchLikesLoadingIndicator = view.findViewById(R.id.fetchLikesLoadingIndicator);
        imgBannerContainer = view.findViewById(R.id.imgBannerContainer);
        downloadBoxLayout = view.findViewById(R.id.downloadBoxLayout);

        // Restores what onSaveInstanceState stored; without it location would be null after
        // recreation and the image load below would throw.
        if (savedInstanceState != null) {
            location = savedInstanceState.getParcelable("location");
            isSocial = savedInstanceState.getBoolean("isSocial");
            skipSocialCheck = savedInstanceState.getBoolean("skipSocialCheck");
            displayAvailableSocialPodcasts = savedInstanceState.getBoolean("displayAvailableSocialPodcasts");
            libraryConstrain = savedInstanceState.getBoolean("libraryConstrain");
            locationDetailsMainScrollView.scrollTo(0, 0);
        }

        // Loads the image center-cropped at 800x450, with a thumbnail at one tenth of that size
        // shown while the full image loads.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .override(800, 450);

        Glide.with(this).load(location.getImageUrl()).apply(options).thumbnail(0.1f).into(locationImage);
        txtLocationName.setText(location.getName());
        txtLocationName.setSelected(true); // Set focus for animating
        // Shows the summed size of the location's podcasts until a download replaces it with a
        // percentage.
        txtLocationSize.setText(calculateLocationSize());

        podcastsRecyclerView.setHasFixedSize(true);
        // The list sits inside the NestedScrollView, so it scrolls with the page instead of on its
        // own.
        podcastsRecyclerView.setNestedScrollingEnabled(false);
        recyclerViewLayoutManager = new LinearLayoutManager(this.getContext());
        recyclerViewLayoutManager.setOrientation(RecyclerView.VERTICAL);
        podcastsRecyclerView.setLayoutManager(recyclerViewLayoutManager);

        // Picks the button behaviour early; fetchPodcastsList sets it up again once the list is
        // loaded.
        if (!libraryConstrain) {
            setupDownloadDeleteButton();
        } else {
            setupDeleteButton();
        }

        return view;
    }

    /**
     * Created in onAttach and stopped in onDestroy; verifyPurchaseStatus queues the history loader
     * on it.
     */
    private UiCheckout mCheckout;
    /**
     * Written by verifyPurchaseStatus before the history loader is queued, and read by the
     * loader's onSuccess.
     */
    private String cityPurchaseSKU = "";

    /**
     * Only made visible by displayDownloadButton; nothing in this fragment hides it again.
     */
    private LinearLayout downloadBoxLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The context is cast to Activity, so the fragment must be attached to an activity.
        MainApplication application = MainApplication.get((Activity) context);

        Billing billing = application.getBilling();
        // start opens the billing connection; listeners passed to whenReady later run once it is
        // ready.
        mCheckout = Checkout.forUi(new IAPIntentStarter(this), this, billing);
        mCheckout.start();
    }

    /**
     * Two steps: onReady asks whether purchase history is supported for in-app products, and on
     * success asks for the whole history with this object as listener, which lands in
     * onSuccess(Purchases).
     */
    private class PurchaseHistoryLoader extends Checkout.EmptyListener implements RequestListener<Purchases> {

        @Override
        public void onReady(@Nonnull final BillingRequests requests) {
            requests.isGetPurchaseHistorySupported("inapp", new EmptyRequestListener<Object>() {
                @Override
                public void onSuccess(@Nonnull Object result) {
                    // No continuation token is given, so the history request is not tied to an
                    // earlier page.
                    requests.getWholePurchaseHistory("inapp", null, PurchaseHistoryLoader.this);
                }
            });
        }

        @Override
        public void onSuccess(@Nonnull Purchases result) {
            // The city SKU is checked first; a purchased city shows the box without looking at the
            // subscription at all.
            Purchase cityPurchase = result.getPurchaseInState(cityPurchaseSKU, Purchase.State.PURCHASED);
            Purchase subscriptionPurchase = result.getPurchaseInState("sku_solnemex_subscription_full", Purchase.State.PURCHASED);

            if (cityPurchase != null || subscriptionPurchase != null) {
                // if user purchased the city or has an active subscription, display download button
                if (cityPurchase != null && cityPurchase.state == Purchase.State.PURCHASED) {
                    displayDownloadButton();
                    return;
                }

                if (subscriptionPurchase != null && subscriptionPurchase.state == Purchase.State.PURCHASED) {
                    // A purchased subscription still has to pass Support.isSubscriptionStillValid
                    // with its order id and token; if it fails, nothing is shown.
                    boolean isSubscriptionStillValid = Support.isSubscriptionStillValid(subscriptionPurchase.orderId, subscriptionPurchase.token);
                    if (isSubscriptionStillValid) {
                        displayDownloadButton();
                    }
                }
            }
        }

        /**
         * Errors are ignored, so the download box keeps its current visibility.
         */
        @Override
        public void onError(int response, @Nonnull Exception e) {
        }
    }

    /**
     * A free city shows the download box at once. A missing city or a paid one goes through the
     * purchase history; for example, city id 12 gives the SKU "sku_solnemex_city_12".
     */
    private void verifyPurchaseStatus() {
        // Runs on every onResume, so a purchase made while away from the screen is picked up on
        // return.
        CityRepository cityRepository = new CityRepository();
        City city = cityRepository.findCity(location.getCityId());

        if (city != null && city.isFree()) {
            displayDownloadButton();
        } else {
            cityPurchaseSKU = "sku_solnemex_city_" + String.valueOf(location.getCityId());

            // load purchase information for the current user, so user can download podcast(s)
            mCheckout.whenReady(new PurchaseHistoryLoader());
        }
    }

    private void displayDownloadButton() {
        downloadBoxLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Queries the podcasts for the current mode, swaps in a new adapter, re-runs the button setup
     * because download state may have changed, then updates the social podcast banner.
     */
    private void fetchPodcastsList() {
        PodcastRepository podcastRepository = new PodcastRepository();

        if (!libraryConstrain) {
            podcastsList = podcastRepository.getAllPodcastsByLocation(location.getId(), isSocial, skipSocialCheck);
        } else {
            podcastsList = podcastRepository.getAllPodcastsByLocationForLibrary(location.getId());
        }

        // The adapter is built from the list just loaded, so rows and like positions follow it.
        podcastsAdapter = new PodcastsAdapter(podcastsList, libraryConstrain, Glide.with(this));

        // In library mode an empty list means nothing is left to show, so the screen navigates
        // back; the adapter is still attached below.
        if (podcastsList.size() == 0 && libraryConstrain) {
            Support.triggerBackNavigation();
        }

        podcastsRecyclerView.setAdapter(podcastsAdapter);
        podcastsAdapter.notifyDataSetChanged();

        if (!libraryConstrain) {
            setupDownloadDeleteButton();
        } else {
            setupDeleteButton();
        }

        // Check if there are social podcasts to display
        try {
            // Count 1 shows the singular string; a count of 3 formats the plural string with 3.
            // The layout is only ever made visible here, and any exception from the count lookup
            // leaves the banner as it was.
            if (displayAvailableSocialPodcasts) {
                long count = !libraryConstrain ?
                        podcastRepository.getSocialPodcastsCountByLocation(location.getId()) :
                        podcastRepository.getSocialPodcastsCountByLocationForLibrary(location.getId());

                if (count > 0) {
                    availableSocialPodcastsLayout.setVisibility(View.VISIBLE);
                    if (count == 1) {
                        txtSocialPodcastsAvailableCount.setText(getString(R.string.social_podcasts_available_singular));
                    } else {
                        txtSocialPodcastsAvailableCount.setText(String.format(getString(R.string.social_podcasts_available_plural), count));
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sums each podcast's size parsed as an integer and skips sizes that do not parse; for
     * example, sizes "1048576", "abc" and "524288" give 1572864 bytes, formatted with the SI flag
     * set. It always uses the non-library query, in library mode too.
     */
    private String calculateLocationSize() {
        int totalSize = 0;

        PodcastRepository podcastRepository = new PodcastRepository();
        List<Podcast> podcastList = podcastRepository.getAllPodcastsByLocation(location.getId(), isSocial, skipSocialCheck);

        for (Podcast podcast : podcastList) {
            try {
                totalSize += Integer.valueOf(podcast.getPodcastSize());
            } catch (Exception ex) {
                // unknown size
            }
        }

        return Support.humanReadableByteCount(totalSize, true);
    }

    /**
     * Marks the location's podcasts for download, fixes the progress total, starts the download
     * service and turns the button into a cancel button.
     */
    private void startDownload() {
        Support.notifyBugsnag("LocationDetailsFragment", "startDownload()");
        Support.notifyEventToFirebase("download_start");
        // Cleared so that completion of this run is reported, even if an earlier run was
        // cancelled.
        userHitCancel = false;

        List<Integer> downloadList = new ArrayList<Integer>();
        downloadList.add(location.getId());

        PodcastRepository podcastRepository = new PodcastRepository();
        // Status 1 marks the location's podcasts for download; the cancel path sets status 0 for
        // all podcasts.
        podcastRepository.setPodcastDownloadStatusForSet(downloadList, 1, isSocial, skipSocialCheck);

        // A nonzero stored total belongs to a run already in progress and is kept so the
        // percentage stays relative to that whole run; otherwise the total is computed from the
        // location and stored. The receiver resets it to 0 on error or completion.
        if (PreferencesManager.getInstance().getTotalDownloadableSize() == 0) {
            totalDownloadableSize = podcastRepository.getTotalSizeFromLocationSet(downloadList, true, isSocial, skipSocialCheck);
            PreferencesManager.getInstance().setTotalDownloadableSize(totalDownloadableSize);
        } else {
            totalDownloadableSize = PreferencesManager.getInstance().getTotalDownloadableSize();
        }

        Intent intent = new Intent(this.getContext(), FileDownloadService.class);
        this.getActivity().startService(intent);
        // Shown until the first progress broadcast arrives.
        txtLocationSize.setText("0.00%");
        action = ACTION_DOWNLOADING;
        setupDownloadDeleteButton();
    }

    /**
     * Chooses visibility and icon from the stored download state and the service state, then binds
     * a click handler that acts on the action value at click time.
     */
    private void setupDownloadDeleteButton() {
        PodcastRepository podcastRepository = new PodcastRepository();
        Boolean allDownloaded = podcastRepository.allPodcastsDownloadedForLocation(location.getId(), isSocial, skipSocialCheck);
        // A download counts as running only when both the Support flag and the service's running
        // flag are set.
        Boolean isDownloading = Support.isDownloading() && FileDownloadService.isRunning;

        if (isDownloading) {
            action = ACTION_DOWNLOADING;
        }

        // Hidden when everything is downloaded and nothing is running; the click handler is still
        // bound.
        if (allDownloaded && !isDownloading) {

            downloadDeleteAllButton.setVisibility(View.GONE);

        } else {

            downloadDeleteAllButton.setVisibility(View.VISIBLE);

            // Not running with action ACTION_DOWNLOAD keeps the download icon and ACTION_DOWNLOAD;
            // when running, action was already forced to ACTION_DOWNLOADING above, so the close
            // icon is chosen.
            if (action != ACTION_DOWNLOADING) {
                downloadDeleteAllButton.setImageResource(R.drawable.ic_location_details_download);
                if (isDownloading) {
                    action = ACTION_DOWNLOADING;
                    downloadDeleteAllButton.setImageResource(R.drawable.ic_close_red);
                } else {
                    action = ACTION_DOWNLOAD;
                }
            } else {
                downloadDeleteAllButton.setImageResource(R.drawable.ic_close_red);
            }

        }

        downloadDeleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action == ACTION_DOWNLOAD) {

                    // Stops before the dialog when there is no connection, so no download is
                    // started offline.
                    if (!Support.isConnected()) {
                        Support.notifyBugsnag("User", "tap on download button but connection missing");
                        Toast.makeText(getContext(), getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                        return;
                    }

                    Support.notifyBugsnag("User", "tap on download button");
                    // Alert dialog for download all
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.download_all_podcast_details_title))
                            .setPositiveButton(getString(R.string.download_accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Support.notifyBugsnag("User", "agree to download everything");

                                    startDownload();
                                }
                            })
                            .setNegativeButton(getString(R.string.download_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else if (action == ACTION_DOWNLOADING) {

                    Support.notifyBugsnag("User", "tap on cancel download button");
                    Support.notifyEventToFirebase("download_cancel");

                    // Cancel sets status 0 for every podcast, not only this location's, then
                    // returns the button to download mode and reloads; the service is not stopped
                    // here, and the flag keeps the later "done" broadcast from reporting
                    // completion.
                    userHitCancel = true;
                    PodcastRepository podcastRepository = new PodcastRepository();
                    podcastRepository.setPodcastDownloadStatusForAll(0);

                    action = ACTION_DOWNLOAD;
                    fetchPodcastsList();
                } else {
                    // Reached for any action other than download or downloading.
                    Support.notifyBugsnag("User", "tap on remove downloads button");

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.remove_all_podcasts_title))
                            .setMessage(getString(R.string.remove_all_podcasts_message))
                            .setPositiveButton(getString(R.string.remove_all_podcasts_accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Support.notifyBugsnag("User", "agree to remove everything");
                                    Support.notifyEventToFirebase("download_delete");

                                    UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
                                    // Local records are removed first; the deletion notice is then
                                    // sent for the location's podcasts as the repository lists
                                    // them after that removal, and the WasteBurner service is
                                    // started before the list reloads.
                                    userDownloadRepository.removePodcastsForLocation(location.getId(), isSocial, skipSocialCheck);

                                    UserNetworkManager userNetworkManager = new UserNetworkManager();
                                    PodcastRepository podcastRepository = new PodcastRepository();
                                    List<Podcast> podcastList = podcastRepository.getAllPodcastsByLocation(location.getId(), isSocial, skipSocialCheck);
                                    userNetworkManager.notifyPodcastsDeletion(podcastList);

                                    Intent intent = new Intent(getContext(), WasteBurner.class);
                                    getActivity().startService(intent);
                                    Toast.makeText(getContext(), getString(R.string.files_deleted), Toast.LENGTH_LONG).show();

                                    action = ACTION_DOWNLOAD;
                                    fetchPodcastsList();

                                }
                            })
                            .setNegativeButton(getString(R.string.remove_all_podcasts_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
    }

    /**
     * Library-mode button: it only sets the icon and the removal handler and never changes
     * visibility.
     */
    private void setupDeleteButton() {
        downloadDeleteAllButton.setImageResource(R.drawable.ic_delete_all);
        downloadDeleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Support.notifyBugsnag("User", "tap on remove downloads button");

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.remove_all_podcasts_title))
                        .setMessage(getString(R.string.remove_all_podcasts_message))
                        .setPositiveButton(getString(R.string.remove_all_podcasts_accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Support.notifyBugsnag("User", "agree to remove everything");
                                Support.notifyEventToFirebase("download_delete");

                                PodcastRepository podcastRepository = new PodcastRepository();
                                // The list is read before the removal, so the server is told about
                                // the podcasts as they were before deletion.
                                List<Podcast> podcastList = podcastRepository.getAllPodcastsByLocationForLibrary(location.getId());

                                UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
                                // Takes only the location id, without the social flags the other
                                // removal path passes.
                                userDownloadRepository.removePodcastsForLocationBlind(location.getId());

                                UserNetworkManager userNetworkManager = new UserNetworkManager();
                                userNetworkManager.notifyPodcastsDeletion(podcastList);

                                Intent intent = new Intent(getContext(), WasteBurner.class);
                                getActivity().startService(intent);
                                Toast.makeText(getContext(), getString(R.string.files_deleted), Toast.LENGTH_LONG).show();

                                action = ACTION_DOWNLOAD;
                                fetchPodcastsList();

                            }
                        })
                        .setNegativeButton(getString(R.string.remove_all_podcasts_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quick_home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.mnuHomeShortcut) {
            // Clears the fragment stack; the item is still passed on to super afterwards.
            Support.triggerClearFragmentsStack();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered in onResume and unregistered in onPause, so download updates are handled only
     * while the screen is resumed. A nonzero "result" means an error; otherwise "bytes" carries
     * progress and "message" may be "done".
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();

            if (data != null) {
                int result = data.getInt("result");

                String message = "error";
                try {
                    // Falls back to "error" when the message is missing, so only an explicit
                    // "done" counts as completion.
                    message = data.getString("message", "error");
                } catch (Exception e) {

                }

                if (result != 0) {

                    Support.notifyBugsnag("LocationDetailsFragment", "FileDownloadService notified an error, refresh view");
                    Support.notifyEventToFirebase("download_error");

                    // The stored total is reset so the next startDownload computes a fresh one.
                    PreferencesManager.getInstance().setTotalDownloadableSize(0);
                    action = ACTION_DOWNLOAD;
                    txtLocationSize.setText(calculateLocationSize());
                    fetchPodcastsList();

                    Toast.makeText(getContext(), getString(R.string.download_error), Toast.LENGTH_LONG).show();

                } else {
                    try {
                        // For example, 5000000 bytes of a 20000000 total gives 25.00%; values
                        // above 100 are capped. With a total of 0 and positive bytes the result is
                        // Infinity, and the text is left unchanged.
                        double progress = Double.valueOf(data.getInt("bytes")) / Double.valueOf(totalDownloadableSize) * 100;
                        progress = (progress > 100) ? 100 : progress;

                        if (!String.valueOf(progress).equals("Infinity")) {
                            txtLocationSize.setText(String.format("%.2f", progress) + "%");
                        }
                    } catch (Exception e) {
                        txtLocationSize.setText("...");
                    }

                    // Reloaded on every progress broadcast so each row's download state follows
                    // the service.
                    fetchPodcastsList();

                    // On "done" the size text returns to the location size and the stored total
                    // resets; after a cancel, the completion event and toast are skipped.
                    if (message.equals("done")) {
                        Support.notifyBugsnag("LocationDetailsFragment", "FileDownloadService completed, refresh view");
                        if (!userHitCancel) {
                            Support.notifyEventToFirebase("download_complete");
                        }

                        txtLocationSize.setText(calculateLocationSize());
                        PreferencesManager.getInstance().setTotalDownloadableSize(0);
                        if (!userHitCancel) {
                            Toast.makeText(getContext(), getString(R.string.download_all_complete), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Guards against registering twice, since EventBus rejects a second registration of the
        // same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Support.notifyBugsnag("LocationDetailsFragment", "onResume()");
        Support.notifyScreenToFirebase("location_details");
        Support.notifyTUNEContentView("Location details", location.getName());

        // While a download runs, the likes fetch is skipped and the stored total is reloaded so
        // the percentages continue from the same base.
        if (Support.isDownloading() && FileDownloadService.isRunning) {
            fetchLikesLoadingIndicator.setVisibility(View.GONE);
            action = ACTION_DOWNLOADING;

            if (PreferencesManager.getInstance().getTotalDownloadableSize() != 0) {
                totalDownloadableSize = PreferencesManager.getInstance().getTotalDownloadableSize();
            }
        } else {
            // Online, the first visit shows the spinner and leaves building the list to the
            // LikesWereFetched event; later visits build it at once and still refetch likes.
            // Offline, the list is built straight away.
            if (Support.isConnected()) {
                if (!likesWereFetched) {
                    fetchLikesLoadingIndicator.setVisibility(View.VISIBLE);
                } else {
                    this.fetchPodcastsList();
                }
                LocationNetworkManager locationNetworkManager = new LocationNetworkManager();
                locationNetworkManager.fetchLikesForLocation(location.getId());
            } else {
                fetchLikesLoadingIndicator.setVisibility(View.GONE);
                this.fetchPodcastsList();
            }
        }

        if (Support.isConnected()) {
            LocationNetworkManager locationNetworkManager = new LocationNetworkManager();
            locationNetworkManager.notifyLocationView(location.getId());
        }

        // The action string must match what the download service broadcasts, or no progress
        // arrives.
        this.getActivity().registerReceiver(receiver, new IntentFilter("net.solnemex.SolneMex.service.receiver"));

        verifyPurchaseStatus();

        // display banners
        Advertiser advertiser = Advertiser.with(imgBannerContainer);
        // Loads the banner for this screen into the banner view.
        advertiser.init("view_location_details");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws.
        this.getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onStop() {
        // Pairs with the register call in onStart, so the like events stop once the fragment is
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clears Glide's shared memory cache, not only this fragment's images.
        Glide.get(this.getContext()).clearMemory();

        if (mCheckout != null) {
            mCheckout.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read back in onCreateView.
        outState.putParcelable("location", location);
        outState.putBoolean("isSocial", isSocial);
        outState.putBoolean("skipSocialCheck", skipSocialCheck);
        outState.putBoolean("displayAvailableSocialPodcasts", displayAvailableSocialPodcasts);
        outState.putBoolean("libraryConstrain", libraryConstrain);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCheckout != null) {
            // Purchase flows started through IAPIntentStarter return here and must reach the
            // checkout to complete.
            mCheckout.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void onLikesWereFetchedEvent(LikesWereFetched event) {
        // The event may arrive off the UI thread, so view work is posted to it; when the fragment
        // is detached the event is dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!likesWereFetched) {
                        fetchLikesLoadingIndicator.setVisibility(View.GONE);
                        likesWereFetched = true;
                    }
                    fetchPodcastsList();
                }
            });
        }
    }

    @Subscribe
    public void onRequestToggleLikeEvent(RequestToggleLikeEvent event) {
        // The position comes from the adapter, which was built from podcastsList, so it indexes
        // the same podcast.
        Podcast podcast = podcastsList.get(event.getPosition());
        PodcastNetworkManager podcastNetworkManager = new PodcastNetworkManager();
        podcastNetworkManager.toggleLike(podcast.getId(), event.getLiked());
    }

    @Subscribe
    public void onToggleLikeEvent(ToggleLikeEvent event) {
        Boolean status = event.getStatus();
        // On failure the adapter is reattached so the rows redraw from podcastsList and drop the
        // like state shown optimistically; success needs no action.
        if (!status) {
            Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            podcastsRecyclerView.setAdapter(podcastsAdapter);
            podcastsAdapter.notifyDataSetChanged();
        }
    }
}
