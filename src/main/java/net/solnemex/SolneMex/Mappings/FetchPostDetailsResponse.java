/*
 * Typed BaseResponse envelope whose data field holds one Post.
 */
package net.solnemex.SolneMex.Mappings;

import net.solnemex.SolneMex.Models.Post;

public class FetchPostDetailsResponse extends BaseResponse<Post> {
}
