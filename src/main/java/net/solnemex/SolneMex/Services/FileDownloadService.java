/*
 * Downloads each podcast the PodcastRepository offers as downloadable, one at a time, on the
 * IntentService worker thread. For each one it shows a progress notification, queues image
 * prefetches through Glide, streams the audio into a temporary private file, hands that file to
 * Reaper.encrypt, records a UserDownload row, marks the podcast and tells the server. Progress and
 * the final outcome go out as broadcasts with the NOTIFICATION action, carrying a message, a
 * result code and the running byte total. The fields thereIsData, errorOccurred and totalBytesRead
 * are shared between onHandleIntent and downloadPodcast, and the static isRunning flag is visible
 * to other classes while the loop runs.
 */
package net.solnemex.SolneMex.Services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Models.UserDownload;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Reaper;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;
import net.solnemex.SolneMex.Utils.Network.UserNetworkManager;

public class FileDownloadService extends IntentService {
    /**
     * Connect and read timeouts in milliseconds, used by both the size probe and the download
     * connection.
     */
    private final int connectionTimeout = 2000;
    private final int readTimeout = 2000;
    /**
     * Read buffer size, 32 KiB per read call.
     */
    private final int BYTES_BUFFER_SIZE = 32768;

    /**
     * Running total over every podcast handled by this service instance; downloadPodcast adds to
     * it, the notification shows it and each broadcast sends it, and onHandleIntent doesn't reset
     * it.
     */
    private int totalBytesRead = 0;
    /**
     * Loop control: set true at the start of onHandleIntent and false when no podcast is left or
     * any step fails.
     */
    private Boolean thereIsData = false;
    private Boolean errorOccurred = false;

    /**
     * Broadcast action string; receivers filter on it and read the MESSAGE, RESULT and BYTES
     * extras.
     */
    public static final String NOTIFICATION = "net.solnemex.SolneMex.service.receiver";
    public static final String MESSAGE = "message";
    public static final String RESULT = "result";
    public static final String BYTES = "bytes";

    /**
     * Set true when onHandleIntent starts and false when it finishes or its outer catch runs.
     */
    public static Boolean isRunning = false;

    /**
     * Kept in a field so removeNotification can cancel what displayNotification posted; it stays
     * null until the first podcast is handled.
     */
    NotificationManager notificationManager;
    private static final int NOTIFICATION_ID = 667;

