/*
 * Holds only the Boolean status of a city-locations fetch, which getStatus returns unchanged.
 */
package net.solnemex.SolneMex.Events.City;

public class CityLocationsWereFetched  {
    private Boolean status;

    public CityLocationsWereFetched(Boolean status) {
        this.status = status;
    }

    public Boolean getStatus() {
        return status;
    }
}
