/*
 * Typed BaseResponse envelope whose data field holds a list of QuizCity.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.QuizCity;

public class QuizCitiesResponse extends BaseResponse<List<QuizCity>> {
}
