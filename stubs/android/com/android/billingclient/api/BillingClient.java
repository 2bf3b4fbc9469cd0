// Stand-in for Google Play Billing's client, which no registry here serves: only what the app
// calls. It connects at once and answers product queries with the products asked for, at the
// prices of its own small price list; it holds no purchases, and a purchase flow ends cancelled,
// unpaid. Only a test may record a purchase, through recordPurchaseForTest.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The store's price list, in micros of a euro: the subscriptions, else a single issue. */
    private static final Map<String, Long> PRICES = new HashMap<>();
    private static final long SINGLE_ISSUE_PRICE = 5990000L;
    private static final Map<String, List<Purchase>> PURCHASES = new HashMap<>();

    static {
        PRICES.put("de.zeit.abo.monat", 19990000L);
        PRICES.put("de.zeit.abo.jahr", 219990000L);
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** A test's purchase, which purchase queries of its type then answer with. */
    public static synchronized void recordPurchaseForTest(String skuType, Purchase purchase) {
        PURCHASES.computeIfAbsent(skuType, type -> new ArrayList<>()).add(purchase);
    }

    public static synchronized void clearPurchasesForTest() {
        PURCHASES.clear();
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // A client whose connection has ended by then tells nobody.
        main.post(() -> {
            if (ready) stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Every feature is supported here; the real client may answer that a feature is not supported.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            Long price = PRICES.get(sku);
            // A listed sku answers only a subs query and any other only an inapp query, at
            // SINGLE_ISSUE_PRICE; the real store answers from its catalogue.
            if (SkuType.SUBS.equals(params.type) == (price != null)) {
                details.add(new SkuDetails(sku, params.type, price != null ? price : SINGLE_ISSUE_PRICE, "EUR"));
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(PURCHASES.getOrDefault(skuType, Collections.emptyList()));
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    /** The flow starts, and the buyer cancels it: nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean found = false;
        synchronized (BillingClient.class) {
            for (List<Purchase> purchases : PURCHASES.values()) {
                for (Iterator<Purchase> it = purchases.iterator(); it.hasNext();) {
                    if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                        it.remove();
                        found = true;
                    }
                }
            }
        }
        int code = found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onConsumeResponse(result(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Any token is answered OK here and no purchase is marked acknowledged, unlike the real
        // store.
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }
}
