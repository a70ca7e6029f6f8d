package net.solnemex.SolneMex.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.solnemex.SolneMex.Events.MediaPlayback;
import net.solnemex.SolneMex.Models.PlaybackStatus;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

import org.greenrobot.eventbus.EventBus;

public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    // Binder given to clients
    private final IBinder iBinder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private String mediaFile;
    private int resumePosition;
    private AudioManager audioManager;

    // Android notifications
    private static final int NOTIFICATION_ID = 101;

    // Handle incoming phone calls
    private boolean ongoingCall = false;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;

    /*
     * A service that plays audio content given a specific media to play.
     *
     * Playback state changes are posted as MediaPlayback events on EventBus;
     * clients can also query the current state through the LocalBinder.
     */

    // Notification states (or media playing states) and constants
    private MediaSessionManager mediaSessionManager;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat.TransportControls transportControls;
    private Boolean isPrepared = false;
    private String mediaTitle = "SolneMex";
    private String mediaContent = "SolneMex";
    public static final String ACTION_PLAY = "net.solnemex.SolneMex.ACTION_PLAY";
    public static final String ACTION_PAUSE = "net.solnemex.SolneMex.ACTION_PAUSE";
    public static final String ACTION_STOP = "net.solnemex.SolneMex.ACTION_STOP";
    private Boolean isPaused = false;
    private Boolean isStopped = true;
    private Boolean wasPausedByTheUser = false;

    // Fade out
    private Boolean isFadingOut = false;
    private Handler fadeOutHandler = new Handler();
    private Runnable fadeOutRunnable;

    private void initMediaPlayer() {
        Support.notifyBugsnag("PlaybackService", "initMediaPlayer()");
        mediaPlayer = new MediaPlayer();

        // Set up the MediaPlayer event listeners
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);

        mediaPlayer.reset(); // Reset so that the MediaPlayer is not pointing to another data source

        // Set the audio stream type for the media player. Starting from Lollipop,
        // it is also possible to set special audio attributes using the
        // mediaPlayer.setAudioAttributes() and passing a AudioAttributes object.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(mediaFile);
            // isPrepared stays false until onPrepared(), so getPodcastDuration() reports 0 while
            // the source loads. prepareAsync() returns at once, and playback begins from
            // onPrepared().
            this.isPrepared = false;
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Logger.debug("PlaybackService: CRITICAL error while instantiating the media player.");
            e.printStackTrace();
            stopSelf();
            // Here the "finish" event carries true; normal completion posts it with false.
            EventBus.getDefault().post(new MediaPlayback("finish", true));
        }
    }

    /** Controls */
    private void playMedia() {
        Support.notifyBugsnag("PlaybackService", "playMedia()");
        // Calling this while the player is already playing does nothing and posts no event.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            this.isPaused = false;
            this.isStopped = false;

            // Notify all presentation instances the player is on play
            EventBus.getDefault().post(new MediaPlayback("play", false));
        }
    }

    private void stopMedia() {
        Support.notifyBugsnag("PlaybackService", "stopMedia()");

        if (this.mediaPlayer == null) return;

        // The stop and its "stop" event happen only for a playing player, so a paused player keeps
        // isPaused true.
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
            this.isPaused = false;
            this.isStopped = true;

            // Notify all presentation instances the player was stopped
            EventBus.getDefault().post(new MediaPlayback("stop", false));
        }
    }

    private void pauseMedia() {
        Support.notifyBugsnag("PlaybackService", "pauseMedia()");

        // The player is released when the audio focus is lost for good
        if (this.mediaPlayer == null) return;

        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            // The position saved here is where resumeMedia() seeks before starting again.
            this.resumePosition = this.mediaPlayer.getCurrentPosition();
            this.isPaused = true;
            this.isStopped = false;

            // Notify all presentation instances the player was paused
            EventBus.getDefault().post(new MediaPlayback("pause", false));
        }
    }

    private void resumeMedia() {
        Support.notifyBugsnag("PlaybackService", "resumeMedia()");

        if (this.mediaPlayer == null) return;

        if (!this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.seekTo(this.resumePosition);
            this.mediaPlayer.start();
            this.isPaused = false;
            this.isStopped = false;

            // Notify all presentation instances the player was resumed
            EventBus.getDefault().post(new MediaPlayback("resume", false));
        }
    }

    private void seekMedia(int toTimeMilliseconds) {
        Support.notifyBugsnag("PlaybackService", "seekMedia()");

        if (this.mediaPlayer == null) return;

        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.seekTo(toTimeMilliseconds);
        } else {
            // If the media was paused, just save the toTimeMilliseconds
            // so that the next resume will start from that new specified position
            if (isPaused) {
                // Seeks while stopped are dropped. Only a paused player keeps the new position for
                // the next resume.
                this.resumePosition = toTimeMilliseconds;
            }
        }
    }

    private void fadeOutAndStopMedia() {
        // Don't fade out if it is already fading out.
        if (this.isFadingOut) return;

        Support.notifyBugsnag("PlaybackService", "fadeOutAndStopMedia()");
        if (this.mediaPlayer == null) return; // Fading out without having some mediaPlayer doesn't make any sense

        // Only fade out once at least 30 seconds have been played
        long streamDuration = this.mediaPlayer.getCurrentPosition();
        long streamSeconds = TimeUnit.MILLISECONDS.toSeconds(streamDuration);
        // The position is truncated to whole seconds, so anything under 30000 ms returns here. For
        // example, 29999 ms gives 29. In that case no event is posted and isFadingOut stays false.
        if (streamSeconds < 30) return;

        /** Make sure to never have two fade out threads working at the same time */
        this.isFadingOut = true;

        // Notify all presentation instances the player started fading out
        EventBus.getDefault().post(new MediaPlayback("didstartfadingout", false));

        try {
            fadeOutRunnable = new Runnable() {
                // Thirty ticks of 100 ms take this countdown from 3000 to 0, so the fade lasts
                // about three seconds after the first delayed post.
                private float time = 3000.0f;
                private float volume = 0.0f;

                @Override
                public void run() {
                    try {
                        // Lower the volume every 100 ms over 3 seconds
                        time -= 100;
                        // Player gain falls linearly from full to zero, on top of the device
                        // level. The first tick (time 2900) sets about 0.97, the fifteenth (time
                        // 1500) sets 0.5, and the thirtieth (time 0) sets 0.
                        volume = time / 3000.0f;
                        mediaPlayer.setVolume(volume, volume);

                        // when the time is up, stop the music!
                        if (time> 0) {
                            fadeOutHandler.postDelayed(this, 100);
                        } else {
                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) {
                                    // Firstly, reset the player
                                    mediaPlayer.seekTo(0);

                                    // Secondly, stop the player
                                    mediaPlayer.stop();
                                }
                            }

                            /** Stop fading out */
                            isFadingOut = false;

                            // Remove these callbacks
                            fadeOutHandler.removeCallbacks(fadeOutRunnable);

                            // Remove the notification as well
                            removeNotification();

                            // Notify all presentation instances the player was stopped and faded out
                            EventBus.getDefault().postSticky(new MediaPlayback("didcompletefadingout", false));
                        }
                    } catch (Exception e) {
                        isFadingOut = false;
                        e.printStackTrace();
                    }
                }
            };
            // The first tick runs 100 ms from now, and each tick reposts itself until the
            // countdown reaches 0.
            fadeOutHandler.postDelayed(fadeOutRunnable, 100);

            // Notify all presentation instances the player started to fade out
            EventBus.getDefault().post(new MediaPlayback("fadeout", false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Handle when headphones were disconnected but still the music started playing in the speaker */
    private void registerBecomingNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    /** Listen to custom and local broadcasts */
    // Pause playback when the audio output becomes noisy (e.g. headphones unplugged)
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pause audio on ACTION_AUDIO_BECOMING_NOISY
            pauseMedia();
            buildNotification(PlaybackStatus.PAUSED);
        }
    };

    /** Listen for incoming broadcasts - Begin */
    private BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the new mediaPlayer file data from the Intent extras.
            try {
                mediaFile = intent.getExtras().getString("media");
            } catch (NullPointerException e) {
                // The extras are missing
                stopSelf();
            }

            // A PLAY_NEW_AUDIO action received: stop mediaPlayer, reset mediaPlayer and start it all again
            stopMedia();
            // The old player is released here, and initMediaPlayer() then assigns a new
            // MediaPlayer to the field.
            if (mediaPlayer != null) mediaPlayer.release();
            initMediaPlayer();
            updateMetaData();
            buildNotification(PlaybackStatus.PLAYING);
        }
    };

    private BroadcastReceiver resumeAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resumeMedia();
            buildNotification(PlaybackStatus.PLAYING);
        }
    };

    private BroadcastReceiver pauseAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pauseMedia();
            buildNotification(PlaybackStatus.PAUSED);
        }
    };

    private BroadcastReceiver seekAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The new position is passed in the "seek" extra
            try {
                // A missing "seek" extra reads as 0 and seeks to the start. If the extras are
                // missing altogether, the exception is ignored and no seek happens.
                int seekPosition = intent.getExtras().getInt("seek");
                seekMedia(seekPosition);
            } catch (NullPointerException e) {
            }
        }
    };

    private BroadcastReceiver fadeOutAndStopAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fadeOutAndStopMedia();
        }
    };

    private void registerPlayNewAudio() {
        // Register playNewMedia receiver
        IntentFilter playNewAudioIntentFilter = new IntentFilter("net.solnemex.SolneMex.PlayNewAudio");
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, playNewAudio, playNewAudioIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Register resumeAudio receiver
        IntentFilter resumeAudioIntentFilter = new IntentFilter("net.solnemex.SolneMex.ResumePlayback");
        ContextCompat.registerReceiver(this, resumeAudio, resumeAudioIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Register pauseAudio receiver
        IntentFilter pauseAudioIntentFilter = new IntentFilter("net.solnemex.SolneMex.PausePlayback");
        ContextCompat.registerReceiver(this, pauseAudio, pauseAudioIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Register seekAudio receiver
        IntentFilter seekAudioIntentFilter = new IntentFilter("net.solnemex.SolneMex.SeekAudio");
        ContextCompat.registerReceiver(this, seekAudio, seekAudioIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Register fadeOutAudioAndStop receiver
        IntentFilter fadeOutAudioAndStopIntentFilter = new IntentFilter("net.solnemex.SolneMex.FadeOutAudioAndStop");
        ContextCompat.registerReceiver(this, fadeOutAndStopAudio, fadeOutAudioAndStopIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // TelephoneListener
    private void callStateListener() {
        // Get the telephony manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Start listening for PhoneState changes
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // If at least one call exists or the phone is ringing
                    // pause the MediaPlayer
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    // When mediaPlayer is null there is no break, so control falls into the IDLE
                    // case. Its own null check makes it do nothing.
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null) {
                            // Take note when the incoming call began
                            if (!ongoingCall) {
                                // The ongoingCall guard lets only the first busy state of a call
                                // get here. RINGING followed by OFFHOOK therefore cannot overwrite
                                // wasPausedByTheUser with true after this code has paused the
                                // player itself.
                                if (!isPaused) {
                                    wasPausedByTheUser = false;
                                    pauseMedia();
                                } else {
                                    wasPausedByTheUser = true;
                                }

                                ongoingCall = true;
                            }

                            break;
                        }
                    // Phone idle. Start playing
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mediaPlayer != null) {
                            if (ongoingCall) {
                                ongoingCall = false;

                                // Resume playback unless the user paused it
                                if (isPaused && !wasPausedByTheUser) {
                                    // Playback resumes only if this listener did the pausing. A
                                    // pause the user made before the call is kept.
                                    resumeMedia();
                                }
                            }
                        }

                        break;
                }
            }
        };

        // Register the listener with the telephony manager
        // Listen for changes to the device call state
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    // Media Session Manager
    private void initMediaSession() throws RemoteException {
        Support.notifyBugsnag("PlaybackService", "initMediaSession()");
        // The session manager doubles as the initialised flag. Once it is set, neither the session
        // nor its callback is built again.
        if (mediaSessionManager != null) return; // Set up only once.

        mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        // Create a new MediaSession
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            // Android 12 and later require every PendingIntent to declare its mutability, so an
            // immutable media-button intent is supplied explicitly.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer", null, pendingIntent);
        } else {
            mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");
        }
        // Get the media session controller from the mediaSession
        transportControls = mediaSession.getController().getTransportControls();

        // Set the media session ready to receive media commands
        mediaSession.setActive(true);

        // Indicate that the MediaSession handles transport control commands
        // through its MediaSessionCompat.Callback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Set the metadata displayed for the session
        updateMetaData();

        // Attach Callback to receive MediaSession updates
        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            // Implement Callbacks
            @Override
            public void onPlay() {
                super.onPlay();
                resumeMedia();
                buildNotification(PlaybackStatus.PLAYING);
            }

            @Override
            public void onPause() {
                super.onPause();
                pauseMedia();
                buildNotification(PlaybackStatus.PAUSED);
            }

            @Override
            public void onStop() {
                super.onStop();
                removeNotification();
                stopMedia();
                stopSelf();
            }

            @Override
            public void onSeekTo(long position) {
                super.onSeekTo(position);
            }
        });
    }

    private void updateMetaData() {
        // The session gets empty metadata; the title and text shown come from the notification
        // instead.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder().build());
    }

    // Notification
    private void buildNotification(PlaybackStatus playbackStatus) {
        if (mediaSession == null) return;
        PendingIntent play_pauseAction = null;

        // Build a new notification according to the current state of the MediaPlayer
        int notificationAction = R.drawable.ic_pause;
        // A status other than PLAYING or PAUSED keeps the pause icon with no PendingIntent
        // attached.
        if (playbackStatus == PlaybackStatus.PLAYING) {
            notificationAction = R.drawable.ic_pause;
            // Create the pause action
            play_pauseAction = playbackAction(1);
        } else if (playbackStatus == PlaybackStatus.PAUSED) {
            notificationAction = R.drawable.ic_play;
            // Create the play action
            play_pauseAction = playbackAction(0);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = getString(R.string.player_notification_channel_id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // check minimum SDK
        {
            NotificationChannel channel = new NotificationChannel(channelId,"SolneMex Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Audio Player Channel");
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            // Creating a channel whose id already exists keeps the existing channel, so doing this
            // on every build is allowed.
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this);
        notificationBuilder.setChannelId(channelId);

        // The indices in setShowActionsInCompactView(0, 1) follow the addAction order below: 0 is
        // play/pause and 1 is stop.
        notificationBuilder.setShowWhen(false)
                // Set the Notification style
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        // Attach our MediaSession token
                        .setMediaSession(mediaSession.getSessionToken())
                        // Show our mediaPlayer transport controls in the compact notification view.
                        .setShowActionsInCompactView(0, 1))
                // Set the notification's accent color
                .setColor(ContextCompat.getColor(this, R.color.solnemex_blue))
                // Set the small icon
                .setSmallIcon(R.drawable.ic_notification_player)
                // Set Notification content information
                .setContentTitle(mediaTitle)
                .setContentText(mediaContent)
                // Add playback actions
                .addAction(notificationAction, "pause", play_pauseAction)
                .addAction(R.drawable.ic_stop, "stop", playbackAction(2));

        // Get the NotificationManager of the system and notify from the current context.
        NotificationManager notificationManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager2.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    // Playback actions
    private PendingIntent playbackAction(int actionNumber) {
        Intent playbackAction = new Intent(this, PlaybackService.class);

        int mFLAG = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mFLAG = PendingIntent.FLAG_IMMUTABLE;
        }

        switch (actionNumber) {
            case 0:
                // Play
                playbackAction.setAction(ACTION_PLAY);
                // The action number doubles as the request code, so each button keeps its own
                // PendingIntent. Android 12 and later require PendingIntents to declare their
                // mutability, hence FLAG_IMMUTABLE there.
                return PendingIntent.getService(this, actionNumber, playbackAction, mFLAG);
            case 1:
                // Pause
                playbackAction.setAction(ACTION_PAUSE);
                return PendingIntent.getService(this, actionNumber, playbackAction, mFLAG);
            case 2:
                // Stop
                playbackAction.setAction(ACTION_STOP);
                return PendingIntent.getService(this, actionNumber, playbackAction, mFLAG);
        }

        // Any number other than 0, 1 or 2 yields null, which gives a button with no action.
        return null;
    }

    private void handleIncomingActions(Intent playbackAction) {
        // Notification buttons start this service with ACTION_PLAY, ACTION_PAUSE or ACTION_STOP.
        // They are routed through the session, so the MediaSessionCompat.Callback holds the
        // handling for them.
        if (playbackAction == null || playbackAction.getAction() == null) return;

        // Before initMediaSession() has run there are no transport controls, so such actions are
        // ignored.
        if (transportControls == null) return;

        String actionString = playbackAction.getAction();

        if (actionString.equalsIgnoreCase(ACTION_PLAY)) {
            transportControls.play();
        } else if (actionString.equalsIgnoreCase(ACTION_PAUSE)) {
            transportControls.pause();
        } else if (actionString.equalsIgnoreCase(ACTION_STOP)) {
            transportControls.stop();
        }
    }

    // Audio focus
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private boolean removeAudioFocus() {
        // This relies on audioManager having been set by requestAudioFocus().
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /* Service lifecycle methods */
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        removeNotification();
    }

    /**
     * Called when the streaming buffer of a network stream has changed.
     * @param mp
     * @param percent
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        MediaPlayback mediaPlayback = new MediaPlayback("buffer", false);
        mediaPlayback.setBufferPercentage(percent);
        EventBus.getDefault().post(mediaPlayback);
    }

    /**
     * Invoked when playback of a media source has completed.
     *
     * Stops the media, stops the service and removes the notification.
     *
     * @param mediaPlayer
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // isStopped is set here because the player is no longer playing at completion. stopMedia()
        // therefore skips its own state update and its "stop" event.
        this.isStopped = true;
        stopMedia();
        stopSelf();
        removeNotification();

        Support.notifyEventToFirebase("player_complete");

        // Notify all presentation instances the player is stopped due to a complete
        EventBus.getDefault().post(new MediaPlayback("finish", false));
    }

    /**
     * Invoked when there has been an error during an asynchronous operation
     *
     * What (int code)
     * MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_SERVER_DIED
     * If an error handler has been set using setOnErrorListener()
     * and it returns true, the onCompletion listener will not be called.
     *
     * Extra (int code)
     * This code could have been one of the following MediaPlayer error codes
     * which can provide more detail about what happened.
     * The code is an implementation dependent value
     *
     * MEDIA_ERROR_UNSUPPORTED (-1010)
     * MEDIA_ERROR_IO (-1004)
     * MEDIA_ERROR_MALFORMED (-1007)
     * MEDIA_ERROR_TIMED_OUT (-110)
     *
     * @param mediaPlayer
     * @param what
     * @param extra
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Every error is only logged here. Returning false below hands it to onCompletion(), which
        // stops the service, removes the notification and posts "finish".
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Support.notifyBugsnag("PlaybackService", "onError() - MEDIA_ERROR_SERVER_DIED");
                Logger.debug("PlaybackService: onError() - MEDIA_ERROR_SERVER_DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Support.notifyBugsnag("PlaybackService", "onError() - MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                Logger.debug("PlaybackService: onError() - MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Support.notifyBugsnag("PlaybackService", "onError() - MEDIA_ERROR_UNKNOWN");
                Logger.debug("PlaybackService: onError() - MEDIA_ERROR_UNKNOWN " + extra);
                break;
        }

        // Return false so that onCompletion() will be called
        return false;
    }

    /**
     * Called when the media file is ready for playback.
     * @param mediaPlayer
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.isPrepared = true;
        playMedia();
    }

    /**
     * Called when the audio focus of this service changes.
     *
     * AUDIOFOCUS_GAIN: (re)start playback at full volume.
     * AUDIOFOCUS_LOSS: stop playback and release the player.
     * AUDIOFOCUS_LOSS_TRANSIENT: pause playback.
     * AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: keep playing at a lower volume.
     *
     * @param focusChange
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // A player released on AUDIOFOCUS_LOSS is rebuilt here from mediaFile and then starts
            // by itself from onPrepared().
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume playback
                if (this.mediaPlayer == null) initMediaPlayer();
                else if (!this.mediaPlayer.isPlaying() && !isPaused) this.mediaPlayer.start();
                // The volume is reset to full on every gain. This undoes the 0.1 duck and any
                // fade-out level.
                this.mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time:
                // Stop playback and release mediaPlayer resources
                if (this.mediaPlayer.isPlaying()) this.mediaPlayer.stop();
                // The field is nulled after release so the null checks in the controls and the
                // binder see that no player exists.
                this.mediaPlayer.release();
                this.mediaPlayer = null;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time
                // Pause playback
                if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) this.mediaPlayer.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // Lower the volume, keep playing
                if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) this.mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // ACTION_AUDIO_BECOMING_NOISY -- change in audio outputs
        registerBecomingNoisyReceiver();

        // Listen for new Audio to play -- BroadcastReceiver
        registerPlayNewAudio();
    }

    /**
     * The system calls this method when another component,
     * such as an activity, requests that the service be started.
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Support.notifyBugsnag("PlaybackService", "onStartCommand()");
        // Access the intent extras.
        try {
            mediaFile = intent.getExtras().getString("media");
            mediaTitle = intent.getExtras().getString("title");
            mediaContent = intent.getExtras().getString("content");
        } catch (NullPointerException e) {
            // stopSelf() only asks the system to stop the service; the rest of this method still
            // runs.
            stopSelf();
        }

        // Request audio focus
        if (!requestAudioFocus()) {
            // Could not gain focus
            stopSelf();
        }

        // The session and player are built only on the first start that carries a non-empty media
        // path. Later starts skip this block and only have their action handled below. New media
        // during playback arrives through the PlayNewAudio broadcast instead.
        if (this.mediaSessionManager == null) {
            if (mediaFile != null && !mediaFile.equals("")) {
                try {
                    initMediaSession();
                    initMediaPlayer();
                } catch (RemoteException e) {
                    Logger.debug("PlaybackService: CRITICAL error @onStartCommand() - cannot initialize media session and media player.");
                    e.printStackTrace();
                    stopSelf();
                }

                buildNotification(PlaybackStatus.PLAYING);
            }
        }

        // Handle Intent action from MediaSession.TransportControls
        handleIncomingActions(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The system invokes this method when the service is destroyed.
     * Resources are released here.
     */
    @Override
    public void onDestroy() {
        // Fade out management
        if (this.fadeOutHandler != null) fadeOutHandler.removeCallbacks(fadeOutRunnable);

        super.onDestroy();
        if (mediaPlayer != null) {
            stopMedia();
            mediaPlayer.release();
        }
        removeAudioFocus();
        removeNotification();
        if (mediaSession != null) mediaSession.release();

        // Unregister BroadcastReceivers
        unregisterReceiver(becomingNoisyReceiver);
        unregisterReceiver(playNewAudio);
        unregisterReceiver(pauseAudio);
        unregisterReceiver(resumeAudio);
        unregisterReceiver(seekAudio);

        // Fade the media out and then stop
        unregisterReceiver(fadeOutAndStopAudio);
    }

    /**
     * Binder that lets bound clients query the playback state of this service.
     */
    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }

        /**
         * Return the media current position when the caller requests it.
         * @return
         */
        public int getCurrentPosition() {
            if (mediaPlayer != null) return mediaPlayer.getCurrentPosition();
            // Without a player the position reads 0.
            return 0;
        }

        /**
         * Return the media file duration when the caller requests it.
         * @return
         */
        public int getPodcastDuration() {
            // getDuration() is only asked once preparation has finished; before that 0 is
            // returned.
            if (mediaPlayer != null && isPrepared)
                return mediaPlayer.getDuration();
            return 0;
        }

        /**
         * Return the media playing status when the caller requests it.
         * @return
         */
        public Boolean isPlaying() {
            if (mediaPlayer != null) return mediaPlayer.isPlaying();
            return false;
        }

        /**
         * Return the media stopped status when the caller requests it.
         * @return
         */
        public Boolean isStopped() {
            return isStopped;
        }

        /**
         * Return the media paused status when the caller requests it.
         * @return
         */
        public Boolean isPaused() {
            return isPaused;
        }
    }

    /**
     * Info events from the MediaPlayer are not handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Called when a seek operation has completed.
     * @param mediaPlayer
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
    }
}
