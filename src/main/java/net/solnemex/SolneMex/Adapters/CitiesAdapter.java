/*
 * Lists cities as rows showing an image, a name and, when the city has a share link, a share icon.
 * All binding happens once in the CityItem constructor. This works because getItemViewType returns
 * the position: onCreateViewHolder receives the position and each holder belongs to a single row.
 * Tapping a row opens a LibraryFragment for the city, first opening an interstitial through
 * MainActivity.openInterstitial when one matches the city and the device is connected. Tapping the
 * delete area asks for confirmation and then removes the city's podcasts from
 * UserDownloadRepository. It also notifies UserNetworkManager, starts the WasteBurner service and
 * posts CityWasDeletedEvent on the default EventBus.
 */
package net.solnemex.SolneMex.Adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Events.City.CityWasDeletedEvent;
import net.solnemex.SolneMex.Fragments.Library.LibraryFragment;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Services.WasteBurner;
import net.solnemex.SolneMex.Utils.Application.Sharer;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.UserNetworkManager;

import org.greenrobot.eventbus.EventBus;

public class CitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<City> cities;
    private List<Location> locations;
    /**
     * Every row is handed the same podcast list. The delete action narrows it down to the row's
     * own city.
     */
    private List<Podcast> podcasts;
    private List<Interstitial> interstitials;
    private RequestManager glide;

    public CitiesAdapter(List<City> cities, List<Location> locations, List<Podcast> podcasts, List<Interstitial> interstitials, RequestManager glide) {
        this.cities = cities;
        this.locations = locations;
        this.podcasts = podcasts;
        this.interstitials = interstitials;
        this.glide = glide;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    /**
     * The int named position is really the view type, which getItemViewType sets to the adapter
     * position, so it can index cities directly.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.city_item, parent, false);
        return new CityItem(view, cities.get(position), position, locations, podcasts, interstitials, glide);
    }

    /**
     * Left empty because each holder is fully bound in its constructor and is only ever used for
     * its own position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Binds one city in its constructor. Taps on the delete area and the share icon go through
     * onClick below.
     */
    private static class CityItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The city this holder was built for; it does not change during the holder's life.
         */
        private City city;
        private List<Podcast> podcasts;
        private RelativeLayout mainLayout;
        private RelativeLayout deleteLayoutContainer;

        public CityItem(View itemView, City city, int position, List<Location> locations, List<Podcast> podcasts, List<Interstitial> interstitials, RequestManager glide) {
            super(itemView);

            this.city = city;
            this.podcasts = podcasts;

            mainLayout = itemView.findViewById(R.id.mainLayout);
            deleteLayoutContainer = itemView.findViewById(R.id.deleteLayoutContainer);

            ImageView cityImageView = itemView.findViewById(R.id.cityImage);
            TextView cityNameTextView = itemView.findViewById(R.id.cityName);
            ImageView shareIcon = itemView.findViewById(R.id.shareIcon);

            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the delete area is showing, a tap on the row only hides it and does
                    // not navigate.
                    if(deleteLayoutContainer.getVisibility() == View.VISIBLE) {
                        deleteLayoutContainer.setVisibility(View.GONE);
                    } else {
                        Interstitial interstitialToDisplay = null;
                        Boolean hasInterstitial = false;

                        if(interstitials != null && interstitials.size() > 0) {
                            // Takes the first interstitial whose city id matches the row's city.
                            for(Interstitial interstitial : interstitials) {
                                if(interstitial.getCityId() == city.getId()) {
                                    interstitialToDisplay = interstitial;
                                    hasInterstitial = true;
                                    break;
                                }
                            }
                        }
                        // With a matching interstitial and a connection, the ad opens first and
                        // the library opens 500 ms later through a Handler created on the main
                        // thread. Otherwise the library opens at once.
                        if(hasInterstitial && Support.isConnected()) {
                            MainActivity.mainActivity.openInterstitial(interstitialToDisplay);

                            // Wait before loading the fragment
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadLibraryFragment();
                                }
                            }, 500);

                        } else {
                            loadLibraryFragment();
                        }
                    }
                }
            });

            // Routes delete-area taps to onClick below, which shows the confirmation dialog.
            deleteLayoutContainer.setOnClickListener(this);

            // getShareLink is dereferenced directly, so it must not be null. The share icon is
            // shown and given a listener only for a non-empty link.
            if(!city.getShareLink().equals("")) {
                shareIcon.setOnClickListener(this);
                shareIcon.setVisibility(View.VISIBLE);
            } else {
                shareIcon.setVisibility(View.GONE);
            }

            RequestOptions options = new RequestOptions().fitCenter();

            // The image is loaded only here, with fitCenter, since the holder is never rebound.
            glide
                .load(city.getImage())
                .apply(options)
                .into(cityImageView);

            cityNameTextView.setText(city.getName());
            cityNameTextView.setSelected(true);
        }

        /**
         * Dispatches on the view id. optionsButton and the delete area open the removal dialog,
         * and shareIcon opens the share picker.
         */
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.optionsButton:
                case R.id.deleteLayoutContainer:
                    new AlertDialog.Builder(MainActivity.mainActivity)
                        .setTitle(MainActivity.mainActivity.getString(R.string.remove_all_podcasts_title))
                        .setMessage(MainActivity.mainActivity.getString(R.string.remove_all_podcasts_message))
                        .setPositiveButton(MainActivity.mainActivity.getString(R.string.remove_all_podcasts_accept), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete area is hidden first, so the row is back to its
                                // normal look whatever follows.
                                deleteLayoutContainer.setVisibility(View.GONE);

                                // Only podcasts whose location belongs to this row's city are
                                // removed, not the whole list.
                                List<Podcast> podcasts = filterPodcastsByCity(city);

                                new UserDownloadRepository().removePodcasts(podcasts);
                                new UserNetworkManager().notifyPodcastsDeletion(podcasts);

                                // The WasteBurner service is started only after the repository
                                // removal and the deletion notice.
                                Intent intent = new Intent(MainActivity.mainActivity, WasteBurner.class);
                                MainActivity.mainActivity.startService(intent);

                                Toast.makeText(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.files_deleted), Toast.LENGTH_LONG).show();

                                // Refresh
                                EventBus.getDefault().post(new CityWasDeletedEvent(true));
                            }
                        })
                        .setNegativeButton(MainActivity.mainActivity.getString(R.string.remove_all_podcasts_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only hides the delete area; nothing is removed.
                                deleteLayoutContainer.setVisibility(View.GONE);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                    break;
                case R.id.shareIcon:
                    // Passes the city's name, id and share link to the share picker.
                    Sharer.presentSharePickerForCity(city.getName(), city.getId(), city.getShareLink());
                    break;
            }
        }

        /**
         * Passes the city through the fragment's public field before MainActivity loads it under
         * the tag LibraryFragment.
         */
        private void loadLibraryFragment() {
            LibraryFragment libraryFragment = new LibraryFragment();
            libraryFragment.city = city;
            MainActivity.mainActivity.loadFragment(libraryFragment, true, "LibraryFragment");
        }

        /**
         * Looks up the location of each podcast held by this holder and keeps those whose city id
         * equals the given city's. For example, podcast A in city 3 and podcast B in city 5,
         * filtered by city 3, give [A]. The location is used without a null check, so every
         * podcast must resolve to one.
         */
        private List<Podcast> filterPodcastsByCity(City city) {
            List<Podcast> result = new ArrayList<>();
            LocationRepository locationRepository = new LocationRepository();

            for (Podcast podcast : this.podcasts) {
                Location location = locationRepository.getLocationByPodcast(podcast);

                if(location.getCityId() == city.getId()) {
                    result.add(podcast);
                }
            }

            return result;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(City city);
    }
}
