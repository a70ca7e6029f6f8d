/*
 * Dialog that lets the user give a podcast a star rating and submit it over the network. The
 * submit button checks connectivity and a non-zero rating, switches the dialog into a busy state
 * and calls RatingNetworkManager.ratePodcast. The answer arrives later as a
 * RatingWasSubmittedEvent on the default EventBus, which this dialog listens to only between
 * onStart and onStop. That handler either closes the dialog or restores the controls, using
 * toggleProgressBarVisibility to switch between the form and the spinner.
 */
package net.solnemex.SolneMex.Fragments.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import net.solnemex.SolneMex.Events.Rating.RatingWasSubmittedEvent;
import net.solnemex.SolneMex.Libraries.Boast;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.RatingNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SubmitPodcastRatingDialog extends DialogFragment {

    private Button btnCancel;
    private Button btnSubmitRating;
    private ProgressBar submitProgressBar;
    private TextView txtRatingHint;
    private SimpleRatingBar rbPodcastRating;

    private int podcastId;

    public SubmitPodcastRatingDialog() { }

    public static SubmitPodcastRatingDialog newInstance(int podcastId) {

        SubmitPodcastRatingDialog f = new SubmitPodcastRatingDialog();
        // The id goes both into the field and into the arguments bundle, because a fragment
        // recreated by the system comes through the empty constructor and only the bundle
        // survives.
        f.podcastId = podcastId;
        Bundle args = new Bundle();
        args.putInt("podcastId", podcastId);
        f.setArguments(args);
        return f;

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        if (getArguments() != null) {

            // The current field value is the fallback, so a missing key keeps what newInstance
            // set, or 0 after the bare constructor.
            podcastId = getArguments().getInt("podcastId", podcastId);

        }

        View view = inflater.inflate(R.layout.submit_podcast_rating_dialog, container, false);

        btnCancel = view.findViewById(R.id.btnCancel);
        btnSubmitRating = view.findViewById(R.id.btnSubmitRating);
        submitProgressBar = view.findViewById(R.id.submitProgressBar);
        txtRatingHint = view.findViewById(R.id.txtRatingHint);
        rbPodcastRating = view.findViewById(R.id.rbPodcastRating);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismiss();

            }

        });

        btnSubmitRating.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Support.isConnected()) {

                    // Validate if the rating was introduced
                    if (rbPodcastRating.getRating() > 0) {

                        toggleProgressBarVisibility(true);

                        // The cast drops any fraction, so 3.5 stars is sent as 3; the buttons stay
                        // disabled until onRatingWasSubmittedEvent re-enables them or closes the
                        // dialog.
                        new RatingNetworkManager().ratePodcast(podcastId, (int) rbPodcastRating.getRating());

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.rating_dialog_validation_error), Toast.LENGTH_LONG).show();

                        try {

                            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

                            rbPodcastRating.startAnimation(shake);

                        } catch (Exception ignored) { }

                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();

                }

            }

        });

        return view;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        try {

            // Removes the platform dialog's title bar so only the inflated layout shows;
            // requestFeature has to run before the dialog's content is set, and a failure just
            // leaves the default title.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        } catch (Exception ignored) { }

        return dialog;

    }

    /**
     * true disables both buttons and swaps the hint and rating bar for the spinner; false restores
     * the form.
     */
    private void toggleProgressBarVisibility(Boolean visible) {

        btnCancel.setEnabled( ! visible);
        btnSubmitRating.setEnabled( ! visible);

        submitProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        txtRatingHint.setVisibility(visible ? View.GONE : View.VISIBLE);
        rbPodcastRating.setVisibility(visible ? View.GONE : View.VISIBLE);

    }

    private void showErrorMessage() {

        txtRatingHint.setText(R.string.rating_dialog_submission_error);

    }

    @Override
    public void onStart() {

        super.onStart();

        // The check avoids registering the same subscriber twice, which EventBus rejects with an
        // exception.
        if ( ! EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().register(this);

        }

    }

    @Override
    public void onStop() {

        EventBus.getDefault().unregister(this);

        super.onStop();

    }

    @Subscribe
    public void onRatingWasSubmittedEvent(final RatingWasSubmittedEvent event) {

        // The event may be posted from a background thread, so the view changes are moved onto the
        // main thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (event.getSuccess()) {

                    Toast.makeText(getActivity(), getString(R.string.rating_dialog_submission_success), Toast.LENGTH_LONG).show();

                    dismiss();

                } else {

                    toggleProgressBarVisibility(false);

                    // An empty message keeps the dialog open with an inline error in the hint text
                    // so the user can retry; a non-empty message is shown as a toast and the
                    // dialog closes.
                    if (event.getMessage().equals("")) {

                        showErrorMessage();

                    } else {

                        Boast.makeText(MainApplication.getContext(), event.getMessage(), Toast.LENGTH_LONG).show();

                        dismiss();

                    }

                }

            }

        });

    }

}
