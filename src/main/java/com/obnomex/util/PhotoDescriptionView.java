/*
 * Renders a text into a bitmap by laying out an inflated TextView offscreen inside a FrameLayout
 * that is not attached to a window. builder() picks the layout; build() creates the container,
 * inflates the layout into it and finds the text view. render then sets the text, measures and
 * lays out again, and draws the text view into a new ARGB_8888 bitmap.
 */
package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;

import de.torremex.diezeit.epaper.android.R;

public final class PhotoDescriptionView {
    protected FrameLayout container;
    protected TextView textView;

    protected int widthSpec;
    protected int heightSpec;

    /**
     * Negative means wrap content with an unspecified measure width; otherwise the container is
     * measured at exactly this many pixels.
     */
    int fixedWidth = -1;
    int layoutId;

    public static final class Builder {
        PhotoDescriptionView view;

        public final PhotoDescriptionView build() {
            view.container = new FrameLayout(App.getInstance());
            // This first pass sizes the still-empty container; render measures again once text is
            // set.
            view.measureAndLayout();
            LayoutInflater inflater = LayoutInflater.from(PdfReaderActivity.getInstance());
            View v = inflater.inflate(view.layoutId,
                    view.container);
            view.textView = (TextView)v.findViewById(R.id.textView);
            return view;
        }
    }

    public static Builder builder() {
        Builder b = new Builder();
        b.view = new PhotoDescriptionView();
        b.view.layoutId = R.layout.pdf_photo_description;
        return b;
    }

    protected final void measureAndLayout() {
        widthSpec = View.MeasureSpec.makeMeasureSpec((fixedWidth < 0 ? 0 : fixedWidth),
                (fixedWidth < 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));
        heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                fixedWidth < 0 ? -2 : fixedWidth, -2);
        container.setLayoutParams(layoutParams);

        container.measure(widthSpec,heightSpec);
        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
    }

    public final Bitmap render(String txt) {
        this.textView.setText(txt);
        measureAndLayout();

        // The bitmap takes the text view's laid-out size; a zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bmp = Bitmap.createBitmap(textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        textView.draw(canvas);
        return bmp;
    }

    public final void setFixedWidth(int newFixedWidth) {
        int oldFixedWidth = fixedWidth;
        fixedWidth = newFixedWidth;
        if (oldFixedWidth != newFixedWidth) {
            measureAndLayout();
        }
    }
}
