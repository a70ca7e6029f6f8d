/*
 * Typed BaseResponse envelope whose data field holds a list of QuizCountry.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.QuizCountry;

public class QuizCountriesResponse extends BaseResponse<List<QuizCountry>> {
}
