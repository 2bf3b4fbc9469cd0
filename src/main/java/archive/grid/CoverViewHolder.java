/*
 * Grid holder with a cover image that applies an asynchronously loaded bitmap only when it belongs
 * to the request the holder made last, so a recycled cell doesn't show an earlier cover.
 */
package archive.grid;

import android.view.View;
import android.widget.ImageView;

import images.ImageLoadListener;
import images.ImageRequest;

public abstract class CoverViewHolder extends BaseGridHolder implements ImageLoadListener {
    public ImageRequest coverRequest;
    public ImageView coverView;

    public CoverViewHolder(View itemView, ItemClickListener clickListener) {
        super(itemView, clickListener);
    }

    @Override
    public final boolean onImageLoaded(ImageRequest request) {
        if (coverView == null) {
            return false;
        }

        // Identity check: showIssue replaces coverRequest on each bind, so a late callback for an
        // earlier request is ignored.
        if (request == coverRequest) {
            coverView.setImageBitmap(request.getBitmap());
        }
        return false;
    }
}
