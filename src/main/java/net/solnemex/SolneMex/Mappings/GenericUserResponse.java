/*
 * Typed BaseResponse envelope whose data field holds one User.
 */
package net.solnemex.SolneMex.Mappings;

import net.solnemex.SolneMex.Models.User;

public class GenericUserResponse extends BaseResponse<User> {
}
