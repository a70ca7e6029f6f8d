/*
 * Pairs a Boolean fetch status with the list of ReferralOption it produced; the getters return
 * both exactly as the constructor stored them.
 */
package net.solnemex.SolneMex.Events.Application;

import java.util.List;

import net.solnemex.SolneMex.Models.ReferralOption;

public class ReferralOptionsWereFetched {

    private Boolean status;

    /**
     * The same list instance the constructor received, so changes made through it are seen by
     * every holder.
     */
    private List<ReferralOption> referralOptions;

    public ReferralOptionsWereFetched(Boolean status, List<ReferralOption> referralOptions) {
    this.status = status;
    this.referralOptions = referralOptions;
    }

    public Boolean getStatus() {
        return status;
    }

    public List<ReferralOption> getReferralOptions() {
        return referralOptions;
    }
}
