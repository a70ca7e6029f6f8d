/*
 * BaseResponse whose data is a single boxed Integer, which can therefore be null.
 */
package net.solnemex.SolneMex.Mappings;

public class ToggleLikeResponse extends BaseResponse<Integer> {
}
