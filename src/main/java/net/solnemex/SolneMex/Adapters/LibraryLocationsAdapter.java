/*
 * Shows a library list that mixes location rows with image and video smart banners, picking layout
 * and holder from each LocationItem's type. Location rows show an image and a name, plus ticket
 * and share links when the location has them. Tapping a location row opens
 * LocationDetailsFragment. When Advertiser has an interstitial ready, an interstitial dialog is
 * shown first and the fragment opens when it is dismissed. Image banners load without caching and
 * report clicks through Advertiser only when they have a positive tracker id. Video banners only
 * get their advertising indicator wired here.
 */
package net.solnemex.SolneMex.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.AdvertisingSupport;
import net.solnemex.SolneMex.Advertising.Fragments.GfStudioInterstitialImageDialog;
import net.solnemex.SolneMex.Advertising.GfStudioInterstitialDelegateInterface;
import net.solnemex.SolneMex.Advertising.Models.SmartBanner;
import net.solnemex.SolneMex.Fragments.Location.LocationDetailsFragment;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.LocationItem;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Utils.Application.Sharer;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Application.Settings;

public class LibraryLocationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Mixed rows: each item's getType decides which layout and holder it gets and which branch of
     * onBindViewHolder reads it.
     */
    private List<LocationItem> items;
    private List<Podcast> podcasts;
    private RequestManager glide;

    public LibraryLocationsAdapter(List<LocationItem> items, List<Podcast> podcasts, RequestManager glide) {
        this.items = items;
        this.podcasts = podcasts;
        this.glide = glide;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Returns the item's own type, which onCreateViewHolder matches against the three Settings
     * constants.
     */
    @Override
    public int getItemViewType(int position) {
        return this.items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        RecyclerView.ViewHolder viewHolder = null;

        // Only the three Settings types below produce a holder, each with its own layout.
        switch (viewType) {
            case Settings.LOCATION_ITEM_TYPE_LOCATION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_location_item, parent, false);
                viewHolder = new LocationItemLocation(view);
                break;

            case Settings.LOCATION_ITEM_TYPE_SMART_BANNER_IMAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_location_item_smart_banner_image, parent, false);
                viewHolder = new LocationItemSmartBannerImage(view);
                break;

            case Settings.LOCATION_ITEM_TYPE_SMART_BANNER_VIDEO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_location_item_smart_banner_video, parent, false);
                viewHolder = new LocationItemSmartBannerVideo(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class, which matches the type chosen in onCreateViewHolder.
        if(holder instanceof LocationItemLocation) {
            final Location location = this.items.get(position).getLocation();

            // centerCrop fills the image view and trims whatever overflows.
            RequestOptions options = new RequestOptions().centerCrop();

            this.glide
                    .load(location.getImageUrl())
                    .apply(options)
                    .into(((LocationItemLocation)holder).locationImage);

            ((LocationItemLocation)holder).txtLocationName.setText(location.getName());
            ((LocationItemLocation)holder).txtLocationName.setSelected(true);
            ((LocationItemLocation)holder).locationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an interstitial ready, the dialog is shown and the details fragment
                    // loads from its onDismiss callback. Otherwise the fragment loads immediately.
                    if(Advertiser.hasInterstitial()) {
                        GfStudioInterstitialImageDialog gfStudioInterstitialImageDialog = GfStudioInterstitialImageDialog.newInstance(new GfStudioInterstitialDelegateInterface() {
                            @Override
                            public void onDismiss() {
                                loadLocationDetailsFragment(location);
                            }
                        });
                        // The interstitial is put on the dialog after newInstance and before show,
                        // so it is in place when the dialog displays.
                        gfStudioInterstitialImageDialog.interstitial = Advertiser.getInterstitial();
                        gfStudioInterstitialImageDialog.show(MainActivity.mainActivity.getSupportFragmentManager(), "GfStudioInterstitialImage");
                    } else {
                        loadLocationDetailsFragment(location);
                    }
                }
            });

            // Check if we should show the musement ButtonTickets
            if(location.getMusementLink() != null && !location.getMusementLink().equals("")) {
                ((LocationItemLocation)holder).musementTicketsLayout.setVisibility(View.VISIBLE);
                ((LocationItemLocation)holder).musementTicketsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Support.launchBrowserActivity(location.getMusementLink());
                    }
                });
            } else {
                ((LocationItemLocation)holder).musementTicketsLayout.setVisibility(View.GONE);
            }

            // getShareLink is dereferenced directly, so it must not be null. The share icon is
            // shown and given a listener only for a non-empty link.
            if(!location.getShareLink().equals("")) {
                ((LocationItemLocation)holder).shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the city to pass its name and id to the share picker. If the
                        // lookup or its use throws, the picker still opens with an empty city name
                        // and city id 0.
                        try {
                            City city = (new CityRepository()).findCity(location.getCityId());
                            Sharer.presentSharePickerForLocation(location.getName(), location.getId(), city.getName(), city.getId(), location.getShareLink());
                        } catch (Exception exception) {
                            Sharer.presentSharePickerForLocation(location.getName(), location.getId(), "", 0, location.getShareLink());
                        }
                    }
                });
                ((LocationItemLocation)holder).shareIcon.setVisibility(View.VISIBLE);
            } else {
                ((LocationItemLocation)holder).shareIcon.setVisibility(View.GONE);
            }


        } else if(holder instanceof LocationItemSmartBannerImage) {
            final SmartBanner smartBanner = this.items.get(position).getSmartBanner();

            // Loads the banner at its original size and skips both the memory and the disk cache,
            // so each bind fetches the image again.
            RequestOptions options = new RequestOptions()
                    .override(Target.SIZE_ORIGINAL)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);

            this.glide
                    .load(AdvertisingSupport.getSmartBannerImageForDisplay(smartBanner))
                    .apply(options)
                    .into(((LocationItemSmartBannerImage)holder).locationItemSmartBannerImage);

            // Only banners with a tracker id above zero are clickable. The else branch clears the
            // listener so a reused holder does not keep a previous banner's click.
            if(smartBanner.getTrackerId() > 0) {
                ((LocationItemSmartBannerImage)holder).locationItemSmartBannerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Advertiser.performClickOnSmartBanner(smartBanner);
                    }
                });
            } else {
                ((LocationItemSmartBannerImage)holder).locationItemSmartBannerImage.setOnClickListener(null);
            }

        } else if(holder instanceof LocationItemSmartBannerVideo) {
            // Only the advertising indicator is wired here, and its clicks go through the variant
            // without notification. player_view is not set up in this method.
            final SmartBanner smartBanner = this.items.get(position).getSmartBanner();

            ((LocationItemSmartBannerVideo)holder).advertisingIndicatorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Advertiser.performClickOnSmartBannerWithoutNotification(smartBanner);
                }
            });
        }
    }


    /**
     * Adds up the sizes of the location's podcasts, skipping any size that does not parse as an
     * integer. For example, "1000", "abc" and "500" give 1500. The total is then formatted with
     * Support.humanReadableByteCount.
     */
    private String calculateLocationSize(Location location) {
        int result = 0;
        PodcastRepository podcastRepository = new PodcastRepository();
        List<Podcast> podcasts = podcastRepository.getAllPodcastsByLocation(location.getId(),false, true);

        for(Podcast podcast : podcasts) {
            try {
                result += Integer.valueOf(podcast.getPodcastSize());
            } catch (Exception e) {}
        }

        return Support.humanReadableByteCount(result, true);
    }

    /**
     * Sets the fragment's flags through its public fields before MainActivity loads it, so they
     * are in place when it starts. The flags set isSocial false, skipSocialCheck true,
     * displayAvailableSocialPodcasts true and libraryConstrain true.
     */
    private void loadLocationDetailsFragment(Location location) {
        LocationDetailsFragment locationDetailsFragment = new LocationDetailsFragment();
        locationDetailsFragment.location = location;
        locationDetailsFragment.isSocial = false;
        locationDetailsFragment.skipSocialCheck = true;
        locationDetailsFragment.displayAvailableSocialPodcasts = true;
        locationDetailsFragment.libraryConstrain = true;
        MainActivity.mainActivity.loadFragment(locationDetailsFragment, true,"LocationDetailsFragment");
    }

    /**
     * Holds a location row's views, looked up once when the holder is created.
     */
    class LocationItemLocation extends RecyclerView.ViewHolder {

        private ImageView locationImage;
        private TextView txtLocationName;
        private LinearLayout locationLayout;
        private ImageView shareIcon;
        private LinearLayout musementTicketsLayout;

        LocationItemLocation(View view) {
            super(view);

            locationImage = view.findViewById(R.id.locationImage);
            txtLocationName = view.findViewById(R.id.txtLocationName);
            locationLayout = view.findViewById(R.id.locationLayout);
            shareIcon = view.findViewById(R.id.shareIcon);
            musementTicketsLayout = view.findViewById(R.id.musementTicketsLayout);
        }

    }

    /**
     * Holds the single image view used by an image smart banner row.
     */
    class LocationItemSmartBannerImage extends RecyclerView.ViewHolder {

        ImageView locationItemSmartBannerImage;

        LocationItemSmartBannerImage(View view) {
            super(view);

            locationItemSmartBannerImage = view.findViewById(R.id.locationItemSmartBannerImage);
        }
    }

    class LocationItemSmartBannerVideo extends RecyclerView.ViewHolder {

        /**
         * Looked up here but not configured anywhere in this adapter.
         */
        PlayerView player_view;
        LinearLayout advertisingIndicatorLayout;

        LocationItemSmartBannerVideo(View view) {
            super(view);

            advertisingIndicatorLayout = view.findViewById(R.id.advertisingIndicatorLayout);
            player_view = view.findViewById(R.id.player_view);
        }

    }

    public interface OnItemClickListener {
        void onItemClick(Location location);
    }
}
