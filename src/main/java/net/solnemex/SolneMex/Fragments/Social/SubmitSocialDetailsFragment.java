/*
 * Collects a caption and a place for an already cropped image, then uploads it. The image path and
 * type come in through the fragment arguments and are shown with Glide. Picking a location opens
 * Places Autocomplete; the chosen place's ID starts a details fetch, and the
 * GooglePlaceDetailsWereFetchedEvent handler stores the returned data in fullPlaceData. Share
 * validates the caption and place, locks the form and calls createPost. The outcome comes back as
 * a sticky PostCreatedEvent, which either returns to the social feed after a second or unlocks the
 * form with an error. The EventBus subscription is held only between onStart and onStop.
 */
package net.solnemex.SolneMex.Fragments.Social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.textfield.TextInputEditText;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Events.Google.GooglePlaceDetailsWereFetchedEvent;
import net.solnemex.SolneMex.Events.Social.PostCreatedEvent;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Network.GoogleNetworkManager;
import net.solnemex.SolneMex.Utils.Network.SocialNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.tajchert.waitingdots.DotsTextView;

public class SubmitSocialDetailsFragment extends Fragment {
    //Constants & Variables
    private Button btnShare;
    /**
     * Shown in place of the share button while an upload runs, by
     * toggleUploadProgressBarVisibility.
     */
    private ProgressBar uploadProgressBar;
    /**
     * Shown in place of the location hint while place details are being fetched, by
     * toggleWaitingDotsVisibility.
     */
    private DotsTextView dtWaitingDots;
    /**
     * Passes the file through the arguments, which a recreated fragment gets back. Only fileType 1
     * starts an upload, and SubmitSocialFragment always passes 1.
     */
    public static SubmitSocialDetailsFragment newInstance(String _filePath, int _fileType) {
        SubmitSocialDetailsFragment mSubmitFragment = new SubmitSocialDetailsFragment();
        Bundle args = new Bundle();
        args.putString("filePath", _filePath);
        args.putInt("fileType", _fileType);
        mSubmitFragment.setArguments(args);
        return mSubmitFragment;
    }

    /**
     * Both are read from the arguments in onCreate, so they are set again when the fragment is
     * recreated.
     */
    private String filePath;
    private int fileType;

    //Google Places
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 8;
    /**
     * Name from the autocomplete result. It is stored as soon as a place is picked, shown in the
     * hint only once the details arrive, and sent with the post.
     */
    private String currentPlaceName = "";
    /**
     * Details data from the fetch event. An empty value means no usable place, and validate
     * refuses to share while it is empty.
     */
    private String fullPlaceData = "";

