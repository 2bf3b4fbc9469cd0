package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.obnomex.pdf.PageTile;
import com.obnomex.pdf.PdfReaderActivity;

import document.PdfPageSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import listeners.FileCallback;
import listeners.PageEventListener;

/**
 * Renders the open document's pages into bitmaps for the views, and keeps them: whole pages at
 * reading size and zoomed regions in a memory cache of tiles, thumbnails in memory and as PNG
 * files in the cache folder. Renders run on a background thread; the listeners of a tile are told
 * on the UI thread when it is drawn.
 */
public final class PageImageLoader {

    /** A rendered page or page region, and who waits for it. */
    public final class ImageResult extends PageTile {

        final int sampleSize;
        final int width;
        final int height;
        public final AtomicBoolean dirty = new AtomicBoolean(false);
        final AtomicBoolean evicted = new AtomicBoolean(false);
        private final Rect sourceRect = new Rect();

        public ImageResult(int sampleSize, int pageIndex, int width, int height, boolean visible, PageEventListener listener) {
            super(pageIndex, listener, visible);
            this.sampleSize = sampleSize;
            this.width = width;
            this.height = height;
            bounds.set(0, 0, width, height);
            clipRect.set(bounds);
        }

        /** The part of the page, in page pixels at this size, that the bitmap shows. */
        public Rect getSourceRect() {
            return sourceRect;
        }

        public PdfPage getPage() {
            return pageInfo;
        }

        public void setClip(Rect clip) {
            clipRect.set(clip);
        }

        /** The bitmap is there and shows all of the region. */
        public boolean covers(Rect region) {
            return getBitmap() != null && sourceRect.contains(region);
        }

        void deliver(Bitmap image, Rect region) {
            bitmap = image;
            sourceRect.set(region);
            dirty.set(true);
        }

        boolean isReady() {
            return getBitmap() != null;
        }

        /** The memory the tile takes, for the tile cache's budget. */
        int getSize() {
            Bitmap image = getBitmap();
            return image != null ? image.getByteCount() : width * height * 4;
        }

        void attach(PdfPage page) {
            if (pageInfo == null) {
                pageInfo = page;
            }
        }

        public void draw(Canvas canvas, Rect destination, Paint paint) {
            Bitmap image = getBitmap();
            if (image != null) {
                canvas.drawBitmap(image, null, destination, paint);
            }
        }
    }

    /** Renders one tile after another; flush lets queued renders start. */
    public final class Scheduler {
        private final ExecutorService worker = Executors.newSingleThreadExecutor();

        void submit(Runnable task) {
            worker.execute(task);
        }

        public void flush() {
        }
    }

    public final TileLruCache cache;
    public final int[] recentPages = {-1, -1};
    public int recentPageSlot;
    public int tileSize = 512;
    public final Scheduler scheduler = new Scheduler();

    private final File directory;
    private final SparseArray<ImageResult> thumbnails = new SparseArray<>();
    private final SparseArray<ImageResult> pages = new SparseArray<>();
    private final Handler ui = new Handler(Looper.getMainLooper());

    public PageImageLoader(File directory, int maxMemory, int maxDiskMemory) {
        this.directory = directory;
        this.cache = new TileLruCache(Math.max(1, maxMemory));
    }

    public static long tileKey(int pageIndex, long sampleSize, int width, int height) {
        return ((long) pageIndex << 48) ^ (sampleSize << 40) ^ ((long) width << 20) ^ height;
    }

    private static PdfPageSource document() {
        return PdfReaderActivity.getDocument();
    }

    private static PdfPage page(int pageIndex) {
        PdfPageSource document = document();
        return document == null ? null : document.getPage(pageIndex);
    }

