/*
 * Holds a rectangular area as minimum and maximum longitude and latitude, each a mutable double
 * with a getter and a setter. The class does not check that a minimum is below its maximum, so
 * keeping each pair ordered is up to whoever builds or edits it.
 */
package net.solnemex.SolneMex.Models;

public class AroundMeArea {

    private double longitude_minimum;
    private double longitude_maximum;
    private double latitude_minimum;
    private double latitude_maximum;

    /**
     * Arguments come as the longitude pair first, then the latitude pair, each minimum before
     * maximum. All four are plain doubles, so passing them in another order still compiles and
     * silently describes a different box.
     */
    public AroundMeArea(double longitude_minimum, double longitude_maximum, double latitude_minimum, double latitude_maximum) {
        this.longitude_minimum = longitude_minimum;
        this.longitude_maximum = longitude_maximum;
        this.latitude_minimum = latitude_minimum;
        this.latitude_maximum = latitude_maximum;
    }

    public double getLongitudeMinimum() {
        return longitude_minimum;
    }

    public void setLongitudeMinimum(double longitude_minimum) {
        this.longitude_minimum = longitude_minimum;
    }

    public double getLongitudeMaximum() {
        return longitude_maximum;
    }

    public void setLongitudeMaximum(double longitude_maximum) {
        this.longitude_maximum = longitude_maximum;
    }

    public double getLatitudeMinimum() {
        return latitude_minimum;
    }

    public void setLatitudeMinimum(double latitude_minimum) {
        this.latitude_minimum = latitude_minimum;
    }

    public double getLatitudeMaximum() {
        return latitude_maximum;
    }

    public void setLatitudeMaximum(double latitude_maximum) {
        this.latitude_maximum = latitude_maximum;
    }
}
