/*
 * Typed BaseResponse envelope whose data field holds one ApplicationUpdate object.
 */
package net.solnemex.SolneMex.Mappings;

import net.solnemex.SolneMex.Models.ApplicationUpdate;

public class AppInitResponse extends BaseResponse<ApplicationUpdate> {
}
