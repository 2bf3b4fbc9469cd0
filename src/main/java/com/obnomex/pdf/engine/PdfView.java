/*
 * Shows one PDF page spread inside a frame and turns touch gestures into panning, pinch and
 * double-tap zoom, taps on links, galleries and crosswords, and two cut modes that copy a
 * rectangle or a freehand lasso of the page into a bitmap. The spread's screen position lives in
 * pageRect, in view pixels. Its size is pageBaseRect times getZoomScale(), which is baseZoom times
 * zoomFactor, floored at 1. The gesture callbacks mostly change this state and request a redraw.
 * onDraw then refits the spread when the view size changes, advances the zoom animation and any
 * fling, and draws the page, the gallery rectangles and the cut overlay. The cut-mode overlay
 * views, icons and paints are static, so every instance shares them.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.ShareUtil;

import crossword.PuzzleGrid;
import de.torremex.diezeit.epaper.android.R;
import listeners.PageEventListener;
import app.forms.FormFieldOverlay;
import app.forms.InteractiveObjectsManager;
import maths.MathUtil;
import pdf.media.PageMedia;
import puzzle.detect.BasePage;
import document.PageContainer;

import java.util.ArrayList;
import java.util.List;

/** Custom View for PDF viewing. */
public final class PdfView extends FrameLayout implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener,
		PageEventListener, View.OnClickListener, PdfPPDService.PageListener {
	
	/**
	 * Struct holding hit results for {@link PdfView#clampToBounds(RectF, BoundHits)}.
	 */
	final class BoundHits {
		/**
		 * clampToBounds sets one flag for each edge the rectangle touches after clamping; when a
		 * rectangle fits and is centred, both flags of that axis can be true at once.
		 */
		boolean left = false, top = false, right = false, bottom = false;

		@Override
		public String toString() {
			return "BoundHits [left=" + left + ", top=" + top + ", right="
					+ right + ", bottom=" + bottom + "]";
		}
	}
	
	// misc
    private float baseDensity = 1;
	/**
	 * Zoom limits are scale factors over the fitted page; onDraw recomputes both from the left
	 * page width at each layout, so these starting values hold only until the first layout.
	 */
	private float doubleTapZoom = 2f, maxZoom = 3f;
    /**
     * Read from an integer resource, where any value above zero enables limiting the double-tap
     * zoom by the tile size in onDraw.
     */
    private boolean optimalDoubleTapZoom = false;
    /**
     * When true, a portrait layout keeps the width fit even if the fitted spread is taller than
     * the view.
     */
    private boolean portraitFitWidthOnly=false;
    private boolean overlayToggleEnabled=true;
    /**
     * Width in pixels of the scroll dead zone used by onScroll: ten times baseDensity.
     */
    private float maxScrollX;
	/**
	 * Accumulated scroll distance per axis, held within plus or minus maxScrollX; onScroll passes
	 * movement on only while the sum sits at one of those limits.
	 */
	private float scrollOffsetX = 0, scrollOffsetY = 0;
    private FormFieldOverlay selectionHelper;

	// page
	private PageContainer pageFragment = null;
	/**
	 * Current on-screen rectangle of the spread in view pixels, zoom included; it stays empty
	 * until the first layout in onDraw.
	 */
	private RectF pageRect = new RectF();
	/**
	 * When the scaled spread is wider than the view at layout, true aligns it at the previous left
	 * offset and false against the right edge.
	 */
	private boolean fitPageWidth = true;
	private BoundHits hitBounds = new BoundHits();
	
	// page fit
	private RectF pageBaseRect = new RectF();
	/**
	 * View bounds at the last layout; onDraw compares them with the measured size to decide
	 * whether to refit, and clampToBounds and clampCutRect keep rectangles inside them.
	 */
	private Rect viewRect = new Rect();

	// gesture states
	private int touchMode = TOUCH_MODE_NONE;
	/**
	 * Values of touchMode: zero lets gestures pan and zoom the page, and the other two send drags
	 * to the cut rectangle or the lasso.
	 */
	private static final int TOUCH_MODE_NONE = 0, TOUCH_MODE_CUT_RECT = 1, TOUCH_MODE_CUT_LASSO = 2;
	/**
	 * While any of these flags is set, onDraw passes true as the last argument of page.draw.
	 */
	private boolean scaling = false, draggingPage = false, flinging = false, animatingZoom = false;
	/**
	 * Number of following scroll events that onScroll drops in page mode. onScaleEnd sets it to
	 * one, so the jump when a pinch ends does not pan the page. It is decremented on every
	 * page-mode scroll and can go below zero, which means no skip.
	 */
	private int ignoreScrollCount = 0;
	
	/**
	 * Pinch focus of the current and the previous scale event; zero means there was no previous
	 * event, and onScale then substitutes the current focus so the first step does not jump.
	 */
	private float lastFocusX = 0, lastFocusY = 0, focusX = 0, focusY = 0;
	/**
	 * The displayed scale is baseZoom times zoomFactor; zoomFactor holds the change from a running
	 * pinch or animation and is folded into baseZoom when that ends.
	 */
	private float baseZoom = 1f, zoomFactor = 1f;
	private android.widget.Scroller scroller;
	/**
	 * onScroll uses this as the largest distance per scroll event: forty times baseDensity.
	 */
	private float flingMaxVelocity;
	/**
	 * Widths in pixels for the maximum and the double-tap zoom, taken from integer resources
	 * multiplied by the horizontal dpi.
	 */
	private float maxZoomWidth, doubleTapZoomWidth;
	private DecelerateInterpolator decelerator;
	/**
	 * Screen point that stays fixed during the double-tap zoom animation.
	 */
	private float zoomFocusX, zoomFocusY;
	private long animStartTime;
	private float animTargetZoom = 1f;
	/**
	 * Lets onScale report the articles under the focus once per pinch.
	 */
	private boolean zoomGestureFired = false;
	/**
	 * Pointer count of the previous touch event; at the final ACTION_UP, a value of 2 marks a
	 * two-finger tap.
	 */
	private int pointerCount = 0;
	/**
	 * Set when a pinch changed the zoom by more than five percent, so the lift that follows is not
	 * taken for a two-finger tap.
	 */
	private boolean zoomedSinceTouch = false;
	
	/**
	 * Background gallery rectangles sit at the front of the list and interactive ones at the end,
	 * so the loops that walk backwards test the topmost first.
	 */
	ArrayList<GalleryRect> galleryRects = new ArrayList<GalleryRect>();

	// cut mode overlay views (belong to the current activity)
	private static ViewGroup cutModeOverlay;
	/**
	 * These are static, so one set of overlay views is shared by every PdfView; ensureOverlayViews
	 * looks them up once, until resetOverlay clears them.
	 */
	private static View shareButton, bookmarksButton, closeButton;

	/**
	 * Each icon is decoded on first use and then kept for every instance.
	 */
	private static Bitmap zoomInBitmap, zoomOutBitmap, cutHandleBitmap;
	/**
	 * Cut rectangle in view pixels, plus a square handle around each corner whose side is the
	 * corner-width dimension; activeCorner is the handle being dragged, or null. In lasso mode,
	 * cutRect holds the bounds of the closed path.
	 */
	private RectF activeCorner, cornerTopLeft, cornerTopRight, cornerBottomLeft,
			cornerBottomRight, cutRect, cancelRect;
	/**
	 * Area that cancels cut mode. It starts as an empty rectangle, which contains no point, until
	 * drawCutOverlay sizes it on the first overlay draw.
	 */
	private RectF cancelHitRect = new RectF(-1, -1, -1, -1);
	private Rect dimRect = new Rect(), bitmapSrcRect = new Rect(); // reused
	private static Path overlayPath = new Path();
	private static Paint outlinePaint=new Paint(), dimPaint, borderPaint;
	static {
		// The yellow 4-pixel outline strokes an open lasso, the half-transparent black dims the
		// area outside a cut, and the gray 2-pixel border frames the cut rectangle.
		outlinePaint.setStyle(Style.STROKE);
		outlinePaint.setStrokeWidth(4f);
		outlinePaint.setColor(0xffffff00);
		dimPaint = new Paint();
		dimPaint.setColor(0xff000000);
		dimPaint.setStyle(Style.FILL);
		dimPaint.setAlpha(128);
		borderPaint = new Paint();
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setStrokeWidth(2f);
		borderPaint.setColor(0xff888888);
	}
	/**
	 * Freehand path in view pixels; lassoClosed turns true when the finger lifts with a non-empty
	 * path, and after that further drags are ignored.
	 */
	private Path lassoPath = new Path();
	/**
	 * cutRectMoved turns true once a drag moves the whole cut rectangle, which stops the same
	 * gesture from grabbing a corner; ACTION_UP clears it.
	 */
	private boolean cutRectMoved = false, lassoClosed = false;
	/**
	 * Last bitmap cut by the share or bookmark button.
	 */
	Bitmap cutBitmap = null;
	/**
	 * Reused to hold the lasso shifted into page coordinates for clipping in createCutBitmap.
	 */
	private Path clipPathTmp = new Path();
    
    private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	
	public PdfView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PdfView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The layout editor preview skips all setup, and onDraw then draws only a placeholder.
		if (isInEditMode()) {
			return;
		}
		
		// Adds xdpi to itself and divides by 320, which equals xdpi over 160. At 320 dpi this
		// gives 2, so maxScrollX is 20 pixels and flingMaxVelocity is 80.
		baseDensity = (getResources().getDisplayMetrics().xdpi
				+ getResources().getDisplayMetrics().xdpi) / 320;
		maxScrollX = baseDensity * 10;
		gestureDetector = new GestureDetector(context, this);
		scaleDetector = new ScaleGestureDetector(context, this);
        this.setDrawingCacheEnabled(false);
        scroller = new android.widget.Scroller(getContext());
        flingMaxVelocity = baseDensity * 40;
		// Multiplying the integer resource by xdpi scales it with the screen's horizontal density;
		// for example, 5 at 320 dpi gives 1600.
		maxZoomWidth = getResources().getInteger(R.integer.pdfMaxZoomPageWidth) * getResources().getDisplayMetrics().xdpi;
		doubleTapZoomWidth = getResources().getInteger(R.integer.pdfDoubleTapZoomPageWidth) * getResources().getDisplayMetrics().xdpi;
		decelerator = new DecelerateInterpolator(2);
		optimalDoubleTapZoom = getResources().getInteger(R.integer.pdfOptimalDoubleTapZoom) > 0;
		// The activity setting is read first; any failure, including a missing activity instance,
		// falls back to the boolean resource.
		try {
			portraitFitWidthOnly = PdfReaderActivity.getInstance().isPortraitFitWidthOnly();
		} catch (Throwable t) {
			portraitFitWidthOnly = getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
		}
		overlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);

        // Registers for page-arrival callbacks only when the activity exists and reports a PPD
        // url; onPagesAvailable then redraws when one of the shown pages arrives.
        if (PdfReaderActivity.getInstance() != null && PdfReaderActivity.getInstance().hasPpdUrl()) {
			PdfPPDService.registerPageReceiver(context,
					PdfReaderActivity.getInstance().getFileDir(), this);
        }
        selectionHelper = new FormFieldOverlay(this);
    }
    
	/** Ensure overlay views are present (cut mode). */
	public final void ensureOverlayViews() {
		// Only the first call after resetOverlay looks the views up. If the overlay is not in the
		// activity, nothing is stored and the next call tries again.
		if (cutModeOverlay == null) {
			final PdfReaderActivity activity = PdfReaderActivity.getInstance();
			cutModeOverlay = (ViewGroup)activity.findViewById(R.id.pdfReaderCutModeOverlay);
			if (cutModeOverlay == null) {
				return;
			}
			cutModeOverlay.setVisibility(View.INVISIBLE);
			
			// buttons
			shareButton = activity.findViewById(R.id.pdfCutFinalCopyShareBtn);
			bookmarksButton = activity.findViewById(R.id.pdfCutFinalToBookmarksBtn);
			// Without logical page numbers, the bookmark button is removed from the layout.
			if (bookmarksButton != null && PdfReaderActivity.getInstance().getLogicalPagesNo() == null) {
				bookmarksButton.setVisibility(View.GONE);
			}
			closeButton = activity.findViewById(R.id.pdfCutFinalCloseBtn);
		}
		// Listeners are set on every call, outside the lookup, so the shared static buttons report
		// to whichever view called last.
		if (shareButton != null) {
			shareButton.setOnClickListener(this);
		}
		if (bookmarksButton != null) {
			bookmarksButton.setOnClickListener(this);
		}
		if (closeButton != null) {
			closeButton.setOnClickListener(this);
		}
	}

	/**
	 * Reset static overlay view references (as they belong to a specific activity
	 * and must be destroyed when the activity is destroyed).
	 */
	public static void resetOverlay() {
		// Only the overlay reference is cleared; the button fields keep their old views until the
		// next lookup replaces them.
		cutModeOverlay = null;
	}

	/**
	 * Returns the page image loader of the reader activity, or null if not available.
	 */
	public final PageImageLoader getReaderPageInfo() {
		// Any exception from the activity is swallowed and null is returned, so callers must
		// handle null.
		try {
			if (PdfReaderActivity.getInstance() != null) {
				return PdfReaderActivity.getInstance().getPageCache();
			}
		} catch (Exception ex) {
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			cutModeOverlay.setVisibility(View.INVISIBLE);
			exitCutMode();

		} else if (v == shareButton) {
			cutModeOverlay.setVisibility(View.INVISIBLE);
			// createCutBitmap reads touchMode, so the bitmap is made before touchMode is reset; in
			// the reverse order it would return null.
			cutBitmap = createCutBitmap();
			ShareUtil.shareBitmap(PdfReaderActivity.getInstance(), cutBitmap);
			touchMode = TOUCH_MODE_NONE;
			postInvalidate();

		} else if (v == bookmarksButton) {
			cutModeOverlay.setVisibility(View.INVISIBLE);
			cutBitmap = createCutBitmap();
			touchMode = TOUCH_MODE_NONE;
			postInvalidate();
			// The bookmark task receives the cut bitmap and the left page of the current spread.
			PdfReaderActivity.getInstance()
					.new BookmarkAddTask(cutBitmap, ((PdfViewPageFragment) pageFragment).getPage().leftPage)
					.execute((Void) null);
		}
	}

	/**
	 * Passes touch events to the gesture and scale detectors and finishes
	 * gestures when the last pointer is released.
	 */
	@Override
	public final boolean onTouchEvent(final MotionEvent ev) {
		// the scaleDetector only gets the event if the gestureDetector did not consume it
		boolean r = (!scaleDetector.isInProgress() && gestureDetector.onTouchEvent(ev))
				|| scaleDetector.onTouchEvent(ev);

		// Clean-up runs only when a detector consumed the event, and below only for the last
		// pointer of the gesture.
		if (r) {
	        /* gesture finished? */
	        if (ev.getPointerCount() == 1) {
	            switch (ev.getActionMasked()) {
	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						// Hands touch interception back to the parent and clears drag state and
						// every gallery's scroll state.
						getParent().requestDisallowInterceptTouchEvent(false);
						scaling = false;
	                    draggingPage = false;
	                    for (GalleryRect rect : galleryRects) {
	                    	rect.resetScrolling();
	                    }
	                    switch (touchMode) {
						case TOUCH_MODE_CUT_RECT:
		                    // Rect mode: forgets the active corner and the body drag before the
		                    // next gesture, and shows the cut buttons.
		                    cutRectMoved = false;
		                    activeCorner = null;
		    				if (cutModeOverlay != null) {
		    					cutModeOverlay.setVisibility(View.VISIBLE);
		    				}
							break;
						case TOUCH_MODE_CUT_LASSO:
							// Lasso mode: a non-empty path is closed, its bounds become cutRect
							// for dimming and for the cut bitmap, and the buttons appear.
							if (!lassoPath.isEmpty()) {
								lassoPath.close();
								cutRect = new RectF();
								lassoPath.computeBounds(cutRect, true);
								lassoClosed = true;
		    					if (cutModeOverlay != null) {
		    						cutModeOverlay.setVisibility(View.VISIBLE);
		    					}
							}
							break;
						default:
	                    	break;
						}
	    				postInvalidate();

	                    /* multi-finger tap? */
	                    if (pointerCount == 2 && !zoomedSinceTouch) {
	                        // pointerCount still holds the previous event's count here, so 2 means
	                        // two fingers were down just before this lift; it is updated after
	                        // this block.
	                        Log.i("PdfViewTouch", "on2FingerTapConfirmed()");
	                        // In page mode, a two-finger tap hides the overlay in landscape mode
	                        // and refreshes it otherwise, the same choice onSingleTapConfirmed and
	                        // onLongPress make.
	                        if (touchMode == TOUCH_MODE_NONE && overlayToggleEnabled) {
	                        	if (((PdfViewPageFragment)pageFragment).isLandscapeMode()) {
	                        		try {
	                        			if (PdfReaderActivity.getInstance() != null) {
	                        				PdfReaderActivity.getInstance().hideOverlay();
	                        			}
	                        		} catch (Exception ex) {
	                        		}
	                        	} else {
	                        		try {
	                        			if (PdfReaderActivity.getInstance() != null) {
	                        				PdfReaderActivity.getInstance().refreshOverlay();
	                        			}
	                        		} catch (Exception ex) {
	                        		}
	                        	}
	                        }
	                    } else {
	                        // Any other lift clears zoomedSinceTouch, so a later two-finger tap
	                        // counts again.
	                        zoomedSinceTouch = false;
	                    }
	                    break;
	            }
	        }
	        // Recorded after the checks above, so the next event sees this event's pointer count.
	        pointerCount = ev.getPointerCount();
			return true;
		}
        pointerCount = ev.getPointerCount();
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onScale(final ScaleGestureDetector detector) {
		// Runs only in page mode and only while the detector is in progress.
		if (touchMode == TOUCH_MODE_NONE && detector.isInProgress()) {
			lastFocusX = focusX;
			lastFocusY = focusY;
			focusX = detector.getFocusX();
			focusY = detector.getFocusY();
			// Zero marks the first event after onScaleEnd reset the focus, and using the current
			// focus avoids a jump; a real focus at zero is treated the same way.
			if (lastFocusX == 0) {
				lastFocusX = focusX;
			}
			if (lastFocusY == 0) {
				lastFocusY = focusY;
			}
			// fine-scroll to stay under the middle(focus)
			pageRect.offset(focusX - lastFocusX, focusY - lastFocusY);
			// currentScale is read before zoomFactor changes and newScale after, so both scales
			// belong to this one event.
			final float currentScale = getZoomScale();
			// Because onScale returns false, the detector measures this factor from the start of
			// the pinch, so it replaces zoomFactor instead of multiplying it. The cap of maxZoom
			// over baseZoom keeps the product at or below maxZoom.
			zoomFactor = detector.getScaleFactor();
			if (zoomFactor > (maxZoom / baseZoom)) {
				zoomFactor = (maxZoom / baseZoom);
			}
			// Focus distance from the page origin at the old scale. Placing the page at focus
			// minus that distance, divided by currentScale and times newScale, keeps the page
			// point under the fingers still: with focus 500 and left 100, going from scale 1 to 2
			// gives dX 400 and a new left of minus 300.
			float dX = focusX - pageRect.left, dY = focusY - pageRect.top;
			float newScale = getZoomScale();
			pageRect.left = pageBaseRect.left * newScale;
			pageRect.top = pageBaseRect.top * newScale;
			pageRect.right = pageBaseRect.right * newScale;
			pageRect.bottom = pageBaseRect.bottom * newScale;
			pageRect.offsetTo(focusX - ((dX / currentScale) * newScale),
					focusY - ((dY / currentScale) * newScale));
			// Clamping after each step keeps the page inside the view, or centred in it, and
			// refreshes hitBounds for double tap and scroll.
			clampToBounds(pageRect, hitBounds);

			// track the zoom gesture once for the articles under the focus
			if (!zoomGestureFired && detector.getScaleFactor() > 1) {
				// dX and dY are the focus in page pixels at the old scale; only a growing pinch is
				// reported.
				ArrayList<PageMedia.Media> items = ((PdfViewPageFragment)pageFragment).getPage().getLinksAt(
						pageFragment, dX, dY);
				if (items.size() > 0) {
					try {
						if (PdfReaderActivity.getInstance() != null) {
							PdfReaderActivity.getInstance().trackArticles("zoom", items);
						}
					} catch (Exception ex) {
					}
				}
				// Set even when no links are found, so the lookup runs once per pinch.
				zoomGestureFired = true;
			}
		}
		return false;
	}

	@Override
	public boolean onScaleBegin(final ScaleGestureDetector detector) {
		// Cut modes refuse the pinch, so the detector does not start a scale gesture.
		if (touchMode != TOUCH_MODE_NONE) {
			return false; // refuse
		}
		// Keeps the parent from taking over the touch stream during the pinch.
		getParent().requestDisallowInterceptTouchEvent(true);
		scaling = true;
		zoomGestureFired = false;
		if (detector.isInProgress()) {
			focusX = detector.getFocusX();
			focusY = detector.getFocusY();
			lastFocusX = focusX;
			lastFocusY = focusY;
			zoomFactor = detector.getScaleFactor();
		}
		postInvalidate();
		return true;
	}

	@Override
	public void onScaleEnd(final ScaleGestureDetector detector) {
		scaling = false;
		zoomGestureFired = false;
		ignoreScrollCount = 1; // skip the next scroll movement
		if (touchMode == TOUCH_MODE_NONE) {
            // A change of more than five percent (a factor below 0.95 or above 1.05) marks the
            // gesture as a zoom for the two-finger-tap check in onTouchEvent.
            if (Math.abs(1 - zoomFactor) > 0.05f) {
                zoomedSinceTouch = true;
            }
            // Folds the pinch into baseZoom, already floored at 1 by getZoomScale, then zeroes the
            // focus so the next pinch starts fresh.
            baseZoom = getZoomScale();
			zoomFactor = 1;
			lastFocusX = 0;
			lastFocusY = 0;
			focusX = 0;
			focusY = 0;
			postInvalidate();
		}
	}

	@Override
	public boolean onDown(final MotionEvent e) {
		// A new touch stops a fling, so onDraw no longer moves the page from the scroller.
		flinging = false; // stop fling if a new touch occurs
		getParent().requestDisallowInterceptTouchEvent(true);

		// don't fiddle with this when clicking "cancel"
		if (cutModeOverlay != null && !cancelHitRect.contains(e.getX(), e.getY())) {
			// The buttons are hidden while the finger is down; the ACTION_UP branch in
			// onTouchEvent shows them again in rect mode, and in lasso mode once the path is
			// closed.
			cutModeOverlay.setVisibility(View.INVISIBLE);
		}
		
		// Returning false means the gesture detector itself does not claim the down event.
		return false;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
		// we don't care about this event
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e) {
		// In either cut mode a tap can only cancel. In rect mode it leaves cut mode. In lasso
		// mode, a closed lasso is discarded first and a second cancel leaves the mode. Taps
		// elsewhere are consumed without effect.
		switch (touchMode) {
		case TOUCH_MODE_NONE:
			break;
		case TOUCH_MODE_CUT_RECT:
			if (cancelHitRect.contains(e.getX(), e.getY())) {
				exitCutMode();
			}
			return true;
		case TOUCH_MODE_CUT_LASSO:
			if (cancelHitRect.contains(e.getX(), e.getY())) {
				if (lassoClosed) {
					// discard the lasso, stay in lasso mode
					lassoClosed = false;
					lassoPath.reset();
					if (cutModeOverlay != null) {
						cutModeOverlay.setVisibility(View.INVISIBLE);
					}
					postInvalidate();
				} else {
					exitCutMode();
				}
			}
			return true;
		default:
			return true;
		}

		// In landscape mode, a tap only hides the overlay and does nothing on the page.
		if (overlayToggleEnabled && ((PdfViewPageFragment)pageFragment).isLandscapeMode()) {
			try {
				if (PdfReaderActivity.getInstance() != null) {
					PdfReaderActivity.getInstance().hideOverlay();
				}
			} catch (Exception ex) {
			}
			return true;
		}

		boolean handled = false;
		// Tap position in page pixels at the current zoom, which is the coordinate space of the
		// crossword and link lookups.
		final float x = e.getX() - pageRect.left, y = e.getY() - pageRect.top;

		/* a tap closes the interactive gallery */
		for (GalleryRect r : galleryRects) {
			// Only the first interactive gallery is closed, and the loop breaks right after
			// removing it from the list it walks.
			if (r.isInteractive()) {
				galleryRects.remove(r);
				GalleryRect.setCurrent(null);
				postInvalidate();
				handled = true;
				break;
			}
		}

		if (!handled) {
			final PdfPageSpread item = ((PdfViewPageFragment)pageFragment).getPage();
			if (item != null) {
				ArrayList<BasePage> hits = new ArrayList<>();
				// Crosswords from both pages of the spread are collected, left page first, so a
				// left-page hit comes first in the list.
				InteractiveObjectsManager.PageObjects leftObjects =
						InteractiveObjectsManager.getInstance().getPageObjects(item.leftPage.pageIndex);
				if (leftObjects != null) {
					hits.addAll(leftObjects.findCrosswordsAt(x, y, false));
				}
				if (item.rightPage != null) {
					InteractiveObjectsManager.PageObjects rightObjects =
							InteractiveObjectsManager.getInstance().getPageObjects(item.rightPage.pageIndex);
					if (rightObjects != null) {
						hits.addAll(rightObjects.findCrosswordsAt(x, y, true));
					}
				}
				if (!hits.isEmpty()) {
					// Only the first hit is used; a hit of another type is still consumed, with no
					// further action.
					BasePage tapped = hits.get(0);
					if (tapped.getType() == BasePage.PageType.CROSSWORD) {
						// only one crossword can be active at a time
						boolean deactivated = false;
						// Deactivates every other active crossword on either page, so only the
						// tapped one stays active; deactivated records whether any was switched
						// off.
						InteractiveObjectsManager.PageObjects pageObjects;
						List<BasePage> objects;
						if (item.leftPage != null
								&& (pageObjects = InteractiveObjectsManager.getInstance().getPageObjects(item.leftPage.pageIndex)) != null
								&& (objects = pageObjects.objects) != null) {
							for (BasePage o : objects) {
								if (o.isActive() && o.getType() == BasePage.PageType.CROSSWORD && o != tapped) {
									o.deactivate();
									deactivated = true;
								}
							}
						}
						if (item.rightPage != null) {
							pageObjects = InteractiveObjectsManager.getInstance().getPageObjects(item.rightPage.pageIndex);
							if (pageObjects != null) {
								objects = pageObjects.objects;
								if (objects != null) {
									for (BasePage o : objects) {
										if (o.isActive() && o.getType() == BasePage.PageType.CROSSWORD && o != tapped) {
											o.deactivate();
											deactivated = true;
										}
									}
								}
							}
						}
						if (!tapped.isActive()) {
							tapped.activate();
						}
						PuzzleGrid grid = (PuzzleGrid) tapped;
						// The grid is shifted when its owning page is the second raw page of the
						// spread; otherwise, or when the tag is not a page-objects owner, it is
						// not.
						if (tapped.getTag() != null && tapped.getTag() instanceof InteractiveObjectsManager.PageObjects) {
							InteractiveObjectsManager.PageObjects owner = (InteractiveObjectsManager.PageObjects) tapped.getTag();
							grid.setShifted(item.getRawPageIndices().length > 1
									&& item.getRawPageIndices()[1] == owner.pageIndex);
						} else {
							grid.setShifted(false);
						}
						PuzzleGrid.Cell cell = grid.cellAt(x, y);
						// Only a cell of type 3 is selected. A tap on any other spot clears the
						// selection, but only when another crossword was just deactivated.
						if (cell == null || cell.getCellType() != 3) {
							if (deactivated) {
								selectionHelper.reset();
							}
						} else {
							selectionHelper.selectField(cell, true, 0);
							postInvalidate();
						}
					}
					handled = true;
				} else {
					// Without a crossword hit, the first link at the tap decides. Photos and
					// non-embedded galleries open as an interactive gallery rectangle; anything
					// else goes to the activity, whose return value says whether the tap was
					// handled.
					ArrayList<PageMedia.Media> links = item.getLinksAt(pageFragment,
							e.getX() - pageRect.left, e.getY() - pageRect.top);
					if (!links.isEmpty()) {
						PageMedia.Media media = links.get(0);
						if (media instanceof PageMedia.PhotoMedia
								|| (media instanceof PageMedia.GalleryMedia && !(media instanceof PageMedia.GalleryEmbeddedMedia))) {
							addGalleryRect(new GalleryRect(media, true));
							postInvalidate();
							handled = true;
						} else {
							try {
								if (PdfReaderActivity.getInstance() != null) {
									handled = PdfReaderActivity.getInstance().onItemClicked(links);
								}
							} catch (Exception ex) {
							}
						}
					}
				}
			}
		}

		// A tap nothing else claimed refreshes the overlay, as long as overlay toggling is
		// enabled.
		if (!handled && overlayToggleEnabled) {
			try {
				if (PdfReaderActivity.getInstance() != null) {
					PdfReaderActivity.getInstance().refreshOverlay();
				}
			} catch (Exception ex) {
			}
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(final MotionEvent e) {
		if (touchMode != TOUCH_MODE_NONE) {
			return true; // disabled
		}
		
		boolean handled = false;
		
		/* Check for interactive gallery double tap */
		for (int i=galleryRects.size()-1;i>=0;i--) {
			final GalleryRect r = galleryRects.get(i);
			if (r.getSource() instanceof PageMedia.GalleryEmbeddedMedia && r.hitTest(-pageRect.left, -pageRect.top, e)) {
				
				/* re-add to start slideshow view */
				PageMedia.GalleryEmbeddedMedia media = (PageMedia.GalleryEmbeddedMedia) r.getSource();
				addGalleryRect(new GalleryRect(media, r.getPageIndex()));
				postInvalidate();
				handled = true;
				break;
				
			} else if (!r.isInteractive()){
				continue;
			}
			handled = true;
			break;
		}
		if (handled) {
			postInvalidate();
			return true;
		}

		if (animatingZoom) {
			return true; // double tap during animation, i.e. third tap of a triple tap
		}

        /* special case zoom out */
		if (baseZoom >= doubleTapZoom) {
			// Already at the double-tap zoom or beyond: animate back to scale 1 around the tap
			// point.
			float x2=e.getX(),y2=e.getY();
			if (!animatingZoom) {
				animatingZoom = true;
				animTargetZoom = 1;
				animStartTime = System.currentTimeMillis();
				zoomFocusX = x2;
				zoomFocusY = y2;
				postInvalidate();
			}
			return true;
		}
		
		/* Not zoomed in, zoom in. */
		float x2=e.getX(),y2=e.getY();
        // When the page already touches an edge and the tap is within 20 percent of that edge, the
        // focus moves onto the edge so the zoom keeps that edge in place. In a 1000-pixel-wide
        // view with hitBounds.left set, a tap at x 150 (below 200) zooms around x 0.
        if (hitBounds.left && x2<viewRect.width()*0.2f) x2=0;
        if (hitBounds.right && x2>(viewRect.width()-viewRect.width()*0.2f)) x2=viewRect.width(); // Margin percent
        if (hitBounds.top && y2<viewRect.height()*0.2f) y2=0;
        if (hitBounds.bottom && y2>(viewRect.height()-viewRect.height()*0.2f)) y2=viewRect.height();
		// Zooms to doubleTapZoom as an absolute scale, whatever baseZoom is below it.
		float zoom = doubleTapZoom;
		if (!animatingZoom) {
			animatingZoom = true;
			animTargetZoom = zoom;
			animStartTime = System.currentTimeMillis();
			zoomFocusX = x2;
			zoomFocusY = y2;
			postInvalidate();
		}
		
		/* trackings zoom */
		ArrayList<PageMedia.Media> items = ((PdfViewPageFragment)pageFragment).getPage().getLinksAt(
				pageFragment, e.getX() - pageRect.left, e.getY() - pageRect.top);
		// The double-tap is reported together with the links under it, in page pixels at the old
		// scale.
		if (items.size() > 0) {
			try {
				if (PdfReaderActivity.getInstance() != null) {
					PdfReaderActivity.getInstance().trackArticles("double_tap", items);
				}
			} catch (Exception ex) {
			}
		}
		
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(final MotionEvent e) {
		// this is the second tap of a double-tap. don't care here. return false, not consumed.
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
		// In cut mode a long press only redraws; otherwise it toggles the overlay like a
		// two-finger tap.
		if (touchMode != TOUCH_MODE_NONE) {
			postInvalidate();
		} else {
            if (overlayToggleEnabled) {
        		if (((PdfViewPageFragment)pageFragment).isLandscapeMode()) {
        			try {
        				if (PdfReaderActivity.getInstance() != null) {
        					PdfReaderActivity.getInstance().hideOverlay();
        				}
        			} catch (Exception ex) {
        			}
        		} else {
        			try {
        				if (PdfReaderActivity.getInstance() != null) {
        					PdfReaderActivity.getInstance().refreshOverlay();
        				}
        			} catch (Exception ex) {
        			}
        		}
            }
		}
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			float velocityX, float velocityY) {
		if (touchMode != TOUCH_MODE_NONE) {
			return true; // disabled
		}
		
		/* Check for interactive gallery fling */
		boolean handled = false;
		// Same topmost-first scan as in onDoubleTap: a gallery that handles the fling, or any
		// interactive one, takes it.
		for (int i=galleryRects.size()-1;i>=0;i--) {
			final GalleryRect r = galleryRects.get(i);
			if (r.onFling(-pageRect.left, -pageRect.top, e1, velocityX)) {
				handled = true;
				break;
			} else if (!r.isInteractive()){
				continue;
			}
			handled = true;
			break;
		}
		if (handled) {
			postInvalidate();
			return true;
		}
		
		/* No gallery fling, fiddle with page */
		flinging = true;
		// A velocity more than three times the other axis locks the fling to one axis; for
		// example, 3000 across and 500 down drops the vertical part.
		if (Math.abs(velocityX) > Math.abs(velocityY*3)) {
			velocityY = 0; // no vertical movement
		}
		if (Math.abs(velocityY) > Math.abs(velocityX*3)) {
			velocityX = 0; // no horizontal movement
		}
		// Rounds the page origin to whole pixels and limits it between the view edge minus the
		// page size and 0, so the page travels until its far edge meets the view's right or
		// bottom; onDraw still clamps each position.
		scroller.fling((int) (pageRect.left+0.5f), (int) (pageRect.top+0.5f),
				(int) velocityX, (int) velocityY, 
				(int) (viewRect.right-pageRect.width()+0.5f), 0, 
				(int) (viewRect.bottom-pageRect.height()+0.5f), 0);
        
		postInvalidate();
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, final MotionEvent e2,
			float distanceX, float distanceY) {
		// A dead zone: while the accumulated distance lies strictly between plus and minus
		// maxScrollX, the movement is dropped. With maxScrollX 20, steps of 8 give sums of 8 and
		// 16 (dropped), then 24, which is capped to 20, and that step passes. Later steps in the
		// same direction pass in full, while a reversal must first cover 40 pixels.
		scrollOffsetX += distanceX;
		if (scrollOffsetX >= maxScrollX) {
			scrollOffsetX = maxScrollX;
		} else if (scrollOffsetX <= -maxScrollX) {
			scrollOffsetX = -maxScrollX;
		} else {
			distanceX = 0;
		}
		scrollOffsetY += distanceY;
		if (scrollOffsetY >= maxScrollX) {
			scrollOffsetY = maxScrollX;
		} else if (scrollOffsetY <= -maxScrollX) {
			scrollOffsetY = -maxScrollX;
		} else {
			distanceY = 0;
		}

		/* Move page */
		switch (touchMode) {
		case TOUCH_MODE_NONE:
			
	        /* frameskip */
	        if (ignoreScrollCount-- > 0) {
	            // The check decrements every time, so after the skipped event the counter goes
	            // negative and each later scroll passes.
	            return true;
	        }
			
			// clamp movement
			if (distanceX > flingMaxVelocity) {
				distanceX = flingMaxVelocity;
			} else if (distanceX < -flingMaxVelocity) {
				distanceX = -flingMaxVelocity;
			}
			if (distanceY > flingMaxVelocity) {
				distanceY = flingMaxVelocity;
			} else if (distanceY < -flingMaxVelocity) {
				distanceY = -flingMaxVelocity;
			}
			
			// Check for interactive gallery scroll
			boolean handled = false;
			// Interactive galleries get the scroll first, and any interactive one consumes it even
			// if it did not scroll.
			for (int i=galleryRects.size()-1;i>=0;i--) {
				final GalleryRect r = galleryRects.get(i);
				if (r.onScroll(-pageRect.left, -pageRect.top, e1, distanceX)) {
					handled = true;
					break;
				} else if (!r.isInteractive()){
					continue;
				}
				handled = true;
				break;
			}
			if (handled) {
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			}
				
			// Move page
			draggingPage = true;
			// The scroll distance is the finger movement reversed, so the page moves by its
			// negative.
			pageRect.offset(-distanceX, -distanceY); // Move in pixel
			clampToBounds(pageRect, hitBounds);
            // The view keeps the touch only while neither horizontal edge is touched. At an edge,
            // draggingPage is cleared, and dragging further outward releases interception so the
            // parent can take the gesture.
            if (!(hitBounds.right || hitBounds.left)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                /* page edge reached: let the parent take over when dragging further outwards */
                draggingPage=false;
                if ((hitBounds.left && distanceX < 0) || (hitBounds.right && distanceX > 0)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    postInvalidate();
                    return false;
                }
            }
            postInvalidate();
            // Returning false leaves it to the scale detector's result whether onTouchEvent treats
            // the move as consumed.
            return false;
			
		case TOUCH_MODE_CUT_RECT:
			getParent().requestDisallowInterceptTouchEvent(true);
			// Rect mode: until the first draw creates cutRect, drags are ignored.
			if (cutRect == null) {
				return true; // ignore
			}
			// A drag grabs the corner whose handle contained the start point, unless the body was
			// already moved in this gesture; activeCorner keeps that corner grabbed for the rest
			// of the gesture.
			if (!cutRectMoved &&
					(activeCorner == cornerTopLeft || (activeCorner == null && cornerTopLeft.contains(e1.getX(), e1.getY())))) {
				activeCorner = cornerTopLeft;
				cutRect.left -= distanceX;
				cutRect.top -= distanceY;
				cornerTopLeft.offset(-distanceX, -distanceY);
				// When the dragged handle runs into another one, the edges of that corner move as
				// well and control passes to it. RectF.intersect shrinks the dragged handle when
				// they overlap, and clampCutRect below rebuilds all four handles from cutRect.
				if (cornerTopLeft.intersect(cornerBottomRight)) {
					cutRect.right -= distanceX;
					cutRect.bottom -= distanceY;
					activeCorner = cornerBottomRight;
				} else if (cornerTopLeft.intersect(cornerTopRight)) {
					cutRect.right -= distanceX;
					cutRect.top -= distanceY;
					activeCorner = cornerTopRight;
				} else if (cornerTopLeft.intersect(cornerBottomLeft)) {
					cutRect.left -= distanceX;
					cutRect.bottom -= distanceY;
					activeCorner = cornerBottomLeft;
				}
			} else if (!cutRectMoved &&
					(activeCorner == cornerTopRight || (activeCorner == null && cornerTopRight.contains(e1.getX(), e1.getY())))) {
				activeCorner = cornerTopRight;
				cutRect.right -= distanceX;
				cutRect.top -= distanceY;
				cornerTopRight.offset(-distanceX, -distanceY);
				if (cornerTopRight.intersect(cornerBottomLeft)) {
					cutRect.left -= distanceX;
					cutRect.bottom -= distanceY;
					activeCorner = cornerBottomLeft;
				} else if (cornerTopRight.intersect(cornerBottomRight)) {
					cutRect.right -= distanceX;
					cutRect.bottom -= distanceY;
					activeCorner = cornerBottomRight;
				} else if (cornerTopRight.intersect(cornerTopLeft)) {
					cutRect.left -= distanceX;
					cutRect.top -= distanceY;
					activeCorner = cornerTopLeft;
				}
			} else if (!cutRectMoved &&
					(activeCorner == cornerBottomRight || (activeCorner == null && cornerBottomRight.contains(e1.getX(), e1.getY())))) {
				activeCorner = cornerBottomRight;
				cutRect.right -= distanceX;
				cutRect.bottom -= distanceY;
				cornerBottomRight.offset(-distanceX, -distanceY);
				if (cornerBottomRight.intersect(cornerTopLeft)) {
					cutRect.left -= distanceX;
					cutRect.top -= distanceY;
					activeCorner = cornerTopLeft;
				} else if (cornerBottomRight.intersect(cornerBottomLeft)) {
					cutRect.left -= distanceX;
					cutRect.bottom -= distanceY;
					activeCorner = cornerBottomLeft;
				} else if (cornerBottomRight.intersect(cornerTopRight)) {
					cutRect.right -= distanceX;
					cutRect.top -= distanceY;
					activeCorner = cornerTopRight;
				}
			} else if (!cutRectMoved &&
					(activeCorner == cornerBottomLeft || (activeCorner == null && cornerBottomLeft.contains(e1.getX(), e1.getY())))) {
				activeCorner = cornerBottomLeft;
				cutRect.left -= distanceX;
				cutRect.bottom -= distanceY;
				cornerBottomLeft.offset(-distanceX, -distanceY);
				if (cornerBottomLeft.intersect(cornerTopRight)) {
					cutRect.top -= distanceY;
					cutRect.right -= distanceX;
					activeCorner = cornerTopRight;
				} else if (cornerBottomLeft.intersect(cornerTopLeft)) {
					cutRect.left -= distanceX;
					cutRect.top -= distanceY;
					activeCorner = cornerTopLeft;
				} else if (cornerBottomLeft.intersect(cornerBottomRight)) {
					cutRect.right -= distanceX;
					cutRect.bottom -= distanceY;
					activeCorner = cornerBottomRight;
				}
			} else if (cutRect != null && activeCorner == null) {
				cutRect.offset(-distanceX, -distanceY);
				cutRectMoved = true;
			} else {
				postInvalidate();
				return true;
			}
			// Keeps the rectangle inside the view and realigns the handles after each change.
			clampCutRect();
			postInvalidate();
			return true;

		case TOUCH_MODE_CUT_LASSO:
			if (lassoClosed) {
				return true;
			}
			// The path starts at the gesture's down point and adds a line segment to each new
			// finger position.
			if (lassoPath.isEmpty()) {
				lassoPath.moveTo(e1.getX(), e1.getY());
			}
			lassoPath.lineTo(e2.getX(), e2.getY());
			break;

		default:
			return true;
		}

		postInvalidate();
		return true;
	}

	@Override
	public void onPagesAvailable(int index, int page, boolean[] pages) {
		if (pageFragment == null) {
			return;
		}
		final PdfPageSpread item = ((PdfViewPageFragment)pageFragment).getPage();
		if (item == null) {
			return;
		}
		// Redraws only when the arrived page is the first or second raw page index of the shown
		// spread.
		if ((item.getRawPageIndices() != null && item.getRawPageIndices().length > 0 && page == item.getRawPageIndices()[0]) ||
				(item.getRawPageIndices() != null && item.getRawPageIndices().length > 1 && page == item.getRawPageIndices()[1])) {
			this.invalidate();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		// edit preview:
		if (isInEditMode()) {
			Paint p = new Paint();
			p.setStyle(Style.STROKE);
			p.setStrokeWidth(2);
			p.setColor(0xffff0000);
			RectF r = new RectF(canvas.getClipBounds());
			canvas.drawRect(r, p);
			canvas.drawLine(0, 0, r.right, r.bottom, p);
			canvas.drawLine(r.right, 0, 0, r.bottom, p);
			p.setColor(0xffffff00);
			canvas.drawText(this.getClass().getName(),r.left+10,r.centerY(),p);
			return;
		}

        /* interactive gallery */
		if (((PdfViewPageFragment)pageFragment).isCurrentPage()) {
			if (GalleryRect.getCurrent() != null) {
				addGalleryRect(GalleryRect.getCurrent());
				this.postInvalidateDelayed(1000);
			}
		}

        /* Overlay buttons */
		if (((PdfViewPageFragment)pageFragment).isCurrentPage()) {
			// Rebinding here makes the shared buttons report to the view of the current page.
			if (shareButton != null) {
				shareButton.setOnClickListener(this);
			}
			if (bookmarksButton != null) {
				bookmarksButton.setOnClickListener(this);
			}
			if (closeButton != null) {
				closeButton.setOnClickListener(this);
			}
		}
		
		if (pageFragment == null) {
			return;
		}
		final PdfPageSpread item = ((PdfViewPageFragment)pageFragment).getPage();
		if (item != null) {
			final int measuredWidth = getMeasuredWidth()-0, measuredHeight = getMeasuredHeight()-0;

            // Orientation and the 50-percent zoom settings come from the activity; they default to
            // portrait and off when the activity is missing or throws.
            boolean isPortrait;
            try {
            	if (PdfReaderActivity.getInstance() != null) {
            		isPortrait = PdfReaderActivity.getInstance().isPortrait();
            	} else {
            		isPortrait = true;
            	}
            } catch (Exception ex) {
            	isPortrait = true;
            }

            /* Handle paper mode */
            boolean fitSetting;
            try {
            	if (PdfReaderActivity.getInstance() != null) {
            		if (PdfReaderActivity.getInstance().isPortrait()) {
            			fitSetting = PdfReaderActivity.getInstance().isPortrait50zoom();
            		} else {
            			fitSetting = PdfReaderActivity.getInstance().isLandscape50zoom();
            		}
            	} else {
            		fitSetting = false;
            	}
            } catch (Exception ex) {
            	fitSetting = false;
            }
            
            // Lays the spread out again when nothing is laid out yet or when the measured size
            // differs from viewRect.
            if (pageRect.isEmpty() || (viewRect.width() != measuredWidth || viewRect.height() != measuredHeight)) {

				// scale page to fit size
				float rectScrollX = pageRect.top;
				float rectScrollY = pageRect.left;
				boolean keepPos = !pageRect.isEmpty() && viewRect.width() == measuredWidth;
                if (!keepPos) {
                    zoomFactor = baseZoom = 1;
                    rectScrollX = 0;
                    rectScrollY = 0;
                }
				viewRect.set(0, 0, measuredWidth, measuredHeight);

                if (isPortrait) {
                    // Portrait: fits the width and checks the returned height against the view;
                    // unless width-only fitting is set, a spread taller than the view is fitted to
                    // the canvas height instead.
                    int h = item.setWidth(measuredWidth+0, fitSetting);
                    if (!portraitFitWidthOnly && h > measuredHeight+0) { // too high for screen
                        item.setHeight(canvas.getHeight()+0);
                    }

                } else {
                    // Landscape: with the 50-percent setting, fits the width; otherwise fits the
                    // height, and falls back to the width when setHeight returns more than the
                    // view width.
                    if (fitSetting) {
                        item.setWidth(measuredWidth+0, true);
                    } else {
                        // Fit LANDSCAPE
                        int h = item.setHeight(measuredHeight+0);
                        if (h > measuredWidth+0) {
                            // too wide for screen
                            item.setWidth(measuredWidth+0, false);
                        }
                    }
                }

                // adjust page rectangle
				final float scale = getZoomScale();

				// Ceiling on the left and top and floor on the right and bottom keep the rectangle
				// within the scaled spread, with the old offsets added back.
				pageRect.set((float)Math.ceil(item.spreadRectF.left * scale + rectScrollY),
						(float)Math.ceil(item.spreadRectF.top * scale + rectScrollX),
						(float)Math.floor(item.spreadRectF.right * scale + rectScrollY),
						(float)Math.floor(item.spreadRectF.bottom * scale + rectScrollX));
				// A spread wider than the scaled view is placed at the old left offset or against
				// the right edge, depending on fitPageWidth.
				if (pageRect.width() > (viewRect.width() * scale)) {
					if (fitPageWidth) {
						pageRect.offsetTo(rectScrollY, pageRect.top);
					} else {
						pageRect.offsetTo(
								viewRect.width()*scale - pageRect.width(), pageRect.top);
					}
				}

                // clamp a copy at base scale
				BoundHits tmp = new BoundHits();
				// The clamp runs on a copy divided back to base scale, so its hits describe the
				// unzoomed layout; a fresh layout takes the clamped position, scaled back up.
				RectF tmp2 = new RectF(pageRect.left / scale, pageRect.top / scale,
						pageRect.right / scale, pageRect.bottom / scale);
				clampToBounds(tmp2, tmp);
				if (!keepPos) {
					pageRect.offsetTo(tmp2.left * scale, tmp2.top * scale);
				} else {
					// When only the height changed and the unzoomed copy hit the bottom, a page
					// whose bottom now sits above the view bottom is moved down to it; otherwise
					// the old top is restored.
					if (tmp.bottom) {
						if (pageRect.bottom < viewRect.bottom) {
							pageRect.offsetTo(pageRect.left, viewRect.bottom - pageRect.bottom + pageRect.top);
						} else {
							pageRect.offsetTo(pageRect.left, rectScrollX);
						}
					}
				}

				// update clamping hits
				clampToBounds(pageRect, hitBounds);

				// pageBaseRect is the spread at scale 1, and every zoom step scales it by
				// getZoomScale.
				pageBaseRect.set(item.spreadRectF);
	            /* double-tap zoom factor */
	            doubleTapZoom = (item.leftPage.isPortrait() ? doubleTapZoomWidth*2 : doubleTapZoomWidth)
	            		/ item.leftPage.pageWidthF;
	            // doubleTapZoom is now the double-tap width over the left page width, doubled for
	            // a portrait left page; for example, 1600 over a 1000-pixel landscape page gives
	            // 1.6. With the optimal option, the smaller of that value and the tile-based
	            // factor is used.
	            if (optimalDoubleTapZoom) {
	            	// limit double-tap zoom by the tile size
					PageImageLoader pageInfo = getReaderPageInfo();
	            	float pageWidthPx = pageBaseRect.width();
	            	float pageHeightPx = pageBaseRect.height();
					// Spreads wider than tall use twice the tile size; the factor is the square
					// root of tile size times width over four times height, divided by the width.
					int tileSizeOfForegroundTiles = pageWidthPx > pageHeightPx ? (pageInfo.tileSize << 1) : pageInfo.tileSize;
					float dtFactorX = (float)Math.sqrt(tileSizeOfForegroundTiles * pageWidthPx
	            			/ (4 * pageHeightPx)) / pageWidthPx;
	            	doubleTapZoom = Math.min(dtFactorX, doubleTapZoom);
	            }
	            /* maximum zoom factor */
	            maxZoom = (item.leftPage.isPortrait() ? maxZoomWidth*2 : maxZoomWidth)
	            		/ item.leftPage.pageWidthF;
			}
		}
            
        // animating zoom?
		if (animatingZoom) {
			// Progress runs from 0 to 1 over 600 ms. DecelerateInterpolator(2) eases it as 1 minus
			// (1 minus progress) to the fourth power, so at 300 ms the eased value is already
			// 0.9375.
			float progress = !animatingZoom ? 0
					: (System.currentTimeMillis() - animStartTime) / 600f;
			if (progress > 1.0f) {
				progress = 1.0f;
			}
    		// Each animation frame expresses the zoom as a factor relative to baseZoom. It starts
    		// at 1 and decelerates to animTargetZoom/baseZoom, so at progress 1 the scale equals
    		// animTargetZoom. A zoom-in therefore sets animTargetZoom to the target, and a zoom-out
    		// sets it to 1, which the scale floor in getZoomScale keeps at minimum.
    		float zoom = MathUtil.lerp(
    				1.0f, // old zoom factor (per frame)
    				(animTargetZoom / baseZoom), // new zoom factor (per frame)
					decelerator.getInterpolation(progress),
    				1.0f);
            // Uses the same focus-preserving scaling as onScale, around the double-tap point
            // instead of the pinch focus.
            final float cX=zoomFocusX, cY=zoomFocusY;
            float currentScale = getZoomScale();
    		zoomFactor = zoom;
            final float focusX = (cX - pageRect.left),
            		focusY = (cY - pageRect.top);
			float newScale = getZoomScale();
    		pageRect.left = pageBaseRect.left * newScale;
    		pageRect.top = pageBaseRect.top * newScale;
    		pageRect.right = pageBaseRect.right * newScale;
    		pageRect.bottom = pageBaseRect.bottom * newScale;
			pageRect.offsetTo(cX - ((focusX / currentScale) * newScale),
					cY - ((focusY / currentScale) * newScale));
            clampToBounds(pageRect, hitBounds);
            // At the end, the animated factor is folded into baseZoom and the animation stops;
            // until then a redraw every 10 ms drives it.
            if (progress == 1.0f) {
            	baseZoom = getZoomScale();
            	zoomFactor = 1;
            	animatingZoom = false;
            }
            this.postInvalidateDelayed(10);
		}

		// flinging?
        if (flinging) {
            // Moves the page to the scroller's position and clamps it; this stops once the
            // scroller finishes.
            scroller.computeScrollOffset();
            pageRect.offsetTo(scroller.getCurrX(), scroller.getCurrY());
            clampToBounds(pageRect, hitBounds);
            if (scroller.isFinished()) {
                flinging=false;
            }
            this.postInvalidateDelayed(10);
        }

        // set selection helper to PDF page
        selectionHelper.setOffset(pageRect.left, pageRect.top);
        
        // draw page...
        PdfPageSpread page = ((PdfViewPageFragment)pageFragment).getPage();
		if (page == null) {
			return;
		}
		getReaderPageInfo();
        /* no full-quality rendering while scaling or animating */
        boolean freezeFullrecalc = scaling || animatingZoom || zoomFactor != 1;
        // setZoom receives false while a pinch, an animation or an unfinished zoom factor is
        // active, and true once the zoom has settled.
        float scale = getZoomScale();
		page.spreadZoom = scale;
		if (freezeFullrecalc) {
			if (page.leftPage != null) {
				page.leftPage.setZoom(scale, false);
			}
			if (page.rightPage != null) {
				page.rightPage.setZoom(scale, false);
			}
		} else {
			if (page.leftPage != null) {
				page.leftPage.setZoom(scale, true);
			}
			if (page.rightPage != null) {
				page.rightPage.setZoom(scale, true);
			}
		}
		
		// spreadBounds hold the spread at the current zoom: copied unchanged at scale 1 or below,
		// scaled otherwise, with the integer copy truncated.
		if (page.spreadZoom <= 1) {
			page.spreadBounds.set(page.spreadRect);
			page.spreadBoundsF.set(page.spreadRectF);
		} else {
			page.spreadBoundsF.left = page.spreadRectF.left * page.spreadZoom;
			page.spreadBoundsF.top = page.spreadRectF.top * page.spreadZoom;
			page.spreadBoundsF.right = page.spreadRectF.right * page.spreadZoom;
			page.spreadBoundsF.bottom = page.spreadRectF.bottom * page.spreadZoom;
			page.spreadBounds.left = (int)page.spreadBoundsF.left;
			page.spreadBounds.top = (int)page.spreadBoundsF.top;
			page.spreadBounds.right = (int)page.spreadBoundsF.right;
			page.spreadBounds.bottom = (int)page.spreadBoundsF.bottom;
		}

		// The page and background galleries draw in page coordinates, translated by pageRect;
		// interactive galleries draw after the restore, in view coordinates and on top.
		canvas.save(); // page
		canvas.translate(pageRect.left, pageRect.top);
		page.draw(canvas, this, ((PdfViewPageFragment)pageFragment).isCurrentPage(),
				draggingPage || scaling || flinging || animatingZoom); // low-quality draw while the page moves
		boolean animate = false;
		for (GalleryRect r : galleryRects) {
			if (!r.isInteractive() && r.draw(canvas, this)) {
				animate = true;
			}
		}
		canvas.restore();
        for (GalleryRect r : galleryRects) {
            if (r.isInteractive() && r.draw(canvas, this)) {
                animate = true;
            }
        }
		// A running pinch, or a gallery that reports animation, keeps the view redrawing every 10
		// ms.
		if (scaling || animate) { // animation
			this.postInvalidateDelayed(10);
		}
		switch (touchMode) {
		case TOUCH_MODE_CUT_RECT:
			{
				// On the first rect-mode frame, cutRect becomes a square half the canvas width,
				// centred both ways; on a 1080 by 1920 canvas it is 540 pixels wide, with its
				// top-left at 270, 690.
				if (cutRect == null) {
					final int w=canvas.getWidth()>>1;
					cutRect = new RectF(0, 0, w,w);
					cutRect.offsetTo(w>>1, (canvas.getHeight()>>1)-(w>>1));
					// Each handle is a square the size of the corner-width dimension, centred on
					// its corner.
					int s = getResources()
							.getDimensionPixelSize(R.dimen.pdfOverlayCutModeRectCornerWidth) >> 1;
					cornerTopLeft = new RectF(cutRect.left-s, cutRect.top-s, cutRect.left+s, cutRect.top+s);
					cornerTopRight = new RectF(cutRect.right-s, cutRect.top-s, cutRect.right+s, cutRect.top+s);
					cornerBottomLeft = new RectF(cutRect.left-s, cutRect.bottom-s, cutRect.left+s, cutRect.bottom+s);
					cornerBottomRight = new RectF(cutRect.right-s, cutRect.bottom-s, cutRect.right+s, cutRect.bottom+s);
				}
				if (cutHandleBitmap == null) {
					cutHandleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.corner);
				}
				canvas.save();
				// Clipping to viewRect keeps the dimming and the handles inside the view.
				canvas.clipRect(viewRect);
				dimRect.set((int)cutRect.left, (int)cutRect.top, (int)cutRect.right, (int)cutRect.bottom);
				dimOutsideRect(canvas, dimRect, dimPaint);
				canvas.drawRect(cutRect, borderPaint);
				// Handle bitmaps are centred on the corners by offsetting them by half their width
				// and height.
				final int w=(cutHandleBitmap.getWidth()>>1),h=(cutHandleBitmap.getHeight()>>1);
				canvas.drawBitmap(cutHandleBitmap, cutRect.left-w, cutRect.top-h, null);
				canvas.drawBitmap(cutHandleBitmap, cutRect.right-w, cutRect.top-h, null);
				canvas.drawBitmap(cutHandleBitmap, cutRect.right-w, cutRect.bottom-h, null);
				canvas.drawBitmap(cutHandleBitmap, cutRect.left-w, cutRect.bottom-h, null);
				canvas.restore();
				drawCutOverlay(canvas, true);
			}
			break;
		case TOUCH_MODE_CUT_LASSO:
			if (!lassoPath.isEmpty()) {
				canvas.save();
				Path p=lassoPath;
				Paint ps=outlinePaint;
				// A closed lasso dims everything outside its bounding box, then fills the inverse
				// of the lasso path inside the box with the same paint, so only the lasso interior
				// stays clear; an open lasso is just stroked in yellow.
				if (lassoClosed) {
					canvas.clipRect(viewRect);
					dimRect.set((int)cutRect.left, (int)cutRect.top, (int)cutRect.right, (int)cutRect.bottom);
					dimOutsideRect(canvas, dimRect, dimPaint);
					overlayPath.set(lassoPath);
					overlayPath.setFillType(Path.FillType.INVERSE_WINDING);
					canvas.clipRect(dimRect);
					ps=dimPaint;
					p = overlayPath;
				}
				canvas.drawPath(p, ps);
				canvas.restore();
			}
			drawCutOverlay(canvas, false);
			break;
		}
	}
	
	private void exitCutMode() {
		// Dropping cutRect makes the next rect mode start from a new default rectangle; the lasso
		// state is reset by startLassoMode or startRectMode.
		cutRect = null;
		if (cutModeOverlay != null) {
			cutModeOverlay.setVisibility(View.INVISIBLE);
		}
		touchMode = TOUCH_MODE_NONE;
		postInvalidate();
	}
	
	private void drawCutOverlay(Canvas canvas, boolean rectMode) {
		
		// bitmaps
		if (zoomInBitmap == null) {
			zoomInBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cancel_zoom_in);
		}
		if (zoomOutBitmap == null) {
			zoomOutBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cancel_zoom_out);
		}

		// cancel rect
		if (cancelRect == null) {
			// Sizes the cancel icon and its hit area once, from the cancel-width dimension. The
			// icon is centred on the origin, and the hit area is a top-right square with a side of
			// 3.4 times half that width; a dimension of 60 gives a 102-pixel square.
			int x=getResources().getDimensionPixelSize(R.dimen.pdfOverlayCutModeCancelRectWidth)>>1;
			cancelRect = new RectF(-x, -x, x, x);
			float f=x*3.4f;
			cancelHitRect = new RectF(canvas.getWidth()-f,0,canvas.getWidth(),0+f);
		}

		// pulsing cancel icon in the top right corner
		canvas.save();
		// The icon sits 0.8 of its size in from the right edge and down from the top.
		canvas.translate(canvas.getWidth() - cancelRect.width() * 0.8f,
				cancelRect.height() * 0.8f);
		// The scale pulses from 1.0 to 1.2 once per second; 500 ms into a second it is 1.1.
		float f=System.currentTimeMillis()%1000*0.2f/1000f+1.0f;
		canvas.scale(f,f);
		// Rect mode shows the zoom-in icon, and lasso mode the zoom-out icon.
		Bitmap bitmap=rectMode?zoomInBitmap:zoomOutBitmap;
		bitmapSrcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawBitmap(bitmap, bitmapSrcRect, cancelRect, null);
		canvas.restore();
		// Redrawing every 10 ms keeps the pulse running for as long as a cut mode draws.
		postInvalidateDelayed(10);

	}
	
	private static void dimOutsideRect(Canvas c, Rect r, Paint p) {
		c.save();
		// Paints four bands around the rectangle: full-width strips above and below, then left and
		// right strips only between its top and bottom, so no area is painted twice and the
		// dimming stays even.
		c.drawRect(0, 0, c.getWidth(), r.top, p);
		c.drawRect(0, r.bottom, c.getWidth(), c.getHeight(), p);
		c.drawRect(0, r.top, r.left, r.bottom, p);
		c.drawRect(r.right, r.top, c.getWidth(), r.bottom, p);
		c.restore();
	}

	/**
	 * Restrict a rectangle to the view boundaries. Which edges were hit is
	 * returned in hitDest (to avoid allocating objects).
	 * @param hitDest receives the edges that were hit
	 */
	protected final void clampToBounds(RectF rect, BoundHits hitDest) {

		// All flags are cleared first, so they describe only this call.
		hitDest.left = false;
		hitDest.top = false;
		hitDest.right = false;
		hitDest.bottom = false;

		// clamp X
		if (rect.width() <= viewRect.width()) {
			// A rectangle no wider than the view is centred horizontally, and the flags mark which
			// side is within a pixel of the needed shift. In a 1000-pixel view, a rectangle
			// centred at 480 moves by 20, which sets right and not left; an already centred one
			// sets both.
			int x=(int)Math.floor(rect.centerX());
			x=viewRect.centerX()-x; // needed offset
			rect.offset(x, 0);
			hitDest.left=x <= 1;
			hitDest.right=x >= -1;
		} else {
			// A wider rectangle is pulled back when a gap would open at the left or at the right;
			// both checks run in turn.
			if (rect.left >= viewRect.left-1) {
				rect.offset(viewRect.left-rect.left, 0);
				hitDest.left = true;
			}
			if (rect.right <= viewRect.right+1) {
				rect.offset(viewRect.right-rect.right, 0);
				hitDest.right = true;
			}
		}
		// clamp Y
		if (rect.height() <= viewRect.height()) {
			// fits vertically, center!
			int y=(int)Math.floor(rect.centerY());
			y=viewRect.centerY()-y; // needed offset
			rect.offset(0, y);
			hitDest.top=y <= 1;
			hitDest.bottom=y >= -1;

		} else {
			if (rect.top >= viewRect.top-1) {
				rect.offset(0, viewRect.top-rect.top);
				hitDest.top = true;
			}
			if (rect.bottom <= viewRect.bottom+1) {
				rect.offset(0, viewRect.bottom-rect.bottom);
				hitDest.bottom = true;
			}
		}
	}
	
	public final void addGalleryRect(GalleryRect r) {
		// Duplicates are skipped by equals, through contains.
		if (galleryRects.contains(r)) {
			return;
		}
		// Interactive rectangles go to the end and become the shared current one; the others go to
		// the front, so they are drawn first.
		if (r.isInteractive()) {
			galleryRects.add(r);
			GalleryRect.setCurrent(r);
		} else {
			galleryRects.add(0, r); // background
		}
	}
	
	public final void clampCutRect() {
		if (viewRect == null) {
			return; // not set
		}
		// The size is limited to the view first and the rectangle is shifted inside afterwards, so
		// the shifts cannot push it out on the opposite side.
		if (cutRect.width() > viewRect.width()) {
			cutRect.right = cutRect.left + viewRect.width();
		}
		if (cutRect.height() > viewRect.height()) {
			cutRect.bottom = cutRect.top + viewRect.height();
		}
		if (cutRect.right > viewRect.right) {
			cutRect.offset(viewRect.right - cutRect.right, 0);
		}
		if (cutRect.top < viewRect.top) {
			cutRect.offset(0, viewRect.top - cutRect.top);
		}
		if (cutRect.left < viewRect.left) {
			cutRect.offset(viewRect.left - cutRect.left, 0);
		}
		if (cutRect.bottom > viewRect.bottom) {
			cutRect.offset(0, viewRect.bottom - cutRect.bottom);
		}
		
		// move corners to match rectangle edges
		int s = getResources()
				.getDimensionPixelSize(R.dimen.pdfOverlayCutModeRectCornerWidth) >> 1;
		// Rebuilding the handles here also undoes any shrinking by RectF.intersect in onScroll.
		cornerTopLeft.set(cutRect.left-s, cutRect.top-s, cutRect.left+s, cutRect.top+s);
		cornerTopRight.set(cutRect.right-s, cutRect.top-s, cutRect.right+s, cutRect.top+s);
		cornerBottomLeft.set(cutRect.left-s, cutRect.bottom-s, cutRect.left+s, cutRect.bottom+s);
		cornerBottomRight.set(cutRect.right-s, cutRect.bottom-s, cutRect.right+s, cutRect.bottom+s);
	}
	
	private float getZoomScale() {
		// Floors the product at 1, so the page never shows smaller than its fitted size; with
		// baseZoom 1 and a pinch factor of 0.7, the scale stays 1.
		float f=baseZoom * zoomFactor;
		return f < 1 ? 1 : f;
	}
	
	public final Bitmap createCutBitmap() {
		// Works only while touchMode is a cut mode and cutRect is set. Any failure, including a
		// zero-sized rectangle or running out of memory, returns null, as does any other mode.
		switch (touchMode) {
		case TOUCH_MODE_CUT_RECT:
			try {
				Bitmap b = Bitmap.createBitmap((int)cutRect.width(),
						(int)cutRect.height(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				// The two translations map the cut rectangle's top-left to the bitmap origin and
				// then place the page where it is on screen; only the page and the gallery
				// rectangles are drawn, not the dimming.
				c.translate(-cutRect.left, -cutRect.top);
				c.translate(pageRect.left, pageRect.top);
				((PdfViewPageFragment)pageFragment).getPage().draw(c, this, true, false);
				for (GalleryRect r : galleryRects) {
					r.draw(c, this);
				}
				return b;
			} catch (Throwable t){
				return null;
			}
			
		case TOUCH_MODE_CUT_LASSO:
			try {
				Bitmap b = Bitmap.createBitmap((int)cutRect.width(),
						(int)cutRect.height(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				c.translate(-cutRect.left, -cutRect.top);
				c.translate(pageRect.left, pageRect.top);
				// The lasso is in view pixels while the canvas now works in page coordinates, so
				// the lasso is shifted by the page offset before clipping.
				lassoPath.offset(-pageRect.left, -pageRect.top, clipPathTmp);
				c.clipPath(clipPathTmp, Region.Op.INTERSECT);
				((PdfViewPageFragment)pageFragment).getPage().draw(c, this, true, false);
				for (GalleryRect r : galleryRects) {
					r.draw(c, this);
				}
				return b;
			} catch (Throwable t){
				return null;
			}
		}
		return null;
	}

    /**
     * Set the page fragment this View belongs to.
     */
	public final void setPageFragment(final PageContainer pageFragment) {
		// The fragment is cast to PdfViewPageFragment throughout, so it must be one; the selection
		// helper learns which raw pages are visible.
		this.pageFragment = pageFragment;
        if (((PdfViewPageFragment)pageFragment).getActivePage() != null) {
        	selectionHelper.setVisiblePages(((PdfViewPageFragment)pageFragment).getActivePage().getRawPageIndices());
        }
	}

	@Override
	public final void scrollTo(int screenX, int screenY) {
		draggingPage = true;
		// Overrides View.scrollTo to place the page so that page point screenX, screenY sits at
		// the view centre, then clamps; in a 1000-pixel view, screenX 800 gives a left of minus
		// 300. draggingPage is set for the moving-page draw.
		float x = ((viewRect.width()/2) + (-screenX));
		float y = ((viewRect.height()/2) + (-screenY));
		pageRect.offsetTo(x, y);
		clampToBounds(pageRect, hitBounds);
		postInvalidate();
        // A second redraw follows one second after the immediate one.
        this.postInvalidateDelayed(1000);
	}

	public final void setFitPageWidth(final boolean mode) {
		fitPageWidth = mode;
		// Emptying both rectangles makes onDraw lay the spread out anew, with the zoom reset.
		pageRect.setEmpty();
		viewRect.setEmpty();
	}

	/**
	 * Get the items belonging to a single page.
	 */
    public final List<PageMedia.Media> getItemsAt(int rawPageIndex) {
    	return ((PdfViewPageFragment)pageFragment).getPageLinks(rawPageIndex);
    }

	public final boolean isFlinging() {
		return flinging;
	}

    public final boolean isDraggingPage() {
        return draggingPage;
    }

	public final boolean cancelCutMode() {
		// Returns true only if a cut mode was active and has now been left.
		if (touchMode == TOUCH_MODE_CUT_RECT || touchMode == TOUCH_MODE_CUT_LASSO) {
			exitCutMode();
			return true;
		} else {
			return false;
		}
	}

	final void startLassoMode() {
		// Clears rect and lasso state alike, so either mode starts from scratch; the buttons stay
		// hidden until the lasso is closed.
		cutRect=null;
		activeCorner=null;
		cutBitmap=null;
		lassoPath.reset();
		lassoClosed=false;
		if (((PdfViewPageFragment)pageFragment).isCurrentPage()) {
			ensureOverlayViews();
		}
		touchMode=TOUCH_MODE_CUT_LASSO;
		postInvalidate();
	}

	final void startRectMode() {
		cutRect=null;
		activeCorner=null;
		cutBitmap=null;
		lassoPath.reset();
		lassoClosed=false;
		if (((PdfViewPageFragment)pageFragment).isCurrentPage()) {
			ensureOverlayViews();
		}
		// Rect mode shows the buttons at once, since the default rectangle is drawn on the next
		// frame.
		if (cutModeOverlay != null) {
			cutModeOverlay.setVisibility(View.VISIBLE);
		}
		touchMode=TOUCH_MODE_CUT_RECT;
		postInvalidate();
	}

	public final Rect getViewRect() {
		return viewRect;
	}

	@Override
	public void onPageRepaintRequested(PageImageLoader.ImageResult image) {
		// postInvalidate lets this callback arrive from a thread other than the UI thread.
		postInvalidate();
	}
	
}
