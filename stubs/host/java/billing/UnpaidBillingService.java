/*
 * Stand-in, not the real service: the store's billing service (Google Play's in-app billing), which cannot
 * be had here. It is what Checkout binds to on a device; the start and the tests register it with the host.
 * It offers the app's items at its own prices and answers unpaid: nothing is owned or was ever bought, and a
 * purchase does not complete (the billing is unavailable).
 */
package billing;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UnpaidBillingService extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Every API version and item type is reported as supported here, while Play answers for
        // each version and type.
        return OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return OK;
    }

    /** The price of an item: the whole subscription, or a single city. */
    private static JSONObject details(String sku, String type) throws JSONException {
        // Prices come from the id alone, not from a store listing as on Play: an id containing
        // subscription costs €19.99 and any other costs €3.99, and any id asked for gets details.
        boolean subscription = sku.contains("subscription");
        return new JSONObject().put("productId", sku).put("type", type)
                .put("price", subscription ? "€19.99" : "€3.99")
                .put("price_amount_micros", subscription ? 19990000 : 3990000)
                .put("price_currency_code", "EUR")
                .put("title", subscription ? "All cities" : "One city")
                .put("description", subscription ? "Every guide of every city" : "Every guide of one city");
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
        ArrayList<String> list = new ArrayList<>();
        try {
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                list.add(details(sku, type).toString());
            }
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", list);
        return answer;
    }

    @Override
    public Bundle getSkuDetailsExtraParams(int apiVersion, String packageName, String type, Bundle skus, Bundle extraParams) throws RemoteException {
        return getSkuDetails(apiVersion, packageName, type, skus);
    }

    /** What the user owns, or ever bought, of that type: nothing. */
    protected List<String> purchases(String type) {
        return new ArrayList<>();
    }

    private Bundle owned(String type) {
        Bundle answer = answer(OK);
        ArrayList<String> data = new ArrayList<>(purchases(type));
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String purchase : data) {
            try {
                skus.add(new JSONObject(purchase).getString("productId"));
            } catch (JSONException e) {
                skus.add("");
            }
            // Signatures are empty strings, unlike Play, which signs the data of each purchase.
            signatures.add("");
        }
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored and none is returned, so the whole list comes in one
        // answer.
        return owned(type);
    }

    @Override
    public Bundle getPurchasesExtraParams(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return owned(type);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return owned(type);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ITEM_NOT_OWNED;
    }

    @Override
    public Bundle consumePurchaseExtraParams(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
        return answer(ITEM_NOT_OWNED);
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSubscriptionManagementIntent(int apiVersion, String packageName, String sku, String type, Bundle extraParams) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle acknowledgePurchaseExtraParams(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
        return answer(ITEM_NOT_OWNED);
    }

    private static Bundle answer(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
