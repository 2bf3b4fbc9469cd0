package com.obnomex.p4p;

import app.access.IssueProduct;
import app.billing.PaymentProvider;
import app.billing.ProductInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * After a load: asks the store for the catalog's products and gives each product the store's
 * price as its label.
 */
final class ProductSyncThread extends Thread implements PaymentProvider.ProductsCallback {

    private final HashMap<String, IssueProduct> products = new HashMap<>();

    ProductSyncThread(Collection<IssueProduct> products) {
        for (IssueProduct product : products) {
            // Ids are lower-cased so the store's skus match whatever their case. Two products
            // differing only in case keep just the last one.
            this.products.put(product.getProductId().toLowerCase(), product);
        }
    }

    @Override
    public void run() {
        PaymentProvider provider = PaymentProvider.getInstance();
        if (provider != null && !products.isEmpty()) {
            // Nothing is asked when there is no provider or no product. The store is sent the
            // lower-cased ids.
            provider.queryProductDetails(this, new Vector<>(products.keySet()));
        }
    }

    @Override
    public void onProductsLoaded(ArrayList productInfos) {
        // A null list changes no label.
        if (productInfos == null) {
            return;
        }
        for (Object item : productInfos) {
            ProductInfo info = (ProductInfo) item;
            // Store skus are lower-cased the same way. Unknown skus and infos without price text
            // leave the label as it was.
            IssueProduct product = products.get(info.getSku().toLowerCase());
            if (product != null && info.getPriceText() != null) {
                product.setLabel(info.getPriceText());
            }
        }
    }
}
