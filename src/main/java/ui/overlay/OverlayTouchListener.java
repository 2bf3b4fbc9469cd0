/*
 * Forwards every touch on a view to OverlayController.handleTouch along with its controller, and
 * returns false so the event is not marked as consumed.
 */
package ui.overlay;

import android.view.MotionEvent;
import android.view.View;

public final class OverlayTouchListener implements View.OnTouchListener {
    public final OverlayController controller;

    public OverlayTouchListener(OverlayController ctrl) {
        controller = ctrl;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent evt) {
        OverlayController.handleTouch(controller, v, evt);
        return false;
    }
}
