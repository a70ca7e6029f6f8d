/*
 * Typed BaseResponse envelope whose data field holds a list of ReferralOption.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.ReferralOption;

public class ReferralOptionsResponse extends BaseResponse<List<ReferralOption>> {
}
