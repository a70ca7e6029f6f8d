/*
 * Carries a single Boolean status that is set once in the constructor.
 */
package net.solnemex.SolneMex.Events.City;

public class CityWasDeletedEvent {
    private Boolean status;

    public CityWasDeletedEvent(Boolean status) {
        this.status = status;
    }

}
