/*
 * Defines the billing backend contract and keeps one process-wide provider in a static field.
 * initialize installs the Google billing manager with a sku mapping string, and initializeDefault
 * installs the do-nothing provider. Either initializer releases and drops the current provider
 * before building the next. A constructor failure is swallowed, leaving getInstance null. The sku
 * mapping lives in a static field of ProductInfo shared by all providers and products. applyConfig
 * later parses a JSON config onto the current instance, and subclasses read it through
 * stripSuffix, resolveConfigValue and hasConfigKey.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.access.Receipt;

import app.billing2.GoogleBillingManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public abstract class PaymentProvider {

    protected Context context;
    protected JSONObject config;
    /**
     * Default pattern removes a dot, a v and one to three digits ending at a word boundary;
     * example: stripSuffix("monthly.v12") yields "monthly". applyConfig may replace it.
     */
    protected String suffixRegex = "\\.v[0-9]{1,3}\\b";
    /**
     * Replaced only by the two initializers, so getInstance returns null until one of them has
     * succeeded.
     */
    private static PaymentProvider instance;

    public interface ProductsCallback {
        public void onProductsLoaded(final ArrayList<ProductInfo> productInfos);
    }

    public interface PurchaseResultCallback {
        public void onResult(final ProductInfo productInfo, final boolean success, final Object details);
    }

    public interface PurchaseListener {
        public void onPurchaseUpdated(final String issueId, final String orderId, final String productId, final String purchaseData, final String base64EncodedReceiptStr);
        public void onTransactionRecorded(final String issueId, final String orderId, final Date purchaseDate, final Date expireDate, String base64EncodedReceiptStr, final String productId);
    }

    protected PaymentProvider(final Context context) {
        this.context = context;
    }

    /**
     * Any failure while parsing logs the input and clears the shared mapping, so ProductInfo falls
     * back to unmapped skus.
     */
    public static void setSkuMapping(final String skuMappingJsonStr) {
        try {
            ProductInfo.skuMapping = new SkuMapping(skuMappingJsonStr);
        } catch (final Throwable error) {
            Log.e("PayLib", "setDictionarySkuMapping failed on skuMappingJsonStr: ".concat(skuMappingJsonStr), error);
            ProductInfo.skuMapping = null;
        }
    }

    public abstract void queryProductDetails(final ProductsCallback productsCallback, final List productIds);
    public abstract boolean consumePurchases(final ArrayList details);
    public abstract String launchPurchaseFlow(final Activity activity, final PurchaseResultCallback purchaseResultCallback, final ProductInfo productInfo, final Receipt receipt);
    public abstract boolean acknowledgePurchase(final PurchaseListener purchaseListener, final Object details);
    public abstract void release();

    public static PaymentProvider getInstance() {
        return PaymentProvider.instance;
    }

    /**
     * Clears the shared mapping first so none from an earlier setup survives; the new provider
     * receives the mapping string itself.
     */
    public static void initialize(Context context, final String skuMappingJsonStr) {
        ProductInfo.skuMapping = null;
        if (PaymentProvider.instance != null) {
            PaymentProvider.instance.release();
            PaymentProvider.instance = null;
        }
        try {
            PaymentProvider.instance = new GoogleBillingManager(context, skuMappingJsonStr);
        } catch (final Throwable error) {}
    }

    /**
     * Unlike initialize, leaves the shared sku mapping as it was.
     */
    public static void initializeDefault(Context context) {
        if (PaymentProvider.instance != null) {
            PaymentProvider.instance.release();
            PaymentProvider.instance = null;
        }
        try {
            PaymentProvider.instance = new NoOpPaymentProvider(context);
        } catch (final Throwable error) {}
    }

    /**
     * The base implementation returns a fixed marker string; subclasses may override it.
     */
    public synchronized String getAccountUid() {
        return "NULL_ACCOUNT_UID";
    }

    public static SkuMapping getSkuMapping() {
        return ProductInfo.skuMapping;
    }

    /**
     * Does nothing when no provider exists or the string is null. If parsing fails the previous
     * config stays, because config is assigned only after the JSONObject is built. The
     * suffixesRegEx entry moves out of config into suffixRegex, so hasConfigKey and
     * resolveConfigValue no longer see it. The pattern is not compiled here, so an invalid one
     * only fails when stripSuffix runs.
     */
    public static void applyConfig(final String configJsonStr) {
        final PaymentProvider instance = PaymentProvider.instance;
        if (instance == null || configJsonStr == null) return;
        try {
            instance.config = new JSONObject(configJsonStr);
            if (instance.config.has("suffixesRegEx")) {
                instance.suffixRegex = instance.config.getString("suffixesRegEx");
                instance.config.remove("suffixesRegEx");
            }
        } catch (final Throwable e) {}
    }

    /**
     * Removes only the first match; with the default pattern "a.v1.v2" becomes "a.v2".
     */
    protected final String stripSuffix(final String skuKey) {
        if (suffixRegex != null) return skuKey.replaceFirst(suffixRegex, "");
        return skuKey;
    }

    /**
     * Appends the config value to the key rather than replacing it; example: config {"gold":"_eu"}
     * turns "gold" into "gold_eu". With no config, or no such key, the key comes back unchanged.
     */
    protected final String resolveConfigValue(final String key) {
        String value = key;
        if (config != null) {
            final String configValue = config.optString(key, null);
            if (configValue != null) {
                value = key + configValue;
            }
        }
        return value;
    }

    /**
     * False until applyConfig has stored a config.
     */
    public final boolean hasConfigKey(final String key) {
        return config != null && config.has(key);
    }
}
