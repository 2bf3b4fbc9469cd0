/*
 * Returns the product groups held in the app state's settings, read again from the App singleton
 * on every call.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.App;

import app.access.ProductGroup;

import java.util.List;

/**
 * The PDF groups the search filter offers: by default every group of the loaded catalog.
 */
public class PdfGroupSource {

    public List<ProductGroup> getGroups() {
        return App.getInstance().getState().getAppSettings().getGroups();
    }
}
