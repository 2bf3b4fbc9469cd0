/*
 * Lays out and draws the photos of one page media item inside this rectangle, either embedded at
 * the media's own bounds or over the whole canvas with a dim backdrop, captions, a close button
 * and dot indicators. setSource fills parallel per-photo arrays, and loadBitmap lazily renders and
 * caches a caption bitmap for each index until recycleBitmaps frees them. onScroll moves scrollX
 * directly, and onFling moves pageIndex and therefore scrollTarget. Each draw eases scrollX toward
 * scrollTarget and returns true while they still differ, so the caller keeps redrawing. layoutPage
 * and layoutThumbnail write into the shared pageRect and thumbRect, so each must run just before
 * the drawBitmap calls that read them. resetScrolling must follow a scroll gesture, because easing
 * is paused while scrolling is set.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.PhotoDescriptionView;

import de.torremex.diezeit.epaper.android.R;

import java.io.File;

import pdf.media.PageMedia;

@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF {

	/**
	 * the media shown by this rect
	 */
	private PageMedia.Media mSource;

	/** the files of the gallery action images */
	private File[] mFiles = {};
	/** the bitmaps of the gallery action images */
	private Bitmap[] mBitmaps = null;
	/**
	 * titles for each photo
	 */
	private String[] mTitles = {};
	/**
	 * descriptions for each photo
	 * */
	private String[] mDescriptions = {};

	/**
	 * Scratch rects reused for every image in every frame; their values hold only until the next
	 * layoutPage or layoutThumbnail call.
	 */
	private RectF pageRect = new RectF();
	private RectF thumbRect = new RectF();
	private RectF bitmapBounds = new RectF();
	private Rect sourceRect = new Rect();

	/**
	 * Shared by all instances; it only changes through setCurrent.
	 */
	private static GalleryRect current;

	/**
	 * Index of the image to settle on; onFling keeps it within 0..mFiles.length-1.
	 */
	private int pageIndex = 0;
	/**
	 * width() is only known once draw has set the bounds, so the first draw snaps scrollX to
	 * pageIndex * width() rather than animating from 0.
	 */
	private boolean firstDraw = true;
	/**
	 * Horizontal offset in pixels; image i starts at i * width(), so scrollX == pageIndex *
	 * width() means settled.
	 */
	private float scrollX;
	private float scrollTarget;
	/**
	 * Set by onScroll and cleared only by resetScrolling; while it is true, draw leaves scrollX
	 * where the finger put it.
	 */
	private boolean scrolling = false;
	/**
	 * True draws over the whole canvas and ignores the caller's touch offsets; false draws inside
	 * the media bounds.
	 */
	private boolean interactive = true;
	private int closeBtnMargin;
	private int landscapeMarginTop;
	private int landscapeMarginBottom;
	private Bitmap closeButton;
	/**
	 * Canvas size from the previous interactive draw, used to detect a resize.
	 */
	private int lastWidth;
	private int lastHeight;
	/**
	 * Index 0 is drawn for inactive dots and index 1 for the dot of the image nearest the scroll
	 * position.
	 */
	private Bitmap[] indicators;

	static {
		new Paint();
	}

	/**
	 * creates a gallery rect for the given media
	 * 
	 * @param media
	 *            the media shown by this rect
	 * @param active
	 *            true to show the gallery over the whole canvas
	 * */
	public GalleryRect(PageMedia.Media media, boolean active) {
		new Matrix();
		this.interactive = active;
		setSource(media);
		// Resources come from the activity singleton, so PdfReaderActivity.getInstance() must be
		// non-null when either constructor runs.
		closeBtnMargin = PdfReaderActivity.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
		landscapeMarginTop = PdfReaderActivity.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
		landscapeMarginBottom = PdfReaderActivity.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
		closeButton = PdfReaderActivity.getInstance().getPlaceholderBitmap();
		indicators = PdfReaderActivity.getInstance().getMediaDotBitmaps();
	}

	/**
	 * interactive keeps its field default of true here, so this constructor always builds a
	 * full-canvas gallery.
	 */
	public GalleryRect(PageMedia.GalleryEmbeddedMedia media, int firstImageIndex) {
		new Matrix();
		setSource(media);

		// setSource has already filled mFiles, so this range check depends on that call order; an
		// out-of-range index leaves pageIndex at 0.
		if (firstImageIndex >= 0 && firstImageIndex < mFiles.length) {
			pageIndex = firstImageIndex;
		}

		closeBtnMargin = PdfReaderActivity.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
		landscapeMarginTop = PdfReaderActivity.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
		landscapeMarginBottom = PdfReaderActivity.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
		closeButton = PdfReaderActivity.getInstance().getPlaceholderBitmap();
		indicators = PdfReaderActivity.getInstance().getMediaDotBitmaps();
	}

	/**
	 * Equality uses the identity of the media object plus the mode, so an embedded and a
	 * full-canvas rect for the same media are not equal.
	 */
	@Override
	public final boolean equals(Object o) {
		if (o == null || !(o instanceof GalleryRect)) {
			return false;
		}
		GalleryRect other = (GalleryRect) o;
		if (other.mSource == mSource && other.interactive == interactive) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the cached caption bitmap for index, rendering it at rectSize's width on the first
	 * call; the width of later calls has no effect until recycleBitmaps clears the cache, and a
	 * null title yields null.
	 */
	private Bitmap loadBitmap(int index, RectF rectSize) {
		// render the text bitmap once, sized to the width of the image rect
		if (mBitmaps[index] == null && mTitles[index] != null) {
			PhotoDescriptionView utils = PdfReaderActivity.getInstance().getUtils();
			utils.setFixedWidth((int) rectSize.width());

			mBitmaps[index] = utils.render(mTitles[index]);
		}

		return mBitmaps[index];
	}

	/** stores the gallery as the active rect */
	public static void setCurrent(GalleryRect gallery) {
		current = gallery;
	}

	/** returns the gallery stored as the active rect */
	public static GalleryRect getCurrent() {
		return current;
	}

	/**
	 * Fits bitmap into this rect keeping its aspect ratio, centres it, and shifts it right by
	 * imagePosition rect widths. Example: rect 1000x500, bitmap 800x800 gives 500x500, dy 0, dx
	 * 250, and at position 2 an x offset of 2249.5.
	 */
	protected final void layoutPage(Bitmap bitmap, int imagePosition) {
		// portrait / landscape optimization
		if ((float) bitmap.getWidth() / bitmap.getHeight() > width() / height()) {
			pageRect.set(left, top, left + width(), top + width() * bitmap.getHeight() / bitmap.getWidth());
		} else {
			pageRect.set(left, top, left + height() * bitmap.getWidth() / bitmap.getHeight(), top + height());
		}

		float dy = (height() - pageRect.height()) / 2;
		// Both branches keep pageRect no wider than width(), so this is the horizontal centring
		// gap.
		float dx = Math.abs(pageRect.width() - width()) / 2;
		pageRect.offset(dx + width() * imagePosition - 0.5f, dy - 0.5f);
	}

	/**
	 * layout for use with combined thumbnail and larger image
	 */
	protected final void layoutThumbnail(int index, Bitmap bitmap, Bitmap newThumbBitmap) {
		// Integer arithmetic, so the scaled caption height is truncated.
		int thumbNewHeight = bitmap.getWidth() * newThumbBitmap.getHeight() / newThumbBitmap.getWidth();
		bitmapBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight() + thumbNewHeight);

		// portrait / landscape optimization
		if ((float) bitmapBounds.width() / bitmapBounds.height() > width() / height()) {
			pageRect.set(left, top, left + width(), top + width() * bitmapBounds.height() / bitmapBounds.width());
		} else {
			pageRect
					.set(left, top, left + height() * bitmapBounds.width() / bitmapBounds.height(), top + height());
		}

		float dy = (height() - pageRect.height()) / 2;
		float dx = Math.abs(pageRect.width() - width()) / 2;
		pageRect.offset(dx + width() * index - 0.5f, dy - 0.5f);
		thumbRect.set(pageRect);

		// the thumbRect is right below the main bitmap now at the original
		// positioned pageRect
		thumbRect.top = pageRect.top + pageRect.height() * bitmap.getHeight() / (bitmap.getHeight() + thumbNewHeight);
		pageRect.bottom = thumbRect.top;
	}

	/**
	 * draws the gallery
	 * 
	 * @return true while the gallery is still scrolling
	 */
	public final boolean draw(Canvas canvas, final PdfView view) {
		canvas.save();
		// check if canvas has changed in size
		boolean sizeChanged;
		// In full-canvas mode a resize is judged by the canvas size; embedded mode replaces this
		// below with a comparison of the media bounds and the current rect, made before set().
		sizeChanged = lastWidth != canvas.getWidth() || lastHeight != canvas.getHeight();

		if (interactive) {
			// The clip bounds become this rect, then shrink by the landscape margins; the dots are
			// later placed inside the bottom margin.
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
			set(canvas.getClipBounds());

			// apply the landscape margins
			top += landscapeMarginTop;
			bottom -= landscapeMarginBottom;

			// Translucent black backdrop over the whole canvas (alpha 100 of 255).
			canvas.drawARGB(100, 0, 0, 0);

		} else {
			sizeChanged = mSource.getBounds().width() != width() || mSource.getBounds().height() != height();
			set(mSource.getBounds());
			canvas.clipRect(this);
		}

		lastWidth = canvas.getWidth();
		lastHeight = canvas.getHeight();

		if (firstDraw) {
			firstDraw = false;
			scrollX = pageIndex * width();
			scrollTarget = pageIndex * width();
		}

		// With no files nothing is drawn, but the easing step at the end still runs.
		if (mFiles != null && mFiles.length != 0) {
			// A single photo is drawn at position 0 with no scroll translation and no dots.
			if (mFiles.length == 1) {
				// special case for one photo -> scale to fit into the
				// activities view rect and draw
				PageImageLoader.ImageResult imageResult = view.getReaderPageInfo().getImage(mFiles[0], mSource.getPageIndex(), view
						.getViewRect().width(), view.getViewRect().height(), view);

				// getImage may return null; that image is then skipped this frame.
				if (imageResult != null) {
					layoutPage(imageResult.getBitmap(), 0);
					Bitmap bm = loadBitmap(0, pageRect);

					// Captions are drawn only in full-canvas mode; an embedded gallery shows the
					// image alone.
					if (bm != null && interactive) {
						layoutThumbnail(0, imageResult.getBitmap(), bm);

						// draw full image behind
						canvas.drawBitmap(imageResult.getBitmap(), imageResult.getSourceRect(), pageRect, null);

						sourceRect.set(0, 0, bm.getWidth(), bm.getHeight());
						canvas.drawBitmap(bm, sourceRect, thumbRect, null);

					} else {
						canvas.drawBitmap(imageResult.getBitmap(), imageResult.getSourceRect(), pageRect, null);
					}

					// close button
					if (interactive) {
						// Close button sits in the top-right corner of the laid-out image, inset
						// by closeBtnMargin on both axes.
						canvas.drawBitmap(closeButton, pageRect.right - closeBtnMargin - closeButton.getWidth(), pageRect.top
								+ closeBtnMargin, null);
					}
				}
			} else {
				// determine which images have been blitted (do this in current
				// coord system)
				int drawGallery = canvas.save();

				// Nearest image to scrollX, using width()-1 as the step and rounding up past half
				// a step. Example: width 1001, scrollX 1600 gives 1 with remainder 600 > 500, so
				// 2.
				int ccPage = (int) scrollX / ((int) width() - 1);

				if (((int) scrollX % ((int) width() - 1)) > ((int) width() - 1) >> 1) {
					ccPage++;
				}
				// onScroll allows half a width of overscroll, so the nearest index is clamped to
				// the valid range.
				if (ccPage >= mFiles.length) {
					ccPage = mFiles.length - 1;
				}
				if (ccPage < 0) {
					ccPage = 0;
				}

				// Re-deriving the target from pageIndex every frame keeps it correct after a
				// resize; on a size change scrollX jumps there instead of animating.
				scrollTarget = pageIndex * width();
				if (sizeChanged) {
					scrollX = scrollTarget;
				}
				// draw page
				canvas.translate(-scrollX, 0);

				// The neighbours are drawn before the nearest image, so it ends up on top where
				// they overlap.
				if (ccPage > 0) {
					PageImageLoader.ImageResult ir = view.getReaderPageInfo().getImage(mFiles[ccPage - 1], mSource.getPageIndex(),
							view.getViewRect().width(), view.getViewRect().height(), view);

					if (ir != null) {
						layoutPage(ir.getBitmap(), ccPage - 1);
						
						Bitmap bm = loadBitmap(ccPage - 1, pageRect);

						if (bm != null && interactive) {
							layoutThumbnail(ccPage - 1, ir.getBitmap(), bm);
							
							// draw full image behind
							canvas.drawBitmap(ir.getBitmap(), ir.getSourceRect(), pageRect, null);
							
							sourceRect.set(0, 0, bm.getWidth(), bm.getHeight());
							canvas.drawBitmap(bm, sourceRect, thumbRect, null);
							
						} else {
							canvas.drawBitmap(ir.getBitmap(), ir.getSourceRect(), pageRect, null);
						}

						// close button
						if (interactive) {
							canvas.drawBitmap(closeButton, pageRect.right - closeBtnMargin - closeButton.getWidth(),
									pageRect.top + closeBtnMargin, null);
						}
					}
				}
				if (ccPage < mFiles.length - 1) {
					PageImageLoader.ImageResult ir = view.getReaderPageInfo().getImage(mFiles[ccPage + 1], mSource.getPageIndex(),
							view.getViewRect().width(), view.getViewRect().height(), view);
					if (ir != null) {
						layoutPage(ir.getBitmap(), ccPage + 1);
						Bitmap bm = loadBitmap(ccPage + 1, pageRect);

						if (bm != null && interactive) {
							layoutThumbnail(ccPage + 1, ir.getBitmap(), bm);
							
							// draw full image behind
							canvas.drawBitmap(ir.getBitmap(), ir.getSourceRect(), pageRect, null);
							
							sourceRect.set(0, 0, bm.getWidth(), bm.getHeight());
							canvas.drawBitmap(bm, sourceRect, thumbRect, null);
							
						} else {
							canvas.drawBitmap(ir.getBitmap(), ir.getSourceRect(), pageRect, null);
						}

						// close button
						if (interactive) {
							canvas.drawBitmap(closeButton, pageRect.right - closeBtnMargin - closeButton.getWidth(),
									pageRect.top + closeBtnMargin, null);
						}
					}
				}

				// draw main image!
				PageImageLoader.ImageResult imageResult = view.getReaderPageInfo().getImage(mFiles[ccPage], mSource.getPageIndex(),
						view.getViewRect().width(), view.getViewRect().height(), view);

				if (imageResult != null) {
					layoutPage(imageResult.getBitmap(), ccPage);
					Bitmap bm = loadBitmap(ccPage, pageRect);

					if (bm != null && interactive) {
						layoutThumbnail(ccPage, imageResult.getBitmap(), bm);
						
						// draw full image behind
						canvas.drawBitmap(imageResult.getBitmap(), imageResult.getSourceRect(), pageRect, null);
						
						sourceRect.set(0, 0, bm.getWidth(), bm.getHeight());
						canvas.drawBitmap(bm, sourceRect, thumbRect, null);
						
					} else {
						canvas.drawBitmap(imageResult.getBitmap(), imageResult.getSourceRect(), pageRect, null);
					}

					// close button
					if (interactive) {
						canvas.drawBitmap(closeButton, pageRect.right - closeBtnMargin - closeButton.getWidth(), pageRect.top
								+ closeBtnMargin, null);
					}
				}

				// Restoring before the dots keeps them fixed on screen instead of moving with
				// scrollX.
				canvas.restoreToCount(drawGallery);
				if (mFiles.length > 1 && interactive) {
					// Half the bottom margin is used both as the dot gap and as the vertical
					// offset. Example: 5 dots 20 px wide with a 10 px gap form a 140 px row
					// centred by lastLeft = (width() - 140) / 2.
					int spacing = landscapeMarginBottom >> 1;
					float yPos = bottom + spacing - (indicators[0].getHeight() >> 1);

					Bitmap bm;
					float lastLeft = (width() - (indicators[0].getWidth() * mFiles.length + (spacing * (mFiles.length - 1)))) / 2;

					for (int dotIndex = 0; dotIndex < mFiles.length; dotIndex++) {
						if (dotIndex == ccPage) {
							bm = indicators[1];
						} else {
							bm = indicators[0];
						}

						canvas.drawBitmap(bm, lastLeft, yPos, null);

						lastLeft = lastLeft + (indicators[0].getWidth() + spacing);
					}
				}
			}
		}
		canvas.restore();

		// Measured before the easing step, so the frame that snaps still returns true and the
		// caller draws once more.
		boolean ret = scrollX != scrollTarget;
		if (!scrolling) {
			float dx = scrollTarget - scrollX;
			// Each frame closes 20% of the remaining distance, snapping once it is under 1% of the
			// width. Example: width 1000, gap 500, moves 100.
			scrollX += 0.2 * dx;
			if (Math.abs(dx) < 0.01 * width()) {
				scrollX = scrollTarget;
			}
		}

		return ret;
	}

	/**
	 * handles a fling event
	 * 
	 * @param refX
	 * @param refY
	 * @param event
	 * @param velocityX
	 * @return useEvent
	 */
	public final boolean onFling(float refX, float refY, MotionEvent event, float velocityX) {
		if (interactive) {
			refX = 0;
			refY = 0;
		}

		if (!contains(event.getX() + refX, event.getY() + refY)) {
			return false;
		}

		if (velocityX < 0) {
			if (pageIndex < mFiles.length - 1) {
				pageIndex += 1;
			}
		}
		if (velocityX > 0) {
			if (pageIndex > 0) {
				pageIndex -= 1;
			}
		}

		scrollTarget = pageIndex * width();
		return true;
	}

	/**
	 * handles a scroll event
	 * 
	 * @param refX
	 * @param refY
	 * @param event
	 * @param deltaX
	 * @return useEvent
	 */
	public final boolean onScroll(float refX, float refY, MotionEvent event, float deltaX) {
		// the offset is only applied in non-interactive
		// (embedded) mode
		if (interactive) {
			refX = 0;
			refY = 0;
		}

		if (!contains(event.getX() + refX, event.getY() + refY)) {
			return false;
		}

		scrolling = true;
		scrollX += deltaX;
		if (scrollX > width() * (mFiles.length - 1) + width() * 0.5f) {
			scrollX = width() * (mFiles.length - 1) + width() * 0.5f;
		}
		if (scrollX < -0.5f * width()) {
			scrollX = -0.5f * width();
		}
		return true;
	}

	/**
	 * Frees only the cached caption bitmaps, nulling each slot first so loadBitmap re-renders it
	 * on the next draw; any exception is swallowed.
	 */
	public final void recycleBitmaps() {
		try {
			if (mBitmaps != null) {
				for (int i = 0; i < mBitmaps.length; i++) {
					if (mBitmaps[i] != null) {
						final Bitmap b = mBitmaps[i];
						mBitmaps[i] = null;
						b.recycle();
					}
				}
			}
		} catch (Throwable t) {
		}

	}

	public final int getPageIndex() {
		return pageIndex;
	}

	public final PageMedia.Media getSource() {
		return mSource;
	}

	/**
	 * Builds the parallel arrays from the media: one slot for a PhotoMedia, one per file for a
	 * GalleryMedia. The media's description and title arrays must not be longer than its files, or
	 * arraycopy throws. Other media types, or a null file list, leave the previous arrays in
	 * place.
	 */
	public final void setSource(PageMedia.Media source) {
		mSource = source;
		if (mSource instanceof PageMedia.PhotoMedia) {
			File f = ((PageMedia.PhotoMedia) mSource).getPhotoFile();
			mFiles = new File[] { f };
			mBitmaps = new Bitmap[1];
			mTitles = new String[1];
			mDescriptions = new String[1];
		} else if (mSource instanceof PageMedia.GalleryMedia) {
			File[] files = ((PageMedia.GalleryMedia) mSource).getFiles();
			if (files != null) {
				mFiles = new File[files.length];
				mBitmaps = new Bitmap[files.length];

				System.arraycopy(files, 0, mFiles, 0, files.length);

				mTitles = new String[files.length];
				// mTitles, which loadBitmap renders, is filled from getDescriptions(), and
				// mDescriptions from getTitles().
				System.arraycopy(((PageMedia.GalleryMedia) mSource).getDescriptions(), 0, mTitles, 0,
						((PageMedia.GalleryMedia) mSource).getDescriptions().length);

				mDescriptions = new String[files.length];
				System.arraycopy(((PageMedia.GalleryMedia) mSource).getTitles(), 0, mDescriptions, 0,
						((PageMedia.GalleryMedia) mSource).getTitles().length);
			}
		}
	}

	public final boolean isInteractive() {
		return interactive;
	}

	/**
	 * resets scrolling state
	 */
	public final void resetScrolling() {
		scrolling = false;
	}

	/**
	 * checks for a hit on this rect
	 * 
	 * @param refX
	 * @param refY
	 * @param event
	 * @return true if the event lies inside this rect
	 */
	public final boolean hitTest(float refX, float refY, MotionEvent event) {
		if (interactive) {
			refX = 0;
			refY = 0;
		}

		if (!contains(event.getX() + refX, event.getY() + refY)) {
			return false;
		}

		return true;
	}
}
