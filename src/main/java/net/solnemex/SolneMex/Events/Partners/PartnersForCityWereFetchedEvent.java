/*
 * Pairs a Boolean fetch status with the list of Partner for a city; both references are stored and
 * returned unchanged, so the list may be null or shared.
 */
package net.solnemex.SolneMex.Events.Partners;

import java.util.List;

import net.solnemex.SolneMex.Models.Partner;

public class PartnersForCityWereFetchedEvent {

    private Boolean status;

    private List<Partner> partners;

    public PartnersForCityWereFetchedEvent(Boolean status, List<Partner> partners) {
        this.status = status;
        this.partners = partners;
    }

    public Boolean getStatus() {
        return status;
    }

    public List<Partner> getPartners() {
        return partners;
    }
}