    //Controls
    private LinearLayout pickLocationLayout;
    private TextInputEditText txtComment;
    private TextView txtPickLocationHint;
    private ProgressBar imageLoadingProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Reads the arguments without a null check, so the fragment must be built through
        // newInstance.
        filePath = getArguments().getString("filePath");
        fileType = getArguments().getInt("fileType");
        // Only on a first creation: after recreation, a sticky result may belong to this screen's
        // own upload and must still reach onPostCreatedEvent.
        if (savedInstanceState == null) {
            // A result left over from an earlier submit screen is not this one's.
            EventBus.getDefault().removeStickyEvent(PostCreatedEvent.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_submit_social_details, container, false);

        //Initialize the controls
        final ImageView socialImageView = rootView.findViewById(R.id.socialImageView);
        pickLocationLayout = rootView.findViewById(R.id.pickLocationLayout);
        txtComment = rootView.findViewById(R.id.txtComment);
        btnShare = rootView.findViewById(R.id.btnShare);
        uploadProgressBar = rootView.findViewById(R.id.uploadProgressBar);
        dtWaitingDots = rootView.findViewById(R.id.dtWaitingDots);
        txtPickLocationHint = rootView.findViewById(R.id.txtPickLocationHint);
        imageLoadingProgressBar = rootView.findViewById(R.id.imageLoadingProgressBar);

        //Initialize the Google Places API
        if(!Places.isInitialized()) {
            Places.initialize(getActivity(), getString(R.string.google_maps_api_key));
        }

        //Load the image from the image path
        RequestOptions requestOptions = new RequestOptions()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        // Both caches are skipped, so the picture is always decoded from the file at filePath.
        Glide.with(this).load(filePath)
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                        // On failure the loading spinner stays visible. Returning false lets Glide
                        // go on with its own failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object image, Target<Drawable> target, DataSource dataSource, boolean b) {
                        // The spinner is hidden only after a successful load. Returning false
                        // still lets Glide set the drawable on the view.
                        imageLoadingProgressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(socialImageView);


        pickLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce shared across the app through static fields: a click within
                // CLICK_TIME_INTERVAL of the last recorded click anywhere is ignored. For example,
                // with an interval of 1000 ms, a click 400 ms after the previous one returns here.
                if (SystemClock.elapsedRealtime() - MainApplication.lastClickTime < MainApplication.CLICK_TIME_INTERVAL){
                    return;
                }
                MainApplication.lastClickTime = SystemClock.elapsedRealtime();

                try {
                    //Specify the fields to return.
                    List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME);

                    // Start the autocomplete intent.
                    Intent intent = new Autocomplete.IntentBuilder(
                            AutocompleteActivityMode.FULLSCREEN, fields)
                            .build(getActivity());
                    // The pick comes back to onActivityResult under
                    // PLACE_AUTOCOMPLETE_REQUEST_CODE.
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                }catch(Exception e){
                    Toast.makeText(getContext(), getString(R.string.submit_social_create_post_failure), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On failure, validate shows its own toast and the form stays editable.
                if(validate()){
                    //Display the progress bar
                    toggleUploadProgressBarVisibility(true);

                    //Call the API
                    if(fileType == 1) {
                        // This fragment learns the upload's outcome only through
                        // onPostCreatedEvent, which unlocks the form on failure.
                        new SocialNetworkManager().createPost(new File(filePath), txtComment.getText().toString(), currentPlaceName, fullPlaceData);
                    }
                }
            }
        });

        //Set-up the touch listener to the whole screen
        setupUI(rootView.findViewById(R.id.submitSocialDetailsMainLayout));

        //Set-up the filters
        setFilters();

        // Touching any view except a MaterialEditText hides the keyboard; setupUI walks the whole
        // tree from the main layout.
        return rootView;
    }

    //This filter rejects input containing surrogates (emoji) or other symbols
    private void setFilters(){
        // Checks each character being inserted. If any one is a surrogate or OTHER_SYMBOL, the
        // whole insertion is dropped by returning "", and returning null keeps the input
        // unchanged. For example, pasting "hi 😀" inserts nothing, because the emoji is a surrogate
        // pair.
        InputFilter EMOJI_FILTER = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int index = start; index < end; index++) {

                    int type = Character.getType(source.charAt(index));

                    if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                        return "";
                    }
                }

                return null;
            }
        };
        // setFilters replaces any filters the field already had, including any set in the layout.
        txtComment.setFilters(new InputFilter[] { EMOJI_FILTER });
    }

    private Boolean validate(){
        // The caption must be 3 to 320 characters, inclusive. "ab" is rejected and "abc" is
        // accepted. The length is counted after the emoji filter has run.
        if(txtComment.getText().toString().equals("") || txtComment.getText().toString().length() < 3 || txtComment.getText().toString().length() > 320){
            Toast.makeText(getContext(), getString(R.string.submit_social_caption_validation_failure), Toast.LENGTH_LONG).show();
            return false;
        }

        // Empty until a details fetch succeeds, and cleared again when a later fetch fails.
        if(fullPlaceData.equals("")){
            Toast.makeText(getContext(), getString(R.string.submit_social_location_validation_failure), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * true hides share, shows the spinner and locks the location picker and caption; false
     * reverses all four after a failed upload.
     */
    private void toggleUploadProgressBarVisibility(Boolean _visibility){
        uploadProgressBar.setVisibility((_visibility ? View.VISIBLE : View.GONE));
        btnShare.setVisibility((_visibility ? View.GONE : View.VISIBLE));
        pickLocationLayout.setEnabled(!_visibility);
        txtComment.setEnabled(!_visibility);
    }

    private void toggleWaitingDotsVisibility(Boolean _visibility){
        dtWaitingDots.setVisibility((_visibility ? View.VISIBLE : View.GONE));
        txtPickLocationHint.setVisibility((_visibility ? View.GONE : View.VISIBLE));
        // Share stays disabled during a fetch, so a post cannot go out with the new place name and
        // the previous place's data.
        btnShare.setEnabled(!_visibility);
    }

    private void displayErrorMessage(){
        // The event handlers call this, and EventBus delivers on the posting thread by default, so
        // UI work is moved to the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), getString(R.string.submit_social_create_post_failure), Toast.LENGTH_LONG).show();
                toggleUploadProgressBarVisibility(false);
            }
        });
    }

    private void goToSocialFragment(final Boolean _displayToast){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Wait a second before going back to the social feed
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // A user who has left the screen meanwhile stays where they went.
                        if (!isAdded()) {
                            return;
                        }
                        if(_displayToast) {
                            Toast.makeText(getContext(), getString(R.string.submit_social_create_post_success), Toast.LENGTH_LONG).show();
                        }
                        // Navigation goes through the static MainActivity instance.
                        MainActivity.mainActivity.goToSocialFragment();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Recurses depth first. Every view that is not a MaterialEditText gets a listener that hides
     * the keyboard and returns false, so the touch is still handled by the view itself.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof MaterialEditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(getActivity());
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    private void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // With no focused view, getCurrentFocus returns null and the exception is swallowed,
            // so nothing happens.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }catch (NullPointerException ex){
            //Ignore the exception
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quick_home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item)
    {
        int item_id = menu_item.getItemId();
        if(item_id == R.id.mnuHomeShortcut){
            // Hides the keyboard before the stack is cleared, so it does not linger over the next
            // screen.
            hideSoftKeyboard(getActivity());
            MainActivity.mainActivity.clearFragmentsStack();
        }
        return super.onOptionsItemSelected(menu_item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, hence the check.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // An upload result posted while the fragment is stopped stays sticky and is delivered on
        // the next onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true)
    public void onPostCreatedEvent(PostCreatedEvent event){
        // Removed first, so the result is handled once and is not replayed to this or a later
        // submit screen.
        EventBus.getDefault().removeStickyEvent(event);
        if(event.getStatus()){
            goToSocialFragment(true);
        }else{
            displayErrorMessage();
        }
    }

    @Subscribe
    public void onGooglePlaceDetailsWereFetchedEvent(final GooglePlaceDetailsWereFetchedEvent event){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On success the hint shows the name stored in onActivityResult, and the fetched
                // data becomes the place sent with the post.
                if(event.getStatus()) {
                    txtPickLocationHint.setText(currentPlaceName);
                    fullPlaceData = event.getData();
                    toggleWaitingDotsVisibility(false);
                } else {
                    // No place is picked then, so share asks for one again.
                    fullPlaceData = "";
                    txtPickLocationHint.setText(R.string.submit_social_search_hint);
                    toggleWaitingDotsVisibility(false);
                    Toast.makeText(getContext(), getString(R.string.submit_social_create_post_failure), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancelled search, leaves the earlier selection and hint
        // unchanged.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The waiting dots go up before the fetch. The details event clears them, with an
                // error shown when the fetch failed.
                toggleWaitingDotsVisibility(true);
                Place place = Autocomplete.getPlaceFromIntent(data);
                // Stored before the fetch, but shown to the user only if the details event reports
                // success.
                currentPlaceName = place.getName();
                //Make a request to fetch the place details
                new GoogleNetworkManager().fetchPlaceDetails(place.getId());
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Toast.makeText(getContext(), getString(R.string.submit_social_create_post_failure), Toast.LENGTH_LONG).show();
            }
        }
    }
}
