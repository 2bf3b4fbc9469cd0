// Stand-in for Google Play Billing, which no registry here serves: only what the app calls.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/** A product as the store offers it: its sku, type and price in micros of the currency. */
public final class SkuDetails {

    private final String sku;
    private final String type;
    private final long priceAmountMicros;
    private final String currency;

    SkuDetails(String sku, String type, long priceAmountMicros, String currency) {
        this.sku = sku;
        this.type = type;
        this.priceAmountMicros = priceAmountMicros;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return currency;
    }

    /** The price as the store shows it, such as "5,99 €". */
    public String getPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.GERMANY);
        format.setCurrency(Currency.getInstance(currency));
        return format.format(priceAmountMicros / 1000000.0);
    }

    public String getTitle() {
        // The sku stands as the title here; the store gives the product's name.
        return sku;
    }

    public String getDescription() {
        return "";
    }
}
