/*
 * Typed BaseResponse envelope whose data field holds a list of Partner.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.Partner;

public class PartnersResponse extends BaseResponse<List<Partner>> {
}
