/*
 * Base activity that sets up in-app billing through BillingProcessor unless the saved "PURCHASE"
 * preference already equals remove_ads, and records owned product ids under that preference.
 * onProductPurchased always calls the onRemoveAdsPurchased hook for subclasses, while
 * loadPurchases calls it only when the last owned id is remove_ads. purchase proceeds only after
 * onBillingInitialized has set billingReady.
 */
package com.altevan.whitenoisednt.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.altevan.whitenoisednt.util.PrefsHelper;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.List;

public class BillingActivity extends Activity implements BillingProcessor.IBillingHandler {

    protected BillingProcessor billingProcessor;
    protected boolean billingReady = false;

    private void setupBilling() {

        // The warning is only shown; setup continues either way.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Toast.makeText(
                    this,
                    "In-app billing service is unavailable, please upgrade Android Market/Play to version",
                    Toast.LENGTH_LONG).show();
        }

        billingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        loadPurchases();
    }

    // Stores the last owned product or subscription
    private void loadPurchases() {
        List<String> purchased = billingProcessor.listOwnedProducts();
        List<String> subscriptions = billingProcessor.listOwnedSubscriptions();
        if (purchased.size() == 0 && subscriptions.size() == 0)
            return;

        // Subscriptions are scanned after products, so the last owned subscription wins; for
        // products [a, remove_ads] and no subscriptions, last is remove_ads and the hook runs.
        String last = "";
        for (String product : billingProcessor.listOwnedProducts()) {
            last = product;
        }

        for (String subscription : billingProcessor.listOwnedSubscriptions()) {
            last = subscription;
        }

        PrefsHelper.save(this, "PURCHASE", last);
        if ("remove_ads".equals(last))
            onRemoveAdsPurchased();

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Only error code 102 starts a new remove_ads purchase; other errors are ignored.
        if (errorCode == 102)
            billingProcessor.purchase(null, "remove_ads");
    }

    protected void purchase(String id) {
        if (!billingReady) {
            Toast.makeText(this, "Billing not initialized.", Toast.LENGTH_SHORT)
                    .show();
        } else {
            // The id is consumed before the purchase flow is launched for it.
            billingProcessor.consumePurchase(id);
            billingProcessor.purchase(this, id);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        PrefsHelper.save(this, "PURCHASE", productId);
        onRemoveAdsPurchased();
    }

    @Override
    public void onBillingInitialized() {
        this.billingReady = true;

    }

    protected void onRemoveAdsPurchased() {

    }

    protected boolean isAdsRemoved() {
        return "remove_ads".equals(PrefsHelper
                .load(this, "PURCHASE"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // billingProcessor is null when ads were already removed, since onCreate skips setup; then
        // results go straight to the superclass, as they do when the processor does not handle
        // them.
        if (billingProcessor == null || !billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isAdsRemoved()) {
            setupBilling();
        }
    }

    @Override
    protected void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

}
