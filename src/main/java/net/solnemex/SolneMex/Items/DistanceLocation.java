package net.solnemex.SolneMex.Items;

/**
 * The distance of a location from the user and the location's position in its list.
 */
public class DistanceLocation {
    private double distance;
    private int position;

    public DistanceLocation(double distance, int position) {
        this.distance = distance;
        this.position = position;
    }

    public double getDistance() {
        return distance;
    }

    public int getPosition() {
        return position;
    }
}
