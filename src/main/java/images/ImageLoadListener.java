package images;

/** Told on the UI thread when a requested image has arrived. */
public interface ImageLoadListener {

    /**
     * Called with the request whose bitmap has arrived; read it through getBitmap.
     */
    boolean onImageLoaded(ImageRequest request);
}
