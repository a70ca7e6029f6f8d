package net.solnemex.SolneMex.Mappings;

/**
 * One purchase the backend has recorded for the user.
 */
public class PurchaseResponse {
    private String order_id;
    private String token;
    private int purchase_duration;

    public String getOrderId() {
        return order_id;
    }

    public String getToken() {
        return token;
    }

    public int getPurchaseDuration() {
        return purchase_duration;
    }
}
