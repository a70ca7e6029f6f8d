/*
 * Quiz country keyed by iso_code; toString returns the name, so list adapters show it.
 */
package net.solnemex.SolneMex.Models;

/**
 * A country that has quiz questions.
 */
public class QuizCountry {

    private String iso_code;

    private String name;

    public QuizCountry() {
    }

    public String getIsoCode() {
        return iso_code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
