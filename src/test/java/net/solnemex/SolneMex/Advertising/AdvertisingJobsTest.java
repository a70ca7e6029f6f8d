/*
 * Checks advertising and sharing as seen from the main screen: a screen's banner, the smart banner
 * row among a city's locations, image and video interstitials, the share texts of locations and
 * podcasts, and the banner image chosen by screen density. Each test opens the main screen and
 * navigates as a user would. It asserts on views and on what the backend recorded, such as the
 * click count per ad id. Impressions and clicks are sent asynchronously, so tests wait with until
 * and await before asserting. The h1200dp qualifier gives a tall screen, so more rows are laid out
 * at once.
 */
package net.solnemex.SolneMex.Advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;

import net.solnemex.SolneMex.Activities.ImageInterstitialActivity;
import net.solnemex.SolneMex.Activities.VideoInterstitialActivity;
import net.solnemex.SolneMex.Advertising.Events.TrackerIdWasFetchedEvent;
import net.solnemex.SolneMex.Advertising.Models.Banner;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Advertising.Networking.AdvertisingNetworkManager;
import net.solnemex.SolneMex.Fragments.Location.LocationDetailsFragment;
import net.solnemex.SolneMex.Fragments.Location.LocationsFragment;
import net.solnemex.SolneMex.Host.MainScreenTestCase;
import net.solnemex.SolneMex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The ads and sharing jobs, from the launcher with a logged-in user; the ad server's replacement is a
 * plain stand-in of an ad service, the app's own advertising code runs against it.
 */
@Config(qualifiers = "h1200dp")
public class AdvertisingJobsTest extends MainScreenTestCase {

    /**
     * Share actions wrap the send Intent in a chooser; this checks the wrapper and returns the
     * text of the inner Intent, which is what the app builds.
     */
    private static String sharedText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aScreensBannerShowsAndItsClickOpensTheLinkAndIsCounted() {
        openMain();
        // Drawer item 1 opens a screen with a banner slot.
        drawer(1);
        View banner = shown().getView().findViewById(R.id.imgBannerContainer);
        // The banner turns visible and clickable only after the ad answer arrives, so both are
        // awaited before the click.
        until(() -> banner.getVisibility() == View.VISIBLE && banner.hasOnClickListeners());
        banner.performClick();
        // Ad 1's link opens as a view Intent; the click report reaches the backend later, hence
        // the until on clicksOn(1).
        assertEquals(backend.origin() + "/ad/1", shadowOf(main).getNextStartedActivity().getDataString());
        until(() -> backend.clicksOn(1) == 1);
    }

    @Test
    public void aCitysLocationsCarryItsSmartBannerAndTheLocationIsShared() {
        openMain();
        LocationsFragment rome = openCity("Rome");
        RecyclerView rows = rome.getView().findViewById(R.id.libraryFragmentRecyclerView);
        // Rome's list holds three rows with view type 3 at position 1, the smart banner row; the
        // tracker id event shows its impression was fetched.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals(3, rows.getAdapter().getItemViewType(1));
        await(TrackerIdWasFetchedEvent.class);

        rowWithText(rows, "Colosseum").findViewById(R.id.shareIcon).performClick();
        String text = sharedText(shadowOf(main).getNextStartedActivity());
        // The shared text is the location name, a colon and a space, then the location's backend
        // link, id 10 for the Colosseum.
        assertTrue(text, text.startsWith("Colosseum: ") && text.endsWith(backend.origin() + "/location/10"));
    }

