/*
 * Fills a looping pager with news items. Each page shows a picture, an optional share icon and a
 * tap area that opens the available-cities screen. An item with an image URL is loaded through
 * Glide with fit-center scaling and a cross-fade. An empty URL or a null item shows a bundled
 * placeholder instead. The description text is hidden on every page.
 */
package net.solnemex.SolneMex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.asksira.loopingviewpager.LoopingPagerAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Fragments.AvailableCities.AvailableCitiesFragment;
import net.solnemex.SolneMex.Models.News;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Sharer;

public class NewsPageAdapter extends LoopingPagerAdapter<News> {

    public NewsPageAdapter(Context context, ArrayList<News> itemList, boolean isInfinite) {
        // The base class stores the context and item list read by inflateView and bindView, and
        // isInfinite decides whether paging wraps around.
        super(context, itemList, isInfinite);
    }

    //region -- LoopingPagerAdapter
    @Override
    protected View inflateView(int position, int viewType) {
        // With a null root, the layout's own root layout params are not resolved against any
        // parent.
        return LayoutInflater.from(this.context).inflate(R.layout.fragment_news, null);
    }

    @Override
    protected void bindView(View convertView, int position, int viewType) {
        ImageView newsImage = convertView.findViewById(R.id.newsImage);
        TextView description = convertView.findViewById(R.id.txtDescription);
        ImageView shareIcon = convertView.findViewById(R.id.shareIcon);
        RelativeLayout mainLayout = convertView.findViewById(R.id.mainLayout);
        final News news = this.itemList.get(position);

        if (news != null) {
            // Only an empty string counts as having no image.
            if (!news.getImageUrl().equals("")) {
                RequestOptions options = new RequestOptions()
                        .fitCenter();
                Glide.with(MainApplication.getContext())
                        .load(news.getImageUrl())
                        .apply(options)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(newsImage);
            } else {
                newsImage.setImageResource(R.drawable.news_placeholder_gioconda);
                // This hide can be undone just below: when shouldShowShareButton is true, the icon
                // is shown even on a placeholder page.
                shareIcon.setVisibility(View.GONE);
            }

            // The description stays hidden whatever the item holds.
            description.setVisibility(View.GONE);

            if (news.shouldShowShareButton()) {
                shareIcon.setVisibility(View.VISIBLE);

                shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker gets no data from the item, so every page shares the same
                        // content.
                        Sharer.presentSharePicker();
                    }
                });
            } else {
                shareIcon.setVisibility(View.GONE);
            }

            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every page, whatever its item, opens a new AvailableCitiesFragment under the
                    // same tag.
                    MainActivity.mainActivity.loadFragment(new AvailableCitiesFragment(), true, "AvailableCitiesFragment");
                }
            });
        } else {
            newsImage.setImageResource(R.drawable.news_placeholder_gioconda);
            description.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
        }
    }
    //endregion
}
