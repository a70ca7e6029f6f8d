/*
 * Lists podcasts as cards with an image, title, length, and optional share and ticket icons.
 * Social podcasts also get an author line, a like count and a like button. As in the other list
 * adapters, the view type equals the position and PodcastItem does all setup in its constructor.
 * Liking changes the shown count locally and posts a RequestToggleLikeEvent carrying the position
 * on the default EventBus for a subscriber to handle. Tapping the card or play button shows an
 * interstitial first when Advertiser has one, then opens PlayerFragment, which streams unless the
 * current user has the podcast downloaded.
 */
package net.solnemex.SolneMex.Adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.like.LikeButton;
import com.like.OnLikeListener;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.Fragments.GfStudioInterstitialImageDialog;
import net.solnemex.SolneMex.Advertising.GfStudioInterstitialDelegateInterface;
import net.solnemex.SolneMex.Events.Podcast.RequestToggleLikeEvent;
import net.solnemex.SolneMex.Fragments.Player.PlayerFragment;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Repositories.UserLikesRepository;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Sharer;
import net.solnemex.SolneMex.Utils.Application.Support;

import org.greenrobot.eventbus.EventBus;

public class PodcastsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A null list yields zero items.
     */
    private List<Podcast> podcastsList;
    /**
     * Supplied by the caller and used to load every card image.
     */
    private RequestManager glide;
    /**
     * Overwritten by the constructor. For each social card it is OR-ed with the download check to
     * decide whether liking is enabled.
     */
    private Boolean likeAllowed = false;

    //region -- Public methods
    @Override
    public int getItemCount() {
        return this.podcastsList != null ? this.podcastsList.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_item, parent, false);
        // viewType is the position, because getItemViewType returns it, so it indexes the list
        // directly.
        return new PodcastItem(view, this.podcastsList.get(viewType), viewType, this.likeAllowed, this.glide);
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position keeps each holder tied to a single podcast, since its content
        // is fixed in its constructor.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }
    //endregion

    //region -- Constructors
    public PodcastsAdapter(List<Podcast> podcastsList, Boolean likeAllowed, RequestManager glide) {
        this.podcastsList = podcastsList;
        this.likeAllowed = likeAllowed;
        this.glide = glide;
    }
    //endregion

    //region -- ViewHolder
    private static class PodcastItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        //region -- Private members
        private Podcast podcast;
        private LikeButton btnLike;
        private TextView txtLikesCount;
        /**
         * Whether the current user has this podcast downloaded. It is set here and checked again
         * when the player is opened.
         */
        private Boolean exists;
        //endregion

        public PodcastItem(@NonNull View itemView, final Podcast podcast, final int position, Boolean likeAllowed, RequestManager glide) {
            super(itemView);

            this.podcast = podcast;

            TextView podcastTitle = itemView.findViewById(R.id.txtPodcastTitle);
            ImageView podcastImage = itemView.findViewById(R.id.podcastImage);
            ImageView playButton = itemView.findViewById(R.id.playButton);
            TextView podcastLength = itemView.findViewById(R.id.txtPodcastLength);
            RelativeLayout itemLayout = itemView.findViewById(R.id.podcastItemMainLayout);
            ImageView socialRibbon = itemView.findViewById(R.id.socialRibbon);
            LinearLayout bottomLayout = itemView.findViewById(R.id.bottomLayout);
            ImageView shareIcon = itemView.findViewById(R.id.shareIcon);
            ImageView musementTicketsIcon = itemView.findViewById(R.id.musementTicketsIcon);

            podcastTitle.setText(podcast.getName());
            // A TextView with marquee ellipsizing only scrolls while it is selected.
            podcastTitle.setSelected(true);

            try {
                // Center-crops to a fixed 800x450 and caches on disk in every form Glide supports.
                // The thumbnail loads a version at one tenth of that size first. Any exception is
                // swallowed, so the card is still built without an image.
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .override(800, 450)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                glide.load(podcast.getImageUrl())
                        .apply(options)
                        .thumbnail(0.1f)
                        .into(podcastImage);
            } catch (Exception ex) { }

            podcastLength.setText(podcast.getPodcastLength());

            UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
            this.exists = userDownloadRepository.checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast);

            playButton.setOnClickListener(this);
            itemLayout.setOnClickListener(this);

            // An empty share link hides the icon; otherwise taps go to this holder's onClick.
            if (!podcast.getShareLink().equals("")) {
                shareIcon.setOnClickListener(this);
                shareIcon.setVisibility(View.VISIBLE);
            } else {
                shareIcon.setVisibility(View.GONE);
            }

            // Only a value of exactly 1 marks a podcast as social; any other value hides the
            // author, like controls and ribbon.
            if (podcast.getIsSocial() == 1) {
                bottomLayout.setVisibility(View.VISIBLE);

                TextView author = itemView.findViewById(R.id.txtAuthor);
                author.setText("By " + podcast.getAuthor());

                this.btnLike = itemView.findViewById(R.id.btnLike);
                this.txtLikesCount = itemView.findViewById(R.id.txtLikesCount);

                txtLikesCount.setText(String.valueOf(podcast.getLikes()));
                socialRibbon.setVisibility(View.VISIBLE);

                // Disabled by default, and enabled below only when liking is allowed or the
                // podcast is downloaded.
                btnLike.setEnabled(false);

                UserLikesRepository userLikesRepository = new UserLikesRepository();

                // The stored like for this podcast id sets both the button state and the count
                // colour, red when liked and blue when not.
                if (userLikesRepository.hasLiked(podcast.getId())) {
                    btnLike.setLiked(true);
                    txtLikesCount.setTextColor(ContextCompat.getColor(MainActivity.mainActivity, R.color.solnemex_red));
                } else {
                    btnLike.setLiked(false);
                    txtLikesCount.setTextColor(ContextCompat.getColor(MainActivity.mainActivity, R.color.solnemex_blue));
                }

                if (likeAllowed || this.exists) {
                    btnLike.setEnabled(true);

                    // Tapping the count acts as a press on the like button when online, and shows
                    // a connectivity toast otherwise.
                    this.txtLikesCount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Support.isConnected()) {
                                PodcastItem.this.btnLike.callOnClick();
                            } else {
                                Toast.makeText(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.missing_network_connectivity), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Offline, the touch is consumed by returning true, so the button never
                    // toggles. Online, returning false lets LikeButton handle the touch as usual.
                    btnLike.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (!Support.isConnected()) {
                                Toast.makeText(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.missing_network_connectivity), Toast.LENGTH_SHORT).show();
                                return true;
                            }

                            return false;
                        }
                    });

                    this.btnLike.setOnLikeListener(new OnLikeListener() {
                        @Override
                        public void liked(LikeButton likeButton) {
                            // The count is parsed from the displayed text, not from the podcast,
                            // so toggles build on what is shown: 12 becomes 13 on like and 12
                            // again on unlike.
                            int likes = Integer.valueOf(PodcastItem.this.txtLikesCount.getText().toString());

                            PodcastItem.this.txtLikesCount.setText(String.valueOf(likes + 1));
                            PodcastItem.this.txtLikesCount.setTextColor(ContextCompat.getColor(MainActivity.mainActivity, R.color.solnemex_red));

                            // The position captured at construction tells the subscriber which
                            // item to toggle.
                            EventBus.getDefault().post(new RequestToggleLikeEvent(position, true));
                        }

                        @Override
                        public void unLiked(LikeButton likeButton) {
                            int likes = Integer.valueOf(PodcastItem.this.txtLikesCount.getText().toString());

                            PodcastItem.this.txtLikesCount.setText(String.valueOf(likes - 1));
                            PodcastItem.this.txtLikesCount.setTextColor(ContextCompat.getColor(MainActivity.mainActivity, R.color.solnemex_blue));

                            EventBus.getDefault().post(new RequestToggleLikeEvent(position, false));
                        }
                    });
                }
            } else {
                bottomLayout.setVisibility(View.GONE);

                socialRibbon.setVisibility(View.GONE);
            }

            // A null or empty ticket link hides the icon.
            if (podcast.getMusementLink() != null && !podcast.getMusementLink().equals("")) {
                musementTicketsIcon.setVisibility(View.VISIBLE);

                musementTicketsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Support.launchBrowserActivity(podcast.getMusementLink());
                    }
                });
            } else {
                musementTicketsIcon.setVisibility(View.GONE);
            }
        }

        //region -- On click
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.playButton:
                // The play button and the whole card share one path.
                case R.id.podcastItemMainLayout:
                    if (Advertiser.hasInterstitial()) {
                        // Opening the player in onDismiss makes it appear only after the ad is
                        // closed; with no ad it opens at once.
                        GfStudioInterstitialImageDialog interstitialDialog = GfStudioInterstitialImageDialog.newInstance(new GfStudioInterstitialDelegateInterface() {
                            @Override
                            public void onDismiss() {
                                loadPlayerFragment();
                            }
                        });

                        // The interstitial is set on the dialog's field after creation and before
                        // show.
                        interstitialDialog.interstitial = Advertiser.getInterstitial();
                        interstitialDialog.show(MainActivity.mainActivity.getSupportFragmentManager(), "GfStudioInterstitialImage");
                    } else {
                        loadPlayerFragment();
                    }

                    break;
                case R.id.shareIcon:
                    try {
                        // Looks up the location and its city to enrich the share. Any exception,
                        // such as a null location, falls back to empty names and zero ids, so
                        // sharing still proceeds with the podcast's link, name and id.
                        LocationRepository locationRepository = new LocationRepository();
                        CityRepository cityRepository = new CityRepository();
                        Location location = locationRepository.getLocationByPodcast(this.podcast);
                        City city = cityRepository.findCity(location.getCityId());

                        Sharer.presentSharePickerForPodcast(
                                this.podcast.getShareLink(),
                                location.getName(),
                                location.getId(),
                                city.getName(),
                                city.getId(),
                                this.podcast.getName(),
                                this.podcast.getId()
                        );
                    } catch (Exception ex) {
                        Sharer.presentSharePickerForPodcast(
                            this.podcast.getShareLink(),
                            "",
                            0,
                            "",
                            0,
                            this.podcast.getName(),
                            this.podcast.getId()
                        );
                    }
                    break;
                default:
                    break;
            }
        }
        //endregion

        //region -- Misc
        private void loadPlayerFragment() {
            PlayerFragment playerFragment = new PlayerFragment();

            boolean shouldStream;

            // Checked again at tap time, so a download that finished after the card was built is
            // picked up. If downloaded, shouldStream is false; otherwise the podcast is streamed.
            this.exists = new UserDownloadRepository().checkExistence(PreferencesManager.getInstance().getUser().getId(), this.podcast);

            if (this.exists) {
                shouldStream = false;
            } else {
                shouldStream = true;
            }

            playerFragment.shouldStream = shouldStream;
            playerFragment.podcast = this.podcast;

            // The total downloadable size is reset to 0 every time the player is opened from a
            // card.
            PreferencesManager.getInstance().setTotalDownloadableSize(0);

            MainActivity.mainActivity.loadFragment(playerFragment, true, "PlayerFragment");
        }
        //endregion
    }
    //endregion

    public interface OnItemClickListener {
        /**
         * A callback that receives the tapped Podcast.
         */
        void onItemClick(Podcast podcast);
    }

}
