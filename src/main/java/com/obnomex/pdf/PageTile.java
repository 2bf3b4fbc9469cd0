/*
 * Holds the render state of one document page. This is its index, the page record taken from the
 * reader activity, a bitmap, bounds and clip rectangles, a render size and a visibility flag.
 * Listeners are kept in a weak-keyed map. The methods that add and read listeners synchronize on
 * the tile, so the set is not changed while it is being copied. getBitmap hides a recycled bitmap
 * from callers.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PdfPage;
import listeners.PageEventListener;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class PageTile {
    
    public PageTile(final int pageIdx, final PageEventListener listener, final boolean visible) {
        this.pageIndex = pageIdx;
        // Needs the reader activity instance to exist and pageIdx to be a valid index into its
        // document pages array, otherwise construction throws.
        this.pageInfo = PdfReaderActivity.getInstance().getDocumentPages()[pageIdx];
        this.listeners = new WeakHashMap<PageEventListener, Void>();
        if (listener != null) {
            this.listeners.put(listener, null);
        }
        this.visible = visible;
        bounds = new Rect();
        clipRect = new Rect();
    }

    
	public final synchronized void addListener(final PageEventListener listener) {
		// Null listeners and listeners already present are skipped, so each listener is held at
		// most once.
		if (listener !=  null && !listeners.keySet().contains(listener)) {
			listeners.put(listener, null);
		}
	}
    
    public final synchronized void addListeners(final ArrayList<PageEventListener> listeners) {
        for (final PageEventListener pageEventListener : listeners) {
            addListener(pageEventListener);
        }
    }

    public Bitmap getBitmap() {
        // A recycled bitmap cannot be drawn, so the field is cleared and callers get null rather
        // than a recycled bitmap.
        if (bitmap != null && bitmap.isRecycled()) {
            bitmap = null;
        }
        return bitmap;
    }

    public final Rect getBounds() {
        return bounds;
    }
    
    public final synchronized ArrayList<PageEventListener> getListeners() {
    	// Returns a new list, so callers can iterate without holding the tile's lock; listeners
    	// whose keys were already collected do not appear.
    	final ArrayList<PageEventListener> listeners = new ArrayList<PageEventListener>();
    	for (final PageEventListener listener : this.listeners.keySet()) {
    		if (listener !=  null) {
    			listeners.add(listener);
    		}
    	}
    	return listeners;
    }


	public final int getPageIndex() {
		return pageIndex;
	}

	public final Rect getClipRect() {
		return clipRect;
	}

	public final boolean isVisible() {
		return visible;
	}
    
    protected Bitmap bitmap;
    protected Rect clipRect;
    protected Rect bounds;
    protected int pageIndex;
    protected PdfPage pageInfo;
    protected boolean visible;
    /** Weak keys, so a listener can be garbage-collected once nothing else refers to it. */
    protected WeakHashMap<PageEventListener, Void> listeners;
    protected int renderWidth;
    protected int renderHeight;
}
