/*
 * Parses a JSON object into two maps: one from each key to its lowercased value, and the reverse.
 * ProductInfo uses them to turn a sku into its lowercase key and back.
 */
package app.billing;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuMapping {
    protected HashMap<String, String> lowercaseByKey;
    protected HashMap<String, String> keyByLowercase;

    public SkuMapping(final String json) throws JSONException {
        lowercaseByKey = new HashMap<>();
        keyByLowercase = new HashMap<>();
        // Throws JSONException on text that is not a JSON object, which setSkuMapping catches.
        final JSONObject jsonObject = new JSONObject(json);
        final Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String next = keys.next();
            final String lowerCase = jsonObject.getString(next).toLowerCase();
            lowercaseByKey.put(next, lowerCase);
            // When two keys share a lowercased value, the reverse map keeps whichever key is
            // visited last.
            keyByLowercase.put(lowerCase, next);
        }
    }

    /**
     * Unmapped input is lowercased instead, so originalSku must not be null in that case; example:
     * unmapped "Promo" gives "promo".
     */
    public final String getLowercaseSku(final String originalSku) {
        final String lc = lowercaseByKey.get(originalSku);
        if (lc == null) return originalSku.toLowerCase();
        return lc;
    }

    /**
     * Reverse lookup; an unknown value comes back unchanged.
     */
    public final String getOriginalSku(final String sku) {
        final String original = keyByLowercase.get(sku);
        if (original == null) return sku;
        return original;
    }
}
