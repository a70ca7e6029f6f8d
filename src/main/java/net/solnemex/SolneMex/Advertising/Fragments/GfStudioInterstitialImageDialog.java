/*
 * Shows an interstitial ad as a full-screen image dialog that closes itself after five seconds.
 * The caller creates it with newInstance, which sets the delegate, and then assigns interstitial
 * before the dialog is shown. onCreateView loads the image, wires the tap and close handlers,
 * starts the countdown and reports an impression for ads without a tracker id. Between onStart and
 * onStop the dialog listens on the default EventBus for a fetched tracker id, and once that id is
 * stored, later image taps are reported as clicks. Every dismissal ends in delegate.onDismiss.
 */
package net.solnemex.SolneMex.Advertising.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.github.erehmi.countdown.CountDownTask;
import io.github.erehmi.countdown.CountDownTimers;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.AdvertisingSupport;
import net.solnemex.SolneMex.Advertising.Events.TrackerIdWasFetchedEvent;
import net.solnemex.SolneMex.Advertising.GfStudioInterstitialDelegateInterface;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Advertising.Networking.AdvertisingNetworkManager;
import net.solnemex.SolneMex.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GfStudioInterstitialImageDialog extends DialogFragment {

    final int countdownInterval = 1000;
    public GfStudioInterstitialDelegateInterface delegate;
    public Interstitial interstitial;

    /**
     * Only the delegate is set here; interstitial is a public field that must be assigned before
     * onCreateView runs, because this class does not put it into the arguments or the saved state.
     */
    static public GfStudioInterstitialImageDialog newInstance(GfStudioInterstitialDelegateInterface delegate1) {
        GfStudioInterstitialImageDialog f = new GfStudioInterstitialImageDialog();
        f.delegate = delegate1;
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the GfStudioInterstitial theme, and DialogFragment requires setStyle to be
        // called here, before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.GfStudioInterstitial);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gfstudio_interstitial_image, container, false);
        final ImageView closeButton = view.findViewById(R.id.interstitialCloseButton);
        final ImageView interstitialImage = view.findViewById(R.id.interstitialImage);
        final TextView timerView = view.findViewById(R.id.txtTimerCount);

        // Load bitmap image
        RequestOptions requestOptions = new RequestOptions()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        // Memory and disk caching are both switched off, so every showing fetches the image again.
        // Glide is bound to the shared MainActivity instance instead of this fragment.
        Glide
                .with(MainActivity.mainActivity)
                .load(AdvertisingSupport.getInterstitialImageForDisplay(interstitial))
                .apply(requestOptions)
                .into(interstitialImage);

        // Taps are wired only when an ad with a non-empty link is present; a null link throws
        // NullPointerException on this check.
        if (interstitial != null && !interstitial.getLink().equals("")) {
            interstitialImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tracker id is read when the tap happens, not when the listener is set,
                    // so taps do nothing until onTrackerIdWasFetchedEvent has stored a positive
                    // id.
                    if (interstitial.getTrackerId() > 0) {
                        // Perform click on api
                        Advertiser.performClickOnInterstitial(interstitial);
                    }
                }
            });
        }

        //This timer is for 5 seconds. It will keep track on the which seconds left to make the button close appear
        CountDownTask.create().until(timerView, CountDownTask.elapsedRealtime() + 5000, 1000, new CountDownTimers.OnCountDownListener() {
            @Override
            public void onTick(View view, long millisUntilFinished) {
                TextView timerText = (TextView) view;
                // Integer division truncates, so 4999 ms left shows 4 and 950 ms shows 0.
                timerText.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish(final View timerView) {
                TextView timerText = (TextView) timerView;
                timerText.setVisibility(View.GONE);
                // The close button is revealed and then the dialog is dismissed in the same
                // callback, so the countdown ends the ad after five seconds whether or not the
                // user taps close.
                closeButton.setVisibility(View.VISIBLE);
                // Any exception thrown by dismiss here is swallowed, so it does not escape the
                // timer callback.
                try {
                    dismiss();
                }catch(Exception ex){

                }
            }
        });

        // Add click event to the interstitial close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through onDismiss, which notifies the delegate.
                dismiss();
            }
        });

        // Notify ad impression if the ad has not tracker id
        if (interstitial != null && interstitial.getTrackerId() <= 0) {
            // A tracker id of 0 or below counts as absent and triggers an impression under
            // "view_locations" with the ad's id. The report is sent on every onCreateView call, so
            // a recreated view reports again.
            AdvertisingNetworkManager networkManager = new AdvertisingNetworkManager();
            networkManager.notifyAdImpression("view_locations", interstitial.getId());
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws when a subscriber that is already registered registers again, so the
        // check lets onStart run more than once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Dialog dialog = getDialog();
        if (dialog != null) {
            try {
                // Stretches the window to full screen. Any exception, such as a null window, is
                // ignored, and the dialog then keeps the size the theme gives it.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }catch (Exception x){
            }
        }
    }

    @Override
    public void onStop() {
        // This pairs with the registration in onStart, so tracker id events are not received while
        // the dialog is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after every dismissal, from either the close button or the countdown; a null
        // delegate throws here.
        delegate.onDismiss();
    }

    @Subscribe
    public void onTrackerIdWasFetchedEvent(TrackerIdWasFetchedEvent event)
    {
        // Set the tracker id in interstitial object only if it was successfull
        if (event.getSuccess()) {
            // Writes into the same Interstitial object the caller assigned, so anyone else holding
            // that object sees the new id. This handler needs interstitial to be non-null.
            interstitial.setTrackerId(event.getTrackerId());
        }
    }
}
