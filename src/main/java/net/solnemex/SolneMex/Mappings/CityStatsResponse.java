/*
 * Same shape as CityLocationsResponse: a BaseResponse whose data is a Location list.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.Location;

public class CityStatsResponse extends BaseResponse<List<Location>> {
}
