/*
 * Shows a list of cities as cards, each with an image and a name, and marks cities that are not
 * open yet with an available-soon label. Each card's image is loaded through the shared Glide
 * RequestManager. Tapping an open city opens a LocationsFragment for it through MainActivity. If
 * an interstitial is registered for that city and the device is connected, a display request event
 * is sent first and the fragment opens 500 ms later. A click timestamp shared in MainApplication
 * drops taps that come too close together.
 */
package net.solnemex.SolneMex.Adapters;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Fragments.Location.LocationsFragment;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;

public class AvailableCitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<City> cities;
    /**
     * Searched on each tap for an interstitial whose city id matches the tapped city. If it is
     * null or empty, the fragment opens with no ad.
     */
    private List<Interstitial> interstitials;
    private RequestManager glide;

    public AvailableCitiesAdapter(List<City> cities, List<Interstitial> interstitials, RequestManager glide) {
        this.cities = cities;
        this.interstitials = interstitials;
        this.glide = glide;
    }

    @Override
    public int getItemCount() {
        return this.cities.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.available_city_item, parent, false);
        return new AvailableCityItem(view);
    }

    /**
     * Binds the coming-soon label, starts the image load and sets the name. Only open cities get a
     * click handler. A null city at the position leaves the row untouched.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof AvailableCityItem) {
            final City city = this.cities.get(position);

            if(city == null) {
                return;
            }

            // The label is set here but never hidden for open cities. Each position has its own
            // view type, so a holder showing the label is only rebound to the same city.
            if(city.getIsComingSoon()) {
                AvailableCityItem availableCityItem = (AvailableCityItem) holder;
                String tag = availableCityItem.statsTextView.getContext().getString(R.string.available_soon_label);
                availableCityItem.statsTextView.setText(tag);
                availableCityItem.statsTextView.setVisibility(View.VISIBLE);
                availableCityItem.statsTextView.setBackground(ContextCompat.getDrawable(availableCityItem.statsTextView.getContext(), R.drawable.pro_city_label));
            }

            try {
                // Decodes the image at most 800x450 and fits it inside the view.
                // DiskCacheStrategy.ALL keeps both the source and the resized result on disk.
                RequestOptions options = new RequestOptions()
                        .fitCenter()
                        .override(800, 450)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                // Glide first shows a thumbnail at 10% of the requested size while the full image
                // loads.
                this.glide
                        .asBitmap()
                        .load(city.getImage())
                        .apply(options)
                        .thumbnail(0.1f)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }

                            // Hides the spinner once the bitmap is ready. Returning false lets
                            // Glide still put the bitmap into the ImageView. On failure the
                            // spinner stays visible.
                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                ((AvailableCityItem)holder).cityImageProgressBar.setVisibility(View.GONE);

                                return false;
                            }
                        })
                        .into(((AvailableCityItem)holder).cityImage);
            } catch (Exception e) {

            };

            AvailableCityItem cityItem = (AvailableCityItem)holder;
            cityItem.txtCityName.setText(city.getName());
            // Selecting the name view lets a name ellipsized as a marquee scroll.
            cityItem.txtCityName.setSelected(true);

            // Coming-soon cities get no click listener, so tapping their cards does nothing.
            if(city.getIsComingSoon()) {
                return;
            }

            cityItem.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop the ability to double clicking!
                    if (SystemClock.elapsedRealtime() - MainApplication.lastClickTime < MainApplication.CLICK_TIME_INTERVAL){
                        return;
                    }

                    // The time is stamped before any work is done, so the next tap is dropped
                    // unless CLICK_TIME_INTERVAL ms have passed. For example, after a click at
                    // 10,000 ms, a tap at 10,000 + interval − 1 returns early.
                    MainApplication.lastClickTime = SystemClock.elapsedRealtime();

                    Interstitial interstitialToDisplay = null;
                    Boolean hasInterstitial = false;

                    if(interstitials != null && interstitials.size() > 0) {
                        // Takes the first interstitial whose city id matches and ignores any later
                        // matches.
                        for(Interstitial interstitial : interstitials) {
                            if(interstitial.getCityId() == city.getId()) {
                                interstitialToDisplay = interstitial;
                                hasInterstitial = true;
                                break;
                            }
                        }
                    }

                    if(hasInterstitial && Support.isConnected()) {
                        Support.triggerInterstitialDisplayRequestEvent(interstitialToDisplay);

                        // Wait before loading the fragment
                        Handler handler = new Handler();
                        // The Handler is created inside the click on the main thread, so the
                        // delayed load also runs on that thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadLocationsFragment(city);
                            }
                        }, 500);
                    } else {
                        loadLocationsFragment(city);
                    }
                }
            });
        }
    }

    /**
     * Hands the city to the new fragment through its public field before MainActivity loads it
     * under the tag LocationsFragment.
     */
    private void loadLocationsFragment(City city) {
        LocationsFragment locationsFragment = new LocationsFragment();
        locationsFragment.city = city;
        MainActivity.mainActivity.loadFragment(locationsFragment, true, "LocationsFragment");
    }


    /**
     * Every position is its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Holds the card's views, looked up once when the holder is created.
     */
    class AvailableCityItem extends RecyclerView.ViewHolder {

        private TextView txtCityName;
        private TextView statsTextView;
        private ImageView cityImage;
        private ProgressBar cityImageProgressBar;
        private CardView mainLayout;

        AvailableCityItem(View view) {
            super(view);

            txtCityName = view.findViewById(R.id.txtCityName);
            statsTextView = view.findViewById(R.id.statsTextView);
            cityImage = view.findViewById(R.id.cityImage);
            cityImageProgressBar = view.findViewById(R.id.cityImageProgressBar);
            mainLayout = view.findViewById(R.id.mainLayout);
        }

    }
}
