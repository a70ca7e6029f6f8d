/*
 * Typed BaseResponse envelope whose data field holds a list of QuizQuestion.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.QuizQuestion;

public class QuizQuestionsResponse extends BaseResponse<List<QuizQuestion>> {
}
