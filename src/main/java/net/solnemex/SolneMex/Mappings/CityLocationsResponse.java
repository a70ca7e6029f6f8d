/*
 * Typed BaseResponse envelope whose data field holds a list of Location records.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.Location;

public class CityLocationsResponse extends BaseResponse<List<Location>> {
}
