/*
 * Shows a scrolling list of in-app products with their title, description and price, loaded
 * through the Checkout billing library. onCreate connects a RecyclerView to an Adapter. It then
 * creates a checkout bound to this activity from the application's shared billing object, starts
 * it and requests the inventory. InventoryCallback receives the loaded products and passes the
 * "inapp" product to the Adapter, which redraws every row. The checkout is started before the
 * inventory is loaded and is stopped in onDestroy, and billing results are forwarded to it from
 * onActivityResult.
 */
package net.solnemex.SolneMex.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.MainApplication;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Sku;

public class PriceListActivity extends AppCompatActivity {

    private InventoryCallback mInventoryCallback;
    private RecyclerView mRecycler;
    private ActivityCheckout mCheckout;

    /**
     * Builds a new mutable list of the four fixed product ids on every call; these are the only
     * ids whose details are requested.
     */
    private static List<String> getInAppSkus() {
        final List<String> skus = new ArrayList<>();
        skus.addAll(Arrays.asList("testsku_roma","testsku_milano",
        "testsku_venezia", "testsku_solnemex_city_41"));
        return skus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_list);

        // getSupportActionBar can return null when no action bar is set. Any exception here is
        // only logged, so the list still loads, just without an up arrow.
        try {
            final Toolbar toolbar = findViewById(R.id.toolbarPriceListActivity);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        mRecycler = findViewById(R.id.recycler);

        final Adapter adapter = new Adapter();
        // The callback holds the same adapter that is set on the recycler, so loaded products
        // appear in the visible list.
        mInventoryCallback = new InventoryCallback(adapter);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.setAdapter(adapter);

        // The checkout must be started before reloadInventory calls loadInventory on it.
        mCheckout = Checkout.forActivity(this, MainApplication.get(this).getBilling());
        mCheckout.start();

        reloadInventory();
    }

    /**
     * Load purchases and SKU details
     */
    private void reloadInventory() {
        // One request fetches both the owned purchases and the details for the fixed ids under the
        // "inapp" type, and the callback receives the combined result.
        final Inventory.Request request = Inventory.Request.create();
        // load purchase info
        request.loadAllPurchases();
        // load SKU details
        request.loadSkus("inapp", getInAppSkus());
        mCheckout.loadInventory(request, mInventoryCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding lets the checkout complete purchase flows whose results come back through
        // this activity.
        mCheckout.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Stopping the checkout here ends its work for this activity before the activity is
        // destroyed.
        mCheckout.stop();
        super.onDestroy();
    }

    private static class InventoryCallback implements Inventory.Callback {

        private final Adapter mAdapter;

        public InventoryCallback(Adapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            final Inventory.Product product = products.get("inapp");
            // When billing is unsupported the adapter keeps its current product, initially the
            // empty one, so no rows are shown.
            if (!product.supported) {
                // billing is not supported, user can't purchase anything
                return;
            }
            // update the UI
            mAdapter.update(product);
        }
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private final LayoutInflater mInflater;
        private Inventory.Product mProduct;

        public Adapter() {
            mInflater = LayoutInflater.from(PriceListActivity.this);
            // Starts with the "inapp" entry of an empty product set, so getItemCount and binding
            // have a product to read and show zero rows until the inventory arrives.
            mProduct = Inventory.Products.empty().get("inapp");
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = mInflater.inflate(R.layout.sku, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The position indexes straight into the product's sku list, which matches the count
            // that getItemCount reports.
            final Sku sku = mProduct.getSkus().get(position);
            holder.onBind(sku, mProduct.isPurchased(sku));
        }

        @Override
        public int getItemCount() {
            return mProduct.getSkus().size();
        }

        public void update(Inventory.Product product) {
            mProduct = product;
            // The whole list is redrawn because the new product may hold a different number of
            // skus.
            notifyDataSetChanged();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView mTitle;
        TextView mDescription;
        TextView mPrice;

        ViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.sku_title);
            mDescription = view.findViewById(R.id.sku_description);
            mPrice = view.findViewById(R.id.sku_price);
        }

        void onBind(Sku sku, boolean purchased) {
            mTitle.setText(getTitle(sku));
            mDescription.setText(sku.description);
            mPrice.setText(sku.price);
        }

        private String getTitle(Sku sku) {
            // Cuts the title at the first "(", so "Title (Store)" becomes "Title " and keeps its
            // trailing space. Because the test is index > 0, a title with no "(" or one that
            // starts with "(" is returned unchanged.
            final int index = sku.title.indexOf("(");
            if (index > 0) {
                return sku.title.substring(0, index);
            } else {
                return sku.title;
            }
        }
    }
}
