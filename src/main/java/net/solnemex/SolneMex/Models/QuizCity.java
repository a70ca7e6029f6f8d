/*
 * Quiz city with id and name; toString gives the name for display in adapters.
 */
package net.solnemex.SolneMex.Models;

/**
 * A city that has quiz questions.
 */
public class QuizCity {

    private int id;

    private String name;

    public QuizCity() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
