// Stand-in for Google Play Billing's Purchase, which no registry here serves: the members the
// app calls, filled from the purchase's JSON as the store sends it.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload", "");
    }

    /** 1 purchased, 2 pending. */
    public int getPurchaseState() {
        return json.optInt("purchaseState", 0) == 4 ? 2 : 1;
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", true);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray array = json.optJSONArray("productIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                skus.add(array.optString(i));
            }
        } else if (json.has("productId")) {
            skus.add(json.optString("productId"));
        }
        return skus;
    }
}
