/*
 * Catch-all BaseResponse with data as a plain Object and no payload type mapped.
 */
package net.solnemex.SolneMex.Mappings;

public class GenericResponse extends BaseResponse<Object> {
}
