/*
 * An OverlayBase built from two item lists, a title, and open and close callbacks, passing null
 * for the two base arguments between the lists and the title. Its package-private constructor
 * means only ui.overlay code creates it.
 */
package ui.overlay;

import android.content.Context;

import java.util.List;

import callback.OverlayCallback;
import item.OverlayItem;
import panel.OverlayBase;

public final class ToggleOverlay extends OverlayBase {
    ToggleOverlay(Context context, List<OverlayItem> primaryItems, List<OverlayItem> secondaryItems,
                  String title, OverlayCallback openCb, OverlayCallback closeCb) {
        super(context, primaryItems, secondaryItems, null, null, title, openCb, closeCb);
    }

    @Override
    public final void toggle() {
    }
}
