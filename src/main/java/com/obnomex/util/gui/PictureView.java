package com.obnomex.util.gui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the picture at a file path or URI.
 */
public class PictureView extends ImageView {

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImage(String uri) {
        // A null string passes null, which clears the shown picture.
        setImageURI(uri == null ? null : Uri.parse(uri));
    }
}
