package androidx.activity;

import com.obnomex.p4p.App;

import app.access.ProductGroup;

import java.util.List;

/**
 * The PDF groups the search filter offers: by default every group of the loaded catalog.
 */
public class p_2 {

    /**
     * Every group of the current app settings, with no filtering here.
     */
    public List<ProductGroup> f() {
        return App.getInstance().getState().getAppSettings().getGroups();
    }
}
