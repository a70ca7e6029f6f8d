/*
 * Lets the user edit the caption of an existing post. It shows the post's thumbnail, caption and
 * place, checks the new caption and sends it through SocialNetworkManager.updatePost. The result
 * comes back only as a PostWasUpdatedEvent on EventBus, handled in onPostWasUpdatedEvent. The post
 * and the gallery flag go into the instance state, so a recreated fragment keeps them. On success
 * it marks the gallery for a refresh and leaves the screen after one second; on failure it shows a
 * toast and makes the form usable again.
 */
package net.solnemex.SolneMex.Fragments.Social;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.rengwuxian.materialedittext.MaterialEditText;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Events.Social.PostWasUpdatedEvent;
import net.solnemex.SolneMex.Models.Post;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Network.SocialNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EditSocialDetailsFragment extends Fragment {

    public static EditSocialDetailsFragment newInstance() {
        return new EditSocialDetailsFragment();
    }

    /**
     * Must be assigned before the view is created, because onCreateView reads it at once.
     * newInstance leaves it null; onSaveInstanceState keeps it for a recreated fragment.
     */
    public Post post;
    /**
     * Picks the exit route after a successful update: true goes back one step with onBackPressed,
     * false switches to the social fragment.
     */
    public Boolean comingFromUserPersonalGallery = false;

    private TextInputEditText txtComment;
    private Button btnShare;
    private ProgressBar uploadProgressBar;

    public EditSocialDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Restored values replace whatever a caller assigned to the new instance before
            // recreation.
            post = savedInstanceState.getParcelable("post");
            comingFromUserPersonalGallery = savedInstanceState.getBoolean("comingFromUserPersonalGallery");
        } else {
            // A result left over from an earlier edit screen is not this one's.
            EventBus.getDefault().removeStickyEvent(PostWasUpdatedEvent.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("post", post);
        outState.putBoolean("comingFromUserPersonalGallery", comingFromUserPersonalGallery);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit_social_details, container, false);

        ImageView socialImageView = view.findViewById(R.id.socialImageView);
        txtComment = view.findViewById(R.id.txtComment);
        btnShare = view.findViewById(R.id.btnShare);
        uploadProgressBar = view.findViewById(R.id.uploadProgressBar);
        ImageView locationMarkerImage = view.findViewById(R.id.locationMarkerImage);
        TextView txtPickLocationHint = view.findViewById(R.id.txtPickLocationHint);

        // Both Glide caches are turned off, so the thumbnail is fetched again each time the view
        // is created instead of coming from memory or disk.
        RequestOptions options = new RequestOptions()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(this)
                .load(post.getThumb())
                .apply(options)
                .into(socialImageView);

        txtComment.setText(post.getCaption());

        // The place row shows only for a non-null, non-empty place; otherwise both the hint text
        // and the marker are hidden.
        if(post.getPlace() != null && !post.getPlace().equals("")) {
            txtPickLocationHint.setText(post.getPlace());
            txtPickLocationHint.setVisibility(View.VISIBLE);
            locationMarkerImage.setVisibility(View.VISIBLE);
        }else{
            txtPickLocationHint.setVisibility(View.GONE);
            locationMarkerImage.setVisibility(View.GONE);
        }

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean isValid = validate();
                if(isValid) {
                    // The form is locked before the request goes out, which hides the share button
                    // so it cannot be tapped again; the form is unlocked only in
                    // displayErrorMessage.
                    toggleUploadProgressBarVisibility(true);
                    SocialNetworkManager socialNetworkManager = new SocialNetworkManager();
                    // The call's outcome is not read here; success or failure reaches
                    // onPostWasUpdatedEvent.
                    socialNetworkManager.updatePost(post.getId(), txtComment.getText().toString());
                }
            }
        });

        setupUI(view.findViewById(R.id.submitSocialDetailsMainLayout));

        // setFilters replaces the field's whole filter array, so a filter declared in the layout
        // for txtComment no longer applies once this runs.
        setFilters();

        return view;
    }

    private void setFilters() {
        // Rejects input containing surrogate characters or other symbols (e.g. emoji)
        InputFilter filter = new InputFilter() {

            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // One bad character rejects the whole insertion, because returning "" drops all of
                // source[start, end). Returning null keeps the text as typed. For example, an
                // emoji outside the Basic Multilingual Plane arrives as a surrogate pair, so
                // pasting "hi" plus that emoji inserts nothing.
                for (int i = start; i < end; i++) {
                    int type = Character.getType(source.charAt(i));
                    if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                        return "";
                    }
                }
                return null;
            }
        };
        txtComment.setFilters(new InputFilter[]{filter});
    }

    private Boolean validate() {
        // The caption must be 3 to 320 characters, inclusive, so the empty check is already
        // covered by the lower bound. "ok" (2) fails and "yes" (3) passes. Because the filter
        // keeps surrogates out, each character counted here is one UTF-16 unit.
        if(txtComment.getText().toString().equals("") || txtComment.getText().toString().length() < 3 || txtComment.getText().toString().length() > 320) {
            Toast toast = Toast.makeText(getContext(), getString(R.string.submit_social_caption_validation_failure), Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
        return true;
    }

    /**
     * true shows the spinner, hides the share button and disables the text field; false undoes all
     * three.
     */
    private void toggleUploadProgressBarVisibility(Boolean progressBarVisible) {
        uploadProgressBar.setVisibility(progressBarVisible ? View.VISIBLE : View.GONE);
        btnShare.setVisibility(progressBarVisible ? View.GONE : View.VISIBLE);
        txtComment.setEnabled(!progressBarVisible);
    }

    /**
     * The event may be delivered on the thread that posted it, so the toast and the form changes
     * are moved onto the UI thread.
     */
    private void displayErrorMessage() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getContext(), getString(R.string.submit_social_create_post_failure), Toast.LENGTH_LONG);
                toast.show();
                toggleUploadProgressBarVisibility(false);
            }
        });
    }

    private void goBackToTheProperController() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This Handler is created on the UI thread, so the delayed block runs there one
                // second (1000 ms) later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A user who has left the screen meanwhile stays where they went.
                        if (!isAdded()) {
                            return;
                        }
                        Toast toast = Toast.makeText(getContext(), getString(R.string.submit_social_create_post_success), Toast.LENGTH_LONG);
                        toast.show();
                        // Both routes go through the static MainActivity.mainActivity rather than
                        // getActivity().
                        if (comingFromUserPersonalGallery) {
                            MainActivity.mainActivity.onBackPressed();
                        } else {
                            MainActivity.mainActivity.goToSocialFragment();
                        }
                    }
                }, 1000);

            }
        });
    }

    // Hides the soft keyboard when any view other than a text field is touched
    public void setupUI(View view) {
        // The method walks the view tree depth first and gives each view that is not a
        // MaterialEditText a listener that hides the keyboard. The listener returns false, so each
        // touch still reaches the view's own handling.
        if(!(view instanceof MaterialEditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(getActivity());
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    private void hideSoftKeyboard(Activity activity) {
        try {
            // If nothing has focus, getCurrentFocus() returns null and the NullPointerException is
            // swallowed, so the keyboard is simply left as it is.
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }catch(NullPointerException exc) {

        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.quick_home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home shortcut hides the keyboard before clearing the fragment stack. super's result
        // is still returned for every item.
        if(item.getItemId() == R.id.mnuHomeShortcut) {
            hideSoftKeyboard(getActivity());
            MainActivity.mainActivity.clearFragmentsStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, so the guard lets onStart run
        // again safely.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // An update result posted after this point stays sticky and is delivered on the next
        // onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Because the subscription is sticky, registering in onStart delivers the last posted
     * PostWasUpdatedEvent at once. Removing it first means it is handled only once and is not
     * delivered again to this or to a later edit screen.
     */
    @Subscribe(sticky = true)
    public void onPostWasUpdatedEvent(PostWasUpdatedEvent event){
        EventBus.getDefault().removeStickyEvent(event);
        if(event.getStatus()){
            // This records in preferences that the gallery must reload before the screen is left.
            PreferencesManager.getInstance().setShouldRefreshGalleryDueToPostUpdate(true);
            goBackToTheProperController();
        }else{
            displayErrorMessage();
        }
    }
}