    public FileDownloadService() {
        super("file-download-service");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        isRunning = true;

        try {
            PodcastRepository podcastRepository = new PodcastRepository();
            UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
            UserNetworkManager userNetworkManager = new UserNetworkManager();
            // Image URLs of locations already queued in this run, so a location shared by several
            // podcasts is fetched once.
            ArrayList<String> uniqueImagesList = new ArrayList<>();
            // The city image is fetched only for the first podcast's location; cities of later
            // podcasts aren't fetched.
            Boolean cityImageLoaded = false;
            thereIsData = true;
            errorOccurred = false;

            // The loop ends only when no podcast is returned, when createUserDownload fails, or
            // when any exception is caught inside it.
            while (thereIsData) {
                Podcast podcast = podcastRepository.getNextDownloadablePodcast();

                if (podcast != null) {
                    try {
                        // Shows the bytes downloaded so far, before this podcast's download
                        // begins, so the figure lags by one podcast.
                        displayNotification(totalBytesRead);

                        RequestOptions options;
                        Location podcastLocation = (new LocationRepository()).getLocationByPodcast(podcast);

                        // Location and city images are fitted inside 800 by 450 and kept in
                        // Glide's disk cache; submit queues the load without waiting for it.
                        options = new RequestOptions().fitCenter().override(800, 450).diskCacheStrategy(DiskCacheStrategy.ALL);

                        if (! cityImageLoaded) {
                            City city = (new CityRepository()).findCity(podcastLocation.getCityId());
                            Glide.with(MainActivity.mainActivity).load(city.getImage()).apply(options).submit();

                            cityImageLoaded = true;
                        }

                        if (!uniqueImagesList.contains(podcastLocation.getImageUrl())) {
                            Glide.with(MainActivity.mainActivity).load(podcastLocation.getImageUrl()).apply(options).submit();
                            uniqueImagesList.add(podcastLocation.getImageUrl());
                        }

                        // The podcast's own image uses centerCrop instead, filling the 800 by 450
                        // box and trimming the overflow.
                        options = new RequestOptions().centerCrop().override(800, 450).diskCacheStrategy(DiskCacheStrategy.ALL);
                        Glide.with(MainActivity.mainActivity).load(podcast.getImageUrl()).apply(options).submit();

                        // Throws on no connection, a wrong content type or a failed encryption,
                        // which lands in the catch below and stops the loop.
                        downloadPodcast(podcast.getPodcastUrl(), podcast.getFormattedFileName());

                        // The record is made only after the file has been written and encrypted,
                        // keyed by the current user's id from PreferencesManager.
                        UserDownload userDownload = new UserDownload(PreferencesManager.getInstance().getUser().getId(), podcast.getId(), podcast.getFormattedFileName(), podcast.getLang(), podcast.getIsSocial(), podcast.getPodcastLastModified());

                        // If the record can't be saved the loop stops; continue re-tests
                        // thereIsData, now false, and control reaches the failure branch after the
                        // loop.
                        if ( ! userDownloadRepository.createUserDownload(userDownload)) {
                            publishResults("fail", -1);
                            errorOccurred = true;
                            thereIsData = false;

                            continue;
                        }

                        // The status change and the server notice come only after the UserDownload
                        // row is saved.
                        podcastRepository.setPodcastDownloadStatus(podcast, 0);
                        userNetworkManager.notifySuccessfulDownload(podcast.getId(), LocaleHelper.getLanguage(MainActivity.mainActivity));

                        // A per-podcast broadcast carries the podcast URL as its message and 0 as
                        // the result.
                        publishResults(podcast.getPodcastUrl(), 0);
                    } catch (Exception ex) {
                        Support.notifyBugsnag("FileDownloadService", "onHandleIntent() - exception (1) - " + podcast.getPodcastUrl());
                        Logger.debug("FileDownloadService: an error occurred while downloading podcast - " + podcast.getPodcastUrl());
                        ex.printStackTrace();

                        errorOccurred = true;
                        thereIsData = false;
                    }
                } else {
                    thereIsData = false;
                }
            }

            // Runs after a normal end and after an inner failure alike.
            removeNotification();
            isRunning = false;

            if (! errorOccurred) {
                publishResults("done", 0);
            } else {
                // On any failure, Support.resetDownloads runs before the "fail" broadcast with
                // result -1.
                Support.resetDownloads();
                publishResults("fail", -1);
            }
        } catch (Exception ex) {
            // Reached when something outside the per-podcast try throws, such as building the
            // repositories.
            Support.notifyBugsnag("FileDownloadService", "onHandleIntent() - exception (2)");

            isRunning = false;
            Support.resetDownloads();
            publishResults("fail", -1);
        }
    }

