package images;

import android.graphics.Bitmap;

/** One image asked of the ImageCache: its bitmap, or null until it has arrived. */
public final class ImageRequest {

    final String url;
    final String key;
    /**
     * Volatile so a bitmap set on another thread is seen by readers without a lock.
     */
    volatile Bitmap bitmap;

    ImageRequest(String url, String key) {
        this.url = url;
        this.key = key;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
