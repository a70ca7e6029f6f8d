/*
 * Typed BaseResponse envelope whose data field holds a list of PurchaseResponse.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;


public class PurchasesHistoryResponse extends BaseResponse<List<PurchaseResponse>> {
}
