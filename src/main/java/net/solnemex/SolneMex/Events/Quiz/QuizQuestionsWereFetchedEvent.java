/*
 * Pairs a Boolean fetch status with a fetched list of QuizQuestion; both are stored as passed and
 * returned unchanged by the two getters.
 */
package net.solnemex.SolneMex.Events.Quiz;

import java.util.List;

import net.solnemex.SolneMex.Models.QuizQuestion;

public class QuizQuestionsWereFetchedEvent {

    private Boolean status;

    /**
     * Despite its name, this field holds QuizQuestion items, and getQuestions is the only method
     * that reads it.
     */
    private List<QuizQuestion> cities;

    public QuizQuestionsWereFetchedEvent(Boolean status, List<QuizQuestion> cities) {
        this.status = status;
        this.cities = cities;
    }

    public Boolean getStatus() {
        return status;
    }

    public List<QuizQuestion> getQuestions() {
        return cities;
    }
}