    @Test
    public void aCityInterstitialCountsDownIsReportedAndOpensItsLinkOnClick() {
        openMain();
        // Built from JSON as the app would receive it: id 6 for city 1, an hdpi image, an empty
        // video and tracker id 0.
        Interstitial rome = new Gson().fromJson("{\"id\":6,\"link\":\"" + backend.origin() + "/ad/6\",\"city_id\":1,\"video\":\"\","
                + "\"android_inter_hdpi\":\"" + backend.origin() + "/files/ad.png\",\"tracker_id\":0}", Interstitial.class);
        // the impression is asked as the dialog opens: its answer comes over a network, not at once
        backend.setLatency(200);
        // The cast makes putExtra take its Parcelable overload, which the activity reads the
        // interstitial from.
        ImageInterstitialActivity shown = Robolectric.buildActivity(ImageInterstitialActivity.class,
                new Intent(main, ImageInterstitialActivity.class).putExtra("interstitial", (Parcelable) rome)).setup().get();
        // The activity shows the ad in a DialogFragment tagged interstitial, which the clicks
        // below target.
        DialogFragment dialog = (DialogFragment) shown.getSupportFragmentManager().findFragmentByTag("interstitial");
        // The impression's tracker id must come back with success before the click is made.
        assertTrue(await(TrackerIdWasFetchedEvent.class).getSuccess());
        shown();
        dialog.getView().findViewById(R.id.interstitialImage).performClick();
        // A click on the image opens ad 6's link, and the click count on the backend follows
        // later.
        assertEquals(backend.origin() + "/ad/6", shadowOf(main).getNextStartedActivity().getDataString());
        until(() -> backend.clicksOn(6) == 1);
    }

    @Test
    public void aCitysVideoInterstitialPlaysIsReportedAndOpensItsLinkOnClick() {
        openMain();
        openCity("Florence");
        // Florence has a video interstitial, so opening the city starts VideoInterstitialActivity
        // first.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoInterstitialActivity.class.getName(), started.getComponent().getClassName());
        // the impression is asked as the dialog opens: its answer comes over a network, not at once
        backend.setLatency(200);
        follow(started);
        // turned, the ad plays on and its close still ends the screen
        VideoInterstitialActivity shown = (VideoInterstitialActivity) opened.recreate().get();
        DialogFragment dialog = (DialogFragment) shown.getSupportFragmentManager().findFragmentByTag("interstitial");
        // After recreate the dialog is found again in the new activity, and its player must still
        // be set to play when ready.
        assertTrue(((PlayerView) dialog.getView().findViewById(R.id.player_view)).getPlayer().getPlayWhenReady());
        assertTrue(await(TrackerIdWasFetchedEvent.class).getSuccess());
        shown();
        // The advertising indicator, not the video itself, is what opens ad 7's link.
        dialog.getView().findViewById(R.id.advertisingIndicatorLayout).performClick();
        assertEquals(backend.origin() + "/ad/7", shadowOf(main).getNextStartedActivity().getDataString());
        until(() -> backend.clicksOn(7) == 1);
        // Closing the dialog must finish the hosting activity.
        dialog.getView().findViewById(R.id.interstitialCloseButton).performClick();
        shown();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void aPodcastIsSharedWithItsLink() {
        openMain();
        LocationDetailsFragment duomo = openLocationOf("Florence", "Duomo");
        rowWithText(duomo.getView().findViewById(R.id.podcastsRecyclerView), "Brunelleschi's dome").findViewById(R.id.shareIcon).performClick();
        String text = sharedText(shadowOf(main).getNextStartedActivity());
        // A podcast's share text ends with its backend link, id 200 for Brunelleschi's dome.
        assertTrue(text, text.endsWith(backend.origin() + "/podcast/200"));
    }

    @Test
    public void aScreenWithoutAdGetsNoneAndBannersFollowTheScreensDensity() {
        openMain();
        AdvertisingNetworkManager ads = new AdvertisingNetworkManager();
        // A screen without an ad, view_game, gets null, while view_social gets an answer with a
        // banner.
        assertNull(ads.fetchAds("view_game", -1, false));
        assertNotNull(ads.fetchAds("view_social", -1, false).getBanner());

        // Each density has its own image field; the one picked follows the density qualifier of
        // the runtime.
        Banner banner = new Gson().fromJson("{\"android_banner_mdpi\":\"m\",\"android_banner_hdpi\":\"h\",\"android_banner_xhdpi\":\"x\","
                + "\"android_banner_xxhdpi\":\"xx\",\"android_banner_xxxhdpi\":\"xxx\"}", Banner.class);
        // The leading plus adds to the current qualifiers, so h1200dp stays; xxhdpi gives xx and
        // mdpi gives m.
        RuntimeEnvironment.setQualifiers("+xxhdpi");
        assertEquals("xx", AdvertisingSupport.getBannerImageForDisplay(banner));
        RuntimeEnvironment.setQualifiers("+mdpi");
        assertEquals("m", AdvertisingSupport.getBannerImageForDisplay(banner));
    }
}
