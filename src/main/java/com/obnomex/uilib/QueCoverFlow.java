/*
 * Tracks a single scroll position for a cover-flow style view from touch gestures, with the axis
 * chosen from the view's own measured shape. onTouchEvent passes each event to a GestureDetector
 * whose callbacks here move the position on scroll, start a Scroller fling, or test taps against
 * hitRect. A one-pointer gesture that ends while no fling is active starts a settle scroll toward
 * zero. When the view is wider than tall, both axes feed the movement. In layout preview no
 * detector is made, and onDraw outlines the rectangles.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * Cover-flow view that picks its scroll axis from the view's aspect ratio.
 */
public class QueCoverFlow extends View implements GestureDetector.OnGestureListener {

    protected GestureDetector gestureDetector;

    protected Scroller scroller;

    /**
     * 1 when the view is at least as tall as wide, 2 when wider; a square 300 by 300 view gets 1.
     */
    protected int orientation;

    /**
     * Measured width from the latest onMeasure.
     */
    protected int viewWidth;

    protected float position = 0;

    protected float pendingOffset = 0;

    protected RectF hitRect = new RectF();

    protected RectF itemRect = new RectF();

    protected RectF frameRect = new RectF();

    /**
     * Set by onFling and by a nonzero settle scroll, cleared by onScroll; while set, the settle
     * step in onTouchEvent is skipped.
     */
    protected boolean flinging;

    protected float scaleFactor = .5f;

    public QueCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (isInEditMode()) {
            gestureDetector = null;
        } else {
            gestureDetector = new GestureDetector(getContext(), this);
        }

        scroller = new Scroller(getContext());

    }

    /**
     * Both bounds are 0, so every offset, including the int extremes from onFling, returns 0.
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
     * Only a delta whose sign differs from the pending one passes: with pendingOffset 4, a new 1
     * is dropped and -2 is stored and posted.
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
            // The paint is created on each preview draw, since the class keeps no paint field.
            Paint debugPaint = new Paint();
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
        // In orientation 2 both components count: vY 400 and vX 1200 give (400 - 1200) * 0.5 / 2 =
        // -200, and a leftward or downward fling both give a positive value.
        final int startX = Math.round(orientation == 1 ?
                velocityY * scaleFactor :
                (velocityY - velocityX)  * scaleFactor / 2
        );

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

        // Stored in the field so the width from the latest measure stays available outside this
        // method.
        viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();


        if (viewWidth > viewHeight) {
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
            position = clampOffset(position -= scaleFactor * deltaY);
            if (x == position) return true;
            updateOffset(position - x);
        } else {
            float x = position;
            // Drags on both axes count here: deltaX 10 and deltaY 4 add (10 - 4) * 0.5 / 2 = 1.5
            // before clamping, added rather than subtracted as in the vertical branch.
            position = clampOffset(position += (deltaX - deltaY) * scaleFactor / 2);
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

        // The detector sees every event first; only up, cancel or outside events with one pointer
        // reach the settle step.
        int actionPointerCount = event.getPointerCount();
        if (actionPointerCount == 1) {
            int iAction = event.getActionMasked();
            switch (iAction) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    if (!flinging) {
                        // The target is zero, so dX is the whole way back: position 80 gives dX
                        // -80 and a 500 ms scroll.
                        final float newPosition = 0 * 100.0f;
                        final int currentX = Math.round(position);
                        int dX = (int) newPosition - currentX;
                        // Already at the target, so position snaps exactly and no empty scroll is
                        // started.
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
