package app.access;

import app.billing.ProductInfo;

import com.android.billingclient.api.Purchase;
import com.obnomex.p4p.App;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * A store purchase on its way into the PurchaseStore: what was bought (a catalog product and its
 * issue, type 1, or a product-list offer named by its id, type 2) and the store's proof of it
 * (order id, purchase token, signed receipt data). It stays pending until it is consumed.
 */
public final class Receipt {

    private IssueProduct product;
    private Issue issue;
    /**
     * Type 1 is a catalog product; parse sets 2 for an offer named by the payload. issueId stays
     * -1 unless a type 2 receipt parses it from the payload.
     */
    private int type = 1;
    private int issueId = -1;
    private String sku;
    private String orderId;
    private String purchaseToken;
    private String payload;
    private String receiptData;
    private String signature;
    private String currency;
    private double price;
    /**
     * Defaults to the time the receipt is made; parse, setPurchase and read replace it with the
     * store's purchase time.
     */
    private Date date = new Date();
    /**
     * Stays true here; write and read carry it through storage.
     */
    private boolean pending = true;

    public Receipt(IssueProduct product, Issue issue, String receiptData, String signature) {
        this.product = product;
        this.issue = issue;
        // The sku is taken from the product id so matches() can compare receipts. Without a
        // product it stays null, and such a receipt matches nothing.
        this.sku = product == null ? null : product.getProductId();
        this.receiptData = receiptData;
        this.signature = signature;
    }

    public Receipt(IssueProduct product, Issue issue, ProductInfo info) {
        // When info is given, its sku replaces the product id the first constructor took.
        this(product, issue, null, null);
        if (info != null) {
            this.sku = info.getSku();
            this.currency = info.getCurrency();
            this.price = info.getPriceAmount();
        }
    }

    private Receipt() {
    }

    private static IssueProduct catalogProduct(String sku) {
        try {
            // A lookup that throws counts as an unknown product, so the receipt is kept without a
            // product instead of failing.
            return App.getInstance().getState().getAppSettings().getProduct(sku);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A purchase the store reported, or null when it names no product. */
    public static Receipt fromPurchase(String orderId, String token, String sku, String payload) {
        if (sku == null) {
            return null;
        }
        Receipt receipt = new Receipt();
        receipt.sku = sku;
        receipt.orderId = orderId;
        receipt.purchaseToken = token;
        receipt.payload = payload;
        receipt.product = catalogProduct(sku);
        if (receipt.product != null) {
            // The issue is only looked up for a known product; otherwise it stays null.
            receipt.issue = receipt.product.getSubscription().documentMatchingFilename(receipt.product);
        }
        return receipt;
    }

    /**
     * A store receipt from its signed JSON data (productId, purchaseTime, developerPayload): a
     * catalog product, or else an offer whose id the payload names. Null when it can't be read.
     */
    public static Receipt parse(String token, String data, String signature, String orderId) {
        try {
            JSONObject json = new JSONObject(data);
            // getString throws when productId is missing, and that ends in the catch, which
            // returns null. A missing developerPayload gives a null payload.
            Receipt receipt = fromPurchase(orderId, token, json.getString("productId"), json.optString("developerPayload", null));
            receipt.receiptData = data;
            receipt.signature = signature;
            // The purchase time is in milliseconds since the epoch. Without it the creation time
            // stays.
            if (json.has("purchaseTime")) {
                receipt.date = new Date(json.getLong("purchaseTime"));
            }
            // An unknown product with a payload is read as an offer. The payload must be an
            // integer, or the whole receipt is null.
            if (receipt.product == null && receipt.payload != null) {
                receipt.type = 2;
                receipt.issueId = Integer.parseInt(receipt.payload);
            }
            return receipt;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes only the store's proof and time; sku, product, issue and price stay as they were.
     */
    public void setPurchase(Purchase purchase) {
        orderId = purchase.getOrderId();
        purchaseToken = purchase.getPurchaseToken();
        receiptData = purchase.getOriginalJson();
        signature = purchase.getSignature();
        payload = purchase.getDeveloperPayload();
        date = new Date(purchase.getPurchaseTime());
    }

    public void copyPurchaseFrom(Receipt other) {
        orderId = other.orderId;
        purchaseToken = other.purchaseToken;
        receiptData = other.receiptData;
        signature = other.signature;
        payload = other.payload;
        date = other.date;
    }

    /** The same product bought by the same order. */
    public boolean matches(Receipt other) {
        // Skus are compared ignoring case. Order ids are compared only when both are known, so a
        // receipt without one matches any order of the same sku.
        return other != null && sku != null && sku.equalsIgnoreCase(other.sku)
                && (orderId == null || other.orderId == null || orderId.equals(other.orderId));
    }

    /** A single issue is consumed in the store once recorded; a subscription is not. */
    public boolean isConsumable() {
        // A period of 0 or 1 counts as a single issue. A receipt with no known product is also
        // consumable.
        return product == null || product.getSubscriptionPeriod() <= 1;
    }

    public boolean isPending() {
        return pending;
    }

    public int getType() {
        return type;
    }

    public int getIssueId() {
        return issueId;
    }

    public String getSku() {
        return sku;
    }

    public String getProductId() {
        return sku;
    }

    public String getOriginalProductId() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getGpToken() {
        return purchaseToken;
    }

    public String getPayload() {
        return payload;
    }

    public String getReceiptData() {
        return receiptData;
    }

    public String getSignature() {
        return signature;
    }

    public String getCurrency() {
        return currency;
    }

    public double getPrice() {
        return price;
    }

    public Date getDate() {
        return date;
    }

    public IssueProduct getProduct() {
        return product;
    }

    public IssueProduct getIssueProduct() {
        return product;
    }

    public Issue getIssue() {
        return issue;
    }

    public ProductGroup getGroup() {
        return product == null ? null : product.getSubscription();
    }

    void write(DataOutputStream out) throws IOException {
        // writeUTF takes at most 65535 encoded bytes per string and throws beyond that. Nulls are
        // written as "", so they come back as empty strings. Payload, type, issue id, currency,
        // price and issue are not stored.
        out.writeUTF(sku == null ? "" : sku);
        out.writeUTF(orderId == null ? "" : orderId);
        out.writeUTF(purchaseToken == null ? "" : purchaseToken);
        out.writeUTF(receiptData == null ? "" : receiptData);
        out.writeUTF(signature == null ? "" : signature);
        out.writeLong(date.getTime());
        out.writeBoolean(pending);
    }

    /**
     * Fields must be read in exactly the order write wrote them.
     */
    static Receipt read(DataInputStream in) throws IOException {
        Receipt receipt = new Receipt();
        receipt.sku = in.readUTF();
        receipt.orderId = in.readUTF();
        receipt.purchaseToken = in.readUTF();
        receipt.receiptData = in.readUTF();
        receipt.signature = in.readUTF();
        receipt.date = new Date(in.readLong());
        receipt.pending = in.readBoolean();
        // The product is looked up again from the stored sku. The issue is not restored, and type
        // and issue id keep their defaults.
        receipt.product = catalogProduct(receipt.sku);
        return receipt;
    }
}
