/*
 * Shows the playback page for one podcast. It picks a downloaded or streamed audio source,
 * controls playback, and mirrors playback state in the play button, seekbar and time labels.
 * Commands reach PlaybackService through a bound LocalBinder and broadcast intents; when
 * Support.needsVintageMode() is true, they reach LegacyPlaybackService through MediaBrowserCompat
 * and MediaControllerCompat instead. State comes back through sticky MediaPlayback EventBus events
 * and through a one-second polling runnable started in onAttach. On resume, Checkout purchase
 * history decides whether the content is purchased; when it is not, polling asks the service to
 * fade out and stop, and an unlock dialog follows.
 */
package net.solnemex.SolneMex.Fragments.Player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.rey.material.app.Dialog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Activities.PurchaseCityActivity;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Events.Location.LikesWereFetched;
import net.solnemex.SolneMex.Events.MediaPlayback;
import net.solnemex.SolneMex.Libraries.EasyPermissions.EasyPermissions;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Services.LegacyPlaybackService;
import net.solnemex.SolneMex.Services.PlaybackService;
import net.solnemex.SolneMex.Services.WasteBurner;
import net.solnemex.SolneMex.Utils.Application.FirebaseAnalyticsManager;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Reaper;
import net.solnemex.SolneMex.Utils.Application.ReviewManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.IntentStarter;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Purchases;
import org.solovyev.android.checkout.Sku;
import org.solovyev.android.checkout.UiCheckout;

/**
 * Its EasyPermissions callbacks only record READ_PHONE_STATE answers in preferences.
 */