    private void downloadPodcast(String podcastUrl, String filename) throws Exception {
        Support.notifyBugsnag("FileDownloadService", "downloadPodcast()");

        if (! Support.isConnected()) {
            thereIsData = false;
            errorOccurred = true;

            throw new Exception();
        }

        // Spaces in the URL are encoded as %20 before the URL is built; other characters are
        // passed as given.
        URL url = new URL(podcastUrl.replaceAll(" ", "%20"));
        // A probe connection reads the Content-Length; -1, given when the length is unknown or the
        // probe fails, still leads to a normal download since only 0 skips it.
        int fileSize = getFileSizeAtURL(url);
        // The audio is first written under a random 8-character name in the app's private files
        // directory, and Reaper.encrypt then produces the file under the target name.
        String internalFilename = Support.getRandomString(8);

        // When the length is 0, nothing is fetched and execution goes directly to encryption.
        if (fileSize != 0) {
            Logger.debug("Downloading: " + podcastUrl);

            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);

            // Only an exact content type of audio/mpeg is accepted; anything else throws before
            // any bytes are written.
            if (! connection.getContentType().equals("audio/mpeg")) {
                throw new Exception();
            }

            BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
            try {
                // Each nested finally closes its stream even when a read or write throws, and the
                // output stream closes before the input stream.
                FileOutputStream fileOutputStream = openFileOutput(internalFilename, Context.MODE_PRIVATE);
                try {
                    int count;
                    byte[] buffer = new byte[BYTES_BUFFER_SIZE];

                    while ((count = bufferedInputStream.read(buffer)) != -1) {
                        // Each read adds to the shared total, so a broadcast after three podcasts
                        // of 1, 2 and 3 MB reports about 6 MB.
                        totalBytesRead += count;
                        fileOutputStream.write(buffer, 0, count);
                    }
                } finally {
                    fileOutputStream.close();
                }
            } finally {
                bufferedInputStream.close();
            }
        }

        // The temporary file path and the target name go to Reaper.encrypt; on false the temporary
        // file is deleted and an exception thrown, so the loop treats it as a failed download.
        if (! Reaper.encrypt(getFilesDir() + "/" + internalFilename, filename)) {
            Support.notifyBugsnag("FileDownloadService", "downloadPodcast() - unable to encrypt");

            File undownloadableFile = new File(getFilesDir() + "/" + internalFilename);

            if (undownloadableFile.exists()) {
                undownloadableFile.delete();
            }

            throw new Exception();
        }
    }

    private int getFileSizeAtURL(URL url) {
        int fileSize = -1;

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(connectionTimeout);
            urlConnection.setReadTimeout(readTimeout);
            // getContentLength opens the connection and reads the header, giving -1 when the
            // header is missing; disconnect then drops the connection without reading the body.
            fileSize = urlConnection.getContentLength();
            urlConnection.disconnect();
        } catch (Exception ex) {
            Logger.debug("FileDownloadService: an error occurred at getFileSizeAtURL()");
            ex.printStackTrace();
        }

        return fileSize;
    }

    /**
     * Every broadcast carries the current totalBytesRead under BYTES, whatever the status.
     */
    private void publishResults(String status, int result) {
        Support.notifyBugsnag("FileDownloadService", "publishResults()");

        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(MESSAGE, status);
        intent.putExtra(RESULT, result);
        intent.putExtra(BYTES, totalBytesRead);

        sendBroadcast(intent);
    }

    private void displayNotification(int totalBytesRead) {
        String message = "";

        // At 0 bytes the progress text gets an empty string; otherwise it gets the formatted size
        // wrapped in parentheses.
        if (totalBytesRead != 0) {
            message = String.format("(%s)", Support.humanReadableByteCount(totalBytesRead, true));
        }

        notificationManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
        String notificationChannelId = getString(R.string.downloader_notification_channel_id);

        // Notification channels exist only from Android O on; the channel here has no lights,
        // vibration or sound and is set up again on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "SolneMex Notifications";
            String description = "Audio Downloader Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setChannelId(notificationChannelId);
        // The notification has an indeterminate progress bar, and reusing NOTIFICATION_ID makes
        // each call replace the previous notification rather than add another.
        notificationBuilder.setContentTitle(getString(R.string.download_notification_title))
                .setContentText(String.format(getString(R.string.download_progress), message))
                .setSmallIcon(R.drawable.ic_notification_download)
                .setProgress(0,0, true);

        Notification notification = notificationBuilder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void removeNotification(){
        // The null check covers runs where no podcast was handled and displayNotification never
        // ran.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
