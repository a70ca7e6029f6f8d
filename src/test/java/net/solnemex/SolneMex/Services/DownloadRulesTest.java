/*
 * Drives the two download services directly through onHandleIntent against synced demo content.
 * FileDownloadService must refuse a podcast whose address answers with an image, record nothing
 * and leave nothing downloading. WasteBurner must delete podcast files that have no download row
 * and drop rows whose file does not exist.
 */
package net.solnemex.SolneMex.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.Gson;

import net.solnemex.SolneMex.Host.MainScreenTestCase;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Models.UserDownload;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Settings;
import net.solnemex.SolneMex.Utils.Application.Support;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * The rules the downloads rest on: only audio is kept, and only what is recorded stays on the device.
 */
public class DownloadRulesTest extends MainScreenTestCase {

    @Test
    public void anAnswerThatIsNotAudioIsRejectedAndTheQueueReset() {
        openMain();
        User user = PreferencesManager.getInstance().getUser();
        // Podcast 200 comes from the synced content. The test relies on its JSON holding a file
        // name ending in tone_b.mp3, which the replace turns into city.png.
        Podcast podcast = new PodcastRepository().getAllPodcastsFromSet(Arrays.asList(200)).get(0);
        // a podcast whose address answers with an image
        String json = new Gson().toJson(podcast).replace("tone_b.mp3\"", "city.png\"");
        new PodcastRepository().createPodcast(new Gson().fromJson(json, Podcast.class));
        new PodcastRepository().setPodcastDownloadStatus(podcast, Settings.DOWNLOAD_STATUS_NEEDS_DOWNLOAD);

        // onHandleIntent is called directly on the created service, so the download runs on the
        // test thread and has finished before the assertions. An absent download row and nothing
        // left downloading show that the image answer was refused and the queue was reset.
        Robolectric.buildIntentService(FileDownloadService.class).create().get().onHandleIntent(new Intent());
        assertFalse(new UserDownloadRepository().checkExistence(user.getId(), podcast));
        assertFalse(new PodcastRepository().isDownloadingSomething());
    }

    @Test
    public void theWasteBurnerKeepsOnlyRecordedFiles() throws Exception {
        User user = signInAndSync();
        PreferencesManager.getInstance().setAppMigratedToLocalStorage(true);
        // Both files lie in the podcast storage folder. tone_b gets a download row for podcast
        // 200; tone_a gets none.
        File recorded = new File(Support.getStoragePathForPodcast(RuntimeEnvironment.getApplication(), user.getId() + "_tone_b.mp3"));
        File stray = new File(Support.getStoragePathForPodcast(RuntimeEnvironment.getApplication(), user.getId() + "_tone_a.mp3"));
        recorded.getParentFile().mkdirs();
        // createNewFile must return true for both, so neither file may exist before the test.
        assertTrue(recorded.createNewFile() && stray.createNewFile());
        new UserDownloadRepository().createUserDownload(new UserDownload(user.getId(), 200, recorded.getName(), "en", 0, ""));
        // A row for a file that was never written, so the burner also meets a row without a file.
        new UserDownloadRepository().createUserDownload(new UserDownload(user.getId(), 100, user.getId() + "_gone.mp3", "en", 0, ""));

        // After the run only the recorded file remains, and the list of file names holds only its
        // name, so the row for the missing file is gone too.
        Robolectric.buildIntentService(WasteBurner.class).create().get().onHandleIntent(new Intent());
        assertTrue(recorded.exists());
        assertFalse(stray.exists());
        assertEquals(Arrays.asList(recorded.getName()), new UserDownloadRepository().getDownloadedFileNames());
    }
}
