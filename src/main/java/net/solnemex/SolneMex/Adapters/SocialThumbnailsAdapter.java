/*
 * Binds Post images into a RecyclerView of thumbnails and opens a post's detail screen when one is
 * tapped. For each row, onBindViewHolder picks a URL from the layout mode and whether the post has
 * a video, loads it through the injected Glide RequestManager, and attaches a click listener. A
 * tap shows an interstitial dialog first when Advertiser has one and opens the detail fragment
 * only from that dialog's dismiss callback; otherwise it opens the fragment directly. Opening is
 * debounced through the application-wide MainApplication.lastClickTime shared with other adapters.
 */
package net.solnemex.SolneMex.Adapters;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.Fragments.GfStudioInterstitialImageDialog;
import net.solnemex.SolneMex.Advertising.GfStudioInterstitialDelegateInterface;
import net.solnemex.SolneMex.Fragments.Social.SocialEntryDetailsFragment;
import net.solnemex.SolneMex.Models.Post;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.MainApplication;

public class SocialThumbnailsAdapter extends RecyclerView.Adapter<SocialThumbnailsAdapter.ViewHolder> {

    private List<Post> posts;
    /**
     * With 0 every post loads its thumb; with any other value non-video posts load their full
     * image and video posts keep the thumb.
     */
    private int layoutType = 0;
    private RequestManager glide;

    private long lastClickTime = 0L;

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }
    }

    public SocialThumbnailsAdapter(List<Post> posts, int layoutType, RequestManager glide) {
        this.posts = posts;
        this.layoutType = layoutType;
        this.glide = glide;
    }

    @Override
    public int getItemCount() {
        // A null list shows an empty list instead of throwing.
        if (posts != null) {
            return posts.size();
        }

        return 0;
    }

    @Override
    public SocialThumbnailsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_thumbnail, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The post is read through the holder's current adapter position rather than the position
        // argument.
        if (posts != null && posts.get(holder.getAdapterPosition()) != null) {
            final Post post = posts.get(holder.getAdapterPosition());
            if (post == null) {
                return;
            }

            String thumb = post.getThumb();
            String imageToUpload = thumb;
            // Example: layoutType 1 with video "" loads getImage(); layoutType 1 with a non-empty
            // video loads the thumb; layoutType 0 loads the thumb either way.
            if (layoutType == 0 || (post.getVideo() != null && !post.getVideo().equals(""))) {
                imageToUpload = thumb;
            } else {
                imageToUpload = post.getImage();
            }

            // thumbnail(0.5f) makes Glide show a half-size version first, then cross-fades to the
            // full load.
            glide.load(imageToUpload)
                    .thumbnail(0.5f)
                    .transition(new DrawableTransitionOptions().crossFade())
                    .into(holder.thumbnail);

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is re-read at click time because rows can move after binding;
                    // NO_POSITION means the holder no longer maps to an item.
                    final int clickPosition = holder.getAdapterPosition();
                    if (clickPosition != RecyclerView.NO_POSITION && posts.get(clickPosition) != null) {
                        final Post clickedPost = posts.get(clickPosition);
                        if (Advertiser.hasInterstitial()) {
                            // clickedPost is captured so the dismiss callback opens the post that
                            // was actually tapped, even after the list changes.
                            GfStudioInterstitialImageDialog newInterstitialFragment = GfStudioInterstitialImageDialog.newInstance(new GfStudioInterstitialDelegateInterface() {
                                @Override
                                public void onDismiss() {
                                    loadSocialEntryFragment(clickedPost);
                                }
                            });
                            // The interstitial is assigned before show() so the dialog has it when
                            // its view is built.
                            newInterstitialFragment.interstitial = Advertiser.getInterstitial();
                            newInterstitialFragment.show(MainActivity.mainActivity.getSupportFragmentManager(), "GfStudioInterstitialImage");
                        } else {
                            loadSocialEntryFragment(clickedPost);
                        }
                    }
                }
            });
        }
    }

    private void loadSocialEntryFragment(Post post) {
        // Debounce: a call arriving sooner than CLICK_TIME_INTERVAL after the last accepted click
        // returns without opening anything; for example, with a 1000 ms interval a second tap 400
        // ms later is dropped.
        if (SystemClock.elapsedRealtime() - MainApplication.lastClickTime < MainApplication.CLICK_TIME_INTERVAL) {
            return;
        }
        MainApplication.lastClickTime = SystemClock.elapsedRealtime();

        SocialEntryDetailsFragment socialEntryDetailsFragment = new SocialEntryDetailsFragment();
        socialEntryDetailsFragment.post = post;
        MainActivity.mainActivity.loadFragment(socialEntryDetailsFragment, true, "SocialEntryDetailsFragment");
    }
}
