/*
 * Carries a Boolean success flag and a list of Location entries for city statistics, both set
 * once; the list is returned by reference and may be null.
 */
package net.solnemex.SolneMex.Events.Stats;

import java.util.List;

import net.solnemex.SolneMex.Models.Location;

public class CityStatsWereFetchedEvent {
    private Boolean success;
    private List<Location> locations;

    public CityStatsWereFetchedEvent(Boolean success, List<Location> locations) {
        this.success = success;
        this.locations = locations;
    }

    public Boolean getSuccess() {
        return success;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
