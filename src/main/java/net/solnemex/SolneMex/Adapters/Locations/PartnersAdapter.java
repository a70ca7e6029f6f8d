/*
 * Shows Partner entries in a RecyclerView, each as one card with an image, an optional discount
 * badge and an HTML-rendered title. onCreateViewHolder always inflates the same partner_item
 * layout. onBindViewHolder loads the image as a bitmap through the caller's Glide RequestManager
 * and hides the card's progress bar once the load ends, whether it succeeds or fails. Tapping a
 * card opens PartnerDetailsFragment for that partner through MainActivity.
 */
package net.solnemex.SolneMex.Adapters.Locations;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Fragments.Partners.PartnerDetailsFragment;
import net.solnemex.SolneMex.Models.Partner;
import net.solnemex.SolneMex.Utils.Application.Support;

public class PartnersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference as given, so changes to it must be followed by adapter notifications.
     */
    private List<Partner> items;
    private RequestManager glide;
    public PartnersAdapter(List<Partner> items, RequestManager glide) {
        this.items = items;
        this.glide = glide;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so the view type is the constant 0 and
        // onCreateViewHolder ignores it.
        return 0;
    }

    class PartnerItem extends RecyclerView.ViewHolder {
        private RelativeLayout partnerItemMainLayout;
        private ProgressBar partnerImageProgressBar;
        private TextView txtDiscount;
        private ImageView partnerImage;
        private TextView txtPartnerTitle;

        PartnerItem(View itemView) {
            super(itemView);
            partnerItemMainLayout = itemView.findViewById(net.solnemex.SolneMex.R.id.partnerItemMainLayout);
            partnerImageProgressBar = itemView.findViewById(net.solnemex.SolneMex.R.id.partnerImageProgressBar);
            txtDiscount = itemView.findViewById(net.solnemex.SolneMex.R.id.txtDiscount);
            partnerImage = itemView.findViewById(net.solnemex.SolneMex.R.id.partnerImage);
            txtPartnerTitle = itemView.findViewById(net.solnemex.SolneMex.R.id.txtPartnerTitle);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(net.solnemex.SolneMex.R.layout.partner_item, parent, false);
        return new PartnerItem(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders come only from onCreateViewHolder, which always builds PartnerItem, so this
        // check passes for every holder this adapter creates.
        if (holder instanceof PartnerItem) {
            final Partner partner = items.get(position);

            // A gray placeholder fills the image view until the bitmap arrives or the load fails.
            RequestOptions option = new RequestOptions().placeholder(new ColorDrawable(Color.GRAY));
            RequestBuilder<Bitmap> loadPartnerImageIntoGlide = glide.asBitmap()
                    .load(partner.getImage())
                    .apply(option)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            ((PartnerItem)holder).partnerImageProgressBar.setVisibility(View.GONE);
                            // Returning false lets Glide go on updating the target itself; the
                            // listener only hides the progress bar.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            ((PartnerItem)holder).partnerImageProgressBar.setVisibility(View.GONE);
                            // Same as on failure: the bar is hidden and Glide still places the
                            // bitmap into partnerImage.
                            return false;
                        }
                    });

            loadPartnerImageIntoGlide.into(((PartnerItem)holder).partnerImage);

            // Only an exactly empty discount hides the badge, and any other text is shown.
            // getDiscount must not return null, because equals is called on its result.
            if (!partner.getDiscount().equals("")) {
                ((PartnerItem)holder).txtDiscount.setText(partner.getDiscount());
                ((PartnerItem)holder).txtDiscount.setVisibility(View.VISIBLE);
            } else {
                ((PartnerItem)holder).txtDiscount.setVisibility(View.GONE);
            }

            ((PartnerItem)holder).txtPartnerTitle.setText(Support.fromHtml(partner.getTitle()));

            ((PartnerItem)holder).partnerItemMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the partner captured at bind time, so the details fragment gets the
                    // partner that was shown on this card.
                    MainActivity.mainActivity.loadFragment(PartnerDetailsFragment.newInstance(partner), true, "PartnerDetailsFragment");
                }
            });
        }
    }
}
