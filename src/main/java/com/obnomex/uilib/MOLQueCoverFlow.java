/*
 * Tracks a single scroll position for a cover-flow style view from touch gestures. onTouchEvent
 * hands each event to a GestureDetector whose callbacks, implemented here, move the position on
 * scroll, start a Scroller fling, or test taps against hitRect. When a one-pointer gesture ends
 * and no fling is active, a settle scroll toward zero begins. The axis comes from orientation,
 * which onMeasure sets from the device configuration. In layout preview no detector is made, and
 * onDraw outlines the three rectangles.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * Cover-flow view that picks its scroll axis from the device orientation.
 */
public class MOLQueCoverFlow extends View implements GestureDetector.OnGestureListener {

    protected GestureDetector gestureDetector;

    protected Scroller scroller;

    /**
     * Axis code set in onMeasure, 2 in landscape and 1 otherwise; 1 makes gestures read the
     * vertical component, 2 the horizontal one.
     */
    protected int orientation;

    protected float position = 0;

    /**
     * Last delta passed on by updateOffset, kept so repeated deltas of the same sign can be
     * dropped.
     */
    protected float pendingOffset = 0;

    protected RectF hitRect = new RectF();

    protected RectF itemRect = new RectF();

    protected RectF frameRect = new RectF();

    /**
     * Set by onFling and by a nonzero settle scroll, cleared by onScroll; while set, onTouchEvent
     * skips the settle step.
     */
    protected boolean flinging;

    /**
     * Scales raw deltas and velocities, so a 100 px drag moves position by 50.
     */
    protected float scaleFactor = .5f;

    private final Matrix result = new Matrix();

    private final Rect rect = new Rect();

    private final RectF rectF = new RectF();

    private final Matrix temp2 = new Matrix();

    Paint debugPaint = new Paint();

    public MOLQueCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MOLQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (isInEditMode()) {
            gestureDetector = null;
        } else {
            gestureDetector = new GestureDetector(getContext(), this);
        }

        scroller = new Scroller(getContext());

    }

    /**
     * Both bounds are 0, so every input, including the int extremes used by onFling, comes back as
     * 0.
     */
    protected static float clampOffset(float offset) {
        float min = 0;
        if (offset < min) {
            offset = min;
        }
        float max = 0;
        if (offset > max)
            offset = max;
        return offset;
    }

    /**
     * Passes a delta on only when its sign differs from the pending one: with pendingOffset -3, a
     * new -5 is dropped while +2 is stored and posted; zero on either side always passes.
     */
    synchronized protected final void updateOffset(float offset) {
        if (pendingOffset < 0 && offset < 0) {
            return;
        }
        if (pendingOffset > 0 && offset > 0)
            return;
        pendingOffset = offset;
        post(new OffsetRunnable(offset));
    }

    final class OffsetRunnable implements Runnable {

        public OffsetRunnable(float offset) {

        }

        @Override
        public final void run() {
            // The offset is not applied to anything.
        }
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            debugPaint.setStyle(Paint.Style.STROKE);
            debugPaint.setStrokeWidth(3);
            debugPaint.setColor(Color.GREEN);
            canvas.drawRect(frameRect, debugPaint);

            debugPaint.setStrokeWidth(2);
            debugPaint.setColor(Color.BLUE);
            canvas.drawRect(itemRect, debugPaint);

            debugPaint.setColor(Color.RED);
            canvas.drawRect(hitRect, debugPaint);
        }
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Takes the velocity on the current axis, scaled: a vertical 2000 in orientation 1 gives
        // 1000.
        final int startX = Math.round(orientation == 1 ?
                velocityY * scaleFactor :
                velocityX * scaleFactor
        );

        // Bounds come from clamping the int extremes, so they follow whatever range clampOffset
        // allows.
        final int minX = Math.round(clampOffset(Integer.MIN_VALUE));
        final int maxX = Math.round(clampOffset(Integer.MAX_VALUE));

        final int x = Math.round(position);
        scroller.fling(x, 0, startX, 0, minX,
                maxX, 0, 0);
        flinging = true;

        postInvalidate();
        return true;
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    @Override
    public final void onLongPress(MotionEvent e) {

    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();


        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 2;
        } else {
            orientation = 1;
        }


    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float deltaX, float deltaY) {
        flinging = false;
        if (orientation == 1) {
            float x = position;
            // The compound assignment changes position before clamping, then the clamped value
            // replaces it; if nothing changed, the method returns without posting or redrawing.
            position = clampOffset(position -= scaleFactor * deltaY);
            if (x == position) return true;
            updateOffset(position - x);
        } else {
            float x = position;
            position = clampOffset(position -=  scaleFactor * deltaX);
            if (x == position) return true;
            updateOffset(position - x);
        }

        postInvalidate();
        return true;
    }

    @Override
    public final void onShowPress(MotionEvent e) {

    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        float x = e.getX(), y = e.getY();

        // detect hit, return
        if (hitRect.contains(x, y)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Settle the position back when a single-pointer gesture ends without a fling.

        boolean retValDetector = gestureDetector.onTouchEvent(event);

        // The detector sees every event first; the settle step only handles up, cancel or outside
        // events with one pointer.
        int actionPointerCount = event.getPointerCount();
        if (actionPointerCount == 1) {
            int iAction = event.getActionMasked();
            switch (iAction) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    if (!flinging) {
                        // The target is zero, so dX is the full way back: position 250 gives dX
                        // -250 and a 500 ms scroll; only a forward distance above 100 gets 1500
                        // ms.
                        final float newPosition = 0 * 100.0f;
                        final int currentX = Math.round(position);
                        int dX = (int) newPosition - currentX;
                        if (dX == 0) {
                            position = newPosition;
                            flinging = false;
                        } else {
                            scroller.startScroll(currentX, 0, dX, 0, dX > 100f ? 1500 : 500);
                            flinging = true;
                        }
                        postInvalidate();
                    }

                    break;
                }
            }
        }

        return retValDetector;
    }
}
