/*
 * Models one purchasable product of a publication. From its subscription period and product id it
 * derives an integer type, an enabled flag and a display message filled from AppConfig.appSettings
 * format strings. Instances come from the public constructor, from fromJson, which yields a
 * disabled single-issue product, or from fromJsonWithSubscription, which reads the period from
 * JSON and runs the same classification switch as the constructor. As a DataCache.Storable, write
 * emits a version marker of 1 and then the fields, and readFrom must consume them in exactly that
 * order.
 */
package app.access;

import com.obnomex.p4p.AppConfig;

import enums.ProductTypes;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public  class IssueProduct implements DataCache.Storable {
    protected Issue subscriptionInfo;
    protected ProductGroup subscription;
    protected boolean enabled = false;
    protected String productId;
    protected int subscriptionPeriod;
    protected String sapId = "";
    protected int available;
    /**
     * Integer code picked by the period switch; write stores it through ProductTypes.ordinalOf and
     * readFrom maps the stored index back through StringUtils._values().
     */
    protected int type;
    public static final int DEFAULT_TYPE = 0;
    /**
     * Stays null wherever no branch sets it, for example when type 10 is picked, which write
     * covers with a sentinel.
     */
    protected String message;
    protected String label = "--";

    static {
        new SimpleDateFormat("dd-MM-yyyy");
    }

    /**
     * Replaces every y, M and d letter of AppConfig.datePattern with a digit class and leaves
     * other characters as regex syntax, so a pattern dd-MM-yyyy would become
     * [0-9][0-9]-[0-9][0-9]-[0-9][0-9][0-9][0-9]; String.matches needs the whole id to fit it.
     */
    private final static String dateRegex = AppConfig.datePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");

    /**
     * Each CharSequence argument is converted with toString, so a null argument throws
     * NullPointerException.
     */
    public final static class ProductStrings {
        public final String name, title, description, price, currency, period, sapId;

        public ProductStrings(CharSequence name, CharSequence title, CharSequence description, CharSequence price, CharSequence currency, CharSequence period, CharSequence sapId) {
            this.name = name.toString();
            this.title = title.toString();
            this.description = description.toString();
            this.price = price.toString();
            this.currency = currency.toString();
            this.period = period.toString();
            this.sapId = sapId.toString();
        }
    }

    /**
     * Fixes available at 1 and classifies by months; a null id throws NullPointerException in the
     * period-1 and default cases, which are the ones that inspect it.
     */
    public IssueProduct(ProductGroup product, String id, int months) {
        subscription = product;
        productId = id;
        subscriptionPeriod = months;
        available = 1;

        // Periods 1, 30, 60, 90, 180 and 365 map to types 2 and 4 to 8; for example months 90
        // gives type 6 with the period format filled with 3.
        switch (months) {
            case 1: {
                // Single issue
                type = 2;
                // Enabled only when the id does not wholly match the date pattern, so an id laid
                // out exactly like the pattern is disabled.
                enabled = !id.matches(dateRegex);
                message = AppConfig.appSettings.name;
                break;
            }
            case 30: {
                type = 4;
                message = String.format(AppConfig.appSettings.currency, 1);
                enabled = true;
                break;
            }
            case 60: {
                type = 5;
                message = String.format(AppConfig.appSettings.period, 2);
                enabled = true;
                break;
            }
            case 90: {
                type = 6;
                message = String.format(AppConfig.appSettings.period, 3);
                enabled = true;
                break;
            }
            case 180: {
                type = 7;
                message = String.format(AppConfig.appSettings.period, 6);
                enabled = true;
                break;
            }
            case 365: {
                type = 8;
                message = String.format(AppConfig.appSettings.sapId, 1);
                enabled = true;
                break;
            }
            default: {
                // The day count comes from the group's printAbo: exactly 1 gives type 1 with the
                // title format, 0 or less gives type 10 with no message, and 5 gives type 1 with
                // the description format filled with 5.
                if (id.startsWith("probeAbo.")) {
                    //demo access
                    int amount = product.printAbo.getProbeAboDays();
                    if (amount == 1) {
                        type = 1;
                        message = String.format(AppConfig.appSettings.title, 1);
                    } else if (amount <= 0) {
                        type = 10;
                    } else {
                        type = 1;
                        message = String.format(AppConfig.appSettings.description, amount);
                    }
                    enabled = true;
                } else {
                    boolean isCustomProduct = productId != null && productId.startsWith(AppConfig.instance.apiUrl);
                    if (isCustomProduct) {
                        type = 2;
                        enabled = false;
                    } else if (subscriptionPeriod > 0) {
                        type = 9;
                        message = String.format(AppConfig.appSettings.price, subscriptionPeriod);
                    } else {
                        type = 10;
                    }
                }
                enabled = true;
                break;
            }
        }
    }

    /**
     * Fixes period 1, type 2 and disabled with no date check, and attaches to the publication's
     * parent group when one exists, climbing one level only. getInt and getString throw
     * JSONException if available or productId is missing or mistyped, while sapId is optional.
     */
    public static IssueProduct fromJson(JSONObject jsonObject, Issue subscriptionInfo2) throws JSONException {
        IssueProduct app = new IssueProduct();
        ProductGroup product = subscriptionInfo2.getPublication();
        if (product.parent != null) {
            product = product.parent;
        }
        app.subscription = product;
        app.subscriptionInfo = subscriptionInfo2;

        app.available = jsonObject.getInt("available");
        app.subscriptionPeriod = 1;
        app.type = 2;
        app.enabled = false;
        app.message = AppConfig.appSettings.name;
        app.productId = jsonObject.getString("productId");
        app.sapId = jsonObject.optString("sapId", "");

        return app;
    }

    /**
     * Treats available, subscriptionPeriod and productId as required keys and sapId as optional,
     * then classifies by period like the constructor, taking probe day counts from prod.
     */
    public static IssueProduct fromJsonWithSubscription(JSONObject purchaseInfo, ProductGroup prod) throws JSONException {
        IssueProduct product = new IssueProduct();
        product.subscription = prod;
        product.available = purchaseInfo.getInt("available");
        product.subscriptionPeriod = purchaseInfo.getInt("subscriptionPeriod");
        product.productId = purchaseInfo.getString("productId");
        product.sapId = purchaseInfo.optString("sapId", "");
        // Duplicates the constructor's mapping; a change to one needs the same change in the other
        // so both yield equal types and messages.
        switch (product.subscriptionPeriod) {
            case 1: {
                // Single issue
                product.type = 2;
                product.enabled = !product.productId.matches(dateRegex);
                product.message = AppConfig.appSettings.name;
                break;
            }
            case 30: {
                product.type = 4;
                product.message = String.format(AppConfig.appSettings.currency, 1);
                product.enabled = true;
                break;
            }
            case 60: {
                product.type = 5;
                product.message = String.format(AppConfig.appSettings.period, 2);
                product.enabled = true;
                break;
            }
            case 90: {
                product.type = 6;
                product.message = String.format(AppConfig.appSettings.period, 3);
                product.enabled = true;
                break;
            }
            case 180: {
                product.type = 7;
                product.message = String.format(AppConfig.appSettings.period, 6);
                product.enabled = true;
                break;
            }
            case 365: {
                product.type = 8;
                product.message = String.format(AppConfig.appSettings.sapId, 1);
                product.enabled = true;
                break;
            }
            default: {
                if (product.productId.startsWith("probeAbo.")) {
                    //demo access
                    int amount = product.subscription.printAbo.getProbeAboDays();
                    if (amount == 1) {
                        product.type = 1;
                        product.message = String.format(AppConfig.appSettings.title, 1);
                    } else if (amount <= 0) {
                        //no more demo access
                        product.type = 10;
                    } else {
                        //limited amount of free products
                        product.type = 1;
                        product.message = String.format(AppConfig.appSettings.description, amount);
                    }

                    product.enabled = true;
                } else {
                    boolean isCustomProduct = product.productId != null && product.productId.startsWith(AppConfig.instance.apiUrl);
                    if (isCustomProduct) {
                        product.type = 2;
                        product.enabled = false;
                    } else if (product.subscriptionPeriod > 0) {
                        product.type = 9;
                        product.message = String.format(AppConfig.appSettings.price, product.subscriptionPeriod);
                    } else {
                        product.type = 10;
                    }
                }
                product.enabled = true;
                break;
            }

        }
        return product;
    }

    public static Vector toVector(IssueProduct subscription) {
        Vector purchases = new Vector();
        purchases.add(subscription.productId);
        return purchases;
    }

    /**
     * Keeps list order; every element must be an IssueProduct or the cast throws
     * ClassCastException, and an empty list gives an empty Vector.
     */
    public static Vector toProductIds(ArrayList subscriptions) {
        Vector purchases = new Vector();
        for (int i = 0; i < subscriptions.size(); i++) {
            purchases.add(((IssueProduct) subscriptions.get(i)).productId);
        }
        return purchases;
    }

    private IssueProduct() {
    }

    /**
     * Sets only the group and issue; while productId is null, write throws NullPointerException
     * from writeUTF.
     */
    IssueProduct(ProductGroup product, Issue subscription) {
        this.subscription = product;
        subscriptionInfo = subscription;
    }

    /**
     * Record layout: marker 1, type ordinal, period, available, enabled, then productId, sapId,
     * message and label as modified UTF-8; productId, sapId and label must be non-null for
     * writeUTF.
     */
    @Override
    public final void write(DataOutputStream dataOutput) throws IOException {
        dataOutput.writeInt(1);
        dataOutput.writeInt(ProductTypes.ordinalOf(type));
        dataOutput.writeInt(subscriptionPeriod);
        dataOutput.writeInt(available);
        dataOutput.writeBoolean(enabled);
        dataOutput.writeUTF(productId);
        dataOutput.writeUTF(sapId);
        // A null message is stored as the sentinel text and readFrom turns it back into null, so a
        // real message equal to that text also reads back as null.
        dataOutput.writeUTF(message == null ? "nUlL" : message);
        dataOutput.writeUTF(label);
    }

    public final String getMessage() {
        return message;
    }

    public final ProductGroup getSubscription() {
        return subscription;
    }

    public final String getLabel() {
        return label;
    }

    public final String getProductId() {
        return productId;
    }

    public final int getSubscriptionPeriod() {
        return subscriptionPeriod;
    }


    public final int getType() {
        return type;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * The stream must be a DataInputStream, or the cast throws ClassCastException.
     */
    public final void readFrom(DataInput dataInput) throws IOException {
        DataInputStream input = (DataInputStream) dataInput;
        if (input.readInt() == 1) {
            // An ordinal outside the _values() array throws ArrayIndexOutOfBoundsException.
            type = StringUtils._values()[input.readInt()];
            subscriptionPeriod = input.readInt();
            available = input.readInt();
            enabled = input.readBoolean();
            productId = input.readUTF();
            sapId = input.readUTF();
            message = input.readUTF();
            if (message.equals("nUlL")) {
                message = null;
            }
            label = input.readUTF();
            return;
        }
        // Only the marker has been consumed here, so a rejected record leaves every field
        // unchanged.
        throw DataCache.oldVersionException;
    }

    public final void setLabel(String value) {
        label = value;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
