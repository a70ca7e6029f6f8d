/*
 * Checks the purchase gates. The PaidBillingService given to useStore decides what the user owns,
 * and a SKU passed to its constructor counts as owned. downloadBoxOf opens a location and waits
 * until the store has been asked again before returning the download box, whose visibility then
 * reflects ownership. The remaining tests work on UserPurchase records: a subscription's validity
 * comes from its local record's timestamp and duration, and a purchase is reported to the backend
 * on launch and restored from it after the table is emptied.
 */
package net.solnemex.SolneMex.Fragments.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.solnemex.SolneMex.Activities.PurchaseCityActivity;
import net.solnemex.SolneMex.Events.Location.LikesWereFetched;
import net.solnemex.SolneMex.Fragments.Location.LocationDetailsFragment;
import net.solnemex.SolneMex.Fragments.Location.LocationsFragment;
import net.solnemex.SolneMex.Host.MainScreenTestCase;
import net.solnemex.SolneMex.Host.PaidBillingService;
import net.solnemex.SolneMex.Models.UserPurchase;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.UserPurchaseRepository;
import net.solnemex.SolneMex.Utils.Application.Support;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The purchase gates and records: the store's stand-in answers unpaid unless a test says otherwise.
 */
@Config(qualifiers = "h1200dp")
public class PurchaseJobsTest extends MainScreenTestCase {

    /**
     * Each test sets this before calling downloadBoxOf, and its requests counter shows when the
     * app has queried the store.
     */
    private PaidBillingService store;

    private View downloadBoxOf(String city, String location) {
        useStore(store);
        openMain();
        LocationsFragment locations = openCity(city);
        RecyclerView rows = locations.getView().findViewById(R.id.libraryFragmentRecyclerView);
        // The count is taken before the location opens, so the wait below needs a query made by
        // this screen.
        int asked = store.requests.get();
        LocationDetailsFragment details = openLocation(rows, location);
        await(LikesWereFetched.class);
        // once the app knows what the user owns
        until(() -> store.requests.get() > asked);
        // An extra second lets the box's visibility update after the ownership answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return details.getView().findViewById(R.id.downloadBoxLayout);
    }

    @Test
    public void theCityPageShowsTheStoresPricesAndAPurchaseDoesNotComplete() {
        openMain();
        Intent unlock = new Intent(main, PurchaseCityActivity.class)
                .putExtra("city", (Parcelable) new CityRepository().findCity(1)).putExtra("immediate_purchase", true);
        PurchaseCityActivity purchase = Robolectric.buildActivity(PurchaseCityActivity.class, unlock).setup().get();
        // The store's prices reach the buttons: €3.99 for the city and €19.99 for the
        // subscription.
        until(() -> ((TextView) purchase.findViewById(R.id.btnSubmit)).getText().toString().contains("€3.99"));
        assertTrue(((TextView) purchase.findViewById(R.id.btnSubscribe)).getText().toString().contains("€19.99"));
        until(() -> purchase.findViewById(R.id.txtError).getVisibility() == View.VISIBLE);
        // The purchase ends in the generic error text, and the success layout stays hidden.
        assertEquals(purchase.getString(R.string.iap_generic_error), ((TextView) purchase.findViewById(R.id.txtError)).getText().toString());
        assertEquals(View.GONE, purchase.findViewById(R.id.purchaseSuccessfulLayout).getVisibility());
    }

    @Test
    public void anUnpaidCityHidesItsDownloads() {
        store = new PaidBillingService();
        // With no owned SKU the download box stays gone.
        assertEquals(View.GONE, downloadBoxOf("Rome", "Colosseum").getVisibility());
    }

    @Test
    public void aBoughtCityShowsItsDownloads() {
        store = new PaidBillingService("sku_solnemex_city_1");
        View downloads = downloadBoxOf("Rome", "Colosseum");
        // Owning the city's SKU makes the box visible, so the test polls until it appears.
        until(() -> downloads.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSubscriptionCountsOnlyWhileItsLocalRecordIsWithinItsDuration() {
        signInAndSync();
        long day = 24L * 60 * 60 * 1000;
        // With no local record, the subscription's order and token are not valid.
        assertFalse(Support.isSubscriptionStillValid("order-sku_solnemex_subscription_full", "token-sku_solnemex_subscription_full"));
        // Both records last 180 days. The one bought 200 days ago has expired, and the one bought
        // 2 days ago is still valid.
        new UserPurchaseRepository().createOrUpdateUserPurchase(new UserPurchase("{}", "order-old", 0, "token-old", System.currentTimeMillis() - 200 * day, 180));
        new UserPurchaseRepository().createOrUpdateUserPurchase(new UserPurchase("{}", "order-new", 0, "token-new", System.currentTimeMillis() - 2 * day, 180));
        assertFalse(Support.isSubscriptionStillValid("order-old", "token-old"));
        assertTrue(Support.isSubscriptionStillValid("order-new", "token-new"));
    }

    @Test
    public void purchasesAreReportedToTheBackendAndRestoredFromIt() {
        String city = "sku_solnemex_city_1";
        useStore(new PaidBillingService(city));
        signInAndSync();
        // The purchase data JSON carries the same product id, order id and token as the record
        // saved next to it.
        String data = "{\"productId\":\"" + city + "\",\"orderId\":\"order-" + city + "\",\"purchaseToken\":\"token-" + city + "\"}";
        new UserPurchaseRepository().createOrUpdateUserPurchase(new UserPurchase(data, "order-" + city, 1, "token-" + city, System.currentTimeMillis(), 180));

        main = launch();
        // The launch reports unnotified purchases, and the test polls until none are left.
        until(() -> new UserPurchaseRepository().fetchUnnotifiedPurchases().isEmpty());

        // a new installation: the store's history brings the purchase back through the backend
        new UserPurchaseRepository().truncateTable();
        main = launch();
        AtomicReference<UserPurchase> restored = new AtomicReference<>();
        // updateAndGet keeps the first record found, so later polls do not replace it. The
        // restored record must keep its 180-day duration.
        until(() -> restored.updateAndGet(known -> known != null ? known : new UserPurchaseRepository().findPurchase("order-" + city, "token-" + city)) != null);
        assertEquals(180, restored.get().getDuration());
    }
}
