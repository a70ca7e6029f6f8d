package net.solnemex.SolneMex.Fragments.Player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rey.material.app.Dialog;

import java.util.Arrays;

import javax.annotation.Nonnull;

import net.solnemex.SolneMex.Activities.PurchaseCityActivity;
import net.solnemex.SolneMex.Interfaces.VariableChangedListener;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Application.WatchableVariable;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.IntentStarter;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Purchases;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;
import org.solovyev.android.checkout.UiCheckout;

/**
 * Podcast Player Info Page
 */
public class PlayerInfoPageFragment extends Fragment {

    // Constants
    public static final String ARG_PARAM1 = "podcastTitle";
    public static final String ARG_PARAM2 = "podcastText";
    public static final String ARG_PARAM3 = "cityId";

    // All required data points
    private String podcastTitle;
    private String podcastText;
    private int cityId;
    private City city;

    // Current Instance
    private UiCheckout mCheckout;            // IAP checker
    private Sku sku;                        // City SKU
    private Sku subscriptionSku;            // Subscription SKU

    // Views
    private TextView txtPodcastInfoDescription;     // Podcast Description
    private TextView txtPurchaseHintBanner;         // Podcast Purchase hint
    private ScrollView scrollView;                  // Scroll view (for detecting bottom)
    private RelativeLayout bottomScrollHint;        // More below hint

    // Subscription status
    private String cityPurchaseSKU = "";
    private String subscriptionPurchaseSKU = "sku_solnemex_subscription_full";

    // Presentation status
    private Boolean purchased = true;
    /**
     * Purchase presentation state: -1 means not yet known (description truncated, banner hidden),
     * 0 means the full description is shown, and 1 means truncated text plus the purchase banner.
     * Starting at -1 keeps the full text hidden until a purchase check succeeds.
     */
    private WatchableVariable purchaseHintBannerVisibilityStatus = new WatchableVariable(-1);

    /**
     * Use this factory method to create an instance of this fragment using
     * the provided parameters.
     *
     * @param podcastTitle Podcast Title
     * @param podcastText Podcast Description
     * @param cityId City id
     * @return A new instance of fragment PlayerInfoPageFragment.
     */
    public static PlayerInfoPageFragment newInstance(String podcastTitle, String podcastText, int cityId) {
        PlayerInfoPageFragment fragment = new PlayerInfoPageFragment();
        fragment.podcastTitle = podcastTitle;
        fragment.podcastText = podcastText;
        fragment.cityId = cityId;

        return fragment;
    }

    public PlayerInfoPageFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // For billing
        final Billing billing = MainApplication.get((Activity) context).getBilling();

