/*
 * A touch-driven view that sizes a FrameLayout container and two layout rectangles from fractions
 * of its measured size, and tracks a scroll offset from drag gestures. initDefaults sets the
 * fractions. onMeasure picks layoutMode by orientation, creates a new container, computes bounds,
 * centerRect and sideRect, and measures the container exactly; onLayout then centers it. Touch
 * events go only to a GestureDetector, where onScroll moves scrollOffset and never lets it drop
 * below zero.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import enums.ProductTypes;

public class CopyOfQueCoverFlow extends View implements GestureDetector.OnGestureListener {

	/**
	 * Multiplies drag distances in onScroll.
	 */
	protected float scrollFactor;

	public CopyOfQueCoverFlow(Context context, AttributeSet attrs) { super(context, attrs); new Rect(); initDefaults(); }
	public CopyOfQueCoverFlow(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); new Rect(); initDefaults(); }

	/**
	 * Called from both constructors before any measure pass; the left, top, right and bottom
	 * values are fractions of the view size that onMeasure applies per case.
	 */
	protected final void initDefaults() {
		leftRatio = 0.15f;
		topRatio = 0.1f;
		rightRatioInset = 0.15f;
		bottomRatioInset = 0.2f;
		leftScale = 0.15f;
		topScale = 0.05f;
		rightScale = 0.1f;
		bottomScale = 0.05f;
		widthScale = 1.0f;
		heightScale = 0.75f;
		centerWidthScale = 0.6f;
		centerHeightScale = 0.6f;
		sideScaleY = 0.6f;
		sideHeightScale = 0.6f;
		scrollFactor = 0.5f;
		gestureDetector = new GestureDetector(getContext(), this);
		new Scroller(getContext());
	}

	@Override public final boolean onDown(MotionEvent e) { return true; }


	@Override
	public final void onShowPress(MotionEvent e) {

	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			// layoutMode 1 means the view is not wider than tall, and there only vertical drag
			// counts: distanceY -40 with factor 0.5 raises the offset by 20.
			if (layoutMode == 1) {
				float scrollOffsetClampBefore = scrollOffset;
				scrollOffset -= (distanceY * scrollFactor);
				// Only a lower bound of 0 applies; an unchanged offset skips the redraw.
				if (scrollOffset < 0) {
					scrollOffset = 0f;
				}
				if (scrollOffsetClampBefore == scrollOffset) {
					return true;
				}
			} else {
				float scrollOffsetClampBefore = scrollOffset;
				// Other modes combine both axes: distanceX 10 and distanceY 30 lower the offset by
				// (30-10)*0.5/2 = 5.
				scrollOffset -= ((distanceY - distanceX) * scrollFactor) / 2f;
				if (scrollOffset < 0) {
					scrollOffset = 0f;
				}
				if (scrollOffsetClampBefore == scrollOffset) {
					return true;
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
		return true;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Relies on onMeasure having created container and set the item size, so a layout before any
	 * measure would find container null.
	 */
	@Override protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int browseViewLeft = (viewWidth - itemWidth) / 2;
		int browseViewTop = (viewHeight - itemHeight) / 2;
		container.layout(browseViewLeft, browseViewTop, browseViewLeft + itemWidth, browseViewTop + itemHeight);
	}

	@Override protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
		layoutMode = viewWidth > viewHeight ? 0b10 : 0b01;

		// A fresh container replaces the previous one on every measure pass.
		container = new FrameLayout(getContext());

		switch (ProductTypes.ordinal(layoutMode)) {
			// Example for 1000x600: bounds run 150 to 850 and 60 to 480, the item is 700x315,
			// centerRect sits at (150,165), and sideRect, 420x189, sits at (290,60).
			case 0 -> {
				bounds.left = leftRatio * viewWidth;
				bounds.right = (1.0f - rightRatioInset) * viewWidth;
				bounds.top = topRatio * viewHeight;
				bounds.bottom = (1.0f - bottomRatioInset) * viewHeight;
				itemWidth = Math.round(bounds.width() * widthScale);
				itemHeight = Math.round(bounds.height() * heightScale);

				centerRect.set(0f, 0f, itemWidth, itemHeight);
				sideRect.set(0f, 0f, itemWidth, itemHeight);

				sideRect.left *= sideScaleY;
				sideRect.top *= sideScaleY;
				sideRect.right *= sideScaleY;
				sideRect.bottom *= sideScaleY;

				centerRect.offsetTo(bounds.left + (bounds.width() - centerRect.width()) / 2f, bounds.bottom - centerRect.height());
				sideRect.offsetTo(bounds.left + (bounds.width() - sideRect.width()) / 2f, bounds.top);
			}
			// Here centerRect takes the bottom-left of bounds and sideRect the top-right, with the
			// item at 60 percent of bounds in each direction.
			case 1 -> {
				bounds.left = leftScale * viewWidth;
				bounds.right = (1.0f - rightScale) * viewWidth;
				bounds.top = topScale * viewHeight;
				bounds.bottom = (1.0f - bottomScale) * viewHeight;
				itemWidth = Math.round(bounds.width() * centerWidthScale);
				itemHeight = Math.round(bounds.height() * centerHeightScale);

				centerRect.set(0f, 0f, itemWidth, itemHeight);
				sideRect.set(0f, 0f, itemWidth, itemHeight);

				sideRect.left *= sideHeightScale;
				sideRect.top *= sideHeightScale;
				sideRect.right *= sideHeightScale;
				sideRect.bottom *= sideHeightScale;

				centerRect.offsetTo(bounds.left, bounds.bottom - centerRect.height());
				sideRect.offsetTo(bounds.right - sideRect.width(), bounds.top);
			}
			default -> throw new IllegalStateException();
		}
		// EXACTLY makes the container take the item size regardless of its content.
		measureSpecWidth = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
		int measureSpecHeight = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
		container.measure(measureSpecWidth, measureSpecHeight);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/// ------- Views
	protected FrameLayout container;
	/// -------

	/// ------- ratios
	protected float leftRatio;
	protected float topRatio;
	protected float rightRatioInset;
	protected float bottomRatioInset;
	protected float leftScale;
	protected float topScale;
	protected float rightScale;
	protected float bottomScale;
	protected float widthScale;
	protected float heightScale;
	protected float centerWidthScale;
	protected float centerHeightScale;
	protected float sideScaleY;
	protected float sideHeightScale;
	/// -------

	/// ------- dimensions
	protected RectF centerRect = new RectF();
	protected RectF sideRect = new RectF();
	protected RectF bounds = new RectF();
	protected int itemWidth;
	protected int itemHeight;
	protected int measureSpecWidth;
	protected int viewWidth;
	protected int viewHeight;
	protected int layoutMode;
	/// -------

	/// ------- scrolling
	protected float scrollOffset = 0.0f;
	protected GestureDetector gestureDetector;
	/// -------
}
