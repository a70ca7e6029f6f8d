/*
 * Drives the social feature end to end from the main screen against the in-process backend: the
 * paged feed, a place search, opening, zooming and editing an own post, creating a post from a
 * photo, and deleting one from the user's own gallery. Each test opens the feed, then pairs UI
 * clicks with await() and until(). await() runs the main looper until the app posts the named
 * event, then removes that event from the record and returns it. until() polls a condition on the
 * main looper. Both fail after ten seconds. Where an upload or update finishes, the activity is
 * stopped first so the result arrives while the app is away.
 */
package net.solnemex.SolneMex.Fragments.Social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.solnemex.SolneMex.Activities.ImageZoomTransitionActivity;
import net.solnemex.SolneMex.Events.Google.GooglePlaceDetailsWereFetchedEvent;
import net.solnemex.SolneMex.Events.Social.PostCreatedEvent;
import net.solnemex.SolneMex.Events.Social.PostWasDeletedEvent;
import net.solnemex.SolneMex.Events.Social.PostWasFetchedEvent;
import net.solnemex.SolneMex.Events.Social.PostWasUpdatedEvent;
import net.solnemex.SolneMex.Events.Social.PostsWereFetchedEvent;
import net.solnemex.SolneMex.Host.MainScreenTestCase;
import net.solnemex.SolneMex.Models.Post;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Network.SocialNetworkManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The social jobs, from the launcher with the demo user (who has a username and posts of their own).
 */
@Config(qualifiers = "h1200dp")
public class SocialJobsTest extends MainScreenTestCase {

