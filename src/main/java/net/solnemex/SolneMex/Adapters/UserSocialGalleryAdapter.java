/*
 * Shows a user's own posts as full cards in a RecyclerView (avatar, username, optional place,
 * image, caption and relative date) with per-post actions. Tapping an image post's picture opens a
 * zoom activity, and the options icon opens an edit/delete list. Edit opens the edit fragment,
 * debounced by the app-wide MainApplication.lastClickTime; delete asks for confirmation and then
 * calls SocialNetworkManager.deletePost. Dialogs and navigation all go through the static
 * MainActivity.mainActivity.
 */
package net.solnemex.SolneMex.Adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import net.solnemex.SolneMex.Activities.ImageZoomTransitionActivity;
import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Fragments.Social.EditSocialDetailsFragment;
import net.solnemex.SolneMex.Models.Post;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.SocialNetworkManager;

public class UserSocialGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must be non-null: getItemCount calls size() on it directly.
     */
    private List<Post> items;
    private RequestManager glide;

    public UserSocialGalleryAdapter(List<Post> items, RequestManager glide) {
        this.items = items;
        this.glide = glide;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The 0 returned here is the only case onCreateViewHolder's switch handles; a new type needs a
     * matching case there.
     */
    @Override
    public int getItemViewType(int position) {
        // Only one type
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Remains null for any viewType other than 0.
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_social_gallery_item_linear, viewGroup, false);

                viewHolder = new UserSocialGalleryItemLinear(view);

                break;
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder genericViewHolder, final int position) {
        // Binding happens only for the one holder type this adapter creates.
        if (genericViewHolder instanceof UserSocialGalleryItemLinear) {
            final Post post = items.get(position);
            if (post == null) {
                return;
            }

            // Avatar
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop();

            // Avatar is center-cropped to fill the circular image view.
            glide
                    .load(post.getUserAvatar())
                    .apply(requestOptions)
                    .into(((UserSocialGalleryItemLinear) genericViewHolder).avatarImage);

            ((UserSocialGalleryItemLinear) genericViewHolder).txtUsername.setText(post.getUsername());

            // Both branches set visibility because holders are recycled: a holder last bound to a
            // post with a place would otherwise keep showing it. GONE also collapses the space.
            if (post.getPlace() != null && !post.getPlace().equals("")) {
                ((UserSocialGalleryItemLinear) genericViewHolder).txtLocation.setText(post.getPlace());
                ((UserSocialGalleryItemLinear) genericViewHolder).txtLocation.setVisibility(View.VISIBLE);
                ((UserSocialGalleryItemLinear) genericViewHolder).locationMarkerImage.setVisibility(View.VISIBLE);
            } else {
                ((UserSocialGalleryItemLinear) genericViewHolder).txtLocation.setVisibility(View.GONE);
                ((UserSocialGalleryItemLinear) genericViewHolder).locationMarkerImage.setVisibility(View.GONE);
            }

            // Image post
            String imageUrlFromServer = post.getImage();
            // Loads at original size with memory and disk caching both off, so every bind fetches
            // the full image again.
            RequestOptions requestOptions2 = new RequestOptions()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .override(Target.SIZE_ORIGINAL);
            // Example: video null or "" shows getImage(); a non-empty video shows getThumb()
            // instead.
            String imageToUpload = imageUrlFromServer;
            if (post.getVideo() != null && !post.getVideo().equals("")) {
                // It is a video
                imageToUpload = post.getThumb();
            }
            glide
                    .load(imageToUpload)
                    .apply(requestOptions2)
                    .into(((UserSocialGalleryItemLinear) genericViewHolder).socialImage);

            ((UserSocialGalleryItemLinear) genericViewHolder).txtCaption.setText(post.getCaption());

            ((UserSocialGalleryItemLinear) genericViewHolder).txtDate.setText(Support.timeAgo(post.getCreatedAt(), "yyyy-MM-dd HH:mm:ss"));

            ((UserSocialGalleryItemLinear) genericViewHolder).socialImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For video posts zoomTransition does nothing, so the tap has no effect.
                    zoomTransition(v, post);
                }
            });

            ((UserSocialGalleryItemLinear) genericViewHolder).optionsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Create an AlertDialog listing the available post actions
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.mainActivity);
                    // Builds the dialog on the activity because showing a dialog needs an activity
                    // context.
                    dialogBuilder.setTitle(MainActivity.mainActivity.getString(R.string.post_actions_dialog_title));
                    // Array order fixes the indexes the listener receives: 0 is edit, 1 is delete,
                    // matching the switch below.
                    String[] availableActions = {
                            MainActivity.mainActivity.getString(R.string.post_actions_dialog_action_edit),
                            MainActivity.mainActivity.getString(R.string.post_actions_dialog_action_delete)
                    };
                    dialogBuilder.setItems(availableActions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    // Edit
                                    loadEditFragment(post);
                                    break;
                                }
                                case 1: {
                                    // Delete
                                    new androidx.appcompat.app.AlertDialog.Builder(MainActivity.mainActivity)
                                            .setTitle(MainActivity.mainActivity.getString(R.string.delete_post_dialog_title))
                                            .setPositiveButton(MainActivity.mainActivity.getString(R.string.delete_post_dialog_confirm), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Reports the confirmation through
                                                    // Support.notifyBugsnag before the delete is sent.
                                                    Support.notifyBugsnag("User", "agree to delete post");

                                                    SocialNetworkManager socialNetworkManager = new SocialNetworkManager();
                                                    // Deletes by post id; this adapter's items list is
                                                    // not changed here.
                                                    socialNetworkManager.deletePost(post.getId());
                                                }})
                                            .setNegativeButton(MainActivity.mainActivity.getString(R.string.delete_post_dialog_cancel), new DialogInterface.OnClickListener() {
                                                // Empty handler: pressing cancel only closes the
                                                // dialog.
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    });
                    // create() then show() displays the action list on each tap of the options
                    // icon.
                    AlertDialog postActionsDialog = dialogBuilder.create();
                    postActionsDialog.show();
                }
            });
        }
    }

    private void zoomTransition(View view, Post post) {
        // Only image posts (video null or empty) open the zoom activity, which receives the image
        // URL under the "imageURL" extra.
        if (post.getVideo() == null || post.getVideo().equals("")) {
            Intent intent = new Intent(MainActivity.mainActivity, ImageZoomTransitionActivity.class);
            intent.putExtra("imageURL", post.getImage());
            MainActivity.mainActivity.startActivity(intent);
        }
    }

    private void loadEditFragment(Post post) {
        // Same debounce as the thumbnail adapter and the same shared timestamp, so a tap here
        // shortly after one there is also ignored.
        if (SystemClock.elapsedRealtime() - MainApplication.lastClickTime < MainApplication.CLICK_TIME_INTERVAL) {
            return;
        }
        MainApplication.lastClickTime = SystemClock.elapsedRealtime();

        EditSocialDetailsFragment editSocialDetailsFragment = new EditSocialDetailsFragment();
        // The flag and post are set before loading so the fragment has them when it starts.
        editSocialDetailsFragment.comingFromUserPersonalGallery = true;
        editSocialDetailsFragment.post = post;
        MainActivity.mainActivity.loadFragment(editSocialDetailsFragment, true, "EditSocialDetailsFragment");
    }

    /**
     * Looks up each child view once per holder so binding doesn't repeat findViewById.
     */
    class UserSocialGalleryItemLinear extends RecyclerView.ViewHolder {
        private CircleImageView avatarImage;
        private TextView txtUsername;
        private ImageView locationMarkerImage;
        private TextView txtLocation;
        private ImageView optionsImage;
        private ImageView socialImage;
        private TextView txtCaption;
        private TextView txtDate;

        UserSocialGalleryItemLinear(View view) {
            super(view);

            avatarImage = view.findViewById(R.id.avatarImage);
            txtUsername = view.findViewById(R.id.txtUsername);
            locationMarkerImage = view.findViewById(R.id.locationMarkerImage);
            txtLocation = view.findViewById(R.id.txtLocation);
            optionsImage = view.findViewById(R.id.optionsImage);
            socialImage = view.findViewById(R.id.socialImage);
            txtCaption = view.findViewById(R.id.txtCaption);
            txtDate = view.findViewById(R.id.txtDate);
        }
    }
}
