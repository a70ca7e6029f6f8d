/*
 * Presents a video interstitial whose tap target is the advertising indicator strip, not the
 * video. The delegate comes from newInstance and the caller assigns interstitial, and on
 * recreation onCreate restores both, from the saved bundle and the hosting activity. onCreateView
 * wires the handlers and reports an impression when there is no tracker id. setupPlayer and
 * disposePlayerResources build an ExoPlayer around the ad's video URL and tear it down again. A
 * tracker id that arrives over EventBus while the dialog is started turns later taps into reported
 * clicks.
 */
package net.solnemex.SolneMex.Advertising.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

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

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.Events.TrackerIdWasFetchedEvent;
import net.solnemex.SolneMex.Advertising.GfStudioInterstitialDelegateInterface;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Advertising.Networking.AdvertisingNetworkManager;
import net.solnemex.SolneMex.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Full-screen video interstitial. The player is built in onStart and released in onStop and
 * onDismiss, so playback runs only while the dialog is visible. Unlike the image dialog there is
 * no countdown, and only the close button dismisses it.
 */
public class GfStudioInterstitialVideoDialog extends DialogFragment {

    /**
     * Assigned in onCreateView, which runs before onStart, so setupPlayer always finds the view.
     */
    private PlayerView playerView;
    /**
     * Null whenever no player is live. disposePlayerResources resets it, so a second disposal
     * skips the stop and release.
     */
    private SimpleExoPlayer exoPlayer = null;
    /**
     * Replaced by a newly built source on every setupPlayer call.
     */
    private MediaSource videoMediaSource;
    public GfStudioInterstitialDelegateInterface delegate;
    public Interstitial interstitial;

    static public GfStudioInterstitialVideoDialog newInstance(GfStudioInterstitialDelegateInterface delegate1) {
        GfStudioInterstitialVideoDialog f = new GfStudioInterstitialVideoDialog();
        f.delegate = delegate1;
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.GfStudioInterstitial);
        if (savedInstanceState != null) {
            // Recreated, the dialog takes its ad from the saved state and its delegate from the
            // activity that shows it.
            delegate = (GfStudioInterstitialDelegateInterface) getActivity();
            // Reads the value stored under the same key in onSaveInstanceState and rebuilds it
            // through Interstitial.CREATOR.
            interstitial = savedInstanceState.getParcelable("interstitial");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the ad lets a recreated dialog, for example after a rotation, keep showing it; a
        // null interstitial is stored as null.
        outState.putParcelable("interstitial", interstitial);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gfstudio_interstitial_video, container, false);
        final ImageView closeButton = view.findViewById(R.id.interstitialCloseButton);
        playerView = view.findViewById(R.id.player_view);
        final LinearLayout advertisingIndicatorLayout = view.findViewById(R.id.advertisingIndicatorLayout);

        // Taps are wired only for an ad with a non-empty link; a null link throws
        // NullPointerException on this check.
        if (interstitial != null && !interstitial.getLink().equals("")) {
            // Only the indicator strip takes taps; the player view gets no click handler.
            advertisingIndicatorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tracker id is read at tap time, so taps count only after
                    // onTrackerIdWasFetchedEvent has stored a positive id.
                    if (interstitial.getTrackerId() > 0) {
                        // Perform click on api
                        Advertiser.performClickOnInterstitial(interstitial);
                    }
                }
            });
        }

        // Add click event to the interstitial close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Notify ad impression if the ad has not tracker id
        if (interstitial != null && interstitial.getTrackerId() <= 0) {
            AdvertisingNetworkManager networkManager = new AdvertisingNetworkManager();
            // A tracker id of 0 or below counts as absent. The impression is sent on every
            // onCreateView call, so a recreated view reports again.
            networkManager.notifyAdImpression("view_locations", interstitial.getId());
        }

        return view;
    }

    private void setupPlayer() {
        // One bandwidth meter feeds both the data source factory and the adaptive track selection,
        // so the throughput it measures can steer which track is chosen.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                MainActivity.mainActivity, Util.getUserAgent(MainActivity.mainActivity, "SolneMex"), bandwidthMeter);
        // The ad's video string is parsed as a URI, so interstitial must be non-null by the time
        // onStart calls this.
        videoMediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(interstitial.getVideo()));
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        exoPlayer = ExoPlayerFactory.newSimpleInstance(MainActivity.mainActivity, trackSelector);
        exoPlayer.prepare(videoMediaSource);
        // Playback starts on its own once preparation is ready; no separate play call is needed.
        exoPlayer.setPlayWhenReady(true);
        playerView.setPlayer(exoPlayer);
    }

    private void disposePlayerResources() {
        // The null check lets onStop and onDismiss both call this, in either order; only the first
        // call stops and releases the player.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        if (videoMediaSource != null) {
            videoMediaSource.releaseSource();
        }
    }

    /**
     * Each start builds a fresh player that is prepared from the beginning, so returning to the
     * dialog plays the video from the start. This matches the disposal in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws when a subscriber registers twice, so the check lets onStart run more
        // than once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Dialog dialog = getDialog();
        if (dialog != null) {
            try {
                // Any exception from sizing the window, such as a null window, is ignored, and the
                // dialog keeps the size the theme gives it.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }catch (Exception x){
            }
        }

        // Prepare Player
        setupPlayer();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // Releasing here means no player is left running while the dialog is hidden.
        disposePlayerResources();
        super.onStop();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The player is released before the delegate is told, so playback has already ended when
        // delegate.onDismiss runs.
        disposePlayerResources();
        super.onDismiss(dialog);
        // A null delegate throws here.
        delegate.onDismiss();
    }

    @Subscribe
    public void onTrackerIdWasFetchedEvent(TrackerIdWasFetchedEvent event)
    {
        // Set the tracker id in interstitial object only if it was successfull
        if (event.getSuccess()) {
            // Writes into the shared Interstitial object, and a null interstitial would throw
            // here.
            interstitial.setTrackerId(event.getTrackerId());
        }
    }
}
