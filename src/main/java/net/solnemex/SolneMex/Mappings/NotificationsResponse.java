/*
 * Typed BaseResponse envelope whose data field holds a list of SolneMexNotification.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.SolneMexNotification;

public class NotificationsResponse extends BaseResponse<List<SolneMexNotification>> {
}