    /**
     * Opens the social fragment and waits for the first feed page to be fetched. It returns the
     * thumbnail grid of the fragment captured before that wait.
     */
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
        // Reads the private posts list of whatever fragment is in the frame container at call
        // time, which is why a null grid works too. A null field reads as an empty list, so
        // until() conditions can poll it before the first page lands.
        List<Post> posts = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.frame_container), "posts");
        return posts == null ? new java.util.ArrayList<>() : posts;
    }

    @Test
    public void theFeedShowsAPageThenTheNextAtItsEnd() {
        RecyclerView grid = openFeed();
        // Waits for at least six items, then scrolls to the last one. Reaching the end asks for
        // the next page, so the wait for eight posts shows a further page was appended, and its
        // last post must carry the expected caption.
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
        // The search is taken as the first child fragment of the social fragment, so the test
        // depends on its place in the child manager's list.
        Fragment social = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        Fragment search = social.getChildFragmentManager().getFragments().get(0);
        // Clears the recorded events so the awaits below see only what follows. Because await()
        // returns the latest matching event, an earlier feed page would otherwise be returned as
        // the search result.
        forgetEvents();
        // Feeds the search fragment a picker result directly, with request code 1 and the place id
        // and name, as if the user had picked the place.
        search.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("place_id", "Duomo di Firenze").putExtra("place_name", "Duomo di Firenze"));
        assertTrue(await(GooglePlaceDetailsWereFetchedEvent.class).getStatus());
        // the search's answer (a late page of the feed may come in between)
        List<Post> found = await(PostsWereFetchedEvent.class).getPosts();
        // Each await() removes the event it returns, so each pass takes the next fetched page. An
        // empty page, or one whose first post is elsewhere, is skipped until the search's answer
        // comes.
        while (found.isEmpty() || !found.get(0).getPlace().equals("Duomo di Firenze")) {
            found = await(PostsWereFetchedEvent.class).getPosts();
        }
        // The backend's data holds exactly three posts at this place, and each of them must be
        // there.
        assertEquals(3, found.size());
        for (Post post : found) {
            assertEquals("Duomo di Firenze", post.getPlace());
        }
    }

    @Test
    public void anOwnPostOpensZoomsAndHasItsCaptionEdited() {
        RecyclerView grid = openFeed();
        // Waits until the grid has laid out a row, since the click needs a bound child view.
        until(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        Fragment details = passInterstitial();
        assertEquals("SocialEntryDetailsFragment", details.getClass().getSimpleName());
        // Waiting for this event makes sure the details screen has its post before its views are
        // clicked.
        await(PostWasFetchedEvent.class);
        shown();

        details.getView().findViewById(R.id.socialImage).performClick();
        // Clicking the image starts the zoom activity rather than a fragment, so the check reads
        // the next started activity from the shadow of main.
        assertEquals(ImageZoomTransitionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The options icon shows for the demo user's own post; the list dialog it opens has edit
        // as its first item.
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.optionsImage).getVisibility());
        details.getView().findViewById(R.id.optionsImage).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(0), 0, 0);
        assertEquals("EditSocialDetailsFragment", shown().getClass().getSimpleName());
        // turned, the screen still edits the post
        Fragment edit = turn();
        assertEquals("EditSocialDetailsFragment", edit.getClass().getSimpleName());
        type(edit.getView(), R.id.txtComment, "The arena, edited");
        edit.getView().findViewById(R.id.btnShare).performClick();
        // the update ends while the app is away: its result waits for the return, and a user
        // who then leaves the screen within the second stays where they went
        opened.pause().stop();
        assertTrue(await(PostWasUpdatedEvent.class).getStatus());
        opened.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferencesManager.getInstance().getShouldRefreshGalleryDueToPostUpdate());
        // Back from the edit screen must land on the details screen.
        main.onBackPressed();
        assertEquals("SocialEntryDetailsFragment", shown().getClass().getSimpleName());
    }

    @Test
    public void aPostIsMadeFromAPickedCroppedPhotoACaptionAndAPlace() throws Exception {
        // Grants the camera and storage permissions up front, so picking a photo does not stop at
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        openFeed();
        // The add button on the shown social fragment opens the submit flow.
        main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.addSocialFAB).performClick();
        Fragment submit = passInterstitial();
        assertEquals("SubmitSocialFragment", submit.getClass().getSimpleName());

        pickAndCropPhoto(submit.getView().findViewById(R.id.pickFromGalleryLayout));
        shown();
        submit.getView().findViewById(R.id.btnShare).performClick();
        assertEquals("SubmitSocialDetailsFragment", shown().getClass().getSimpleName());
        // turned, the screen still has the photo to share
        Fragment details = turn();
        assertEquals("SubmitSocialDetailsFragment", details.getClass().getSimpleName());

        // A two-letter caption is refused with the validation toast; the longer caption typed next
        // passes.
        type(details.getView(), R.id.txtComment, "ok");
        details.getView().findViewById(R.id.btnShare).performClick();
        assertEquals(main.getString(R.string.submit_social_caption_validation_failure), ShadowToast.getTextOfLatestToast());

        type(details.getView(), R.id.txtComment, "My first arena");
        // a place whose details can't be had is told, and leaves the place to pick again
        details.getView().findViewById(R.id.pickLocationLayout).performClick();
        // Request code 8 feeds back a place picker result. The backend has no details for Nowhere,
        // so the fetch reports failure.
        details.onActivityResult(8, Activity.RESULT_OK, new Intent().putExtra("place_id", "Nowhere").putExtra("place_name", "Nowhere"));
        assertFalse(await(GooglePlaceDetailsWereFetchedEvent.class).getStatus());
        shown();
        assertEquals(main.getString(R.string.submit_social_create_post_failure), ShadowToast.getTextOfLatestToast());
        // After the failure the pick-location hint is visible again, so a second pick is possible.
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.txtPickLocationHint).getVisibility());
        details.getView().findViewById(R.id.pickLocationLayout).performClick();
        // The second pick, Colosseum, has details, and only after it is the post shared.
        details.onActivityResult(8, Activity.RESULT_OK, new Intent().putExtra("place_id", "Colosseum").putExtra("place_name", "Colosseum"));
        await(GooglePlaceDetailsWereFetchedEvent.class);
        shown();
        details.getView().findViewById(R.id.btnShare).performClick();
        // the upload ends while the app is away: its result waits for the return
        opened.pause().stop();
        assertTrue(await(PostCreatedEvent.class).getStatus());
        opened.start().resume();
        // After resuming, the app is back on the feed, which fetches again and must put the new
        // post first.
        assertEquals("SocialFragment", shown().getClass().getSimpleName());
        await(PostsWereFetchedEvent.class);
        // postsOf reads the shown fragment, so no grid is passed here. The wait holds until the
        // newest post carries the caption just typed.
        until(() -> !postsOf(null).isEmpty() && postsOf(null).get(0).getCaption().equals("My first arena"));
    }

    @Test
    public void theOwnGalleryListsTheUsersPostsAndDeletesOne() throws Exception {
        RecyclerView grid = openFeed();
        // the whole feed is in (its end asks for the next page at once)
        until(() -> grid.getAdapter() != null && postsOf(grid).size() >= 8);
        // Copies an image from the backend's data into the app's files directory, then creates the
        // post straight through the network manager. This gives the gallery a known post of the
        // user's to delete.
        File photo = new File(main.getFilesDir(), "photo.jpg");
        Files.copy(Paths.get("stubs/backend/data/files/location.png"), photo.toPath());
        new SocialNetworkManager().createPost(photo, "A post to take back", "Colosseum", "");
        assertTrue(await(PostCreatedEvent.class).getStatus());
        // With the feed shown, the gallery button opens the user's own gallery.
        main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.userGalleryFAB).performClick();
        Fragment gallery = passInterstitial();
        assertEquals("UserSocialGalleryFragment", gallery.getClass().getSimpleName());
        await(PostsWereFetchedEvent.class);
        shown();
        RecyclerView own = gallery.getView().findViewById(R.id.thumbnailsRecyclerView);
        until(() -> own.getChildCount() > 0);
        // The gallery's posts list is read by reflection, and the post just created is expected
        // first.
        List<Post> listed = ReflectionHelpers.getField(gallery, "posts");
        assertEquals("A post to take back", listed.get(0).getCaption());
        // Opens the options of the first row, picks its second item, and confirms the alert that
        // follows. The two dialogs are of different AlertDialog classes, hence the two casts.
        own.getChildAt(0).findViewById(R.id.optionsImage).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(1), 1, 1);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the deletion event, the gallery's list is polled until the deleted caption is
        // gone.
        assertTrue(await(PostWasDeletedEvent.class).getStatus());
        until(() -> {
            List<Post> left = ReflectionHelpers.getField(gallery, "posts");
            return left.stream().noneMatch(post -> post.getCaption().equals("A post to take back"));
        });
    }
}
