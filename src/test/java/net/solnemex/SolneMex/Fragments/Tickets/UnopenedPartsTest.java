/*
 * Hosts three parts directly: the tickets search fragment loaded into the main activity, the
 * podcast rating dialog shown on its fragment manager, and the price list activity built by
 * Robolectric. Each test triggers the part's request, waits for the backend's answer, and checks
 * the shown text or the latest toast.
 */
package net.solnemex.SolneMex.Fragments.Tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.solnemex.SolneMex.Activities.PriceListActivity;
import net.solnemex.SolneMex.Events.Musement.MusementSuggestResponseEvent;
import net.solnemex.SolneMex.Events.Rating.RatingWasSubmittedEvent;
import net.solnemex.SolneMex.Fragments.Dialogs.SubmitPodcastRatingDialog;
import net.solnemex.SolneMex.Host.MainScreenTestCase;
import net.solnemex.SolneMex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The parts that no code of the app opens, hosted as Android would host them, against the backend
 * replacement and the store's stand-in.
 */
public class UnopenedPartsTest extends MainScreenTestCase {

    @Test
    public void aTicketSearchListsTheMatchingSuggestions() {
        openMain();
        // Loads the tickets fragment into the frame container, from which findFragmentById reads
        // it back below.
        main.loadFragment(new TicketsFragment(), true, "TicketsFragment");
        TextView search = shown().getView().findViewById(R.id.txtSearch);
        // Typing into the search field sends the suggestion request, and the backend answers with
        // two suggestions for colo.
        search.setText("colo");
        assertEquals(2, await(MusementSuggestResponseEvent.class).getSuggestions().length);
        RecyclerView results = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.ticketsFragmentRecyclerView);
        // The event arrives before the adapter is filled, so the list is polled until it holds
        // both rows.
        until(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 2);
        shown();
        assertTrue(screenText(results).contains("Colosseum night tour"));
    }

    @Test
    public void aPodcastRatingIsCheckedSubmittedAndAnswered() {
        openMain();
        SubmitPodcastRatingDialog dialog = SubmitPodcastRatingDialog.newInstance(200);
        dialog.show(main.getSupportFragmentManager(), "rating");
        shown();
        // Submitting before any rating is set shows the validation toast.
        dialog.getView().findViewById(R.id.btnSubmitRating).performClick();
        assertEquals(main.getString(R.string.rating_dialog_validation_error), ShadowToast.getTextOfLatestToast());

        ((RatingBar) dialog.getView().findViewById(R.id.rbPodcastRating)).setRating(4);
        // With a rating of four the submission reaches the backend, and the success toast follows
        // once the looper runs.
        dialog.getView().findViewById(R.id.btnSubmitRating).performClick();
        assertTrue(await(RatingWasSubmittedEvent.class).getSuccess());
        shown();
        assertEquals(main.getString(R.string.rating_dialog_submission_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePriceListShowsTheStoresPrices() {
        openMain();
        // setup() takes the activity through create, start and resume. The rows are then polled
        // until the store's four prices are in.
        PriceListActivity prices = Robolectric.buildActivity(PriceListActivity.class).setup().get();
        RecyclerView rows = prices.findViewById(R.id.recycler);
        until(() -> rows.getAdapter().getItemCount() == 4);
        shown();
        assertTrue(screenText(rows).contains("€3.99"));
    }
}
