// Stand-in for ExoPlayer 2.9 (the served versions lack this API); video decoding and rendering are a device's work.
// Keeps the player's source and state so that the callers' calls run through.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {

    private MediaSource mediaSource;
    private boolean playWhenReady;

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady && mediaSource != null;
    }

    public void stop() {
        playWhenReady = false;
    }

    public void release() {
        stop();
        mediaSource = null;
    }
}
