/*
 * Do-nothing billing provider that PaymentProvider.initializeDefault installs when no real store
 * backend is set up. Every operation returns at once without side effects.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

import app.access.Receipt;

import java.util.ArrayList;
import java.util.List;

final class NoOpPaymentProvider extends PaymentProvider {

    protected NoOpPaymentProvider(Context context) {
        super(context);
    }

    /**
     * Never invokes the callback, so a caller waiting for product details gets no answer.
     */
    @Override
    public final void queryProductDetails(ProductsCallback productsCallback, List list) {

    }

    /**
     * Returns false, as acknowledgePurchase does, so callers see the operation as not done.
     */
    @Override
    public final boolean consumePurchases(ArrayList arrayList) {
        return false;
    }

    /**
     * Returns null and never calls the result callback, so no purchase flow starts.
     */
    @Override
    public final String launchPurchaseFlow(Activity activity, PurchaseResultCallback purchaseResultCallback, ProductInfo productInfo, Receipt receipt) {
        return null;
    }

    @Override
    public final boolean acknowledgePurchase(PurchaseListener purchaseListener, Object details) {
        return false;
    }

    @Override
    public final void release() {

    }
}
