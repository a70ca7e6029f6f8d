/*
 * Plays podcasts through PlaybackService under Robolectric. openPlayer binds the service, opens
 * the main screen, navigates to a location and taps a podcast's play button, returning the
 * PlayerFragment. awaitPlayback runs the started services, advances the main looper 100 ms and
 * returns the status of the next MediaPlayback event. The tests alternate clicks with
 * awaitPlayback so that each state change is confirmed before the service's LocalBinder is
 * queried.
 */
package net.solnemex.SolneMex.Fragments.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.solnemex.SolneMex.Activities.PurchaseCityActivity;
import net.solnemex.SolneMex.Events.MediaPlayback;
import net.solnemex.SolneMex.Fragments.Location.LocationDetailsFragment;
import net.solnemex.SolneMex.Host.MainScreenTestCase;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Services.PlaybackService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The player and purchase jobs, each from the launcher with a logged-in user and synced content.
 */
@Config(qualifiers = "h1200dp")
public class PlayerJobsTest extends MainScreenTestCase {

    /**
     * Set by openPlayer. Tests use it to get the binder through onBind and to check whether the
     * service stopped itself.
     */
    private PlaybackService playback;

    /** The player of the podcast, opened from its location's list. */
    private PlayerFragment openPlayer(String city, String location, String podcast) {
        playback = boundService(PlaybackService.class);
        openMain();
        LocationDetailsFragment details = openLocationOf(city, location);
        // The row is found by the podcast's title, and only its own play button is clicked.
        rowWithText(details.getView().findViewById(R.id.podcastsRecyclerView), podcast).findViewById(R.id.playButton).performClick();
        Fragment player = shown();
        assertEquals("PlayerFragment", player.getClass().getSimpleName());
        return (PlayerFragment) player;
    }

    /**
     * The order matters: services are run, the looper is advanced, and only then is the playback
     * event awaited.
     */
    private String awaitPlayback() {
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return await(MediaPlayback.class).getStatus();
    }

    @Test
    public void aPodcastPlaysPausesResumesAndStops() {
        PlayerFragment player = openPlayer("Florence", "Duomo", "Brunelleschi's dome");
        ViewPager pages = player.getView().findViewById(R.id.playerFragmentViewPager);
        // The player's pager must hold at least three pages.
        assertTrue(pages.getAdapter().getCount() >= 3);
        View play = player.getView().findViewById(R.id.playButton);
        play.performClick();
        assertEquals("play", awaitPlayback());
        // The binder is only used here to read isPlaying and the current position.
        PlaybackService.LocalBinder state = (PlaybackService.LocalBinder) playback.onBind(null);
        assertTrue(state.isPlaying());

        play.performClick();
        assertEquals("pause", awaitPlayback());
        SeekBar seek = player.getView().findViewById(R.id.podcastBufferedSeekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The seek is applied through the stop-tracking callback, so after the resume the position
        // must be at least the 1500 set here.
        seek.setProgress(1500);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idle();
        play.performClick();
        assertEquals("resume", awaitPlayback());
        assertTrue(state.getCurrentPosition() >= 1500);

        // leaving the player stops the playback
        main.onBackPressed();
        shown();
        // Going back from the player must make the service stop itself.
        assertTrue(shadowOf(playback).isStoppedBySelf());
    }

    @Test
    public void anUnpaidCityPlaysThirtySecondsThenOffersItsUnlock() {
        PlayerFragment player = openPlayer("Rome", "Colosseum", "The arena");
        player.getView().findViewById(R.id.playButton).performClick();
        assertEquals("play", awaitPlayback());
        PlaybackService.LocalBinder state = (PlaybackService.LocalBinder) playback.onBind(null);

        // The clip is still playing after 25 s, and after a further 10 s (35 s in all) it has
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(state.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // faded out and back at the start
        assertFalse(state.isPlaying());
        assertEquals(0, state.getCurrentPosition());
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertTrue(unlock.isShowing());
        // The unlock dialog's text must include the city price €3.99.
        assertTrue(screenText(unlock.getWindow().getDecorView()).contains("€3.99"));

        unlock.findViewById(R.id.btnUnlock).performClick();
        Intent purchase = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchaseCityActivity.class.getName(), purchase.getComponent().getClassName());
        // The unlock starts PurchaseCityActivity for immediate purchase, with city id 1 passed as
        // a parcelable.
        assertTrue(purchase.getBooleanExtra("immediate_purchase", false));
        assertEquals(1, ((City) purchase.getParcelableExtra("city")).getId());
    }
}
