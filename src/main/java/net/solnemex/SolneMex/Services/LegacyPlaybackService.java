/*
 * Plays one podcast at a time through a MediaPlayer behind a MediaSessionCompat and reports
 * progress as MediaPlayback events on the default EventBus. playFromMediaId releases any current
 * player and prepares the new source asynchronously. onPrepared then starts playback and posts the
 * duration and play events. Buffering, completion and errors are forwarded as buffer and finish
 * events. The fade-out runs as a chain of 100 ms steps on fadeOutHandler, which release() cancels
 * together with the player.
 */
package net.solnemex.SolneMex.Services;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.solnemex.SolneMex.Events.MediaPlayback;
import net.solnemex.SolneMex.Utils.Application.Support;

/**
 * The player of devices before Android 5 (Support.needsVintageMode()): a media-browser service
 * whose session plays a podcast file or URL (playFromMediaId) and answers the player page's
 * commands "seek_to" (seek_position in ms), "fade_out_and_stop_audio" and "fetch_position", with
 * the MediaPlayback events PlaybackService posts.
 */
public class LegacyPlaybackService extends MediaBrowserServiceCompat implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Created in onCreate and released in onDestroy. Its token is published so media-browser
     * clients can connect.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Null before the first playFromMediaId and after release(). Every callback that touches it
     * checks for null first.
     */
    private MediaPlayer mediaPlayer;
    private final Handler fadeOutHandler = new Handler();
    /**
     * Guards against starting a second fade chain while one is still running.
     */
    private boolean isFadingOut = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, "LegacyPlaybackService");
        // Callbacks run on the thread that created the session, here the service's main thread, so
        // they share state with the fade handler without locking.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                startMedia(mediaId);
            }

            @Override
            public void onPlay() {
                // A play request while already playing, or with no player, is ignored, and no
                // event is posted.
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    setState(PlaybackStateCompat.STATE_PLAYING);
                    EventBus.getDefault().post(new MediaPlayback("resume", false));
                }
            }

            @Override
            public void onPause() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    setState(PlaybackStateCompat.STATE_PAUSED);
                    EventBus.getDefault().post(new MediaPlayback("pause", false));
                }
            }

            @Override
            public void onCommand(String command, Bundle extras, ResultReceiver cb) {
                // Commands received before any media starts are dropped.
                if (mediaPlayer == null) {
                    return;
                }
                switch (command) {
                    case "seek_to":
                        // The extras bundle must carry seek_position in milliseconds. A missing
                        // key reads as 0, which seeks to the start.
                        mediaPlayer.seekTo(extras.getInt("seek_position"));
                        break;
                    case "fade_out_and_stop_audio":
                        fadeOutAndStop();
                        break;
                    case "fetch_position":
                        MediaPlayback position = new MediaPlayback("position", false);
                        // The position is in milliseconds, as MediaPlayer reports it.
                        position.setPosition(mediaPlayer.getCurrentPosition());
                        EventBus.getDefault().post(position);
                        break;
                }
            }
        });
        mediaSession.setActive(true);
        setSessionToken(mediaSession.getSessionToken());
    }

    private void setState(int state) {
        // Play and pause are the only advertised actions. The position is 0 when no player exists,
        // and the speed is 1.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE)
                .setState(state, mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0, 1f).build());
    }

    private void startMedia(String mediaId) {
        // A null id leaves any current playback untouched.
        if (mediaId == null) {
            return;
        }
        // Stops and frees the previous player and cancels a running fade before the new source
        // replaces it.
        release();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setDataSource(mediaId);
            // Returns at once. Playback starts in onPrepared, or onError reports failure.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A source that can't be set, such as a bad path or URL, is reported as a finish event
            // with the error flag set.
            EventBus.getDefault().post(new MediaPlayback("finish", true));
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
        MediaPlayback duration = new MediaPlayback("duration", false);
        // The duration is in milliseconds, and the event goes out before "play".
        duration.setDuration(player.getDuration());
        EventBus.getDefault().post(duration);
        EventBus.getDefault().post(new MediaPlayback("play", false));
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // percent is how far the source has buffered, from 0 to 100.
        MediaPlayback buffer = new MediaPlayback("buffer", false);
        buffer.setBufferPercentage(percent);
        EventBus.getDefault().post(buffer);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        setState(PlaybackStateCompat.STATE_STOPPED);
        EventBus.getDefault().post(new MediaPlayback("finish", false));
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer doesn't also call onCompletion
        // and only one finish event is posted.
        EventBus.getDefault().post(new MediaPlayback("finish", true));
        return true;
    }

    /**
     * As PlaybackService: once 30 seconds have played, the volume falls to nothing over 3 seconds,
     * then the player goes back to the start and stops.
     */
    private void fadeOutAndStop() {
        // toSeconds truncates, so 29999 ms reads as 29 and no fade happens. A second request
        // during a fade is also ignored.
        if (isFadingOut || TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getCurrentPosition()) < 30) {
            return;
        }
        Support.notifyBugsnag("LegacyPlaybackService", "fadeOutAndStop()");
        isFadingOut = true;
        EventBus.getDefault().post(new MediaPlayback("didstartfadingout", false));
        fadeOutHandler.postDelayed(new Runnable() {
            // The remaining fade time in milliseconds. Each step subtracts 100 and sets the volume
            // to time/3000, so the first step gives about 0.97 and the thirtieth gives 0.
            private float time = 3000f;

            @Override
            public void run() {
                time -= 100;
                // If the player was released mid-fade the chain ends quietly and clears the flag.
                if (mediaPlayer == null) {
                    isFadingOut = false;
                    return;
                }
                mediaPlayer.setVolume(time / 3000f, time / 3000f);
                if (time > 0) {
                    fadeOutHandler.postDelayed(this, 100);
                    return;
                }
                // The player is rewound and paused, not released, so the same media can be played
                // again.
                mediaPlayer.seekTo(0);
                mediaPlayer.pause();
                // The volume is restored so the next play is audible.
                mediaPlayer.setVolume(1f, 1f);
                setState(PlaybackStateCompat.STATE_STOPPED);
                isFadingOut = false;
                // Posted sticky so a subscriber that registers after the fade ends still receives
                // it.
                EventBus.getDefault().postSticky(new MediaPlayback("didcompletefadingout", false));
            }
        }, 100);
        // Posted right after scheduling, before the first step has lowered the volume.
        EventBus.getDefault().post(new MediaPlayback("fadeout", false));
    }

    private void release() {
        // A null token removes every pending fade step from this handler.
        fadeOutHandler.removeCallbacksAndMessages(null);
        isFadingOut = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        mediaSession.release();
        // Posted after release, so a subscriber sees "stop" with no player left.
        EventBus.getDefault().post(new MediaPlayback("stop", false));
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Any client may connect, and the root id is fixed.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Browsing always returns an empty list, because media is chosen only through
        // playFromMediaId.
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }
}
