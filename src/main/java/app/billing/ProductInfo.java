/*
 * Holds one store product's display texts, price and sku, passed between the billing providers and
 * their callbacks. Two sku forms are kept: sku as given, and skuKey, the lowercase form taken from
 * the static skuMapping that PaymentProvider sets and clears. Each getter fills in the missing
 * form lazily from the mapping when one exists. setSelected flips the integer selectionState only
 * between 1 and 2.
 */
package app.billing;

import com.android.billingclient.api.SkuDetails;

public final class ProductInfo {
    /**
     * Shared by every instance; null means no mapping, and the sku getters then skip the mapping
     * lookup.
     */
    static SkuMapping skuMapping;

    protected Object details;
    protected String title;
    protected String subtitle;
    protected String description;
    protected String priceText;
    protected String currency;
    protected double priceAmount;
    protected String sku;
    protected String skuKey;
    protected int selectionState;
    protected String purchaseToken;

    public ProductInfo(final String sku, final int selectionState) {
        // Shown as the currency until setPrice runs.
        this.currency = "--";
        this.sku = sku;
        this.selectionState = selectionState;
    }

    public final Object getDetails() {
        return details;
    }

    public final String getTitle() {
        return title;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getDescription() {
        return description;
    }

    public final String getPriceText() {
        return priceText;
    }

    public final String getCurrency() {
        return currency;
    }

    public final double getPriceAmount() {
        return priceAmount;
    }

    public final int getSelectionState() {
        return selectionState;
    }

    public final String getSku() {
        if (sku == null) {
            // Resolves and stores the original sku, but this call still answers with the sku key
            if (skuMapping != null) sku = skuMapping.getOriginalSku(skuKey);
            return skuKey;
        }
        return sku;
    }

    /**
     * Caches the mapped key only when a mapping exists. Without one it returns sku uncached, so a
     * mapping set later still applies. Example: mapping {"Gold":"GOLD_V1"} turns sku "Gold" into
     * "gold_v1".
     */
    public final String getSkuKey() {
        if (skuKey == null) {
            if (skuMapping != null) return skuKey = skuMapping.getLowercaseSku(sku);
            return sku;
        }
        return skuKey;
    }

    /**
     * Stores the billing library's SkuDetails, which getDetails hands back as a plain Object.
     */
    public final void setDetails(final SkuDetails details) {
        this.details = details;
    }

    public final void setPurchaseToken(final String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public final void setTitle(final String title) {
        this.title = title;
    }

    public final void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
    }

    public final void setDescription(final String description) {
        this.description = description;
    }

    /**
     * All three price fields change together so the currency and the price text stay consistent.
     */
    public final void setPrice(final String currency, final String priceText, final double priceAmount) {
        this.currency = currency;
        this.priceText = priceText;
        this.priceAmount = priceAmount;
    }

    /**
     * Only states 1 and 2 toggle; any other value, such as 0, is left as is. Example: state 2 with
     * selected true becomes 1.
     */
    public final void setSelected(final boolean selected) {
        if (selected) {
            if (selectionState == 2) selectionState = 1;
        } else {
            if (selectionState == 1) selectionState = 2;
        }
    }
}
