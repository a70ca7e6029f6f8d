/*
 * Shows one partner's image gallery, title and description, and adds a home shortcut to the
 * options menu. The partner is handed in only through newInstance and stored in a plain field. A
 * fragment the system recreates therefore has no partner: onCreateView hides the gallery and
 * returns early, leaving the text views as laid out. When the partner has media, a
 * LoopingViewPager fed by SimpleMediaPageAdapter drives the PageIndicatorView through its
 * indicator listener. Choosing the shortcut calls MainActivity.clearFragmentsStack.
 */
package net.solnemex.SolneMex.Fragments.Partners;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.rd.PageIndicatorView;

import java.util.ArrayList;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Adapters.Locations.SimpleMediaPageAdapter;
import net.solnemex.SolneMex.Models.Partner;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.Support;

public class PartnerDetailsFragment extends Fragment {

    private Partner partner;
    private PageIndicatorView pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, and the home shortcut would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_partner_details,
                container, false);

        ProgressBar partnerImageProgressBar = view.findViewById(R.id.partnerImageProgressBar);
        LoopingViewPager partnerImagesViewPager = view.findViewById(R.id.partnerImagesViewPager);
        TextView txtPartnerTitle = view.findViewById(R.id.txtPartnerTitle);
        TextView txtPartnerDescription = view.findViewById(R.id.txtPartnerDescription);
        pageIndicator = view.findViewById(R.id.pageIndicator);

        // A fragment recreated by the system has no partner, so there is nothing to show.
        if (this.partner == null) {
            partnerImageProgressBar.setVisibility(View.GONE);
            partnerImagesViewPager.setVisibility(View.GONE);
            return view;
        }

        if (this.partner.hasMedia()) {

            // The gallery is cast to a raw ArrayList for this constructor, so getGallery must
            // return an ArrayList at runtime.
            SimpleMediaPageAdapter mediaPageAdapter = new SimpleMediaPageAdapter(MainActivity.mainActivity, (ArrayList) this.partner.getGallery(), true);
            mediaPageAdapter.notifyDataSetChanged();
            partnerImagesViewPager.setAdapter(mediaPageAdapter);
            partnerImageProgressBar.setVisibility(View.GONE);
            partnerImagesViewPager.setVisibility(View.VISIBLE);

            // The count is read after setAdapter because it comes from the adapter that was just
            // attached.
            pageIndicator.setCount(partnerImagesViewPager.getIndicatorCount());
            partnerImagesViewPager.setIndicatorPageChangeListener(new LoopingViewPager.IndicatorPageChangeListener() {
                @Override
                public void onIndicatorProgress(int selectingPosition, float progress) {
                    // Passes the position and scroll fraction on to the indicator, so the dots
                    // follow the swipe as it happens.
                    pageIndicator.setProgress(selectingPosition, progress);
                }

                @Override
                public void onIndicatorPageChange(int newIndicatorPosition) {

                }
            });
        } else {
            partnerImageProgressBar.setVisibility(View.GONE);
            partnerImagesViewPager.setVisibility(View.GONE);
        }

        txtPartnerTitle.setText(this.partner.getTitle());

        // The description goes through Support.fromHtml before display, while the title is set as
        // plain text.
        txtPartnerDescription.setText(Support.fromHtml(partner.getDescription()));

        return view;
    }


    public static PartnerDetailsFragment newInstance(Partner partner) {
        PartnerDetailsFragment fragment = new PartnerDetailsFragment();
        // Set only on the field and not in the arguments, so it is lost when the fragment is
        // recreated; the null check in onCreateView handles that case.
        fragment.partner = partner;
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quick_home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mnuHomeShortcut) {
            // Execution still falls through to the super call, and its result is what gets
            // returned.
            MainActivity.mainActivity.clearFragmentsStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        Support.notifyScreenToFirebase("partner_details");
    }
}
