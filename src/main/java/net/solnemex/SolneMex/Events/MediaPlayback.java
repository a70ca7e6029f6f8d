package net.solnemex.SolneMex.Events;

/**
 * A playback service's state for the player page: the status word, whether it ended in a critical
 * error, and the buffer, duration and position that go with some statuses.
 */
public class MediaPlayback {
    private String status;
    private Boolean criticalError;
    private int bufferPercentage;
    private int duration;
    private int position;

    public MediaPlayback(String status, Boolean criticalError) {
        this.status = status;
        this.criticalError = criticalError;
    }

    public String getStatus() {
        return status;
    }

    public Boolean hasTriggeredCriticalError() {
        return criticalError;
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    public void setBufferPercentage(int bufferPercentage) {
        this.bufferPercentage = bufferPercentage;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