        // Purchase flows are started through the fragment, so their results come back to this
        // fragment's onActivityResult. The cast assumes the fragment is attached to an Activity.
        mCheckout = Checkout.forUi(new IAPIntentStarter(this), this, billing);
        mCheckout.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_player_info_page, container, false);

        Support.notifyBugsnag("PlayerInfoPageFragment", "PlayerInfoPageFragment loaded");

        TextView txtPodcastInfoTitle = view.findViewById(R.id.txtPodcastInfoTitle);
        txtPodcastInfoDescription = view.findViewById(R.id.txtPodcastInfoDescription);
        txtPurchaseHintBanner = view.findViewById(R.id.txtPurchaseHintBanner);
        scrollView = view.findViewById(R.id.scrollView);
        bottomScrollHint = view.findViewById(R.id.bottomScrollHint);

        if(savedInstanceState != null) {
            // Restore data from devices rotation etc
            this.podcastTitle = savedInstanceState.getString(ARG_PARAM1);
            this.podcastText = savedInstanceState.getString(ARG_PARAM2);
            this.cityId = savedInstanceState.getInt(ARG_PARAM3);
            this.city = savedInstanceState.getParcelable("city");
        }

        // Set view data
        txtPodcastInfoTitle.setText(this.podcastTitle);

        // Shows the description and purchase hint banner depending on subscription status
        setupDescriptionAndPurchaseHintBanner();

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollView != null) {
                    // The scroll hint hides once the content bottom is in view and only returns
                    // when 200 px or more remain below. In between it keeps its last state.
                    // Example: bottom 1500, height 800, scrollY 600 gives 1500 > 1400 and 1500 <
                    // 1600, so nothing changes.
                    if (scrollView.getChildAt(0).getBottom() <= (scrollView.getHeight() + scrollView.getScrollY())) {
                        bottomScrollHint.setVisibility(RelativeLayout.GONE);
                    } else if (scrollView.getChildAt(0).getBottom() >= (scrollView.getHeight() + scrollView.getScrollY() + 200)) {
                        bottomScrollHint.setVisibility(RelativeLayout.VISIBLE);
                    }
                }
            }
        });

        bottomScrollHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scroll is posted so it runs after the click has finished being handled.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });

        // Fetch city
        try {
            // This runs after any restore, so a successful lookup replaces the saved city. If the
            // lookup fails, city keeps its restored value or null. With null, verifyPurchaseStatus
            // returns early and the state stays at -1.
            city = new CityRepository().findCity(cityId);
        } catch (Exception e) {
        }

        // Detect when the variable `purchaseHintBannerVisibilityStatus` is changed
        // This would update the layout
        purchaseHintBannerVisibilityStatus.setVariableChangedListener(new VariableChangedListener() {
            @Override public void onVariableChanged(Object newValue) {
                // Presentation status changed. Update the layout
                setupDescriptionAndPurchaseHintBanner();
            }
        });

        return view;
    }

    private void verifyPurchaseStatus() {
        // Sometimes the city could be not cached
        if (city == null) {
            return;
        }

        // Show no purchase hint if the podcast's city is free
        if (city.isFree()) {
            purchaseHintBannerVisibilityStatus.set(0); // This would show the podcast description
        } else {
            // Setup Google Play IAP with catchable errors.
            // Detect if the user has purchased the City or a subscription
            // Select the correct product id
            cityPurchaseSKU = "sku_solnemex_city_" + String.valueOf(cityId);
            mCheckout.whenReady(new PlayerInfoPageFragment.PurchaseHistoryLoader());
        }
    }

    private void fetchSKUDetails() {
        // No billing
        if (mCheckout == null) {
            return;
        }

        // No purchase
        purchased = false;

        // Setup listener for loading product prices
        Inventory.Request request = Inventory.Request.create();
        // Both SKUs are requested in one in-app query, so both prices arrive in the same callback.
        request.loadSkus(ProductTypes.IN_APP, Arrays.asList(cityPurchaseSKU, subscriptionPurchaseSKU));
        mCheckout.loadInventory(request, new PlayerInfoPageFragment.InventoryCallback());
    }

    /**
     * Setups the podcasts description and related banners.
     * This method could be called multiple times when the presentation status changes
     */
    private void setupDescriptionAndPurchaseHintBanner() {
        // Purchase status total chaos
        // The purchase status depends on the purchaseHintBannerVisibilityStatus variable
        // If it is -1, this means purchase status is still unknown and can only be solved when verifyPurchaseStatus() is called.
        // If it is 0 we are good
        // If it is 1 then the podcasts description is hidden and they can purchase
        Boolean shouldTruncate = (((Integer) purchaseHintBannerVisibilityStatus.get()) == -1) || (((Integer) purchaseHintBannerVisibilityStatus.get()) == 1);

        // Set view data
        txtPodcastInfoDescription.setText(Support.fromHtml(shouldTruncate ? Support.truncatedPodcastDescription(podcastText) : podcastText));

        // Set visible or gone. Visible if purchaseHintBannerVisibilityStatus is 1
        txtPurchaseHintBanner.setVisibility((((Integer) purchaseHintBannerVisibilityStatus.get()) == 1) ? View.VISIBLE : View.GONE);

        // Make clickable
        txtPurchaseHintBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayUnlockDialog();
            }
        });
    }

    /**
     * Displays the dialog containing the buttons for purchasing the podcast city
     * or a subscription.
     */
    private void displayUnlockDialog() {
        // Get activity. If it is not available, return
        FragmentActivity act = getActivity();

        if (act == null) {
            return;
        }

        final Dialog mDialog = new Dialog(act);
        mDialog.contentView(R.layout.unlock_city_dialog)
                .layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .cancelable(true);

        // Get views
        LinearLayout buyUnlockButton = mDialog.findViewById(R.id.btnUnlock);
        TextView txtPurchaseHint = mDialog.findViewById(R.id.txtPurchaseHint);

        LinearLayout subscribeUnlockButton = mDialog.findViewById(R.id.btnUnlockSubscription);
        TextView txtSubscribeHint = mDialog.findViewById(R.id.txtSubscribeHint);

        // Set the correct hint data
        txtPurchaseHint.setText(Support.fromHtml(getString(R.string.purchase_city_player_hint, city.getName().toUpperCase(), (this.sku != null) ? this.sku.price : "")));
        txtSubscribeHint.setText(Support.fromHtml(getString(R.string.purchase_subscription_hint, (this.subscriptionSku != null) ? this.subscriptionSku.price : "")));

        buyUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PurchaseCityActivity.class);
                intent.putExtra("city", (Parcelable) city);
                // Both buttons open the same activity. Only the extra flag decides between a city
                // purchase and a subscription.
                intent.putExtra("immediate_purchase", true);
                startActivity(intent);

                mDialog.dismiss();
            }
        });

        subscribeUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PurchaseCityActivity.class);
                intent.putExtra("city", (Parcelable) city);
                intent.putExtra("immediate_subscription", true);
                startActivity(intent);

                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save data for screen rotation
        outState.putString(ARG_PARAM1, this.podcastTitle);
        outState.putString(ARG_PARAM2, this.podcastText);
        outState.putInt(ARG_PARAM3, this.cityId);
        // city is saved as a Parcelable so a rotation can restore it without another repository
        // lookup.
        outState.putParcelable("city", this.city);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initiate IAP
        verifyPurchaseStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCheckout != null) {
            mCheckout.stop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For billing
        if (mCheckout != null) {
            // Billing results are forwarded to Checkout before the default handling runs.
            mCheckout.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * IAP Purchase History
     * This class is responsible loading the currently purchased products SKU
     */
    private class PurchaseHistoryLoader extends Checkout.EmptyListener implements RequestListener<Purchases> {
        @Override
        public void onReady(@Nonnull final BillingRequests requests) {
            // Purchase history is only requested when supported. The empty listener ignores a
            // failed support check, which leaves the state unchanged.
            requests.isGetPurchaseHistorySupported(ProductTypes.IN_APP, new EmptyRequestListener<Object>() {
                @Override
                public void onSuccess(@Nonnull Object aBoolean) {
                    // The loader itself receives the result, in onSuccess or onError below.
                    requests.getWholePurchaseHistory(ProductTypes.IN_APP, null, PlayerInfoPageFragment.PurchaseHistoryLoader.this);
                }
            });
        }

        @Override
        public void onSuccess(@Nonnull Purchases purchases) {
            // Check if city was purchased
            Purchase cityPurchase = purchases.getPurchaseInState(cityPurchaseSKU, Purchase.State.PURCHASED);
            Purchase subscriptionPurchase = purchases.getPurchaseInState(subscriptionPurchaseSKU, Purchase.State.PURCHASED);

            // No purchase at all
            if(cityPurchase == null && subscriptionPurchase == null) {
                purchaseHintBannerVisibilityStatus.set(1); // Shows the: "Tap here to purchase.." banner

                // Fetch SKU prices
                fetchSKUDetails();
                return;
            }

            // A city purchase wins over a subscription and needs no further validation.
            if(cityPurchase != null && cityPurchase.state == Purchase.State.PURCHASED) {
                // This user has purchased this product
                purchaseHintBannerVisibilityStatus.set(0); // Shows the full podcast description
                return;
            }

            // If no city purchase then lets look at the subscription
            if(subscriptionPurchase != null && subscriptionPurchase.state == Purchase.State.PURCHASED) {
                // Check if this subscription is still valid
                if (Support.isSubscriptionStillValid(subscriptionPurchase.orderId, subscriptionPurchase.token)) {
                    // Active subscription
                    purchaseHintBannerVisibilityStatus.set(0); // Shows the full podcast description
                    return;
                }
            }

            // If no purchases at all, then set the "purchase hint banner" and "description" text visible
            purchaseHintBannerVisibilityStatus.set(1);

            // Fetch SKU prices
            fetchSKUDetails();
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            // Leave all hidden if we could not check
            purchaseHintBannerVisibilityStatus.set(-1);
        }
    }

    /**
     * Google Play Inventory callback
     */
    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            // When in-app products are unsupported, the SKUs stay null and the dialog shows empty
            // prices.
            if (!product.supported) {
                return;
            }

            try {
                // Set the prices
                sku = product.getSku(cityPurchaseSKU);
                subscriptionSku = product.getSku(subscriptionPurchaseSKU);
            } catch (Exception e) {
            }
        }
    }

    /**
     * IAP intent starter
     */
    private static class IAPIntentStarter implements IntentStarter {
        @Nonnull private final Fragment mFragment;

        IAPIntentStarter(@Nonnull Fragment fragment) {
            mFragment = fragment;
        }

        @Override public void startForResult(@Nonnull IntentSender intentSender, int requestCode, @Nonnull Intent fillInIntent) throws IntentSender.SendIntentException {
            // No fill-in flags and no options bundle are passed to the sender.
            mFragment.startIntentSenderForResult(intentSender, requestCode, fillInIntent, 0, 0, 0, null);
        }
    }
}
