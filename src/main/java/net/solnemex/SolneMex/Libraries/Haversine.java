package net.solnemex.SolneMex.Libraries;

/**
 * Great-circle distance between two points on the Earth.
 */
public class Haversine {

    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * @return the distance in kilometres between (lat1, lon1) and (lat2, lon2), given in degrees.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }
}
