/*
 * Binds a mixed list of LocationItem rows into a RecyclerView, where each item's type picks one of
 * four holders: a plain location card, an around-me card with distance, an image smart banner or a
 * video smart banner. getItemViewType passes the type to onCreateViewHolder, which inflates the
 * matching layout, and onBindViewHolder then dispatches on the holder class to fill it. Taps on
 * location cards open LocationDetailsFragment through MainActivity, first showing an interstitial
 * dialog when Advertiser reports one. The alreadyClickedSomething flag is shared by the around-me
 * map and details taps, and it lets only the first such navigation through.
 */
package net.solnemex.SolneMex.Adapters.Locations;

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
import net.solnemex.SolneMex.Events.AroundMe.MapRequestedEvent;
import net.solnemex.SolneMex.Fragments.Location.LocationDetailsFragment;
import net.solnemex.SolneMex.Libraries.Haversine;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.LocationItem;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Sharer;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Application.Settings;

import org.greenrobot.eventbus.EventBus;

public class LocationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set once a map request is posted or loadDetailsFragment runs, and nothing in this class
     * clears it. After that, map taps and around-me detail taps on this adapter instance do
     * nothing; the plain location card's tap never reads it.
     */
    Boolean alreadyClickedSomething = false;
    /**
     * Held by reference as given; getItemCount and every bind read it directly, so whoever changes
     * the list must also notify the adapter.
     */
    private List<LocationItem> items;
    /**
     * Glide request manager supplied by the caller, so image loads follow the lifecycle it was
     * obtained from.
     */
    private RequestManager glide;
    /**
     * Holder for the plain location card, which includes a ticket row that is shown only when the
     * location has a ticket link.
     */
    class LocationItemLocation extends RecyclerView.ViewHolder {

        ImageView locationImage;
        TextView txtLocationName;
        LinearLayout locationLayout;
        ImageView shareIcon;
        LinearLayout musementTicketsLayout;

        LocationItemLocation(View itemView) {
            super(itemView);
            locationImage = itemView.findViewById(R.id.locationImage);
            txtLocationName = itemView.findViewById(R.id.txtLocationName);
            locationLayout = itemView.findViewById(R.id.locationLayout);
            shareIcon = itemView.findViewById(R.id.shareIcon);
            musementTicketsLayout = itemView.findViewById(R.id.musementTicketsLayout);
        }
    }
    /**
     * Holder for an image smart banner, with one image view that is both the banner and its click
     * target.
     */
    class LocationItemSmartBannerImage extends RecyclerView.ViewHolder {

        ImageView locationItemSmartBannerImage;

        LocationItemSmartBannerImage(View itemView) {
            super(itemView);
            locationItemSmartBannerImage = itemView.findViewById(R.id.locationItemSmartBannerImage);
        }
    }
    /**
     * Holder for a video smart banner; binding only wires the advertising indicator layout.
     */
    class LocationItemSmartBannerVideo extends RecyclerView.ViewHolder {

        LinearLayout advertisingIndicatorLayout;
        PlayerView player_view;

        LocationItemSmartBannerVideo(View itemView) {
            super(itemView);
            advertisingIndicatorLayout = itemView.findViewById(R.id.advertisingIndicatorLayout);
            player_view = itemView.findViewById(R.id.player_view);
        }
    }
    /**
     * Holder for the around-me card, which adds a distance label and a map section that requests
     * the map for this location.
     */
    class LocationItemAroundMe extends RecyclerView.ViewHolder {
        ImageView locationImage;
        TextView txtLocationName;
        TextView txtDistance;
        ImageView shareIcon;
        LinearLayout mapRightSection;

        LocationItemAroundMe(View itemView) {
            super(itemView);
            locationImage = itemView.findViewById(R.id.locationImage);
            txtLocationName = itemView.findViewById(R.id.txtLocationName);
            txtDistance = itemView.findViewById(R.id.txtDistance);
            mapRightSection = itemView.findViewById(R.id.mapRightSection);
            shareIcon = itemView.findViewById(R.id.shareIcon);
        }
    }
    public LocationsAdapter(List<LocationItem> items, RequestManager glide) {
        this.items = items;
        this.glide = glide;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type value is used as the view type, so it must equal one of the four
        // Settings constants handled in onCreateViewHolder.
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // A view type outside these four cases leaves holder null, and null is returned.
        switch (viewType) {
            case Settings.LOCATION_ITEM_TYPE_LOCATION:
                // Inflating with the parent and attachToRoot false applies the parent's layout
                // params while leaving RecyclerView to attach the view.
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item_location, parent, false);
                holder = new LocationItemLocation(v1);
                break;
            case Settings.LOCATION_ITEM_TYPE_AROUND_ME:
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item_around_me, parent, false);
                holder = new LocationItemAroundMe(v2);
                break;
            case Settings.LOCATION_ITEM_TYPE_SMART_BANNER_IMAGE:
                View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item_smart_banner_image, parent, false);
                holder = new LocationItemSmartBannerImage(v3);
                break;
            case Settings.LOCATION_ITEM_TYPE_SMART_BANNER_VIDEO:
                View v4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item_smart_banner_video, parent, false);
                holder = new LocationItemSmartBannerVideo(v4);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch on the holder class, which onCreateViewHolder chose from the same item's type,
        // so the casts in each branch match the holder.
        if (holder instanceof LocationItemAroundMe) {
            final Location location = items.get(position).getLocation();
            double currentLatitude = items.get(position).getCurrentLatitude();
            double currentLongitude = items.get(position).getCurrentLongitude();
            // Only the exact unit string "mi" switches the label to miles; any other value keeps
            // kilometres.
            Boolean isMiles = PreferencesManager.getInstance().getUser().getUnit().equals("mi");

            try {
                // The image is decoded at 800 by 450 and center-cropped into that 16:9 box, and
                // thumbnail(0.1f) first shows a tenth-size version. ALL caches both source and
                // transformed data on disk. A thrown exception is swallowed, leaving the image
                // view as it was.
                RequestOptions option = new RequestOptions().centerCrop().override(800, 450).diskCacheStrategy(DiskCacheStrategy.ALL);
                glide.load(location.getImageUrl())
                        .apply(option)
                        .thumbnail(0.1f)
                        .into(((LocationItemAroundMe)holder).locationImage);
            }
            catch (Exception ignored) { }

            ((LocationItemAroundMe)holder).txtLocationName.setText(location.getName());
            ((LocationItemAroundMe)holder).txtLocationName.setSelected(true);

            try {
                // The distance is formatted with two decimals into the km string, e.g. 3.456
                // becomes "3.46", with the default locale's decimal mark. For miles, the unrounded
                // distance is converted first, so rounding happens once. Any exception leaves
                // txtDistance unchanged.
                double distance = Haversine.distance(currentLatitude, currentLongitude, location.getLatitude(), location.getLongitude());
                String distanceText = String.format(MainActivity.mainActivity.getString(net.solnemex.SolneMex.R.string.around_me_location_distance_km), String.format("%.2f", distance));

                if (isMiles) {
                    double miles = Support.convertKmToMiWithoutLoss(distance);
                    distanceText = String.format(MainActivity.mainActivity.getString(net.solnemex.SolneMex.R.string.around_me_location_distance_mi), String.format("%.2f", miles));
                }

                ((LocationItemAroundMe)holder).txtDistance.setText(distanceText);
            }
            catch (Exception ignored) { }

            ((LocationItemAroundMe)holder).mapRightSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts the location id on the default EventBus for a subscriber to handle,
                    // then sets the flag so no further map or around-me detail tap fires.
                    if(!alreadyClickedSomething) {
                        EventBus.getDefault().post(new MapRequestedEvent(location.getId()));
                        alreadyClickedSomething = true;
                    }
                }
            });

            ((LocationItemAroundMe)holder).txtLocationName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToLocationDetails(location);
                }
            });

            ((LocationItemAroundMe)holder).locationImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToLocationDetails(location);
                }
            });

            // The share icon is shown and wired only for a non-null, non-empty share link.
            if (location.getShareLink() != null && !location.getShareLink().equals("")) {
                ((LocationItemAroundMe)holder).shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the city by the location's city id. If the lookup or reading
                        // the city throws, for example on a null city, the catch still presents
                        // the share picker, but with an empty city name and id 0.
                        try {
                            CityRepository cityRepository = new CityRepository();
                            City city = cityRepository.findCity(location.getCityId());
                            Sharer.presentSharePickerForLocation(location.getName(), location.getId(), city.getName(), city.getId(), location.getShareLink());
                        }
                        catch (Exception ex) {
                            Sharer.presentSharePickerForLocation(location.getName(), location.getId(), "", 0, location.getShareLink());
                        }
                    }
                });

                ((LocationItemAroundMe)holder).shareIcon.setVisibility(View.VISIBLE);
            }
            else {
                ((LocationItemAroundMe)holder).shareIcon.setVisibility(View.GONE);
            }
        }

        else if (holder instanceof LocationItemLocation) {
            final Location location = items.get(position).getLocation();
            // Both social flags are read at bind time and captured for the card's tap handler.
            final Boolean isSocialFlag = items.get(position).getSocialFlag();
            final Boolean skipSocialFlag = items.get(position).getSkipSocialFlag();

            // The ticket row is shown and linked to the browser only for a non-empty ticket link.
            // Otherwise it is hidden, so a recycled holder does not keep a previous row's ticket
            // row.
            if (location.getMusementLink() != null && !location.getMusementLink().equals("")) {
                ((LocationItemLocation)holder).musementTicketsLayout.setVisibility(View.VISIBLE);
                ((LocationItemLocation)holder).musementTicketsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Support.launchBrowserActivity(location.getMusementLink());
                    }
                });
            }
            else {
                ((LocationItemLocation)holder).musementTicketsLayout.setVisibility(View.GONE);
            }

            try {
                RequestOptions option = new RequestOptions().centerCrop().override(800, 450).diskCacheStrategy(DiskCacheStrategy.ALL);
                glide.load(location.getImageUrl())
                        .apply(option)
                        .thumbnail(0.1f)
                        .into(((LocationItemLocation)holder).locationImage);
            }
            catch (Exception ignored) { }

            ((LocationItemLocation)holder).txtLocationName.setText(location.getName());
            ((LocationItemLocation)holder).txtLocationName.setSelected(true);
            ((LocationItemLocation)holder).locationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This tap passes the item's social flags through and, unlike
                    // goToLocationDetails, is not gated by alreadyClickedSomething. When an
                    // interstitial is available, navigation waits for the dialog's onDismiss
                    // callback.
                    final Boolean hasInterstitial = Advertiser.hasInterstitial();

                    if (hasInterstitial) {
                        GfStudioInterstitialImageDialog customFragment = GfStudioInterstitialImageDialog.newInstance(new GfStudioInterstitialDelegateInterface() {
                            @Override
                            public void onDismiss() {
                                loadLocationDetailsFragment(location, isSocialFlag, skipSocialFlag);
                            }
                        });
                        // The interstitial is assigned after newInstance and before show, so the
                        // dialog has its content by the time it is displayed.
                        customFragment.interstitial = Advertiser.getInterstitial();
                        customFragment.show(MainActivity.mainActivity.getSupportFragmentManager(), "GfStudioInterstitialImage");
                    }
                    else {
                        loadLocationDetailsFragment(location, isSocialFlag, skipSocialFlag);
                    }
                }
            });

            if (location.getShareLink() != null && !location.getShareLink().equals("")) {
                ((LocationItemLocation)holder).shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            CityRepository cityRepository = new CityRepository();
                            City city = cityRepository.findCity(location.getCityId());
                            Sharer.presentSharePickerForLocation(location.getName(), location.getId(), city.getName(), city.getId(), location.getShareLink());
                        }
                        catch (Exception ex) {
                            Sharer.presentSharePickerForLocation(location.getName(), location.getId(), "", 0, location.getShareLink());
                        }
                    }
                });

                ((LocationItemLocation)holder).shareIcon.setVisibility(View.VISIBLE);
            }
            else {
                ((LocationItemLocation)holder).shareIcon.setVisibility(View.GONE);
            }
        }

        else if (holder instanceof LocationItemSmartBannerImage) {
            final SmartBanner smartBanner = items.get(position).getSmartBanner();

            try {
                // Banner images load at original size and bypass both the memory and disk caches,
                // so each bind fetches the image again. The source comes from
                // AdvertisingSupport.getSmartBannerImageForDisplay.
                RequestOptions option = new RequestOptions()
                        .override(Target.SIZE_ORIGINAL)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                glide.load(AdvertisingSupport.getSmartBannerImageForDisplay(smartBanner))
                        .apply(option)
                        .into(((LocationItemSmartBannerImage)holder).locationItemSmartBannerImage);
            }
            catch (Exception ignored) { }

            // Only banners with a positive tracker id are clickable. For others the listener is
            // set to null, so a recycled holder does not keep a previous banner's click.
            if (smartBanner.getTrackerId() > 0) {
                ((LocationItemSmartBannerImage)holder).locationItemSmartBannerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Advertiser.performClickOnSmartBanner(smartBanner);
                    }
                });
            }
            else {
                ((LocationItemSmartBannerImage)holder).locationItemSmartBannerImage.setOnClickListener(null);
            }
        }

        else if (holder instanceof LocationItemSmartBannerVideo) {
            // For video banners, the only binding is on the indicator layout; a tap on it reports
            // the banner click through Advertiser without notification.
            final SmartBanner smartBanner = items.get(position).getSmartBanner();
            ((LocationItemSmartBannerVideo)holder).advertisingIndicatorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Advertiser.performClickOnSmartBannerWithoutNotification(smartBanner);
                }
            });
        }
    }

    /**
     * Opens details with the caller's social flags exactly as given, and does not touch
     * alreadyClickedSomething.
     */
    private void loadLocationDetailsFragment(Location location, Boolean isSocial, Boolean skipSocialCheck) {
        LocationDetailsFragment fragment = new LocationDetailsFragment();
        fragment.location = location;
        fragment.isSocial = isSocial;
        fragment.skipSocialCheck = skipSocialCheck;
        MainActivity.mainActivity.loadFragment(fragment, true, "LocationDetailsFragment");
    }

    /**
     * Entry point for around-me detail taps, ignored once the flag is set. Otherwise it shows the
     * interstitial if one exists and defers to loadDetailsFragment on dismiss.
     */
    private void goToLocationDetails(Location location) {
        if(!alreadyClickedSomething) {
            final Boolean hasInterstitial = Advertiser.hasInterstitial();

            if (hasInterstitial) {
                GfStudioInterstitialImageDialog customFragment = GfStudioInterstitialImageDialog.newInstance(new GfStudioInterstitialDelegateInterface() {
                    @Override
                    public void onDismiss() {
                        loadDetailsFragment(location);
                    }
                });
                customFragment.interstitial = Advertiser.getInterstitial();
                customFragment.show(MainActivity.mainActivity.getSupportFragmentManager(), "GfStudioInterstitialImage");
            }
            else {
                loadDetailsFragment(location);
            }
        }
    }

    /**
     * Always sets skipSocialCheck to true and leaves isSocial at the fragment's default. The flag
     * is set only after the fragment is loaded, which behind an interstitial means after
     * dismissal.
     */
    private void loadDetailsFragment(Location location) {
        LocationDetailsFragment fragment = new LocationDetailsFragment();
        fragment.location = location;
        fragment.skipSocialCheck = true;
        MainActivity.mainActivity.loadFragment(fragment, true, "LocationDetailsFragment");
        alreadyClickedSomething = true;
    }
}
