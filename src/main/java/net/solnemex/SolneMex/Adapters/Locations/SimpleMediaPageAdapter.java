/*
 * Supplies the pages of a looping view pager, each inflated from media_item. Each page shows the
 * image at its media's file URL through Glide, with a gray placeholder and a cross-fade. A null
 * media entry or an empty URL shows a plain gray drawable instead.
 */
package net.solnemex.SolneMex.Adapters.Locations;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.asksira.loopingviewpager.LoopingPagerAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.MainApplication;

/**
 * Looping pager over net.solnemex.SolneMex.Models.Media, not the Media class in this package.
 */
public class SimpleMediaPageAdapter extends LoopingPagerAdapter<net.solnemex.SolneMex.Models.Media> {

    public SimpleMediaPageAdapter(Context context, ArrayList<net.solnemex.SolneMex.Models.Media> itemList, boolean isInfinite) {
        // The list and the isInfinite choice go straight to the base class along with the context.
        super(context, itemList, isInfinite);
    }

    @Override
    protected View inflateView(int viewType, int listPosition) {
        // Inflated with no parent, so layout params declared on the XML root are not applied here.
        return LayoutInflater.from(context).inflate(R.layout.media_item, null);
    }

    @Override
    protected void bindView(View convertView, int listPosition, int viewType) {
        ImageView mediaImage = convertView.findViewById(R.id.mediaImage);
        // listPosition indexes the underlying list directly, and the entry may be null.
        net.solnemex.SolneMex.Models.Media media = itemList.get(listPosition);

        if (media != null) {
            if(!media.getFileUrl().equals("")) {
                RequestOptions option = new RequestOptions().placeholder(new ColorDrawable(Color.GRAY));
                // Requests use the application context, so they are not tied to an activity or
                // fragment lifecycle.
                Glide.with(MainApplication.getContext())
                        .load(media.getFileUrl())
                        .apply(option)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mediaImage);
            }
            else {
                // Loading the gray drawable through Glide, rather than setting it on the view,
                // also replaces any earlier request on this reused view.
                Glide.with(MainApplication.getContext())
                        .load(new ColorDrawable(Color.GRAY))
                        .into(mediaImage);
            }
        }
        else {
            Glide.with(MainApplication.getContext())
                    .load(new ColorDrawable(Color.GRAY))
                    .into(mediaImage);
        }
    }
}
