/*
 * Shows one city's locations as a scrolling list, with ad banners placed after the locations they
 * belong to, plus controls to sort, open the social and partners screens, unlock the city, or
 * download all of its content. On each resume the fragment either requests the city's locations
 * from the network or builds the list from local repositories; the fetched-locations event
 * triggers a smart-banner request, and that callback rebuilds the list through
 * calculateAvailableLocations. A Checkout purchase-history query decides whether the unlock button
 * or the download button is shown. Downloads run in FileDownloadService, which reports progress
 * through a broadcast that this fragment turns into a percentage of a cached total size. The
 * shared fields action, locations, adapterItems and the two social flags tie these paths together,
 * so any of them can change what the next rebuild shows.
 */
package net.solnemex.SolneMex.Fragments.Location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Activities.PurchaseCityActivity;
import net.solnemex.SolneMex.Adapters.Locations.LocationsAdapter;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.AdvertiserCallbackInterface;
import net.solnemex.SolneMex.Advertising.Events.TrackerIdWasFetchedEvent;
import net.solnemex.SolneMex.Advertising.Fragments.GfStudioInterstitialImageDialog;
import net.solnemex.SolneMex.Advertising.GfStudioInterstitialDelegateInterface;
import net.solnemex.SolneMex.Advertising.Models.Banner;
import net.solnemex.SolneMex.Advertising.Models.SmartBanner;
import net.solnemex.SolneMex.Advertising.Networking.AdvertisingNetworkManager;
import net.solnemex.SolneMex.Events.City.CityLocationsWereFetched;
import net.solnemex.SolneMex.Events.Partners.PartnersForCityWereFetchedEvent;
import net.solnemex.SolneMex.Fragments.Partners.PartnersFragment;
import net.solnemex.SolneMex.Fragments.Social.SocialFragment;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.LocationItem;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Services.FileDownloadService;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;
import net.solnemex.SolneMex.Utils.Network.ApplicationNetworkManager;
import net.solnemex.SolneMex.Utils.Network.CityNetworkManager;
import net.solnemex.SolneMex.Utils.Application.Settings;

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
 * Lifecycle order matters: onAttach creates and starts the billing checkout, onCreateView wires
 * the views, onStart registers for EventBus events, onResume registers the download receiver and
 * starts loading, and the reverse steps run in onPause, onStop and onDestroy.
 */
public class LocationsFragment extends Fragment {

    /**
     * Must be assigned by the caller before the view is created, because newInstance leaves it
     * null; after recreation it is restored from the saved state, and if it is still null the
     * fragment removes itself from the back stack.
     */
    public City city;

    /**
     * Null until the first calculateAvailableLocations call; a null or empty list shows the empty
     * label and makes the download button refuse to start.
     */
    private List<Location> locations;

    private LinearLayoutManager recyclerViewLayoutManager;

    private LocationsAdapter locationsAdapter;
    /**
     * Filled only by the advertiser callback, so a list built before that callback contains
     * locations without any banner rows.
     */
    private List<SmartBanner> smartBanners;
    /**
     * Flat list whose index equals the adapter position: each location row is followed by its
     * banner rows; the attach listener and the tracker event both look rows up by that position.
     */
    private List<LocationItem> adapterItems;

    /**
     * Set once the locations event arrives; later resumes skip the network request and rebuild
     * from local data.
     */
    private Boolean locationDetailsAlreadyFetched = false;
    /**
     * Together with skipSocialFlag this is passed to every repository query; only this flag is
     * saved across recreation, skipSocialFlag returns to true.
     */
    public Boolean isSocialFlag = false;
    /**
     * The sort dialog sets these as follows: "all" sets skip to true and keeps isSocialFlag, "pro"
     * sets skip false and social false, "social" sets skip false and social true.
     */
    public Boolean skipSocialFlag = true;

    private TextView lblEmptyLibrary;
    private ProgressBar locationsFragmentProgressBar;
    private RecyclerView locationsRecyclerView;

    private final int ACTION_DOWNLOAD = 0;
    private final int ACTION_DOWNLOADING = 1;
    /**
     * Two-state switch for the download button: ACTION_DOWNLOAD starts a download after
     * confirmation, ACTION_DOWNLOADING makes the same button cancel it.
     */
    private int action = ACTION_DOWNLOAD;

    /**
     * Denominator for the progress percentage; it is cached in PreferencesManager so a fragment
     * resumed during a running download reuses the same total.
     */
    int totalDownloadableSize = 0;
    /**
     * Set when the user cancels, so the "done" broadcast that follows does not log completion or
     * show the completion toast.
     */
    private Boolean userHitCancel = false;

