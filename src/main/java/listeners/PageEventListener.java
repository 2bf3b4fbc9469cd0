package listeners;

import com.obnomex.pdf.engine.PageImageLoader;

/** Told on the UI thread when a page image it waits for has been rendered. */
public interface PageEventListener {

    /**
     * Called on the UI thread with the result to repaint from.
     */
    void onPageRepaintRequested(PageImageLoader.ImageResult result);
}
