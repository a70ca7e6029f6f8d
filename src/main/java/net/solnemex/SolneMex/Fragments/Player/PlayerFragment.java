/*
 * Hosts the player screen for one podcast as a ViewPager with player, map and info tabs, plus a
 * camera tab on devices that have any camera. The podcast's location is looked up when the view is
 * created; without one, only an error label is shown and no pages are built. Tab icons are dimmed
 * to half alpha except the selected one, and permission results are forwarded to the pages that
 * request permissions. A share menu item appears when the podcast has a share link.
 */
package net.solnemex.SolneMex.Fragments.Player;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import net.solnemex.SolneMex.Adapters.PlayerTabsAdapter;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Utils.Application.Sharer;
import net.solnemex.SolneMex.Utils.Application.Support;

public class PlayerFragment extends Fragment {

    /**
     * Read in onCreateView. After recreation it is replaced by the copy stored in
     * onSaveInstanceState.
     */
    public Podcast podcast;
    /**
     * Passed unchanged to the player page.
     */
    public Boolean shouldStream = false;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView txtErrorLabel;
    private PlayerTabsAdapter playerTabsAdapter;

    /**
     * Indexes match the order pages are added: player, map, info, camera.
     */
    private int[] tabIcons = {
            R.drawable.ic_tabs_player,
            R.drawable.ic_tabs_map,
            R.drawable.ic_tabs_info,
            R.drawable.ic_tabs_camera
    };

