/*
 * Pairs a Boolean fetch status with the fetched list of QuizCity; both are stored as passed, so
 * the list is shared with the caller and may be null.
 */
package net.solnemex.SolneMex.Events.Quiz;

import java.util.List;

import net.solnemex.SolneMex.Models.QuizCity;

public class QuizCitiesWereFetchedEvent {
    private Boolean status;

    private List<QuizCity> cities;

    public QuizCitiesWereFetchedEvent(Boolean status, List<QuizCity> cities) {
        this.status = status;
        this.cities = cities;
    }

    public Boolean getStatus() {
        return status;
    }

    public List<QuizCity> getCities() {
        return cities;
    }
}
