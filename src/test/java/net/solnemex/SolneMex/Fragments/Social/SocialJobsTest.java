package net.solnemex.SolneMex.Fragments.Social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.solnemex.SolneMex.Activities.ImageZoomTransitionActivity;
import net.solnemex.SolneMex.Events.Google.GooglePlaceDetailsWereFetchedEvent;
import net.solnemex.SolneMex.Events.Social.PostWasFetchedEvent;
import net.solnemex.SolneMex.Events.Social.PostWasUpdatedEvent;
import net.solnemex.SolneMex.Events.Social.PostsWereFetchedEvent;
import net.solnemex.SolneMex.Host.MainScreenTestCase;
import net.solnemex.SolneMex.Models.Post;
import net.solnemex.SolneMex.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The social jobs, from the launcher with the demo user (who has a username and posts of their own).
 */
@Config(qualifiers = "h1200dp")
public class SocialJobsTest extends MainScreenTestCase {

    private RecyclerView openFeed() {
        openMain();
        drawer(12);
        Fragment social = shown();
        await(PostsWereFetchedEvent.class);
        shown();
        return social.getView().findViewById(R.id.thumbnailsRecyclerView);
    }

    /** The posts the feed lists. */
    private List<Post> postsOf(RecyclerView grid) {
        List<Post> posts = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.frame_container), "posts");
        return posts == null ? new java.util.ArrayList<>() : posts;
    }

    @Test
    public void theFeedShowsAPageThenTheNextAtItsEnd() {
        RecyclerView grid = openFeed();
        until(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 6);
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        until(() -> postsOf(grid).size() >= 8);
        assertEquals("Colosseum at dawn", postsOf(grid).get(postsOf(grid).size() - 1).getCaption());
    }

    @Test
    public void aPlaceChosenInTheSearchShowsItsPostsOnly() {
        RecyclerView grid = openFeed();
        // the whole feed is in (its end asks for the next page at once)
        until(() -> grid.getAdapter() != null && postsOf(grid).size() >= 8);
        Fragment social = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        Fragment search = social.getChildFragmentManager().getFragments().get(0);
        search.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("place_id", "Duomo di Firenze").putExtra("place_name", "Duomo di Firenze"));
        assertTrue(await(GooglePlaceDetailsWereFetchedEvent.class).getStatus());
        await(PostsWereFetchedEvent.class);
        shown();
        until(() -> postsOf(grid).size() == 3);
        for (Post post : postsOf(grid)) {
            assertEquals("Duomo di Firenze", post.getPlace());
        }
    }

    @Test
    public void anOwnPostOpensZoomsAndHasItsCaptionEdited() {
        RecyclerView grid = openFeed();
        until(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        Fragment details = passInterstitial();
        assertEquals("SocialEntryDetailsFragment", details.getClass().getSimpleName());
        await(PostWasFetchedEvent.class);
        shown();

        details.getView().findViewById(R.id.socialImage).performClick();
        assertEquals(ImageZoomTransitionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.optionsImage).getVisibility());
        details.getView().findViewById(R.id.optionsImage).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(0), 0, 0);
        Fragment edit = shown();
        assertEquals("EditSocialDetailsFragment", edit.getClass().getSimpleName());
        type(edit.getView(), R.id.txtComment, "The arena, edited");
        edit.getView().findViewById(R.id.btnShare).performClick();
        assertTrue(await(PostWasUpdatedEvent.class).getStatus());
    }
}
