/*
 * BaseResponse with data left as a plain Object, so no payload type is mapped.
 */
package net.solnemex.SolneMex.Mappings;

public class DeletePostResponse extends BaseResponse<Object> {
}
