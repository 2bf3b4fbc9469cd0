/*
 * Keeps an expanded flag and a component id hint for a view. saveState and restoreState carry them
 * through a Bundle under the keys expanded and expandedComponentIdHint, so the two round-trip.
 * When restored as expanded, it also passes the view to its CoordinatorLayout parent.
 */
package app.sheet;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandedStateHelper {
    private final View view;
    private boolean expanded = false;
    private int componentIdHint = 0;

    public ExpandedStateHelper(final ExpandableView sheet) {
        // The sheet must be a View; any other ExpandableView implementation fails this cast.
        this.view = (View) sheet;
    }

    public final int getComponentIdHint() {
        return this.componentIdHint;
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    public final void restoreState(final Bundle bundle) {
        // Missing keys default to collapsed and 0; the bundle must be non-null.
        this.expanded = bundle.getBoolean("expanded", false);
        this.componentIdHint = bundle.getInt("expandedComponentIdHint", 0);
        // The parent call runs only when restored as expanded and attached under a
        // CoordinatorLayout; otherwise only the fields change.
        if (this.expanded) {
            final ViewParent parent = this.view.getParent();
            if (parent instanceof CoordinatorLayout) {
                ((CoordinatorLayout) parent).r(this.view);
            }
        }
    }

    public final Bundle saveState() {
        // Returns a fresh Bundle each time, holding just these two values.
        final Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", this.expanded);
        bundle.putInt("expandedComponentIdHint", this.componentIdHint);
        return bundle;
    }
}