    private LinearLayout unlockLayout;
    private ProgressBar unlockCityProgressBar;
    private TextView txtUnlockCity;
    private ImageView unlockButtonImage;
    private TextView txtPurchaseTimeLeft;

    private LinearLayout partnersLayout;
    private LinearLayout downloadLayout;
    private ImageView downloadButtonImage;
    private TextView txtDownloadProgressLabel;

    /**
     * Ad ids whose impression request is still in flight; prevents a second request when the same
     * banner row reattaches before the reply, and each id is removed when its
     * TrackerIdWasFetchedEvent arrives.
     */
    private ArrayList<Integer> fetchingTrackerIds = new ArrayList<>();
    /**
     * A single player serves every video banner, so only the most recently attached video row
     * plays; it is replaced on each attach and released in onDestroy.
     */
    private SimpleExoPlayer exoPlayer = null;
    private MediaSource videoMediaSource;

    /**
     * Stays false after a failed partners fetch, so the next resume requests the partners again.
     */
    private Boolean didFetchPartners = false;
    /**
     * Remembered separately from the view so a recreated view shows the partners section right
     * away.
     */
    private Boolean shouldDisplayPartnersSection = false;

    private UiCheckout mCheckout;
    /**
     * Built by verifyPurchaseStatus before the history query, then read by PurchaseHistoryLoader
     * when the purchases arrive.
     */
    private String cityPurchaseSKU = "";
    private Purchase subscription;
    /**
     * True only when the city was unlocked through a valid subscription; displayDownloadButton
     * then shows the remaining subscription days.
     */
    private boolean didPurchaseSubscription = false;

    /**
     * Returns a fragment with no city; callers must set the public city field before the fragment
     * is shown.
     */
    public static LocationsFragment newInstance() {
        return new LocationsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host context is an Activity. The checkout is started here and stopped in
        // onDestroy; IAPIntentStarter makes billing screens report back to this fragment's
        // onActivityResult.
        Billing billing = MainApplication.get(((Activity) context)).getBilling();
        mCheckout = Checkout.forUi(new IAPIntentStarter(this), this, billing);
        mCheckout.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_locations, container, false);

        Support.notifyBugsnag("LocationsFragment", "LocationsFragment loaded");

        TextView cityNameText = view.findViewById(R.id.txtCityName);
        lblEmptyLibrary = view.findViewById(R.id.lblEmptyLibrary);
        locationsFragmentProgressBar = view.findViewById(R.id.locationsFragmentProgressBar);
        locationsRecyclerView = view.findViewById(R.id.libraryFragmentRecyclerView);

        // The same view is looked up again here; both lookups give the same reference.
        lblEmptyLibrary = view.findViewById(R.id.lblEmptyLibrary);
        LinearLayout sortPodcastsLayout = view.findViewById(R.id.sortPodcastsLayout);
        LinearLayout socialLayout = view.findViewById(R.id.socialLayout);
        partnersLayout = view.findViewById(R.id.partnersLayout);
        downloadLayout = view.findViewById(R.id.downloadLayout);
        downloadButtonImage = view.findViewById(R.id.downloadButtonImage);
        txtDownloadProgressLabel = view.findViewById(R.id.txtDownloadProgressLabel);

        unlockLayout = view.findViewById(R.id.unlockLayout);
        unlockCityProgressBar = view.findViewById(R.id.unlockCityProgressBar);
        txtUnlockCity = view.findViewById(R.id.txtUnlockCity);
        unlockButtonImage = view.findViewById(R.id.unlockButtonImage);
        txtPurchaseTimeLeft = view.findViewById(R.id.txtPurchaseTimeLeft);

        // Restores the city and the social filter after recreation; skipSocialFlag is not saved
        // and returns to its default of true.
        if (savedInstanceState != null) {
            city = savedInstanceState.getParcelable("city");
            isSocialFlag = savedInstanceState.getBoolean("isSocialFlag");
        }

