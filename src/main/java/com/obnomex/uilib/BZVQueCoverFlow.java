/*
 * A touch-driven view that computes layout rectangles for a cover-flow style display and tracks a
 * scroll offset from gestures. onMeasure records the size and picks layoutMode by orientation.
 * onLayout turns that into bounds, a full-size bottomRect and a scaled middleRect, then sizes and
 * centers a FrameLayout container. Every touch passes through a GestureDetector whose onScroll and
 * onFling callbacks move scrollOffset and drive the Scroller, and a single-pointer release that is
 * not flinging starts a scroll to offset 0. onDraw outlines the rectangles only in the layout
 * editor.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import enums.ProductTypes;

public class BZVQueCoverFlow extends View implements GestureDetector.OnGestureListener {
	/**
	 * 2 when the view is wider than tall, else 1; onLayout maps it through ProductTypes.ordinal to
	 * choose a case, and any other result throws.
	 */
	protected int layoutMode;
	protected int itemWidth;
	protected int itemHeight;
	protected int measureSpecWidth;
	protected int viewWidth;
	protected int viewHeight;
	protected float scrollOffset = 0;
	protected RectF bounds;
	protected RectF middleRect;
	protected RectF bottomRect;
	/**
	 * Fraction of the width cut from the right of bounds in cases 0 and 2; rightMarginRatio plays
	 * that role in case 1.
	 */
	protected float leftMarginRatio = 0.005f;
	protected float rightMarginRatio = 0.005f;
	protected float scrollDelta;
	protected float centerWidthRatio = 1f;
	protected float centerHeightRatio = 1f;
	protected float sideWidthRatio = 1f;
	protected float sideHeightRatio = 1f;
	protected float sideScale = 0.7f;
	protected float sideScaleAlt = 0.7f;
	protected float flingFactor = 0.5f;
	protected GestureDetector gestureDetector;
	protected Scroller scroller;
	/**
	 * Set when a fling or settling scroll starts and cleared by onScroll; a release while it is
	 * set starts no new settle.
	 */
	protected boolean isFlinging;
	protected FrameLayout container;

	public BZVQueCoverFlow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BZVQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		new RectF();
		new Rect();
		new Paint();

		scrollOffset = 0;
		scrollDelta = 0f;
		bottomRect = new RectF();
		middleRect = new RectF();
		bounds = new RectF();

		this.gestureDetector = new GestureDetector(getContext(), this);

		scroller = new Scroller(getContext());
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// The rectangles and container are rebuilt only on a changed frame or the first layout,
		// using viewWidth and viewHeight from the latest onMeasure.
		if (changed || container == null) {
			container = new FrameLayout(getContext());

			int mode = ProductTypes.ordinal(layoutMode);
			switch(mode) {
				case 0: {
					RectF bounds = this.bounds;
					bounds.left = 0f * viewWidth;
					bounds.right = (1.0f - leftMarginRatio) * viewWidth;
					bounds.top = 0f * viewHeight;
					bounds.bottom = 1.0f * viewHeight;

					itemWidth = Math.round(bounds.width() * centerWidthRatio);
					itemHeight = Math.round(bounds.height() * centerHeightRatio);

					bottomRect.set(0f, 0f, itemWidth, itemHeight);
					middleRect.set(0f, 0f, itemWidth, itemHeight);

					// middleRect starts at the origin, so scaling every edge shrinks it about its
					// top-left corner.
					middleRect.left *= sideScale;
					middleRect.top *= sideScale;
					middleRect.right *= sideScale;
					middleRect.bottom *= sideScale;

					// Example for 1000x600 with margin 0.005, ratios 1 and scale 0.7: bounds
					// 995x600, bottomRect 995x600 at (0,0), middleRect 696.5x420 at left 298.5 and
					// top (600-420)*0.3 = 54.
					bottomRect.offsetTo(bounds.left, bounds.bottom - bottomRect.height());
					middleRect.offsetTo(bounds.right - middleRect.width(), bounds.top + (bottomRect.height() - middleRect.height()) * 0.3f);
					break;
				}

				case 1: {
					RectF bounds = this.bounds;
					bounds.left = 0f * viewWidth;
					bounds.right = (1.0f - rightMarginRatio) * viewWidth;
					bounds.top = 0f * viewHeight;
					bounds.bottom = 1.0f * viewHeight;

					itemWidth = Math.round(bounds.width() * sideWidthRatio);
					itemHeight = Math.round(bounds.height() * sideHeightRatio);

					bottomRect.set(0f, 0f, itemWidth, itemHeight);
					middleRect.set(0f, 0f, itemWidth, itemHeight);

					middleRect.left *= sideScaleAlt;
					middleRect.top *= sideScaleAlt;
					middleRect.right *= sideScaleAlt;
					middleRect.bottom *= sideScaleAlt;

					bottomRect.offsetTo(bounds.left, bounds.bottom - bottomRect.height());
					middleRect.offsetTo(bounds.right - middleRect.width(), bounds.top + (bottomRect.height() - middleRect.height()) * 0.3f);
					break;
				}

				case 2: {
					RectF bounds = this.bounds;
					bounds.left = 0f * viewWidth;
					bounds.right = (1.0f - leftMarginRatio) * viewWidth;
					bounds.top = 0f * viewHeight;
					bounds.bottom = 1.0f * viewHeight;

					itemWidth = Math.round(bounds.width() * centerWidthRatio);
					itemHeight = Math.round(bounds.height() * centerHeightRatio);

					bottomRect.set(0f, 0f, itemWidth, itemHeight);
					middleRect.set(0f, 0f, itemWidth, itemHeight);

					middleRect.left *= sideScale;
					middleRect.top *= sideScale;
					middleRect.right *= sideScale;
					middleRect.bottom *= sideScale;

					// Unlike cases 0 and 1, both rectangles are centered horizontally in bounds,
					// bottomRect on the bottom edge and middleRect on the top edge.
					float dx = (bounds.width() - bottomRect.width()) / 2;
					bottomRect.offsetTo(bounds.left + dx,  bounds.bottom - bottomRect.height());
					dx = (bounds.width() - middleRect.width()) / 2;
					middleRect.offsetTo(bounds.left + dx,  bounds.top);
					break;
				}

				default:
					throw new IllegalStateException();
			}
			// The container gets the item size as an upper bound and is centered in the view; with
			// width 1000 and item 995, integer division gives leftat 2.
			measureSpecWidth = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.AT_MOST);
			int measureSpecHeight = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.AT_MOST);
			container.measure(measureSpecWidth, measureSpecHeight);
			int leftat = (viewWidth - itemWidth) / 2;
			int topat = (viewHeight - itemHeight) / 2;
			container.layout(leftat, topat, leftat+itemWidth, topat+itemHeight);
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// isInEditMode is true only in layout preview tools, where bounds is outlined in green,
		// middleRect in blue and bottomRect in red.
		if (this.isInEditMode()) {
			Paint borderPaint = new Paint();
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(3.0f);
			borderPaint.setColor(0xFF00FF00);
			canvas.drawRect(bounds, borderPaint);
			borderPaint.setStrokeWidth(2.0f);
			borderPaint.setColor(0xFF0000FF);
			canvas.drawRect(middleRect, borderPaint);
			borderPaint.setColor(0xFFFF0000);
			canvas.drawRect(bottomRect, borderPaint);
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		layoutMode = viewWidth > viewHeight ? 0b10 : 0b01;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean result = gestureDetector.onTouchEvent(event);
		int pointerCount = event.getPointerCount();
		if (pointerCount == 1) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP: {
					if (!isFlinging) {
						// The settle target is always offset 0. A gap of 100 or less, including
						// any negative gap such as -250 from offset 250, animates over 500 ms, and
						// a larger one over 1500 ms.
						float offset = 0 * 100f;
						int startX = Math.round(scrollOffset);
						int dx = ((int) offset) - startX;
						if (dx == 0) {
							scrollOffset = offset;
							isFlinging = false;
						} else {
							scroller.startScroll(startX, 0, dx, 0, dx <= 100f ? 500 : 1500);
							isFlinging = true;
						}
						postInvalidate();
					}
					break;
				}
			}
		}
		return result;
	}

	@Override
	public final boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public final void onShowPress(MotionEvent e) {

	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		return bottomRect.contains(e.getX(), e.getY());
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		isFlinging = false;
		float scrollOffsetClampBefore = scrollOffset;
		// Example: distanceX 10, distanceY 30 and flingFactor 0.5 subtract (30-10)*0.5/2 = 5
		// before clamping.
		scrollOffset -= ((distanceY - distanceX) * flingFactor) / 2f;

		if (scrollOffset < 0) {
			scrollOffset = 0f;
		}

		if (scrollOffset > 0) {
			scrollOffset = 0f;
		}

		if (scrollOffsetClampBefore == scrollOffset) {
			return true;
		}

		float delta = scrollOffset - scrollOffsetClampBefore;
		synchronized (this) {
			// Unless the stored scrollDelta already has the same sign, it takes this delta and a
			// ScrollRunnable is posted; the lock covers that check and update.
			if ((scrollDelta < 0 && delta < 0) || (scrollDelta > 0 && delta > 0)) {
			} else {
				scrollDelta = delta;
				post(new ScrollRunnable(scrollDelta));
			}
		}
		postInvalidate();
		return true;
	}

	@Override
	public final void onLongPress(MotionEvent e) {

	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Velocity combines like onScroll: velocityY 2000, velocityX 0 and flingFactor 0.5 give
		// 500.
		int velocityXYInt = Math.round(((velocityY - velocityX) * flingFactor) / 2f);
		int minScrollOffset = 0;
		int maxScrollOffset = 0;
		int currScrollOffset = Math.round(scrollOffset);

		scroller.fling(currScrollOffset, 0, velocityXYInt, 0, minScrollOffset, maxScrollOffset, 0, 0);
		isFlinging = true;
		postInvalidate();
		return true;
	}

	final class ScrollRunnable implements Runnable {
		public ScrollRunnable(float delta) {
		}

		@Override
		public final void run() {
		}
	}
}