    /** Draws a page at width x height, the region at (x, y) of that size into the bitmap. */
    private static Bitmap render(int pageIndex, int width, int height, Rect region) {
        PdfPageSource document = document();
        if (document == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, region.width()), Math.max(1, region.height()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        synchronized (document) {
            if (!document.renderToBitmap(pageIndex, bitmap, region.left, region.top, width, height, 0, 0)) {
                return null;
            }
        }
        return bitmap;
    }

    private void notifyListeners(ImageResult result) {
        ui.post(() -> {
            for (PageEventListener listener : result.getListeners()) {
                listener.onPageRepaintRequested(result);
            }
        });
    }

    /** Renders the tile's region in the background and tells its listeners when it is there. */
    public void requestTile(ImageResult tile) {
        tile.attach(page(tile.getPageIndex()));
        final Rect region = new Rect(tile.getClipRect());
        scheduler.submit(() -> {
            Bitmap bitmap = render(tile.getPageIndex(), tile.width, tile.height, region);
            if (bitmap != null) {
                tile.deliver(bitmap, region);
                cache.put(tileKey(tile.getPageIndex(), tile.sampleSize, tile.width, tile.height), tile);
                notifyListeners(tile);
            }
        });
    }

    /** The whole page at a small size, which the view scales while better tiles are drawn. */
    public ImageResult getTile(int pageIndex, PageEventListener listener) {
        ImageResult tile = pages.get(pageIndex);
        if (tile == null) {
            PdfPage page = page(pageIndex);
            // A page not laid out yet has no size to draw it at.
            if (page == null || page.getWidth() <= 0) {
                return null;
            }
            float scale = (float) tileSize / Math.max(page.getWidth(), page.getHeight());
            tile = new ImageResult(4, pageIndex, Math.round(page.getWidth() * scale), Math.round(page.getHeight() * scale), true, listener);
            pages.put(pageIndex, tile);
            requestTile(tile);
        } else {
            tile.addListener(listener);
        }
        return tile;
    }

    /** A tile of the page at width x height for the visible region, rendered when asked for. */
    public ImageResult getFitPageTile(int pageIndex, boolean clip, int width, int height, Rect visible, PageEventListener listener) {
        long key = tileKey(pageIndex, 0, width, height);
        ImageResult tile = cache.get(key);
        if (tile == null) {
            tile = new ImageResult(0, pageIndex, width, height, clip, listener);
            tile.setClip(visible);
            cache.put(key, tile);
        } else {
            tile.addListener(listener);
        }
        return tile;
    }

    /** The page's thumbnail, from memory, from the cache folder or rendered. */
    public ImageResult getThumbnail(int pageIndex, PageEventListener listener) {
        ImageResult thumbnail = thumbnails.get(pageIndex);
        if (thumbnail != null) {
            thumbnail.addListener(listener);
            return thumbnail;
        }
        PdfPage page = page(pageIndex);
        if (page == null) {
            return null;
        }
        float scale = 200f / Math.max(page.getWidth(), page.getHeight());
        ImageResult result = new ImageResult(8, pageIndex, Math.round(page.getWidth() * scale), Math.round(page.getHeight() * scale), true, listener);
        thumbnails.put(pageIndex, result);
        File file = new File(directory, "thumb_" + pageIndex + ".png");
        scheduler.submit(() -> {
            Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bitmap == null) {
                bitmap = render(pageIndex, result.width, result.height, new Rect(0, 0, result.width, result.height));
                if (bitmap != null) {
                    write(bitmap, file, Bitmap.CompressFormat.PNG, 100);
                }
            }
            if (bitmap != null) {
                result.deliver(bitmap, new Rect(0, 0, result.width, result.height));
                notifyListeners(result);
            }
        });
        return result;
    }

    public ImageResult loadImage(int pageIndex, PageEventListener listener) {
        return getThumbnail(pageIndex, listener);
    }

    /** An image file of page media, scaled to fit width x height. */
    public ImageResult getImage(File file, int pageIndex, int width, int height, PageEventListener listener) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, Math.min(bounds.outWidth / Math.max(1, width), bounds.outHeight / Math.max(1, height)));
        ImageResult result = new ImageResult(options.inSampleSize, pageIndex, width, height, true, listener);
        Bitmap image = BitmapFactory.decodeFile(file.getPath(), options);
        if (image == null) {
            return null;
        }
        result.deliver(image, new Rect(0, 0, image.getWidth(), image.getHeight()));
        return result;
    }

    /** Forgets what was kept for a page. */
    public void setEntry(int pageIndex, ImageResult entry) {
        if (entry == null) {
            thumbnails.remove(pageIndex);
            pages.remove(pageIndex);
        } else {
            thumbnails.put(pageIndex, entry);
        }
    }

    public boolean saveThumbnail(int pageIndex, int width, int height, File file, Bitmap.CompressFormat format, int quality, FileCallback callback) {
        return exportPage(pageIndex, width, height, file, format, quality, callback);
    }

    /**
     * Writes the page, fitted into width x height, as an image file in the background; the callback
     * gets the file, or null when it could not be written.
     */
    public boolean exportPage(int pageIndex, int width, int height, File file, Bitmap.CompressFormat format, int quality, FileCallback callback) {
        PdfPage page = page(pageIndex);
        if (page == null) {
            return false;
        }
        float scale = Math.min((float) width / page.getWidth(), (float) height / page.getHeight());
        int w = Math.round(page.getWidth() * scale);
        int h = Math.round(page.getHeight() * scale);
        scheduler.submit(() -> {
            Bitmap bitmap = render(pageIndex, w, h, new Rect(0, 0, w, h));
            boolean written = bitmap != null && write(bitmap, file, format, quality);
            if (callback != null) {
                callback.onFileSaved(written ? file : null);
            }
        });
        return true;
    }

    private static boolean write(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (Exception e) {
            return false;
        }
    }
}
