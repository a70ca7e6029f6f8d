package net.solnemex.SolneMex.Host;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import billing.UnpaidBillingService;

/**
 * The tests' own answer of the store: the user owns the given in-app items (none: unpaid). Only tests
 * use it, to see the paid branches.
 */
public class PaidBillingService extends UnpaidBillingService {

    private final String[] skus;
    /** How often the app asked what the user owns. */
    public final AtomicInteger requests = new AtomicInteger();

    public PaidBillingService(String... skus) {
        this.skus = skus;
    }

    @Override
    protected List<String> purchases(String type) {
        requests.incrementAndGet();
        List<String> owned = new ArrayList<>();
        for (String sku : skus) {
            try {
                owned.add(new JSONObject().put("productId", sku).put("orderId", "order-" + sku).put("packageName", "net.solnemex.SolneMex")
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", "token-" + sku)
                        .put("developerPayload", "").put("autoRenewing", false).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return owned;
    }
}
