/*
 * Carries a success flag and an array of suggestion responses, both stored exactly as passed.
 */
package net.solnemex.SolneMex.Events.Musement;

import net.solnemex.SolneMex.Mappings.MusementSuggestResponse;

public class MusementSuggestResponseEvent {

    private Boolean success;

    /**
     * Package-private, so classes in this package can read or replace the array directly,
     * bypassing the getter; the array is shared, not copied.
     */
    MusementSuggestResponse[] suggestions;

    public MusementSuggestResponseEvent(Boolean success, MusementSuggestResponse[] suggestions) {
        this.success = success;
        this.suggestions = suggestions;
    }

    public Boolean getSuccess() {
        return success;
    }

    public MusementSuggestResponse[] getSuggestions() {
        return suggestions;
    }
}
