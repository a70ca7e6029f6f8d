/*
 * Typed BaseResponse envelope whose data field holds a list of LikeData entries.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;


public class FetchLikesResponse extends BaseResponse<List<LikeData>> {
}
