/*
 * Two playback states, playing or paused, with no separate stopped state.
 */
package net.solnemex.SolneMex.Models;

public enum PlaybackStatus {
    PLAYING,
    PAUSED
}