public class PlayerPlayPageFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    private TextView txtPodcastTitle, txtCurrentPodcastTime, txtPodcastDuration, txtPurchaseHint;
    private ImageView imgBannerContainer;
    private ImageView playButton;
    private ProgressBar decryptionProgressBar;
    /**
     * True when the podcast plays from its remote URL. False when it must come from a user
     * download and first pass through Reaper.decrypt.
     */
    private Boolean shouldStream = false;
    private Podcast podcast;
    private int cityId;
    private City city;
    private Location location;
    /**
     * Static so that ReaperThread, a static nested class, can reach it. It is replaced each time
     * setupPlayerView starts a decryption.
     */
    @SuppressLint("StaticFieldLeak")
    private static ReaperHandler handler;
    /**
     * Audio source for this podcast: either the path from UserDownloadRepository or the URL with
     * spaces encoded as %20. It is static and shared by every instance of this fragment and by
     * ReaperThread. An empty value means there is no source, and the play button treats that as an
     * error.
     */
    private static String podcastPath = "";

    private ReaperThread reaperThread;
    /**
     * Path actually handed to the player. For a stream it is the URL itself; for a download it is
     * the result of Reaper.decrypt once ReaperThread finishes. It stays empty until then, so a tap
     * before that shows the error toast unless playback is already running.
     */
    private static String filePath = "";

    /**
     * Values for mCurrentState, which is tracked only on the MediaControllerCompat path.
     */
    private static final int STATE_PAUSED = 0;
    private static final int STATE_PLAYING = 1;

    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 2;
    /**
     * Set when the download record is missing or the stream URL cannot be read. The play button
     * then shows an error and starts WasteBurner instead of playing.
     */
    private Boolean podcastNotFound = false;

    /**
     * True from onServiceConnected until disconnection or a critical-error teardown. It decides
     * whether playback commands go by broadcast to the running service or whether the service is
     * started and bound first.
     */
    private boolean serviceBound = false;
    private PlaybackService player;
    private PlaybackService.LocalBinder binder;

    private SeekBar podcastBufferedSeekBar;
    private Boolean isPlaying = false;
    private Boolean isStopped = true;
    private Boolean isSeeking = false;
    private String locationName = "SolneMex";

    private Boolean isBuffering = false;
    /**
     * Last buffer percentage seen; -1 means no buffering update has arrived yet. This lets
     * updateBuffer ignore a 100% report that arrives before any partial one.
     */
    private int currentBufferingPercentage = -1;

    /**
     * isFadingOut is true from the didstartfadingout event until didcompletefadingout, a purchase
     * check or onResume clears it. wasFadingOut records a completed fade so that the next tap
     * starts the audio anew instead of pausing.
     */
    private Boolean isFadingOut = false;
    private Boolean wasFadingOut = false;
    /**
     * Limits the unlock dialog to one showing until a play or resume event resets it. While set,
     * it also stops the polling loop from updating the seekbar.
     */
    private Boolean didDisplayUnlockDialog = false;
    private Boolean didPlayAtLeastOnce = false;

    /**
     * Created on the thread that creates the fragment. It runs seekbarRunnable every second from
     * onAttach until onDestroy clears its callbacks.
     */
    private Handler seekbarHandler = new Handler();

    /**
     * Duration reported by the duration event on the MediaControllerCompat path, used there as the
     * seekbar maximum. It starts at 1 so the bar has a nonzero maximum before any report.
     */
    private int legacyDuration = 1;

    /**
     * Sets the inputs directly on fields, not in an arguments Bundle. After re-creation, only
     * podcast, shouldStream and cityId come back through onSaveInstanceState, and location is
     * looked up again from the podcast.
     */
    public static PlayerPlayPageFragment newInstance(Podcast podcast, Boolean shouldStream, int cityId, Location location) {
        PlayerPlayPageFragment playerPlayPageFragment = new PlayerPlayPageFragment();

        playerPlayPageFragment.podcast = podcast;
        playerPlayPageFragment.shouldStream = shouldStream;
        playerPlayPageFragment.cityId = cityId;
        playerPlayPageFragment.location = location;

        return playerPlayPageFragment;
    }

    /**
     * Writes the elapsed time as mm:ss and refills the duration label while that label is empty or
     * buffering is flagged. With needsVintageMode the argument is milliseconds and is converted
     * here, so 125000 becomes 125 s, shown as 02:05. Otherwise the caller already passed seconds,
     * and only the binder's duration is converted. Minutes do not wrap at 60, so 3725 s shows
     * 62:05.
     */
    private void updateSeekTime(long seekVal) {
        if (Support.needsVintageMode()) {
            if (txtPodcastDuration.getText().equals("") || isBuffering) {
                long timeLeft = TimeUnit.MILLISECONDS.toSeconds(legacyDuration);

                txtPodcastDuration.setText(String.format("%1$02d", timeLeft / 60)    + ":" +
                                  String.format("%1$02d", timeLeft % 60)) ;
         }

            long currentTime = TimeUnit.MILLISECONDS.toSeconds(seekVal);
            txtCurrentPodcastTime.setText(String.format("%1$02d", currentTime / 60) + ":" +
                    String.format("%1$02d", currentTime % 60));

        } else {
            txtCurrentPodcastTime.setText(String.format("%1$02d", seekVal / 60) + ":" +
                    String.format("%1$02d", seekVal % 60));

            if (txtPodcastDuration.getText().equals("") || isBuffering) {
                long timeLeft = TimeUnit.MILLISECONDS.toSeconds(binder.getPodcastDuration());

                txtPodcastDuration.setText(String.format("%1$02d", timeLeft / 60)    + ":" +
                                  String.format("%1$02d", timeLeft % 60)) ;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts the one-second polling loop before any view exists; seekbarRunnable checks binder and
     * mMediaControllerCompat for null, so early runs do nothing. It also creates and starts the UI
     * Checkout that PurchaseHistoryLoader and fetchSKUDetails use later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        seekbarHandler.postDelayed(seekbarRunnable, 1000);

        // The context is cast to Activity for MainApplication.get, so this fragment must be
        // attached to an Activity.
        Billing billing = MainApplication.get(((Activity) context)).getBilling();
        mCheckout = Checkout.forUi(new IAPIntentStarter(this), this, billing);
        mCheckout.start();
    }

    /**
     * Binds the views, restores the podcast after re-creation, resolves the audio source, and
     * fills in title, artwork and duration before wiring the player through setupPlayerView. The
     * city lookup at the end feeds verifyPurchaseStatus in onResume; if the lookup fails, city
     * stays null and no purchase check runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_play_page, container, false);

        Support.notifyBugsnag("PlayerPlayPageFragment", "PlayerPlayPageFragment loaded");

        txtPodcastTitle = view.findViewById(R.id.txtPodcastTitle);
        ImageView podcastImage = view.findViewById(R.id.podcastImage);
        ProgressBar cityImageProgressBar = view.findViewById(R.id.cityImageProgressBar);
        txtCurrentPodcastTime = view.findViewById(R.id.txtCurrentPodcastTime);
        txtPodcastDuration = view.findViewById(R.id.txtPodcastDuration);
        playButton = view.findViewById(R.id.playButton);
        decryptionProgressBar = view.findViewById(R.id.decryptionProgressBar);
        podcastBufferedSeekBar = view.findViewById(R.id.podcastBufferedSeekBar);

        imgBannerContainer = view.findViewById(R.id.imgBannerContainer);
        txtPurchaseHint = view.findViewById(R.id.txtPurchaseHint);

        // Placeholder maximum. updateBuffer and the polling loop replace it with the track
        // duration, so progress can be set in the player's position units.
        podcastBufferedSeekBar.setMax(100);

        // Re-creation loses the fields set by newInstance, so the saved values are read back.
        // cityId keeps its current value when the key is absent.
        if (savedInstanceState != null) {
            podcast = savedInstanceState.getParcelable("podcast");
            shouldStream = savedInstanceState.getBoolean("shouldStream", false);
            cityId = savedInstanceState.getInt("cityId", cityId);
            if (location == null) {
                location = new LocationRepository().getLocationByPodcast(podcast);
            }
        }

        // A missing download record for the stored user marks the podcast as not found; otherwise
        // the stored file path becomes the source.
        if (!shouldStream) {
            UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
            if (!userDownloadRepository.checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast)) {
                podcastNotFound = true;
            } else {
                podcastPath = userDownloadRepository.getPodcastPath(podcast.getId());
            }
        } else {
            // Any exception, such as a null URL reaching replace, marks the podcast as not found
            // instead of failing view creation.
            try {
                podcastPath = podcast.getPodcastUrl();
                // fix specific podcasts that contain empty spaces in their URL
                podcastPath = podcastPath.replace(" ", "%20");
            } catch (Exception e) {
                podcastNotFound = true;
            }
        }

        // Used as the title text sent to the player; it keeps its default when the podcast has no
        // location.
        LocationRepository locationRepository = new LocationRepository();
        Location podcastLocation = locationRepository.getLocationByPodcast(podcast);
        if (podcastLocation != null) {
            locationName = podcastLocation.getName();
        }

        txtPodcastTitle.setText(podcast.getName());
        // A TextView needs to be selected for the marquee ellipsize from updateScrollingTextState
        // to scroll.
        txtPodcastTitle.setSelected(true);

        // Loads the artwork at 800x450 with a 10% thumbnail. The spinner hides only once a bitmap
        // is ready, and both listener methods return false so that Glide still applies the result
        // or failure to the target itself.
        try {
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(800, 450)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(this)
                    .asBitmap()
                    .load(podcast.getImageUrl())
                    .apply(options)
                    .thumbnail(0.1f)
                    .listener(new RequestListener<Bitmap>() {

                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            cityImageProgressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(podcastImage);
        } catch (Exception e) {
            // do nothing
        }

        try {
            // Shows the stored length text until updateSeekTime replaces it, which happens only
            // while the label is empty or buffering is flagged.
            txtPodcastDuration.setText(podcast.getPodcastLength());
        } catch (Exception e) {
            // do nothing
        }

        checkPlayerPermission();

        // Connects to LegacyPlaybackService, passing the host activity's intent extras;
        // mMediaBrowserCompatConnectionCallback completes the setup once connected.
        if (Support.needsVintageMode()) {
            mMediaBrowserCompat = new MediaBrowserCompat(getContext(), new ComponentName(getContext(), LegacyPlaybackService.class), mMediaBrowserCompatConnectionCallback, getActivity().getIntent().getExtras());
            mMediaBrowserCompat.connect();
        }

        // Banner setup failures are ignored so that the player still loads.
        try {
            Advertiser.with(imgBannerContainer)
                    .initWithCity(cityId);
        } catch (Exception e) {
            // do nothing
        }

        try {
            CityRepository cityRepository = new CityRepository();
            city = cityRepository.findCity(cityId);
        } catch (Exception e) {
            // do nothing
        }

        return view;
    }

    //region IAB related

    private Sku sku, subscriptionSku;
    @Nonnull
    private UiCheckout mCheckout;

    /**
     * Lets Checkout launch purchase flows through the fragment, so results arrive in this
     * fragment's onActivityResult, which hands them back to mCheckout.
     */
    private static class IAPIntentStarter implements IntentStarter {
        @Nonnull
        private final Fragment mFragment;

        IAPIntentStarter(@Nonnull Fragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void startForResult(@Nonnull IntentSender intentSender, int requestCode, @Nonnull Intent intent) throws IntentSender.SendIntentException {
            mFragment.startIntentSenderForResult(intentSender, requestCode, intent, 0, 0, 0, null);
        }
    }

    /**
     * SKU ids checked against purchase history; verifyPurchaseStatus fills in the city SKU.
     */
    private String cityPurchaseSKU = "", subscriptionPurchaseSKU = "sku_solnemex_subscription_full";
    /**
     * purchased starts true, so content plays unrestricted until fetchSKUDetails clears it.
     * subscribed marks access through the subscription, which stops notifyListenEvent from
     * counting listens.
     */
    private Boolean purchased = true, subscribed = false;

    /**
     * Runs only for a non-free city found in onCreateView. It builds the city SKU from location's
     * city id, so location must be non-null here, then queues PurchaseHistoryLoader for when
     * billing is ready. A free or null city leaves purchased at true.
     */
    private void verifyPurchaseStatus() {
        if (city != null) {
            if (!city.isFree()) {
                cityPurchaseSKU = "sku_solnemex_city_" + location.getCityId();
                mCheckout.whenReady(new PurchaseHistoryLoader());
            }
        }
    }

    /**
     * Receives the products loaded by fetchSKUDetails and keeps the city and subscription SKUs for
     * their prices in the hint label and the unlock dialog. When in-app billing is unsupported,
     * the label is still refreshed from any SKU kept earlier.
     */
    private class InventoryCallback implements Inventory.Callback {

        public void onLoaded(@Nonnull Inventory.Products products) {
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            if (!product.supported) {
                // billing is not supported, user can't purchase anything
                displayPurchaseHintLabel();
                return;
            }

            try {
                sku = product.getSku(cityPurchaseSKU);
                subscriptionSku = product.getSku(subscriptionPurchaseSKU);

                displayPurchaseHintLabel();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Works in two steps: onReady checks that purchase history is supported, then loads the whole
     * in-app history and reports it to this object's onSuccess or onError. If the support check
     * does not succeed, no history is requested and purchased keeps its value.
     */
    private class PurchaseHistoryLoader extends Checkout.EmptyListener implements org.solovyev.android.checkout.RequestListener<Purchases> {

        @Override
        public void onReady(@Nonnull BillingRequests requests) {
            // step 1 - check if getPurchaseHistory v3 supported
            requests.isGetPurchaseHistorySupported(ProductTypes.IN_APP, new EmptyRequestListener<Object>() {
                @Override
                public void onSuccess(@Nonnull Object o) {
                    // step 2 - if check was successful then purchase history can be loaded
                    // continuation token can be passed as third parameter
                    requests.getWholePurchaseHistory(ProductTypes.IN_APP, null, PurchaseHistoryLoader.this);
                }
            });
        }

        @Override
        public void onSuccess(@Nonnull Purchases purchases) {
            Purchase purchase = purchases.getPurchaseInState(cityPurchaseSKU, Purchase.State.PURCHASED);
            Purchase subscriptionPurchase = purchases.getPurchaseInState("sku_solnemex_subscription_full", Purchase.State.PURCHASED);

            // A city purchase is checked first; a subscription counts only while
            // Support.isSubscriptionStillValid accepts its order id and token. Either one clears
            // isFadingOut so the next tap is not blocked.
            if (purchase != null || subscriptionPurchase != null) {
                if (purchase != null && purchase.state == Purchase.State.PURCHASED) {
                    txtPurchaseHint.setVisibility(View.GONE);

                    purchased = true;

                    isFadingOut = false;
                } else if (subscriptionPurchase != null && subscriptionPurchase.state == Purchase.State.PURCHASED &&
                        Support.isSubscriptionStillValid(subscriptionPurchase.orderId, subscriptionPurchase.token)) {
                    // subscription is still valid
                    txtPurchaseHint.setVisibility(View.GONE);

                    purchased = true;
                    subscribed = true;

                    isFadingOut = false;
                } else {
                    // subscription no longer valid - treat it as an unpurchased user
                    fetchSKUDetails();
                }
            } else {
                // When there is no purchase at all, a stream always fetches SKU details, which
                // marks it unpurchased. A download does so only when online, so offline playback
                // of a download stays unrestricted.
                if (!shouldStream) {
                    if (Support.isConnected()) {
                        // go ahead and fetch details
                        fetchSKUDetails();
                    }
                } else {
                    fetchSKUDetails();
                }
            }
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            // A failed history load follows the same rule as finding no purchase.
            if (!shouldStream) {
                if (Support.isConnected()) {
                    // go ahead and fetch details
                    fetchSKUDetails();
                }
            } else {
                fetchSKUDetails();
            }
        }
    }

    /**
     * Marks the content unpurchased first, then loads details for both SKUs. Clearing purchased is
     * what lets the polling loop request the fade-out. Once onDestroy has nulled mCheckout, this
     * does nothing.
     */
    private void fetchSKUDetails() {
        if (mCheckout == null) {
            return;
        }

        purchased = false;

        final Inventory.Request request = Inventory.Request.create();
        request.loadSkus(ProductTypes.IN_APP, Arrays.asList(cityPurchaseSKU, subscriptionPurchaseSKU));

        mCheckout.loadInventory(request, new InventoryCallback());
    }

    /**
     * Shows the price hint only once the city SKU has loaded. It reads city, which is always set
     * whenever verifyPurchaseStatus started this chain.
     */
    private void displayPurchaseHintLabel() {
        if (sku != null) {
            txtPurchaseHint.setText(
                    Support.fromHtml(getString(R.string.purchase_city_player_hint, city.getName().toUpperCase(), sku.price)));

            txtPurchaseHint.setVisibility(View.VISIBLE);
        }
    }

    //endregion

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * For a download, shows the progress bar and starts ReaperThread, whose ReaperHandler swaps
     * the bar for the play button when decryption ends. For a stream, the URL becomes filePath at
     * once. The click and seekbar listeners are installed even when the podcast was not found.
     */
    private void setupPlayerView() {
        if (!podcastNotFound) {
            if (!shouldStream) {
                decryptionProgressBar.setVisibility(View.VISIBLE);

                // Created on the main thread here, so handleMessage runs on the main thread and
                // may touch the views.
                handler = new ReaperHandler(decryptionProgressBar, playButton);
                reaperThread = new ReaperThread();
                reaperThread.start();
            } else {
                playButton.setVisibility(View.VISIBLE);
                filePath = podcastPath;
            }
        }

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only streaming needs the network; downloaded files play offline.
                if (shouldStream) {
                    if (!Support.isConnected()) {
                        Toast.makeText(getContext(), getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Support.notifyBugsnag("User", "tap on play button");

                // With no source at all, shows an error and starts WasteBurner. With a source,
                // playback goes ahead when the player is already running, so the tap can pause, or
                // when filePath is ready. Otherwise filePath is still empty and the same error
                // toast appears.
                if (podcastNotFound || podcastPath.equals("")) {
                    Toast.makeText(getContext(), getString(R.string.player_error), Toast.LENGTH_LONG).show();
                    fireTheWasteBurner();
                } else {
                    // proceed to audio playback if it's already running or the file path is ready
                    if (!isStopped || !filePath.equals("")) {
                        playAudio(filePath);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.player_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        podcastBufferedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeks only when the finger lifts, passing progress in seekbar units; these match the
            // player position once the polling loop or a position event has set the maximum.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // when the user lifts the finger
                seekAudio(seekBar.getProgress());
            }
        });
    }

    /**
     * Only builds the player view; nothing is requested on this path.
     */
    private void checkPlayerPermission() {
        setupPlayerView();
    }

    /**
     * Without needsVintageMode, the three flag checks pick an icon, and a bound binder, when
     * present, overrides them with its own isPlaying answer. With needsVintageMode, only
     * mCurrentState decides the icon.
     */
    private void setupPlayerButton() {
        if (!Support.needsVintageMode()) {
            if (isPlaying && !isStopped) {
                playButton.setImageResource(R.drawable.player_pause_button);
            } if (!isPlaying && !isStopped) {
                playButton.setImageResource(R.drawable.player_play_button);
            } if (!isPlaying && isStopped) {
                playButton.setImageResource(R.drawable.player_play_button);
            }

            if (binder != null) {
                if (binder.isPlaying()) {
                    playButton.setImageResource(R.drawable.player_pause_button);
                } else {
                    playButton.setImageResource(R.drawable.player_play_button);
                }
            }
        } else {
            if (mCurrentState == STATE_PLAYING) {
                playButton.setImageResource(R.drawable.player_pause_button);
            } else {
                playButton.setImageResource(R.drawable.player_play_button);
            }
        }
    }

    /**
     * Without needsVintageMode, broadcasts SEEK_AUDIO with the position under "seek", but only
     * while bound and not stopped, so seeking a stopped track is ignored. With needsVintageMode,
     * sends the seek_to custom command and skips positions beyond legacyDuration.
     */
    private void seekAudio(int position) {
        if (!Support.needsVintageMode()) {
            if (serviceBound && !isStopped) {
                Intent seekIntent = new Intent(SEEK_AUDIO);
                seekIntent.putExtra("seek", position);

                getContext().sendBroadcast(seekIntent);
            }
        } else {
            if (position <= legacyDuration) {
                Bundle bundle = new Bundle();
                bundle.putInt("seek_position", position);

                mMediaControllerCompat.sendCommand("seek_to", bundle, null);
            }
        }
    }

    /**
     * Toggles playback. With needsVintageMode it acts on mCurrentState: from paused, it resumes a
     * paused session, restarts filePath when the session reports playing, or starts filePath when
     * the session has no state yet, then marks itself playing; from playing, it pauses. Otherwise
     * it uses the binder path when bound and starts the service when not.
     */
    @SuppressLint("CheckResult")
    private void playAudio(String mediaFile) {
        Support.notifyBugsnag("PlayerPlayPageFragment", "playAudio()");

        if (Support.needsVintageMode()) {
            // Nothing happens until the media browser has connected and set the controller on the
            // activity.
            if (MediaControllerCompat.getMediaController(getActivity()) == null) {
                return;
            }

            if (mCurrentState == STATE_PAUSED) {
                if (MediaControllerCompat.getMediaController(getActivity()).getPlaybackState() != null) {
                    // A fade-out is still running, so the tap is ignored and the fade can finish.
                    if (isFadingOut) {
                        return;
                    }

                    if (MediaControllerCompat.getMediaController(getActivity()).getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED) {
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                    } else if (MediaControllerCompat.getMediaController(getActivity()).getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                        Bundle bundle = new Bundle();
                        bundle.putString("title", locationName);
                        bundle.putString("content", podcast.getName());

                        performBufferingHint(true);

                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().playFromMediaId(filePath, bundle);
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();

                        if (city != null) {
                            FirebaseAnalyticsManager.logPlayerEvent(shouldStream, location, city, podcast);
                        }

                        notifyListenEvent();
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", locationName);
                    bundle.putString("content", podcast.getName());

                    performBufferingHint(true);

                    MediaControllerCompat.getMediaController(getActivity()).getTransportControls().playFromMediaId(filePath, bundle);
                    MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();

                    if (city != null) {
                        FirebaseAnalyticsManager.logPlayerEvent(shouldStream, location, city, podcast);
                    }

                    notifyListenEvent();
                }

                mCurrentState = STATE_PLAYING;
                setupPlayerButton();
            } else if (mCurrentState == STATE_PLAYING) {
                // Pauses only if the session really is playing, but mCurrentState flips to paused
                // either way.
                if (MediaControllerCompat.getMediaController(getActivity()).getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                    MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
                }

                mCurrentState = STATE_PAUSED;
                setupPlayerButton();
            }
        } else {
            if (serviceBound) {
                performNonLegacyPlayWithBinder(mediaFile);
            } else {
                performNonLegacyPlay(mediaFile);
            }
        }
    }

    /**
     * First play with no binding. Starts PlaybackService with the media path and display texts,
     * then binds it so serviceConnection can fill in binder and player. Because the service is
     * also started, not only bound, it keeps running after unbinding until it is stopped.
     */
    private void performNonLegacyPlay(String mediaFile) {
        performBufferingHint(true);

        Intent playerIntent = new Intent(getContext(), PlaybackService.class);
        playerIntent.putExtra("media", mediaFile);
        playerIntent.putExtra("title", locationName);
        playerIntent.putExtra("content", podcast.getName());

        getContext().startService(playerIntent);
        getContext().bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (city != null) {
            FirebaseAnalyticsManager.logPlayerEvent(shouldStream, location, city, podcast);
        }

        notifyListenEvent();
    }

    /**
     * Picks the broadcast from the bound service's state. Paused with no fade running gives
     * RESUME_PLAYBACK. Stopped gives PLAY_NEW_AUDIO plus the buffering hint, analytics and a
     * listen count. Any other state sends nothing while a fade runs, sends PLAY_NEW_AUDIO right
     * after a completed fade, and sends PAUSE_PLAYBACK otherwise. A paused service during a fade
     * also lands in that last branch and sends nothing.
     */
    private void performNonLegacyPlayWithBinder(String mediaFile) {
        Intent broadcastIntent;
        if (binder.isPaused() && !isFadingOut) {
            broadcastIntent = new Intent(RESUME_PLAYBACK);
        } else if (binder.isStopped()) {
            performBufferingHint(true);

            broadcastIntent = new Intent(PLAY_NEW_AUDIO);

            if (city != null) {
                FirebaseAnalyticsManager.logPlayerEvent(shouldStream, location, city, podcast);
            }

            notifyListenEvent();
        } else {
            if (isFadingOut) {
                // this means that a fade out task has been triggered, but the playback is not
                // paused just yet. It's best to not send anything to prevent data loss during the
                // asynchronous fade-out
                return;
            }

            // After a completed fade, this tap starts the audio anew instead of pausing, and the
            // flag is used up.
            if (wasFadingOut) {
                broadcastIntent = new Intent(PLAY_NEW_AUDIO);

                wasFadingOut = false;

                notifyListenEvent();
            } else {
                broadcastIntent = new Intent(PAUSE_PLAYBACK);
            }
        }

        // Every action carries the same extras, including the pause and resume actions.
        broadcastIntent.putExtra("media", mediaFile);
        broadcastIntent.putExtra("title", locationName);
        broadcastIntent.putExtra("content", podcast.getName());

        getContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Turns a buffer percentage into seekbar secondary progress against the current duration: a
     * duration of 300000 at 40% gives 120000. A first report of 100% before any other is ignored
     * and leaves currentBufferingPercentage at -1. isBuffering is set on every call, which makes
     * updateSeekTime refill the duration label.
     */
    private void updateBuffer(int bufferPercentage) {
        isBuffering = true;

        if (bufferPercentage == 100 && currentBufferingPercentage == -1) {
            return;
        }
        currentBufferingPercentage = bufferPercentage;

        try {
            int duration;
            if (Support.needsVintageMode()) {
                duration = legacyDuration;
            } else {
                duration = binder.getPodcastDuration();
            }

            // Multiplying before dividing keeps small percentages from truncating: 40 / 100 alone
            // would be 0.
            int secondaryProgress = duration * bufferPercentage / 100;

            podcastBufferedSeekBar.setMax(duration);
            podcastBufferedSeekBar.setSecondaryProgress(secondaryProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress bar and play button share one slot, so showing one always hides the other.
     */
    private void performBufferingHint(Boolean show) {
        if (show) {
            decryptionProgressBar.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        } else {
            decryptionProgressBar.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The event handler passes true when paused or finished, so the title scrolls, and false when
     * playing, so it ends in an ellipsis.
     */
    private void updateScrollingTextState(Boolean scrolling) {
        if (scrolling) {
            txtPodcastTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        } else {
            txtPodcastTitle.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * Shows the purchase dialog at most once until a play or resume event clears
     * didDisplayUnlockDialog. Prices fall back to empty text when their SKU has not loaded, and
     * city must be non-null. Each button opens PurchaseCityActivity with the city and a flag that
     * selects a single purchase or a subscription, then closes the dialog.
     */
    private void displayUnlockDialog() {
        if (didDisplayUnlockDialog) {
            return;
        }

        final Dialog mDialog = new Dialog(getContext());
        mDialog.contentView(R.layout.unlock_city_dialog)
                .layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .cancelable(true);

        LinearLayout btnUnlock = mDialog.findViewById(R.id.btnUnlock);
        TextView txtPurchaseHint = mDialog.findViewById(R.id.txtPurchaseHint);

        LinearLayout btnUnlockSubscription = mDialog.findViewById(R.id.btnUnlockSubscription);
        TextView txtSubscribeHint = mDialog.findViewById(R.id.txtSubscribeHint);

        txtPurchaseHint.setText(Support.fromHtml(getString(R.string.purchase_city_player_hint, city.getName().toUpperCase(), sku != null ? sku.price : "")));
        txtSubscribeHint.setText(Support.fromHtml(getString(R.string.purchase_subscription_hint, subscriptionSku != null ? subscriptionSku.price : "")));

        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent purchaseIntent = new Intent(getContext(), PurchaseCityActivity.class);
                purchaseIntent.putExtra("city", (Parcelable) city);
                purchaseIntent.putExtra("immediate_purchase", true);

                startActivity(purchaseIntent);
                mDialog.dismiss();
            }
        });

        btnUnlockSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent purchaseIntent = new Intent(getContext(), PurchaseCityActivity.class);
                purchaseIntent.putExtra("city", (Parcelable) city);
                purchaseIntent.putExtra("immediate_subscription", true);

                startActivity(purchaseIntent);
                mDialog.dismiss();
            }
        });

        // Set before show, so further stop or fadeout events in the same run return early.
        didDisplayUnlockDialog = true;
        mDialog.show();
    }

    /**
     * Starts the WasteBurner service; it is called on playback errors, on taps with no source, and
     * from onDestroy.
     */
    private void fireTheWasteBurner() {
        Support.notifyBugsnag("PlayerPlayPageFragment", "fireTheWasteBurner()");

        Intent wasteIntent = new Intent(getContext(), WasteBurner.class);
        getContext().startService(wasteIntent);
    }

    /**
     * Counts a listen for ReviewManager only while tracking is enabled and access does not come
     * from the subscription. purchased is also true while it still holds its initial value, before
     * any check has run.
     */
    private void notifyListenEvent() {
        if (ReviewManager.shouldTrackListenEvents()) {
            if (purchased && !subscribed) {
                ReviewManager.trackListenEvent();
            }
        }
    }

    //region Permissions related

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Records only the READ_PHONE_STATE grant in preferences; any other permission in the list
        // is ignored.
        for (String perm : perms) {
            if (perm.equals(Manifest.permission.READ_PHONE_STATE)) {
                Support.notifyBugsnag("User", "accepted READ_PHONE_STATE permission");
                PreferencesManager.getInstance().setPhoneStatePermission(true);
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Records a READ_PHONE_STATE refusal in preferences as false.
        for (String perm : perms) {
            if (perm.equals(Manifest.permission.READ_PHONE_STATE)) {
                Support.notifyBugsnag("User", "denied READ_PHONE_STATE permission");
                PreferencesManager.getInstance().setPhoneStatePermission(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // ServiceState tells onActivityCreated whether a service was bound; podcast, shouldStream
        // and cityId restore the inputs that onCreateView reads.
        outState.putBoolean("ServiceState", serviceBound);
        outState.putParcelable("podcast", podcast);
        outState.putBoolean("shouldStream", shouldStream);
        outState.putInt("cityId", cityId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new instance has no binder yet, so a saved bound flag is dropped. With no saved state,
        // the NullPointerException is swallowed and serviceBound keeps its value.
        try {
            serviceBound = savedInstanceState.getBoolean("ServiceState");

            if (serviceBound && binder == null) {
                serviceBound = false;
            }
        } catch (NullPointerException e) {
            // do nothing
        }
    }

    //endregion

    //region Lifecycle related

    @Override
    public void onStart() {
        super.onStart();

        // Registering delivers the latest sticky MediaPlayback event at once, so the page reflects
        // playback that is already under way; the check avoids registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.setupPlayerButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any stale fade flag so that the fade guards in playAudio do not swallow taps
        // after returning to the page.
        isFadingOut = false;

        verifyPurchaseStatus();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Tears down in this order: unbind and stop the bound service, pause and disconnect the
        // media session path, stop polling, interrupt the decryption thread, stop Checkout, then
        // start WasteBurner.
        super.onDestroy();

        if (serviceBound) {
            getContext().unbindService(serviceConnection);
            player.stopSelf();
        }

        if (Support.needsVintageMode()) {
            try {
                if (MediaControllerCompat.getMediaController(getActivity()).getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                    MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
                }
            } catch (Exception e) {
                // do nothing
            }

            if (mMediaBrowserCompat != null) {
                mMediaBrowserCompat.disconnect();
            }
        }

        // Passing null removes every pending callback, which ends the polling loop.
        seekbarHandler.removeCallbacksAndMessages(null);

        if (reaperThread != null) {
            if (!reaperThread.isInterrupted()) {
                reaperThread.interrupt();
                reaperThread = null;
            }
        }

        if (mCheckout != null) {
            mCheckout.stop();
            mCheckout = null;
        }

        fireTheWasteBurner();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checkout needs the result of a purchase flow forwarded here, because IAPIntentStarter
        // launched that flow from this fragment.
        if (mCheckout != null) {
            mCheckout.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    //region Event Bus related

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMediaPlaybackEvent(MediaPlayback event) {
        // Two chains of cases fall through. play continues into resume. didcompletefadingout
        // continues through stop and fadeout into finish, each adding its own step before the
        // finish reset. Events arrive on the main thread, and because they are sticky the last one
        // is replayed on registration.
        switch (event.getStatus()) {
            case "buffer":
                updateBuffer(event.getBufferPercentage());
                break;
            case "play":
                Support.notifyBugsnag("PlayerPlayPageFragment", "onMediaPlaybackEvent() - play");

                // Marks that playback has started, which didcompletefadingout needs before it
                // acts.
                didPlayAtLeastOnce = true;
            case "resume":
                Support.notifyBugsnag("PlayerPlayPageFragment", "onMediaPlaybackEvent() - resume");

                // A new play or resume allows the unlock dialog again and lets the polling loop
                // update the bar.
                didDisplayUnlockDialog = false;
                playButton.setImageResource(R.drawable.player_pause_button);
                isPlaying = true;
                isStopped = false;

                performBufferingHint(false);
                updateScrollingTextState(false);
                break;
            case "pause":
                Support.notifyBugsnag("PlayerPlayPageFragment", "onMediaPlaybackEvent() - pause");

                isPlaying = false;
                isStopped = false;

                playButton.setImageResource(R.drawable.player_play_button);
                updateScrollingTextState(true);
                break;
            case "didstartfadingout":
                isFadingOut = true;
                break;
            case "didcompletefadingout":
                // A fade that completes before any play event is ignored.
                if (!didPlayAtLeastOnce) {
                    break;
                }

                // ignore the completed fade-out while the playback position is between 1 and 30 seconds
                if (!Support.needsVintageMode() && serviceBound) {
                    // Example: a position of 15000 ms gives 15 s, inside the window, so the event
                    // is dropped. 45000 ms gives 45 s, and 1000 ms gives 1 s; both proceed to the
                    // reset.
                    int currentPosition = binder.getCurrentPosition();

                    long currentTime = TimeUnit.MILLISECONDS.toSeconds(currentPosition);

                    if (currentTime > 1 && currentTime <= 30) {
                        break;
                    }
                }

                // The next tap on the still-running service sends PLAY_NEW_AUDIO rather than a
                // pause.
                wasFadingOut = true;
                isFadingOut = false;

                // make sure that the old seekbar is wiped clean
                txtCurrentPodcastTime.setText("00:00");
                podcastBufferedSeekBar.setProgress(0);
                decryptionProgressBar.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            // Reached by a stop event or by falling through. For purchased users it ends here
            // without the finish reset.
            case "stop":
                if (purchased) {
                    // users who purchased this city's package are not prompted to unlock it
                    break;
                }
            // Reached by a fadeout event or from stop for unpurchased users; it shows the dialog
            // and continues into finish.
            case "fadeout":
                if (!purchased) {
                    displayUnlockDialog();
                }
            // Resets the flags and mCurrentState to paused, so the next tap starts playback
            // instead of pausing.
            case "finish":
                Support.notifyBugsnag("PlayerPlayPageFragment", "onMediaPlaybackEvent() - finish");

                isPlaying = false;
                isStopped = true;
                mCurrentState = STATE_PAUSED;

                playButton.setImageResource(R.drawable.player_play_button);
                updateScrollingTextState(true);

                // On a critical error, one second later the service is unbound and stopped if
                // bound, then the error toast and WasteBurner follow. serviceBound is cleared
                // either way, so the next tap starts and binds the service again.
                if (event.hasTriggeredCriticalError()) {
                    Support.notifyBugsnag("PlayerPlayPageFragment", "onMediaPlaybackEvent() - finish / error occurred");

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (serviceBound) {
                                getContext().unbindService(serviceConnection);
                                player.stopSelf();
                            }
                            serviceBound = false;

                            Toast.makeText(getContext(), getString(R.string.player_error), Toast.LENGTH_LONG).show();
                            fireTheWasteBurner();
                        }
                    }, 1000);
                }

                podcastBufferedSeekBar.setProgress(0);
                txtCurrentPodcastTime.setText("00:00");
                break;
            case "duration":
                // Kept for the seekbar maximum and the position limit in seekAudio on the media
                // session path.
                legacyDuration = event.getDuration();
                break;
            case "position":
                // Passes the raw position to updateSeekTime and sets the bar against
                // legacyDuration.
                updateSeekTime((long) event.getPosition());

                podcastBufferedSeekBar.setMax(legacyDuration);
                podcastBufferedSeekBar.setProgress(event.getPosition());
                break;
        }
    }

    @Subscribe
    public void onLikesWereFetched(LikesWereFetched event) {
        // Uses the default delivery thread, so the rating update is posted to the UI thread; it is
        // skipped when the fragment is detached.
        if (event.getStatus()) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        podcast.setRating(event.getRating());
                    }
                });
            }
        }
    }

    //endregion

    //region Service Management & Communication

    public static final String PLAY_NEW_AUDIO = "net.solnemex.SolneMex.PlayNewAudio";
    /**
     * Broadcast actions this page sends to the playback service, carrying the extras media, title
     * and content, or seek.
     */
    public static final String PAUSE_PLAYBACK = "net.solnemex.SolneMex.PausePlayback";
    public static final String RESUME_PLAYBACK = "net.solnemex.SolneMex.ResumePlayback";
    public static final String FADE_OUT_AUDIO_AND_STOP = "net.solnemex.SolneMex.FadeOutAudioAndStop";
    public static final String SEEK_AUDIO = "net.solnemex.SolneMex.SeekAudio";

    /**
     * Fills in binder and player once the bindService call from performNonLegacyPlay completes;
     * until then, taps keep starting the service. Disconnection only clears the flag and leaves
     * binder set, and the polling loop still reads it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //get service
            binder = (PlaybackService.LocalBinder) service;
            player = binder.getService();

            serviceBound = true;
            Logger.debug("PlayerPlayPageFragment: PlaybackService bound to the activity.");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    //endregion

    static class ReaperHandler extends Handler {
        /**
         * Weak references let the views be collected if the fragment's view goes away before
         * decryption ends. The message content is not read.
         */
        private final WeakReference<ProgressBar> decryptionProgressBar;
        private final WeakReference<ImageView> playButton;

        ReaperHandler(ProgressBar decryptionProgressBar, ImageView playButton) {
            this.decryptionProgressBar = new WeakReference<>(decryptionProgressBar);
            this.playButton = new WeakReference<>(playButton);
        }

        @Override
        public void handleMessage(Message msg) {
            ProgressBar dpb = this.decryptionProgressBar.get();
            ImageView pb = this.playButton.get();

            if (dpb != null) {
                dpb.setVisibility(View.GONE);
            }

            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs Reaper.decrypt off the main thread, publishes the result through the static filePath,
     * then signals the static handler. Because both are static, the result goes to the most
     * recently set-up page.
     */
    private static class ReaperThread extends Thread {
        @Override
        public void run() {
            Support.notifyBugsnag("PlayerPlayPageFragment", "ReaperThread -> run()");

            filePath = Reaper.decrypt(podcastPath);
            handler.sendEmptyMessage(0);
        }
    }

    //region New MediaBrowserCompat implementation

    private int mCurrentState;
    private MediaBrowserCompat mMediaBrowserCompat;
    private MediaControllerCompat mMediaControllerCompat;

    /**
     * Once connected, creates a controller for the session, registers for state changes, and
     * attaches the controller to the activity, where playAudio and onDestroy fetch it. It then
     * issues playFromMediaId for filePath with no extras. A RemoteException is swallowed; the
     * activity then has no controller and playAudio returns early.
     */
    private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {

        @Override
        public void onConnected() {
            super.onConnected();

            try {
                mMediaControllerCompat = new MediaControllerCompat(getContext(), mMediaBrowserCompat.getSessionToken());
                mMediaControllerCompat.registerCallback(mMediaControllerCompatCallback);
                MediaControllerCompat.setMediaController(getActivity(), mMediaControllerCompat);
                // Reads the controller back from the activity, the same source that playAudio and
                // onDestroy use.
                mMediaControllerCompat = MediaControllerCompat.getMediaController(getActivity());

                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().playFromMediaId(filePath, null);
            } catch (RemoteException e) {
                // do nothing
            }
        }
    };

    /**
     * Tracks only playing and paused; buffering, stopped and other states leave mCurrentState
     * unchanged.
     */
    private MediaControllerCompat.Callback mMediaControllerCompatCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            if (state == null) {
                return;
            }

            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    mCurrentState = STATE_PLAYING;
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    mCurrentState = STATE_PAUSED;
                    break;
            }
        }
    };

    /**
     * Polling step, rescheduled every second on both paths. On the bound path, it syncs isStopped
     * with the service, adopts playback that began without a play event, and requests a fade-out
     * for unpurchased content that is playing. It then updates the bar and time unless fading,
     * prompted or stopped. On the media session path, it requests the fade-out the same way and
     * sends fetch_position.
     */
    private Runnable seekbarRunnable = new Runnable() {
        @Override
        public void run() {
            if (!Support.needsVintageMode()) {
                if (binder != null) {
                    try {
                        // The service runs while this page thinks it is stopped; the play UI is
                        // applied once, and only if no play has been seen yet.
                        if (isStopped && !binder.isStopped()) {
                            // catch up with the playback service's state
                            if (!didPlayAtLeastOnce) {
                                didPlayAtLeastOnce = true;
                                didDisplayUnlockDialog = false;
                                playButton.setImageResource(R.drawable.player_pause_button);
                                isPlaying = true;
                                isStopped = false;

                                performBufferingHint(false);
                                updateScrollingTextState(false);
                            }
                        }

                        isStopped = binder.isStopped();
                    } catch (Exception e) {
                        // do nothing
                    }

                    // fade out and stop the playback of unpurchased content
                    if (!purchased && !isFadingOut && (binder != null) && !isStopped) {
                        // Sent every second until the didstartfadingout event sets isFadingOut.
                        Intent fadeOutIntent = new Intent(FADE_OUT_AUDIO_AND_STOP);
                        getContext().sendBroadcast(fadeOutIntent);
                    }

                    // do not allow updating the seekbar and text if the user has already been prompted with the unlock dialog
                    if (isFadingOut || didDisplayUnlockDialog || isStopped) {
                        // exit right away
                        seekbarHandler.postDelayed(this, 1000);
                        return;
                    }

                    if (!isSeeking) {
                        podcastBufferedSeekBar.setMax(binder.getPodcastDuration());
                        podcastBufferedSeekBar.setProgress(binder.getCurrentPosition());
                    }

                    // Converted to seconds here because updateSeekTime expects seconds on this
                    // path.
                    long seekVal = TimeUnit.MILLISECONDS.toSeconds(binder.getCurrentPosition());
                    updateSeekTime(seekVal);
                }
            } else {
                if (mMediaControllerCompat != null) {
                    // legacy mode: fade out and stop the playback of unpurchased content as well
                    if (!purchased && !isFadingOut) {
                        // Repeats each second for unpurchased content until isFadingOut is set.
                        mMediaControllerCompat.sendCommand("fade_out_and_stop_audio", null, null);
                    }

                    if (!isSeeking) {
                        mMediaControllerCompat.sendCommand("fetch_position", null, null);
                    }
                }
            }

            // Reschedules unconditionally, so the loop runs until onDestroy removes the callbacks.
            seekbarHandler.postDelayed(this, 1000);
        }
    };
    //endregion
}