        // Without a city nothing can be shown, so a bare view is returned and the back-stack
        // cleanup is posted 500 ms later, letting onCreateView finish first.
        if (city == null) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Support.triggerCleanupBackstack();
                }
            }, 500);

            return view;
        }

        cityNameText.setText(city.getName());
        cityNameText.setSelected(true);

        // Uses the remembered flag because the partners event may have arrived before this view
        // was created.
        partnersLayout.setVisibility(shouldDisplayPartnersSection ? View.VISIBLE : View.INVISIBLE);

        locationsRecyclerView.setHasFixedSize(true);
        locationsRecyclerView.setNestedScrollingEnabled(false);

        recyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        locationsRecyclerView.setLayoutManager(recyclerViewLayoutManager);

        // Every choice shows the spinner and rebuilds the list with new filter flags; the default
        // branch behaves like "all".
        sortPodcastsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.location_order_by_label));
                String[] options = new String[]{getString(R.string.location_order_by_all), getString(R.string.location_order_by_pro), getString(R.string.location_order_by_social)};
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0:
                                setProgressBarVisibility(true);
                                skipSocialFlag = true;
                                calculateAvailableLocations();
                                break;
                            case 1:
                                setProgressBarVisibility(true);
                                skipSocialFlag = false;
                                isSocialFlag = false;
                                calculateAvailableLocations();
                                break;
                            case 2:
                                setProgressBarVisibility(true);
                                skipSocialFlag = false;
                                isSocialFlag = true;
                                calculateAvailableLocations();
                                break;
                            default:
                                setProgressBarVisibility(true);
                                skipSocialFlag = true;
                                calculateAvailableLocations();
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });

        // When an interstitial is available it is shown first and the social screen opens only
        // from its onDismiss callback; otherwise the social screen opens at once.
        socialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Advertiser.hasInterstitial()) {

                    GfStudioInterstitialImageDialog gfStudioInterstitialImageDialog =
                            GfStudioInterstitialImageDialog.newInstance(new GfStudioInterstitialDelegateInterface() {
                                @Override
                                public void onDismiss() {
                                    loadSocialFragment();
                                }
                            });
                    gfStudioInterstitialImageDialog.interstitial = Advertiser.getInterstitial();
                    gfStudioInterstitialImageDialog.show(getActivity().getSupportFragmentManager(), "GfStudioInterstitialImage");

                } else {
                    loadSocialFragment();
                }
            }
        });

        partnersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes only the city id; PartnersFragment loads its own data.
                PartnersFragment partnersFragment = PartnersFragment.newInstance(city.getId());
                Support.triggerNavigationEvent(partnersFragment, true, "PartnersFragment");
            }
        });

        // Tells row types apart by which view id a row contains: image banners request a tracker
        // id, video banners get a playing player. getChildAdapterPosition can return -1 for a row
        // not yet bound; adapterItems.get then throws and the catch skips that row.
        locationsRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {

                ImageView smartBannerImage = view.findViewById(R.id.locationItemSmartBannerImage);

                if (smartBannerImage != null) {
                    int position = locationsRecyclerView.getChildAdapterPosition(view);

                    try {
                        LocationItem visibleItem = adapterItems.get(position);
                        SmartBanner smartBanner = visibleItem.getSmartBanner();

                        // A tracker id of zero or less means none has been fetched yet;
                        // fetchTrackerIdFor ignores ids already in flight.
                        if (smartBanner != null && smartBanner.getTrackerId() <= 0 ) {
                            fetchTrackerIdFor(smartBanner.getId());
                        }

                    } catch (Exception e) {}

                } else {

                    PlayerView playerView = view.findViewById(R.id.player_view);

                    if (playerView != null) {
                        int position = locationsRecyclerView.getChildAdapterPosition(view);

                        try {
                            LocationItem visibleItem = adapterItems.get(position);
                            SmartBanner smartBanner = visibleItem.getSmartBanner();

                            if (smartBanner != null) {

                                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                                DefaultDataSourceFactory dataSourceFactory =
                                        new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "SolneMex"), bandwidthMeter);
                                ExtractorMediaSource.Factory extractorsFactory = new ExtractorMediaSource.Factory(dataSourceFactory);

                                // The banner's video string is parsed as a URI and wrapped in an
                                // extractor source, with a data source that sends an app-specific
                                // user agent.
                                videoMediaSource = extractorsFactory.createMediaSource(Uri.parse(smartBanner.getVideo()));

                                // The previous player is released before a new one replaces it, so
                                // only one player holds decoder resources at a time.
                                if (exoPlayer != null) {
                                    exoPlayer.release();
                                }

                                exoPlayer = getExoPlayer();
                                exoPlayer.prepare(videoMediaSource);
                                exoPlayer.setPlayWhenReady(true);

                                playerView.setPlayer(exoPlayer);
                            }

                        } catch (Exception e) {}
                    }
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

                PlayerView playerView = view.findViewById(R.id.player_view);

                if (playerView != null) {
                    if (exoPlayer != null) {
                        exoPlayer.stop();
                    }

                    if (videoMediaSource != null) {
                        videoMediaSource.releaseSource();
                    }
                }
            }
        });

        return view;
    }

    /**
     * A free city goes straight to the download button; otherwise the SKU is built from the city
     * id, for example id 12 gives "sku_solnemex_city_12", and the history query runs once the
     * checkout is ready.
     */
    private void verifyPurchaseStatus() {

        if (city.isFree()) {
            displayDownloadButton();
        }
        else {
            cityPurchaseSKU = "sku_solnemex_city_" + String.valueOf(city.getId());
            mCheckout.whenReady(new PurchaseHistoryLoader());
        }
    }

    /**
     * Serves as both the checkout-ready listener and the request listener: onReady first checks
     * that in-app purchase history is supported, and only then asks for the whole history, which
     * is delivered to onSuccess or onError below.
     */
    private class PurchaseHistoryLoader extends Checkout.EmptyListener implements RequestListener<Purchases> {

        @Override
        public void onReady(@Nonnull final BillingRequests requests) {
            requests.isGetPurchaseHistorySupported("inapp", new EmptyRequestListener<Object>() {
                @Override
                public void onSuccess(@Nonnull Object result) {
                    requests.getWholePurchaseHistory("inapp", null, PurchaseHistoryLoader.this);
                }
            });
        }

        @Override
        public void onSuccess(@Nonnull Purchases result) {
            // Decision, checked in order: no city purchase and no subscription shows unlock; a
            // purchased city shows download; a purchased subscription that Support reports as
            // valid shows download and records the subscription; anything else, such as an expired
            // subscription, shows unlock.
            Purchase isPurchasedInState = result.getPurchaseInState(cityPurchaseSKU, Purchase.State.PURCHASED);
            subscription = result.getPurchaseInState("sku_solnemex_subscription_full", Purchase.State.PURCHASED);

            if (isPurchasedInState == null && subscription == null) {
                // city is not purchased
                displayUnlockButton();
            }
            else if (isPurchasedInState != null && isPurchasedInState.state == Purchase.State.PURCHASED) {
                // city is purchased
                displayDownloadButton();
            } else if (subscription != null && subscription.state == Purchase.State.PURCHASED && Support.isSubscriptionStillValid(subscription.orderId, subscription.token)) {
                // subscription is active
                didPurchaseSubscription = true;
                displayDownloadButton();
            }
            else {
                // subscription is not valid
                displayUnlockButton();
            }
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            // Any billing error falls back to the locked state.
            displayUnlockButton();
        }
    }

    /**
     * Swaps the spinner for the unlock text and hides the download control. The click listener is
     * attached only once, on the first call, and opens the purchase screen with the city as a
     * Parcelable extra; when the user comes back, onResume checks the purchase status again.
     */
    private void displayUnlockButton() {

        try {
            unlockCityProgressBar.setVisibility(View.GONE);
            txtUnlockCity.setVisibility(View.VISIBLE);
            unlockButtonImage.setVisibility(View.VISIBLE);
            txtPurchaseTimeLeft.setVisibility(View.GONE);

            downloadLayout.setVisibility(View.GONE);

            if (!unlockLayout.hasOnClickListeners()) {

                unlockLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent i = new Intent(getContext(), PurchaseCityActivity.class);
                        i.putExtra("city", (Parcelable) city);
                        startActivity(i);
                    }
                });
            }

        } catch (Exception e) {}
    }

    /**
     * Hides the unlock control and shows the download control; the remaining-days label appears
     * only for a paid city unlocked through a subscription, for example after the subscription
     * branch set didPurchaseSubscription.
     */
    private void displayDownloadButton() {

        try {
            unlockCityProgressBar.setVisibility(View.GONE);
            unlockLayout.setVisibility(View.GONE);

            if (!city.isFree() && didPurchaseSubscription) {
                txtPurchaseTimeLeft.setText(getString(R.string.purchase_time_left, Support.getSubscriptionRemainingDays(subscription)));
                txtPurchaseTimeLeft.setVisibility(View.VISIBLE);
            }

            downloadLayout.setVisibility(View.VISIBLE);

        } catch (Exception e) {}
    }

    /**
     * Builds a new player with adaptive track selection; each caller owns the result and must
     * release it.
     */
    private SimpleExoPlayer getExoPlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        return ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
    }

    /**
     * Hands the city id and name to the social screen through its public fields and pushes it onto
     * the back stack.
     */
    private void loadSocialFragment() {
        SocialFragment socialFragment = new SocialFragment();
        socialFragment.cityId = city.getId();
        socialFragment.cityName = city.getName();
        Support.triggerNavigationEvent(socialFragment, true, "SocialFragment");
    }

    /**
     * Lets the billing library launch its purchase screens from this fragment, so their results
     * reach this fragment's onActivityResult rather than only the activity's.
     */
    private static class IAPIntentStarter implements IntentStarter {

        @Nonnull
        private final Fragment mFragment;

        IAPIntentStarter(@Nonnull Fragment fragment) {
            this.mFragment = fragment;
        }

        @Override
        public void startForResult(@Nonnull IntentSender intentSender, int requestCode, @Nonnull Intent fillInIntent) throws IntentSender.SendIntentException {
            // The zero flag masks, zero extra flags and null options start the intent sender
            // unchanged.
            mFragment.startIntentSenderForResult(intentSender, requestCode, fillInIntent, 0, 0, 0, null);
        }
    }

    /**
     * Showing the spinner hides both the list and the empty label; hiding it shows the list only
     * when locations has entries, otherwise the empty label.
     */
    private void setProgressBarVisibility(Boolean visible) {
        if (visible) {
            locationsFragmentProgressBar.setVisibility(View.VISIBLE);
            locationsRecyclerView.setVisibility(View.GONE);
            lblEmptyLibrary.setVisibility(View.GONE);
        } else {
            locationsFragmentProgressBar.setVisibility(View.GONE);

            if (locations != null && locations.size() > 0) {
                locationsRecyclerView.setVisibility(View.VISIBLE);
                lblEmptyLibrary.setVisibility(View.GONE);
            } else {
                locationsRecyclerView.setVisibility(View.GONE);
                lblEmptyLibrary.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the city's locations from the local repository for the current language and filter
     * flags, then rebuilds the adapter rows. It is also called from event callbacks, which post it
     * to the UI thread first.
     */
    private void calculateAvailableLocations() {
        LocationRepository locationRepository = new LocationRepository();
        locations = locationRepository.getAllLocationsByCity(city.getId(), LocaleHelper.getLanguage(MainApplication.getContext()), isSocialFlag, skipSocialFlag);

        if (locations != null) {

            adapterItems = new ArrayList<>();

            // Interleaving example: locations A and B with banners image-for-A, video-for-A and
            // image-for-C give rows A, image A, video A, B; banners for other locations are
            // ignored, and formats other than "image" or "video" add no row.
            for (Location location : locations) {

                adapterItems.add(new LocationItem(Settings.LOCATION_ITEM_TYPE_LOCATION, location, null, isSocialFlag, skipSocialFlag, 0, 0));

                if (smartBanners != null) {

                    for (SmartBanner smartBanner : smartBanners) {

                        if (smartBanner.getLocationId() == location.getId()) {

                            if (smartBanner.getBannerFormat().equals("image")) {

                                adapterItems.add(new LocationItem(Settings.LOCATION_ITEM_TYPE_SMART_BANNER_IMAGE, null, smartBanner, false, false, 0, 0));

                            } else if (smartBanner.getBannerFormat().equals("video")) {

                                adapterItems.add(new LocationItem(Settings.LOCATION_ITEM_TYPE_SMART_BANNER_VIDEO, null, smartBanner, false, false, 0, 0));
                            }
                        }
                    }
                }
            }

            try {
                // A new adapter is made for each rebuild and swapped in; failures, such as a
                // missing Glide context after detaching, are caught and leave the old adapter in
                // place.
                locationsAdapter = new LocationsAdapter(adapterItems, Glide.with(LocationsFragment.this));
                locationsRecyclerView.swapAdapter(locationsAdapter, false);
                locationsAdapter.notifyDataSetChanged();
            } catch (Exception e) {}
        }

        // Runs even when the repository returned null, so the button and the empty label always
        // reflect the latest query.
        setupDownloadButton();
        setProgressBarVisibility(false);
    }

    /**
     * Picks one of three button states. Fully downloaded and not downloading shows the library
     * icon with the total size; downloading while Support still reports a running download shows
     * the cancel icon; any other case, including a stale downloading state, resets to the start
     * label and ACTION_DOWNLOAD.
     */
    private void setupDownloadButton() {

        if (isFullyDownloaded() && action != ACTION_DOWNLOADING) {

            downloadButtonImage.setImageResource(R.drawable.ic_library);
            calculateCitySize();

        } else if (action == ACTION_DOWNLOADING && Support.isDownloading()) {

            downloadButtonImage.setImageResource(R.drawable.ic_close_red);

        } else {

            downloadButtonImage.setImageResource(R.drawable.ic_library);
            txtDownloadProgressLabel.setText(R.string.location_start_download_label);
            action = ACTION_DOWNLOAD;
        }

        // The listener is added once and reads action at click time, so it follows every later
        // state change without being replaced.
        if (!downloadLayout.hasOnClickListeners()) {

            downloadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: no locations, nothing left to download, no network, and
                    // only then a confirmation dialog that starts the download.
                    if (action == ACTION_DOWNLOAD) {

                        if (locations == null || (locations != null && locations.size() == 0)) {
                            Toast.makeText(getContext(), getString(R.string.location_no_downloadable_files_available), Toast.LENGTH_LONG).show();
                        } else if (isFullyDownloaded()) {
                            Toast.makeText(getContext(), getString(R.string.location_nothing_to_download), Toast.LENGTH_LONG).show();
                        } else if (!Support.isConnected()) {
                            Support.notifyBugsnag("User", "tap on download button but connection missing");
                            Toast.makeText(getContext(), getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                        } else {

                            Support.notifyBugsnag("User", "tap on download button");
                            new androidx.appcompat.app.AlertDialog.Builder(getContext())
                                    .setTitle(getString(R.string.download_all_title))
                                    .setPositiveButton(getString(R.string.download_accept), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Support.notifyBugsnag("User", "agree to download everything");
                                            startDownload();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.download_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // nothing
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    } else if (action == ACTION_DOWNLOADING) {
                        Support.notifyBugsnag("User", "tap on cancel download button");
                        Support.notifyEventToFirebase("download_cancel");
                        userHitCancel = true;
                        PodcastRepository podcastRepository = new PodcastRepository();
                        podcastRepository.setPodcastDownloadStatusForAll(0);
                        action = ACTION_DOWNLOAD;
                        calculateAvailableLocations();
                    }
                }
            });
        }
    }

    /**
     * Returns false for a null list; an empty list returns true because the loop never runs. The
     * loop stops at the first location that still has undownloaded podcasts for the current
     * filter.
     */
    private Boolean isFullyDownloaded() {
        PodcastRepository podcastRepository = new PodcastRepository();

        Boolean fullyDownloaded = true;

        if (locations == null) {
            return false;
        }

        for (Location location : locations) {
            if ( ! podcastRepository.allPodcastsDownloadedForLocation(location.getId(), isSocialFlag, skipSocialFlag)) {
                fullyDownloaded = false;
                break;
            }
        }

        return fullyDownloaded;
    }

    /**
     * Sums the podcast sizes of the city's locations under the current filter and shows the total
     * in human-readable form; with no locations the label keeps the start text instead.
     */
    private void calculateCitySize() {
        if (locations == null || locations.size() == 0) {
            txtDownloadProgressLabel.setText(R.string.location_start_download_label);
            return;
        }

        // Queries the repository again with the language taken from getContext rather than reusing
        // the locations field.
        List<Location> locationsByCity = new LocationRepository().getAllLocationsByCity(city.getId(), LocaleHelper.getLanguage(getContext()), isSocialFlag, skipSocialFlag);
        PodcastRepository podcastRepository = new PodcastRepository();
        List<Integer> locationIdSet = new ArrayList<>();

        for (Location location : locationsByCity) {
            locationIdSet.add(location.getId());
        }

        int totalSize = podcastRepository.getTotalSizeFromLocationSet(locationIdSet, false, isSocialFlag, skipSocialFlag);
        txtDownloadProgressLabel.setText(Support.humanReadableByteCount(totalSize, true));
    }

    /**
     * Marks the city for download with the current filter, fixes the progress denominator, starts
     * the service, then switches the button to cancel mode.
     */
    private void startDownload() {
        Support.notifyBugsnag("LocationsFragment", "startDownload()");
        Support.notifyEventToFirebase("download_start");

        userHitCancel = false;
        PodcastRepository podcastRepository = new PodcastRepository();
        List<Integer> locationIdSet = new ArrayList<>();

        for (Location location : locations) {
            locationIdSet.add(location.getId());
        }

        CityRepository cityRepository = new CityRepository();
        cityRepository.markCityForDownload(city.getId(), isSocialFlag, skipSocialFlag);

        // A non-zero cached total means a download already started, so that total is kept;
        // otherwise the total is computed and stored for later progress and resumes.
        if (PreferencesManager.getInstance().getTotalDownloadableSize() == 0) {
            totalDownloadableSize = podcastRepository.getTotalSizeFromLocationSet(locationIdSet, true, isSocialFlag, skipSocialFlag);
            PreferencesManager.getInstance().setTotalDownloadableSize(totalDownloadableSize);
        } else {
            totalDownloadableSize = PreferencesManager.getInstance().getTotalDownloadableSize();
        }

        Intent intent = new Intent(getContext(), FileDownloadService.class);
        getActivity().startService(intent);

        txtDownloadProgressLabel.setText("0.00%");
        // setupDownloadButton shows the cancel icon only if Support already reports a running
        // download; otherwise it resets the action to ACTION_DOWNLOAD.
        action = ACTION_DOWNLOADING;
        setupDownloadButton();
    }

    /**
     * Sends at most one impression request per ad id at a time; the reply arrives as
     * TrackerIdWasFetchedEvent, which clears the id again.
     */
    private void fetchTrackerIdFor(int adId) {

        if (fetchingTrackerIds.contains(adId)) {
            return;
        }

        fetchingTrackerIds.add(adId);
        new AdvertisingNetworkManager().notifyAdImpression("view_locations", adId);
    }

    /**
     * Registered in onResume and unregistered in onPause, so progress only updates the screen
     * while it is visible. A non-zero "result" is an error: the cached total is cleared, the
     * button returns to start mode and a toast is shown. An intent without extras is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String eventType = "error";

            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                // A missing "result" key reads as 0, so such a broadcast is treated as progress.
                int resultCode = bundle.getInt("result");
                if (resultCode != 0) {
                    Support.notifyBugsnag("LocationsFragment", "FileDownloadService notified an error, refresh view");
                    Support.notifyEventToFirebase("download_error");

                    PreferencesManager.getInstance().setTotalDownloadableSize(0);
                    action = ACTION_DOWNLOAD;
                    calculateAvailableLocations();
                    Toast.makeText(getContext(), getString(R.string.download_error), Toast.LENGTH_LONG).show();
                } else {

                    try {
                        // Without a "message" extra the event type stays "error", which shows
                        // progress but never the completion steps.
                        eventType = bundle.getString("message", "error");
                    } catch (Exception e) {
                    }

                    try {
                        double bytesDownloaded = bundle.getInt("bytes");
                        // Example: 2,500,000 bytes of a 10,000,000-byte total gives 25.00%; values
                        // over 100 are capped at 100, and formatting uses the device's default
                        // locale for the decimal separator.
                        bytesDownloaded = (double) ((bytesDownloaded / (double) totalDownloadableSize) * 100);

                        if (bytesDownloaded > 100) bytesDownloaded = 100;
                        txtDownloadProgressLabel.setText(String.format("%.2f", bytesDownloaded) + "%");
                    } catch (Exception e) {
                        txtDownloadProgressLabel.setText("...");
                    }

                    // On completion the cached total is cleared, the list is rebuilt from local
                    // data and the locations are requested again from the network, which later
                    // triggers a banner refresh; the analytics event and toast are skipped after a
                    // cancel.
                    if (eventType.equals("done")) {

                        Support.notifyBugsnag("LocationsFragment", "FileDownloadService completed, refresh view");

                        if (!userHitCancel) {
                            Support.notifyEventToFirebase("download_complete");
                        }

                        PreferencesManager.getInstance().setTotalDownloadableSize(0);
                        calculateAvailableLocations();

                        CityNetworkManager cityNetworkManager = new CityNetworkManager();
                        cityNetworkManager.fetchCityLocations(city.getId());

                        if (!userHitCancel) {
                            Toast.makeText(getContext(), getString(R.string.download_all_complete), Toast.LENGTH_LONG).show();
                        }
                    }

                }
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the home shortcut menu, whose selection is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.quick_home_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The home shortcut clears the fragment stack; every selection is still passed to the
        // superclass.
        if (menuItem.getItemId() == R.id.mnuHomeShortcut) {
            Support.triggerClearFragmentsStack();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Guarded because the fragment may still be registered when onStart runs again; onStop
        // unregisters it, so events are only delivered between start and stop.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Download progress broadcasts are only received from here until onPause.
        getActivity().registerReceiver(receiver, new IntentFilter("net.solnemex.SolneMex.service.receiver"));

        // Same cleanup as in onCreateView, for a fragment resumed without a city.
        if (city == null) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Support.triggerCleanupBackstack();
                }
            }, 500);

            return;
        }

        Support.notifyBugsnag("LocationsFragment", "onResume()");
        Support.notifyScreenToFirebase("locations");
        Support.notifyTUNEContentView("Locations", this.city.getName());

        // On the first resume, a network fetch is preferred and its result arrives through
        // onCityLocationsWereFetched; offline, or on later resumes, the list is built from local
        // data at once.
        if ( ! locationDetailsAlreadyFetched) {

            // Restores the cancel state only when both the download flag and the service's running
            // flag are set; otherwise the cached total is cleared so a new download recomputes it.
            if (Support.isDownloading() && FileDownloadService.isRunning) {

                action = ACTION_DOWNLOADING;

                if (PreferencesManager.getInstance().getTotalDownloadableSize() != 0) {
                    totalDownloadableSize = PreferencesManager.getInstance().getTotalDownloadableSize();
                }

            } else {
                PreferencesManager.getInstance().setTotalDownloadableSize(0);
            }

            if (Support.isConnected()) {
                setProgressBarVisibility(true);
                CityNetworkManager cityNetworkManager = new CityNetworkManager();
                cityNetworkManager.fetchCityLocations(city.getId());
            } else {
                calculateAvailableLocations();
            }
        } else {

            if (Support.isDownloading() && FileDownloadService.isRunning) {

                action = ACTION_DOWNLOADING;

                if (PreferencesManager.getInstance().getTotalDownloadableSize() != 0) {
                    totalDownloadableSize = PreferencesManager.getInstance().getTotalDownloadableSize();
                }

            } else {
                PreferencesManager.getInstance().setTotalDownloadableSize(0);
            }
            calculateAvailableLocations();
        }

        if (Support.isConnected() && !didFetchPartners) {
            ApplicationNetworkManager applicationNetworkManager = new ApplicationNetworkManager();
            applicationNetworkManager.fetchPartnersForCity(city.getId());
        }

        // Runs on every resume so a purchase made in PurchaseCityActivity is picked up on return.
        verifyPurchaseStatus();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Stops playback and frees the media source when the screen is hidden; the player itself is
     * released only in onDestroy.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        if (exoPlayer != null) {
            exoPlayer.stop();
        }

        if (videoMediaSource != null) {
            videoMediaSource.releaseSource();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clears Glide's memory cache and releases the player and the billing checkout owned by
        // this fragment.
        Glide.get(getContext()).clearMemory();

        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }

        if( mCheckout != null ){
            mCheckout.stop();
        }

        super.onDestroy();
    }

    /**
     * Stores only the city and isSocialFlag; onCreateView reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("city", city);
        outState.putBoolean("isSocialFlag", isSocialFlag);

        super.onSaveInstanceState(outState);
    }

    /**
     * Billing results from screens started by IAPIntentStarter must reach the checkout for the
     * purchase flow to finish.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if( mCheckout != null ){
            mCheckout.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the locations as fetched, then asks the advertiser for this city's banners; the list
     * is rebuilt only in the smart-banner callback, posted to the UI thread because the callback
     * may come from another thread, and skipped when the fragment is detached.
     */
    @Subscribe
    public void onCityLocationsWereFetched(CityLocationsWereFetched event) {
        locationDetailsAlreadyFetched = true;

        Advertiser.with(null).withCallbackDelegate(new AdvertiserCallbackInterface() {
            @Override
            public void onCompletionWithBanner(Banner banner) {
                // noop
            }

            @Override
            public void onCompletionWithSmartBanners(final List<SmartBanner> smartBanners) {

                LocationsFragment.this.smartBanners = smartBanners;

                final Activity activity = getActivity();

                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            calculateAvailableLocations();
                        }
                    });
                }
            }
        }).initWithCity(city.getId());
    }

    /**
     * On success every row holding a banner with the event's ad id gets the tracker id and is
     * redrawn. The id is removed from the in-flight list either way, so a failed fetch can be
     * retried the next time the row attaches.
     */
    @Subscribe
    public void onTrackerIdWasFetchedEvent(TrackerIdWasFetchedEvent event) {
        if (event.getSuccess()) {
            try {
                int position = 0;
                while (position < adapterItems.size()) {
                    LocationItem visibleItem = adapterItems.get(position);
                    SmartBanner smartBanner = visibleItem.getSmartBanner();
                    if (smartBanner != null && smartBanner.getId() == event.getAdId()) {
                        smartBanner.setTrackerId(event.getTrackerId());

                        adapterItems.get(position).setSmartBanner(smartBanner);
                        locationsAdapter.notifyItemChanged(position);
                    }
                    position++;
                }
            } catch (Exception e) {}
        }

        // Integer.valueOf makes this remove the matching element rather than the element at that
        // index.
        fetchingTrackerIds.remove(Integer.valueOf(event.getAdId()));
    }

    /**
     * Runs on the UI thread; a successful fetch stops further requests on resume, and a non-empty
     * partner list shows the section and remembers that for recreated views.
     */
    @Subscribe
    public void onPartnersForCityWereFetchedEvent(final PartnersForCityWereFetchedEvent event) {

        final Activity activity = getActivity();

        if (activity != null) {

            activity.runOnUiThread(new Runnable() {
                public void run() {

                if (event.getStatus()) {
                    didFetchPartners = true;

                    if (event.getPartners() != null && event.getPartners().size() > 0) {
                        shouldDisplayPartnersSection = true;
                        partnersLayout.setVisibility(View.VISIBLE);
                    }
                }
                }
            });
        }
    }

}
