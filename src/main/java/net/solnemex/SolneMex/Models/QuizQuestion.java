package net.solnemex.SolneMex.Models;

/**
 * A quiz question, its three answers and the number (1 to 3) of the right one.
 */
public class QuizQuestion {

    private String question;

    private String answer_1;

    private String answer_2;

    private String answer_3;

    private int correct_answer;

    public QuizQuestion() {
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer1() {
        return answer_1;
    }

    public String getAnswer2() {
        return answer_2;
    }

    public String getAnswer3() {
        return answer_3;
    }

    public int getCorrectAnswer() {
        return correct_answer;
    }
}
