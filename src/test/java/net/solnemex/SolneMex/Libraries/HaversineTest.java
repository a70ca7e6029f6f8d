package net.solnemex.SolneMex.Libraries;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HaversineTest {

    @Test
    public void distanceOfTwoKnownPointsInKilometres() {
        // Rome (Piazza Venezia) to Milan (Piazza del Duomo): about 477 km on the great circle.
        assertEquals(477.0, Haversine.distance(41.8960, 12.4823, 45.4642, 9.1900), 2.0);
        assertEquals(0.0, Haversine.distance(41.8960, 12.4823, 41.8960, 12.4823), 1e-9);
    }
}
