/*
 * A value holder whose constructor takes only the active flag. The coordinates are set separately
 * through setters.
 */
package net.solnemex.SolneMex.Events.AroundMe;

/**
 * Whether a position is known, and the position.
 */
public class GPSStatusChangedEvent {
    /**
     * Boxed, so it can be null. Latitude and longitude stay 0 unless their setters are called.
     */
    private Boolean active;
    private double latitude;
    private double longitude;

    public GPSStatusChangedEvent(Boolean active) {
        this.active = active;
    }

    public Boolean getActive() {
        return active;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
