/*
 * Lets the user buy access to one city or a subscription through the Checkout billing library, and
 * records a completed purchase locally. onCreate reads the city from the intent extras, shows its
 * image and name, sets up the two buttons and calls getPurchaseStatus. That method starts the
 * checkout and loads the purchase history. An owned city purchase or a still-valid subscription
 * goes straight to the congratulations view, and an expired subscription is consumed. Otherwise,
 * or after the consumption starts, the SKU details for the city and the subscription are fetched,
 * and setupView fills in their prices. PurchaseListener saves a successful purchase through
 * UserPurchaseRepository and, when online, reports it through IAPNetworkManager.
 */
package net.solnemex.SolneMex.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.Arrays;

import javax.annotation.Nonnull;

import net.solnemex.SolneMex.Libraries.LoadingButton;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.UserPurchase;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.UserPurchaseRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.IAPNetworkManager;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Purchases;
import org.solovyev.android.checkout.Sku;

public class PurchaseCityActivity extends AppCompatActivity {

    private ActivityCheckout mCheckout;
    private City city;
    private Sku sku;
    private Sku subscriptionSku;
    /**
     * Set in getPurchaseStatus from the city id, so id 41 gives "sku_solnemex_city_41". It stays
     * empty until then.
     */
    private String cityPurchaseSKU = "";
    private String subscriptionPurchaseSKU = "sku_solnemex_subscription_full";
    /**
     * Each flag is true while its button shows a loading animation. Both click handlers ignore
     * taps while either flag is true, so only one purchase flow runs at a time.
     */
    private Boolean loadingAnimationInProgress = false, subscriptionLoadingAnimationInProgress = false;
    /**
     * Read from the intent. When true, setupView starts the matching purchase flow as soon as the
     * prices are known, without waiting for a button press.
     */
    private Boolean immediatePurchase;
    private Boolean immediateSubscription;

