/*
 * Reports in-app purchases to the server and syncs local purchase records with the server's
 * history, using asynchronous POSTs built by the inherited helpers. notifyPurchase() sends one
 * UserPurchase and, once the server accepts it, marks it as notified and saves it.
 * fetchPurchasesHistory() sends the order ids and tokens of the given purchases and saves a
 * notified record for each purchase the server returns. Neither method posts an event, and a
 * transport failure or non-2xx status leaves the records untouched.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import net.solnemex.SolneMex.Mappings.GenericResponse;
import net.solnemex.SolneMex.Mappings.PurchaseResponse;
import net.solnemex.SolneMex.Mappings.PurchasesHistoryResponse;
import net.solnemex.SolneMex.Models.UserPurchase;
import net.solnemex.SolneMex.Repositories.UserPurchaseRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.ReviewManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.solovyev.android.checkout.Purchase;

public class IAPNetworkManager extends NetworkManager {

    /**
     * Marks the purchase as notified only when a 2xx body parses without the error flag; in every
     * other case this method leaves the object and its stored copy untouched.
     */
    public void notifyPurchase(UserPurchase userPurchase) {

        Support.notifyBugsnag("IAPNetworkManager", "notifyPurchase()");
        Logger.debug("IAPNetworkManager: Attempting network call for notify purchase.");

        String language = LocaleHelper.getLanguage(MainApplication.getContext());
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("lang", language);
        params.put("data", userPurchase.getData());
        params.put("order_id", userPurchase.getOrderId());
        // The store is fixed to "playstore", and the language is sent twice, as lang and as
        // locale, with the same value.
        params.put("store", "playstore");
        params.put("purchase_duration", String.valueOf(userPurchase.getDuration()));
        params.put("purchase_date", userPurchase.getTime());
        params.put("locale", language);
        // is_subscription is only present for subscriptions; for other purchases the field is
        // omitted rather than sent as "0".
        if (userPurchase.isSubscription()) {
            params.put("is_subscription", "1");
        }

        client.newCall(getPostRequest(params, getNotifyPurchaseRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("IAPNetworkManager", "notifyPurchase() - onFailure()");
                Logger.debug("IAPNetworkManager: notify purchase network call failure.");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Logger.debug("IAPNetworkManager: notify purchase call successful but returned with error: " + response.code());
                    return;
                }
                try {
                    Gson gson = new Gson();
                    GenericResponse genericResponse = gson.fromJson(response.body().charStream(), GenericResponse.class);
                    // Exceptions while parsing or saving are swallowed without logging, so a
                    // malformed body leaves the purchase unmarked, just as an error response does.
                    if (!genericResponse.hasError()) {
                        userPurchase.setNotifiedToServer(true);
                        UserPurchaseRepository userPurchaseRepository = new UserPurchaseRepository();
                        userPurchaseRepository.createOrUpdateUserPurchase(userPurchase);
                    }
                } catch (Exception ex) {}
            }
        });
    }

    /**
     * Sends the order id and token of each given purchase, and for every purchase the server lists
     * back, rebuilds a notified UserPurchase and saves it; afterwards it may trigger a review
     * reminder based on the oldest of those records.
     */
    public void fetchPurchasesHistory(List<Purchase> purchases) {

        Support.notifyBugsnag("IAPNetworkManager", "fetchPurchasesHistory()");
        Logger.debug("IAPNetworkManager: Attempting network call for fetch purchases history.");

        JSONArray jsonArray = new JSONArray();
        // If building any JSON entry throws, the method returns before any request is made; an
        // empty list is sent as "[]".
        try {
            for (Purchase purchase : purchases) {
                JSONObject json = new JSONObject();
                json.put("orderId", purchase.orderId);
                json.put("token", purchase.token);
                jsonArray.put(json);
            }
        } catch (Exception ex) {
            return;
        }

        String language = LocaleHelper.getLanguage(MainApplication.getContext());
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("lang", language);
        params.put("data", jsonArray.toString());

        client.newCall(getPostRequest(params, getFetchPurchasesHistoryRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("IAPNetworkManager", "fetchPurchasesHistory() - onFailure()");
                Logger.debug("IAPNetworkManager: fetch purchases history network call failure.");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Logger.debug("IAPNetworkManager: notify purchase call successful but returned with error: " + response.code());
                    return;
                }
                try {
                    Gson gson = new Gson();
                    PurchasesHistoryResponse purchasesHistoryResponse = gson.fromJson(response.body().charStream(), PurchasesHistoryResponse.class);
                    // All saved records come from the server's list, not from the purchases
                    // argument, so a purchase the server does not return is never saved here.
                    if (!purchasesHistoryResponse.getError()) {
                        UserPurchase oldestPurchasedTransaction = null;

                        UserPurchaseRepository userPurchaseRepository = new UserPurchaseRepository();

                        for (PurchaseResponse purchaseResponse : purchasesHistoryResponse.getData()) {

                            // An existing record with the same order id and token is reused;
                            // otherwise a placeholder with empty data and zero time is built from
                            // the server's fields.
                            UserPurchase userPurchase = userPurchaseRepository.findPurchase(purchaseResponse.getOrderId(), purchaseResponse.getToken());
                            if (userPurchase == null) {
                                userPurchase = new UserPurchase("", purchaseResponse.getOrderId(), 0, purchaseResponse.getToken(), 0L, purchaseResponse.getPurchaseDuration());
                            }

                            // A matching purchase from the argument replaces whichever record was
                            // found, so its data and time win over both the stored record and the
                            // placeholder; a match needs both order id and token to be equal.
                            for (Purchase purchase : purchases) {
                                if (purchase.orderId.equals(purchaseResponse.getOrderId()) && purchase.token.equals(purchaseResponse.getToken())) {
                                    userPurchase = new UserPurchase(purchase.data, purchaseResponse.getOrderId(), 0, purchaseResponse.getToken(), purchase.time, purchaseResponse.getPurchaseDuration());
                                    break;
                                }
                            }
                            userPurchase.setNotifiedToServer(true);

                            // Keeps the record with the smallest timestamp. The comparison is
                            // strict, so with timestamps 500, 300, 300 the first 300 entry is
                            // kept.
                            if (oldestPurchasedTransaction == null || userPurchase.getTimestamp() < oldestPurchasedTransaction.getTimestamp()) {
                                oldestPurchasedTransaction = userPurchase;
                            }
                            userPurchaseRepository.createOrUpdateUserPurchase(userPurchase);
                        }

                        // The reminder is sent at most once per history fetch, and only when
                        // ReviewManager allows day-based reminders and the oldest saved record is
                        // old enough; an empty server list leaves oldestPurchasedTransaction null
                        // and skips it.
                        if (ReviewManager.shouldNotifyBasedOnDaysAfterPurchase() && oldestPurchasedTransaction != null) {
                            if (ReviewManager.isPurchaseOldEnough(oldestPurchasedTransaction)) {
                                ReviewManager.notifyBackendAboutReviewReminder();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
