/*
 * Forwards touches that fall outside a dialog's content view to the dialog itself, and lets
 * touches inside pass through by returning false. The content bounds are shifted by the left and
 * top of the rect given at construction. On platforms below API 28, the forwarded copy is
 * rewritten as a down event placed beyond the window touch slop.
 */
package dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class OutsideTouchListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect rect) {
        this.dialog = dialog;
        left = rect.left;
        top = rect.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        View content = view.findViewById(16908290);
        int contentLeft = content.getLeft() + left;
        int contentRight = content.getWidth() + contentLeft;
        int contentTop = top + content.getTop();
        // Example: a content left of 0, a rect left of 24 and a width of 300 give a horizontal
        // range of 24 to 324 for this hit test.
        if (!new RectF((float) contentLeft, (float) contentTop, (float) contentRight, (float) (content.getHeight() + contentTop)).contains(motionEvent.getX(), motionEvent.getY())) {
            MotionEvent outsideEvent = MotionEvent.obtain(motionEvent);
            if (motionEvent.getAction() == 1) {
                outsideEvent.setAction(4);
            }
            if (Build.VERSION.SDK_INT < 28) {
                // Older platforms: deliver a down event just outside the window bounds
                outsideEvent.setAction(0);
                outsideEvent.setLocation((float) ((-touchSlop) - 1), (float) ((-touchSlop) - 1));
            }
            view.performClick();
            return dialog.onTouchEvent(outsideEvent);
        }
        return false;
    }
}
