/*
 * Shows one post in full: author avatar and name, place, image, caption, relative age and, for the
 * post's owner, an options button. It first draws from the Post it was given or restored. When
 * online, it then asks SocialNetworkManager for fresh details and redraws when a successful
 * PostWasFetchedEvent arrives. The options dialog either opens EditSocialDetailsFragment on the
 * same post or, after a confirmation, asks for deletion. A successful PostWasDeletedEvent flags
 * the gallery for a refresh and goes back. Events reach this fragment only between onStart and
 * onStop.
 */
package net.solnemex.SolneMex.Fragments.Social;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import net.solnemex.SolneMex.Activities.ImageZoomTransitionActivity;
import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Events.Social.PostWasDeletedEvent;
import net.solnemex.SolneMex.Events.Social.PostWasFetchedEvent;
import net.solnemex.SolneMex.Libraries.Boast;
import net.solnemex.SolneMex.Models.Post;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.FirebaseAnalyticsManager;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.SocialNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SocialEntryDetailsFragment extends Fragment {

    public static SocialEntryDetailsFragment newInstance() {
        return new SocialEntryDetailsFragment();
    }

    /**
     * Must be set before onCreateView runs, because updateUI, the details fetch and the analytics
     * call all read it there.
     */
    public Post post;

    private CircleImageView avatarImage;
    private TextView txtUsername;
    private TextView txtLocation;
    private ImageView locationMarkerImage;
    private ImageView socialImage;
    private TextView txtCaption;
    private TextView txtDate;
    private ImageView optionsImage;

    public SocialEntryDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_entry_details, container, false);

        avatarImage = view.findViewById(R.id.avatarImage);
        txtUsername = view.findViewById(R.id.txtUsername);
        txtLocation = view.findViewById(R.id.txtLocation);
        locationMarkerImage = view.findViewById(R.id.locationMarkerImage);
        socialImage = view.findViewById(R.id.socialImage);
        txtCaption = view.findViewById(R.id.txtCaption);
        txtDate = view.findViewById(R.id.txtDate);
        optionsImage = view.findViewById(R.id.optionsImage);

        // The saved post is read back in onCreateView rather than onCreate, just before its first
        // use.
        if(savedInstanceState != null) {
            post = savedInstanceState.getParcelable("post");
        }

        updateUI();

        // When offline, the screen keeps showing the post as it was handed in.
        if(Support.isConnected()) {
            SocialNetworkManager socialNetworkManager = new SocialNetworkManager();
            socialNetworkManager.fetchPostDetails(post.getId());
        }

        socialImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomTransition(v);
            }
        });

        optionsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);
                builder.setTitle(getString(R.string.post_actions_dialog_title));
                // The array order is tied to the switch below: index 0 is edit and index 1 is
                // delete.
                String[] options = new String[] {getString(R.string.post_actions_dialog_action_edit), getString(R.string.post_actions_dialog_action_delete)};
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                EditSocialDetailsFragment editSocialDetailsFragment = new EditSocialDetailsFragment();
                                // The same Post instance is passed on, and it is set before
                                // loadFragment so the edit screen has it when its view is created.
                                editSocialDetailsFragment.post = post;
                                MainActivity.mainActivity.loadFragment(editSocialDetailsFragment, true, "EditSocialDetailsFragment");
                                break;
                            case 1:
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.mainActivity);
                                builder.setTitle(MainActivity.mainActivity.getString(R.string.delete_post_dialog_title))
                                        .setPositiveButton(MainActivity.mainActivity.getString(R.string.delete_post_dialog_confirm), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Support.notifyBugsnag("User", "agree to delete post");
                                                SocialNetworkManager socialNetworkManager = new SocialNetworkManager();
                                                // The outcome arrives in onPostWasDeletedEvent, not
                                                // here.
                                                socialNetworkManager.deletePost(post.getId());
                                            }
                                        })
                                        .setNegativeButton(MainActivity.mainActivity.getString(R.string.delete_post_dialog_cancel), new DialogInterface.OnClickListener() {
                                            // Cancel does nothing beyond closing the dialog.
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                                break;
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // This runs every time the view is created, including after recreation.
        FirebaseAnalyticsManager.logSocialDetailsScreenView(post.getId());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("post", post);
        super.onSaveInstanceState(outState);
    }

    private void zoomTransition(View view){
        Intent intent = new Intent(MainActivity.mainActivity, ImageZoomTransitionActivity.class);
        // Only the image URL is passed to the zoom activity, under the "imageURL" key.
        intent.putExtra("imageURL", post.getImage());
        startActivity(intent);
    }

    private void updateUI() {
        RequestOptions options = new RequestOptions()
                .centerCrop();
        // updateUI redraws every field from the current post. It runs once with the data it was
        // given and again after each successful fetch.
        Glide.with(this)
                .load(post.getUserAvatar())
                .apply(options)
                .into(avatarImage);

        txtUsername.setText(post.getUsername());

        if(post.getPlace() != null && !post.getPlace().equals("")) {
            txtLocation.setText(post.getPlace());
            txtLocation.setVisibility(View.VISIBLE);
            locationMarkerImage.setVisibility(View.VISIBLE);
        }else{
            txtLocation.setVisibility(View.GONE);
            locationMarkerImage.setVisibility(View.GONE);
        }

        // The main image is loaded only for posts without a video, so for a video post socialImage
        // keeps what it showed before. SIZE_ORIGINAL loads the image at its source resolution, and
        // both caches are skipped.
        if(post.getVideo() == null || post.getVideo().equals("")) {
            RequestOptions options2 = new RequestOptions()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .override(Target.SIZE_ORIGINAL);
            Glide.with(this)
                    .load(post.getImage())
                    .apply(options2)
                    .into(socialImage);
        }

        txtCaption.setText(post.getCaption());

        // The creation time is parsed using the given "yyyy-MM-dd HH:mm:ss" pattern before it is
        // turned into a relative age.
        txtDate.setText(Support.timeAgo(post.getCreatedAt(), "yyyy-MM-dd HH:mm:ss"));

        try {
            // The options button is shown only when the post's user id matches the stored user's
            // id. If this throws, for example when no user is stored, the button keeps its earlier
            // visibility.
            optionsImage.setVisibility(post.getUserId() == PreferencesManager.getInstance().getUser().getId() ? View.VISIBLE : View.GONE);
        }catch(Exception exc){}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.quick_home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.mnuHomeShortcut) {
            MainActivity.mainActivity.clearFragmentsStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard avoids the exception EventBus raises when the same subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // These subscriptions are not sticky, so fetch or delete results posted while the fragment
        // is stopped never reach it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onPostWasFetchedEvent(PostWasFetchedEvent event){
        // A failed fetch is ignored, so the data already on screen stays. On success the post is
        // replaced and redrawn on the UI thread.
        if(event.getStatus()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    post = event.getPost();
                    updateUI();
                }
            });
        }
    }

    @Subscribe
    public void onPostWasDeletedEvent(PostWasDeletedEvent event){
        // Both outcomes show a Boast using the application context; only success sets the refresh
        // flag and leaves the screen.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(event.getStatus()){
                    Boast.makeText(MainApplication.getContext(), getString(R.string.delete_post_confirmation_message), Toast.LENGTH_LONG).show();
                    PreferencesManager.getInstance().setShouldRefreshGalleryDueToPostDeletion(true);
                    MainActivity.mainActivity.onBackPressed();
                }else{
                    Boast.makeText(MainApplication.getContext(), getString(R.string.generic_error_message), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
