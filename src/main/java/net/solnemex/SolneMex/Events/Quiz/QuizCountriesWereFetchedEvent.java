/*
 * Pairs a Boolean fetch status with the fetched list of QuizCountry; the constructor stores both
 * references and the getters return them unchanged, so the list may be null.
 */
package net.solnemex.SolneMex.Events.Quiz;

import java.util.List;

import net.solnemex.SolneMex.Models.QuizCountry;

public class QuizCountriesWereFetchedEvent {
    private Boolean status;

    private List<QuizCountry> countries;

    public QuizCountriesWereFetchedEvent(Boolean status, List<QuizCountry> countries) {
        this.status = status;
        this.countries = countries;
    }

    public Boolean getStatus() {
        return status;
    }

    public List<QuizCountry> getCountries() {
        return countries;
    }
}