    private Boolean hasCamera = false;
    private Location location;

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_player, container, false);

        setHasOptionsMenu(true);

        Support.notifyBugsnag("PlayerFragment", "PlayerFragment loaded");

        viewPager = fragmentView.findViewById(R.id.playerFragmentViewPager);
        tabLayout = fragmentView.findViewById(R.id.playerFragmentTabLayout);
        txtErrorLabel = fragmentView.findViewById(R.id.txtErrorLabel);

        if (savedInstanceState != null) {
            podcast = savedInstanceState.getParcelable("podcast");
        }

        // Later lines read the location's city id, coordinates and name, so a null location ends
        // setup here. Fields that depend on it (adapter, tabs) stay unset.
        location = new LocationRepository().getLocationByPodcast(podcast);
        if (location == null) {
            viewPager.setVisibility(View.GONE);
            txtErrorLabel.setVisibility(View.VISIBLE);
            return fragmentView;
        }

        playerTabsAdapter = new PlayerTabsAdapter(getChildFragmentManager());
        playerTabsAdapter.addFragment(PlayerPlayPageFragment.newInstance(podcast, shouldStream, location.getCityId(), location), getString(R.string.player_tab_player));
        playerTabsAdapter.addFragment(PlayerMapsPageFragment.newInstance(location.getLatitude(), location.getLongitude()), getString(R.string.player_tab_maps));
        playerTabsAdapter.addFragment(PlayerInfoPageFragment.newInstance(podcast.getName(), podcast.getDescription(), location.getCityId()), getString(R.string.player_tab_info));

        PackageManager packageManager = getContext().getPackageManager();
        // FEATURE_CAMERA_ANY covers front and rear cameras. Without any camera, only three pages
        // are added.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            hasCamera = true;
        }
        if (hasCamera) {
            playerTabsAdapter.addFragment(PlayerCameraPageFragment.newInstance(location.getName(), podcast.getName()), getString(R.string.player_tab_camera));
        }

        viewPager.setAdapter(playerTabsAdapter);
        // A limit of 4 keeps every page alive once created, so the camera page depends on
        // visibility hints rather than destruction to stop its preview.
        viewPager.setOffscreenPageLimit(4);
        tabLayout.setupWithViewPager(viewPager);

        setupTabIcons();

        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is only inflated for a non-empty share link, so onOptionsItemSelected can
        // expect a link when the item is shown.
        if (!podcast.getShareLink().equals("")) {
            inflater.inflate(R.menu.share, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.shareMenuButton:
                try {
                    // The location is looked up again here instead of using the field. Any
                    // failure, such as a null location or city, falls back to sharing with empty
                    // names and zero ids.
                    LocationRepository locationRepository = new LocationRepository();
                    CityRepository cityRepository = new CityRepository();
                    Location location = locationRepository.getLocationByPodcast(podcast);
                    City city = cityRepository.findCity(location.getCityId());

                    Sharer.presentSharePickerForPodcast(podcast.getShareLink(), location.getName(), location.getId(), city.getName(), city.getId(), podcast.getName(), podcast.getId());
                } catch (Exception ex) {
                    Sharer.presentSharePickerForPodcast(podcast.getShareLink(), "", 0, "", 0, podcast.getName(), podcast.getId());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupTabIcons() {
        try {
            // Only the first tab starts at full alpha, matching the page shown first. On three-tab
            // screens getTabAt(3) returns null and the catch ends the block after the other icons
            // are set.
            tabLayout.getTabAt(0).setIcon(tabIcons[0]);
            tabLayout.getTabAt(1).setIcon(tabIcons[1]);
            tabLayout.getTabAt(1).getIcon().setAlpha(128);
            tabLayout.getTabAt(2).setIcon(tabIcons[2]);
            tabLayout.getTabAt(2).getIcon().setAlpha(128);
            if (hasCamera) {
                tabLayout.getTabAt(3).setIcon(tabIcons[3]);
                tabLayout.getTabAt(3).getIcon().setAlpha(128);
            }
        } catch (Exception ex) {
            // do nothing
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // The selected page's icon is set to 255 and the rest to 128. Tab 3 is touched
                // last, so on screens without a camera tab the earlier alphas still apply before
                // the exception is ignored.
                switch(i){
                    case 0:
                        try {
                            tabLayout.getTabAt(0).getIcon().setAlpha(255);
                            tabLayout.getTabAt(1).getIcon().setAlpha(128);
                            tabLayout.getTabAt(2).getIcon().setAlpha(128);
                            tabLayout.getTabAt(3).getIcon().setAlpha(128);
                        } catch (Exception ex) {
                            // do nothing
                        }
                        break;
                    case 1:
                        try {
                            tabLayout.getTabAt(0).getIcon().setAlpha(128);
                            tabLayout.getTabAt(1).getIcon().setAlpha(255);
                            tabLayout.getTabAt(2).getIcon().setAlpha(128);
                            tabLayout.getTabAt(3).getIcon().setAlpha(128);
                        } catch (Exception ex) {
                            // do nothing
                        }
                        break;
                    case 2:
                        try {
                            tabLayout.getTabAt(0).getIcon().setAlpha(128);
                            tabLayout.getTabAt(1).getIcon().setAlpha(128);
                            tabLayout.getTabAt(2).getIcon().setAlpha(255);
                            tabLayout.getTabAt(3).getIcon().setAlpha(128);
                        } catch (Exception ex) {
                            // do nothing
                        }
                        break;
                    case 3:
                        try {
                            tabLayout.getTabAt(0).getIcon().setAlpha(128);
                            tabLayout.getTabAt(1).getIcon().setAlpha(128);
                            tabLayout.getTabAt(2).getIcon().setAlpha(128);
                            tabLayout.getTabAt(3).getIcon().setAlpha(255);
                        } catch (Exception ex) {
                            // do nothing
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Page 0 is notified before page 3, so a failure on the camera page still leaves the
            // player page informed. Any exception is ignored.
            playerTabsAdapter.getItem(0).onRequestPermissionsResult(requestCode, permissions, grantResults);
            playerTabsAdapter.getItem(3).onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception ex) {
            // do nothing
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Support.notifyScreenToFirebase("player");

        // location is null when the podcast has no location (error label shown)
        if (location != null) {
            Support.notifyTUNEContentView("Player", location.getName() + " - " + podcast.getName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The podcast is saved under "podcast", the key onCreateView reads back.
        outState.putParcelable("podcast", podcast);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Frees Glide's in-memory image cache when the player is destroyed.
        Glide.get(getContext()).clearMemory();
        super.onDestroy();
    }
}
