/*
 * A drawer layout that remembers whether a child has blocked touch interception. For events with
 * more than one pointer, it lifts that block while the drawer dispatches the event, then puts it
 * back.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class FixedDrawerLayout extends DrawerLayout {
    /**
     * Mirrors the last value passed to requestDisallowInterceptTouchEvent; starts unblocked.
     */
    private boolean disallowIntercept = false;

    public FixedDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // For multi-touch gestures, temporarily lifts a child's intercept block so the drawer sees the event.
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if(event.getPointerCount() > 1 && disallowIntercept) {
            // Going through the override also clears the field during this dispatch.
            requestDisallowInterceptTouchEvent(false);

            boolean handled = super.dispatchTouchEvent(event);

            // Restores the block so it still holds for later single-pointer events.
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public final void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Records the request before delegating so dispatchTouchEvent can check it.
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