    private ProgressBar inventoryProgressBar, cityImageProgressBar;
    private ScrollView purchaseDetailsLayout;
    private LoadingButton btnSubmit, btnSubscribe;
    private LinearLayout purchaseSuccessfulLayout;
    private TextView txtError, txtPurchaseDescription, txtSubscriptionDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_city);

        inventoryProgressBar = findViewById(R.id.inventoryProgressBar);
        cityImageProgressBar = findViewById(R.id.cityImageProgressBar);
        ImageView cityImage = findViewById(R.id.cityImage);
        TextView cityNameText = findViewById(R.id.txtCityName);
        txtPurchaseDescription = findViewById(R.id.txtPurchaseDescription);
        txtSubscriptionDescription = findViewById(R.id.txtSubscriptionDescription);
        purchaseDetailsLayout = findViewById(R.id.purchaseDetailsLayout);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubscribe = findViewById(R.id.btnSubscribe);
        purchaseSuccessfulLayout = findViewById(R.id.purchaseSuccessfulLayout);
        txtError = findViewById(R.id.txtError);

        // A missing toolbar or a null action bar is only logged.
        try {
            final Toolbar toolbar = findViewById(R.id.toolbarPriceListActivity);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }


        // Without extras there is no city, so the error is shown and mCheckout is never created.
        // This is why onActivityResult and onDestroy check mCheckout for null.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            displayUnknownError();
            return;
        }

        // Any failure while reading the extras shows the error. A null city is caught by the check
        // below, which ends onCreate before the checkout starts.
        try {
            city = b.getParcelable("city");
            if (city == null) {
                displayUnknownError();
            }
            immediatePurchase = b.getBoolean("immediate_purchase", false);
            immediateSubscription = b.getBoolean("immediate_subscription", false);
        } catch (Exception e) {
            displayUnknownError();
        }

        // Without a city there is nothing to show or purchase
        if (city == null) {
            return;
        }

        // Glide
        final RequestOptions requestOptions = new RequestOptions().
                fitCenter().
                override(800, 450);

        // Loads the city image scaled to fit 800 by 450, with a tenth-size thumbnail request. The
        // spinner is hidden once a bitmap is ready and stays visible if loading fails. Both
        // callbacks return false, so Glide still updates the ImageView itself.
        Glide
                .with(this)
                .asBitmap()
                .load(city.getImage())
                .apply(requestOptions)
                .thumbnail(0.1F)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        cityImageProgressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(cityImage);
        cityNameText.setText(city.getName());
        // A TextView set to marquee scrolling only scrolls while it is selected.
        cityNameText.setSelected(true);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while either flow is loading. The flag is set before the flow
                // starts, so a second tap cannot start another flow.
                if (!loadingAnimationInProgress && !subscriptionLoadingAnimationInProgress) {
                    txtError.setVisibility(View.GONE);
                    // When offline, a tap only shows a toast and leaves both buttons idle.
                    if (!Support.isConnected()) {
                        Toast.makeText(PurchaseCityActivity.this, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    } else {
                        btnSubmit.startLoading();
                        loadingAnimationInProgress = true;
                        purchaseCity();
                    }
                }
            }
        });

        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works like the purchase button, but uses its own flag and starts the
                // subscription flow.
                if (!loadingAnimationInProgress && !subscriptionLoadingAnimationInProgress) {
                    txtError.setVisibility(View.GONE);
                    if (!Support.isConnected()) {
                        Toast.makeText(PurchaseCityActivity.this, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    } else {
                        btnSubscribe.startLoading();
                        subscriptionLoadingAnimationInProgress = true;
                        purchaseSubscription();
                    }
                }
            }
        });

        getPurchaseStatus();
    }

    // SUBSCRIPTIONS

    private void getPurchaseStatus() {
        // Derived from the city id, so the history check and the details request look only for
        // this city's product and the shared subscription.
        cityPurchaseSKU = "sku_solnemex_city_" + city.getId();
        mCheckout = Checkout.forActivity(this, MainApplication.get(this).getBilling());
        mCheckout.start();
        // whenReady waits for the billing connection before PurchaseHistoryLoader queries the
        // history, which is why start comes first.
        mCheckout.whenReady(new PurchaseHistoryLoader());
    }

    private void fetchSKUDetails() {
        final Inventory.Request request = Inventory.Request.create();
        final InventoryCallback callback = new InventoryCallback();
        // Both ids are requested together so setupView can show both prices at once.
        // InventoryCallback only shows them when it finds both skus.
        request.loadSkus("inapp", Arrays.asList(cityPurchaseSKU, subscriptionPurchaseSKU));
        mCheckout.loadInventory(request, callback);
    }

    private void purchaseCity() {
        // sku is set only by InventoryCallback, so this runs after the details have loaded, either
        // from the button or from the immediate-purchase flag.
        mCheckout.startPurchaseFlow(sku, null, new PurchaseListener());
    }

    private void purchaseSubscription() {
        mCheckout.startPurchaseFlow(subscriptionSku,null, new PurchaseListener());
    }

    /**
     * Consumes the purchase by its token once billing is ready, and ConsumeListener then decides
     * what happens next. A null purchase shows the generic error instead.
     */
    private void consumePurchase(final Purchase purchase) {
        if (purchase != null) {
            mCheckout.whenReady(new Checkout.EmptyListener() {
                @Override
                public void onReady(@Nonnull BillingRequests requests) {
                    requests.consume(purchase.token, new ConsumeListener());
                }
            });
        } else {
            displayPlayStoreError(false);
        }

    }

    // VIEW

    private void setupView(String purchasePrice, String subscriptionPrice) {
        Support.getPurchaseDuration();

        // The price strings arrive already formatted from the store. The city name is upper-cased,
        // and the hint is rendered as HTML through Support.fromHtml.
        String purchaseDescriptionAmount = getString(
                R.string.purchase_city_player_hint,
                city.getName().toUpperCase(),
                purchasePrice
        );

        txtPurchaseDescription.setText(
                Support.fromHtml(purchaseDescriptionAmount)
        );

        btnSubmit.setText(
                getString(
                        R.string.purchase_button,
                        purchasePrice
                )
        );

        String subscriptionDescription = getString(
                R.string.purchase_subscription_hint,
                subscriptionPrice
        );

        txtSubscriptionDescription.setText(
                Support.fromHtml(subscriptionDescription)
        );

        btnSubscribe.setText(
                getString(
                        R.string.subscribe_button,
                        subscriptionPrice
                )
        );

        // If both extras are true, the immediate purchase wins over the subscription. In either
        // immediate case this method does not call updateProgressBarVisibility.
        if (immediatePurchase) {
            purchaseCity();
        } else if (immediateSubscription) {
            purchaseSubscription();
        } else {
            updateProgressBarVisibility(false);
        }

        // Clears any earlier error or success view once the prices are shown.
        txtError.setVisibility(View.GONE);
        purchaseSuccessfulLayout.setVisibility(View.GONE);
    }

    private void updateProgressBarVisibility(Boolean showLoading) {
        if (showLoading) {
            inventoryProgressBar.setVisibility(View.VISIBLE);
            purchaseDetailsLayout.setVisibility(View.GONE);
        } else {
            inventoryProgressBar.setVisibility(View.GONE);
            purchaseDetailsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void displayCongratulationsView() {
        inventoryProgressBar.setVisibility(View.GONE);
        txtError.setVisibility(View.GONE);
        purchaseDetailsLayout.setVisibility(View.GONE);
        purchaseSuccessfulLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only changes visibility. The error text keeps whatever the layout or an earlier call set.
     */
    private void displayUnknownError() {
        inventoryProgressBar.setVisibility(View.GONE);
        txtError.setVisibility(View.VISIBLE);
        purchaseSuccessfulLayout.setVisibility(View.GONE);
    }

    /**
     * true selects the unknown-error text, passed on inventory, history and consume failures.
     * false selects the generic text, passed on purchase errors and a null purchase. Any button
     * that is still loading is reset to its failed state and its flag is cleared, so both buttons
     * accept taps again.
     */
    private void displayPlayStoreError(Boolean isUnknown) {
        if (isUnknown) {
            txtError.setText(getString(R.string.iap_unknown_error));
        } else {
            txtError.setText(getString(R.string.iap_generic_error));
        }

        if (loadingAnimationInProgress) {
            loadingAnimationInProgress = false;
            btnSubmit.loadingFailed();
        }

        if (subscriptionLoadingAnimationInProgress) {
            subscriptionLoadingAnimationInProgress = false;
            btnSubscribe.loadingFailed();
        }

        inventoryProgressBar.setVisibility(View.GONE);
        txtError.setVisibility(View.VISIBLE);
        purchaseSuccessfulLayout.setVisibility(View.GONE);
    }

    // TOOLBAR

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts like back, and the item is still passed on to super.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // LISTENERS

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // mCheckout is null when onCreate returned before getPurchaseStatus. Otherwise forwarding
        // lets a purchase flow deliver its result to PurchaseListener.
        if (mCheckout != null) {
            mCheckout.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        if (mCheckout != null) {
            mCheckout.stop();
        }

        // Clears Glide's memory cache, which includes the loaded city bitmap.
        Glide.get(this).clearMemory();

        super.onDestroy();
    }

    private class InventoryCallback implements Inventory.Callback {

        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            // An unsupported billing type, a missing sku or any exception all lead to the
            // unknown-error text. Prices are shown only when both skus are found.
            final Inventory.Product product = products.get("inapp");
            if (!product.supported) {
                displayPlayStoreError(true);
                return;
            }

            try {
                sku = product.getSku(cityPurchaseSKU);
                subscriptionSku = product.getSku(subscriptionPurchaseSKU);
                if (sku != null && subscriptionSku != null) {
                    setupView(sku.price, subscriptionSku.price);
                } else {
                    displayPlayStoreError(true);
                }
            } catch (Exception e) {
                displayPlayStoreError(true);
            }
        }
    }

    private class PurchaseListener extends EmptyRequestListener<Purchase> {
        @Override
        public void onSuccess(@Nonnull Purchase purchase) {

            // The purchase type is chosen by comparing the sku id with the subscription id. Any
            // other sku is treated as the city purchase and stored under the current city id.
            Boolean isSubscription = purchase.sku.equals(subscriptionPurchaseSKU);

            // The duration comes from Support, using the purchase value by default and the
            // subscription value for a subscription.
            int purchaseDuration = Support.getPurchaseDuration();
            if (isSubscription) {
                purchaseDuration = Support.getSubscriptionDuration();
            }

            UserPurchase userPurchase = new UserPurchase(
                    purchase.data,
                    purchase.orderId,
                    city.getId(),
                    purchase.token,
                    purchase.time,
                    purchaseDuration
            );

            userPurchase.setIsSubscription(isSubscription);

            // The local save runs first. Only when it reports success is the server notified, if
            // online, and the congratulations view shown.
            Boolean success = new UserPurchaseRepository().createOrUpdateUserPurchase(userPurchase);

            if (success) {
                if (Support.isConnected()) {
                    IAPNetworkManager IAPNetworkManager = new IAPNetworkManager();
                    IAPNetworkManager.notifyPurchase(userPurchase);
                }

                displayCongratulationsView();
            }
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            // Response codes are compared as plain ints. The two handled here are the ones named
            // by the case comments, and every other code shows the generic error.
            switch (response) {
                case 1:
                    // Cancelled by User
                    loadingAnimationInProgress = false;
                    // Both flags and both buttons are reset whichever flow was cancelled, and the
                    // purchase details are shown again.
                    btnSubmit.cancelLoading();
                    subscriptionLoadingAnimationInProgress = false;
                    btnSubscribe.cancelLoading();
                    updateProgressBarVisibility(false);
                    break;
                case 7:
                    // Item Already Owned
                    displayCongratulationsView();
                    break;
                default:
                    // Unknown Error
                    updateProgressBarVisibility(false);
                    displayPlayStoreError(false);
            }
        }
    }

    private class PurchaseHistoryLoader extends Checkout.EmptyListener implements org.solovyev.android.checkout.RequestListener<Purchases> {

        @Override
        public void onReady(@Nonnull final BillingRequests requests) {
            // The history is loaded only after the store confirms history support for "inapp". The
            // whole history is then read in one call, with this loader as the listener.
            requests.isGetPurchaseHistorySupported("inapp", new EmptyRequestListener<Object>() {
                @Override
                public void onSuccess(@Nonnull Object object) {
                    requests.getWholePurchaseHistory("inapp", null, PurchaseHistoryLoader.this);
                }
            });
        }

        @Override
        public void onSuccess(@Nonnull Purchases purchases) {
            // Each lookup returns null when that sku has no purchase in the PURCHASED state.
            Purchase cityPurchase = purchases.getPurchaseInState(cityPurchaseSKU, Purchase.State.PURCHASED);
            Purchase subscriptionPurchase = purchases.getPurchaseInState(subscriptionPurchaseSKU, Purchase.State.PURCHASED);

            if (cityPurchase == null && subscriptionPurchase == null) {
                // It's not been purchased => fetch Sku details
                fetchSKUDetails();
                return;
            }

            // An owned city purchase is checked before the subscription, so it takes precedence.
            if (cityPurchase != null && cityPurchase.state == Purchase.State.PURCHASED) {
                // It's been purchased => display congratulations
                displayCongratulationsView();
                return;
            }

            if (subscriptionPurchase != null && subscriptionPurchase.state == Purchase.State.PURCHASED) {
                // Support decides from the order id and token whether the subscription still
                // counts. If it does not, consumption is started and the details fetch below still
                // runs.
                Boolean stillActive = Support.isSubscriptionStillValid(subscriptionPurchase.orderId, subscriptionPurchase.token);
                // Subscription stopped renewing => consume purchase
                if (stillActive) {
                    displayCongratulationsView();
                    return;
                } else {
                    consumePurchase(subscriptionPurchase);
                }
            }

            fetchSKUDetails();
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            displayPlayStoreError(true);
        }
    }

    private class ConsumeListener extends EmptyRequestListener<Object> {

        @Override
        public void onSuccess(@Nonnull Object object) {
            fetchSKUDetails();
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            // Response 8 is handled like a successful consumption and goes on to the details
            // fetch. Any other code shows the unknown-error text.
            if (response == 8) {
                fetchSKUDetails();
            } else {
                displayPlayStoreError(true);
                e.printStackTrace();
            }
        }
    }
}
