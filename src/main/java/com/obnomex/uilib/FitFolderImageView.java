/*
 * Scales the image uniformly so its width fills the view's measured width, using a scale matrix
 * with the MATRIX scale type. The same step runs on each layout pass and whenever a bitmap or
 * drawable is set, so the scale follows both size and content changes.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitFolderImageView extends ImageView {
	
	 private Matrix matrix;
	 
	public FitFolderImageView(Context c, AttributeSet attrs) {
	        super( c, attrs );
	}
	 
	
	public FitFolderImageView(Context c, AttributeSet attrs, int defaultStyle) {
	        super( c, attrs, defaultStyle );
	    }
	 
	

	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
	        Drawable d = getDrawable( );
	 
	        if ( d != null ) {
	            int desiredWidth = d.getIntrinsicWidth( );
	            // Both axes get the same factor, which keeps the aspect ratio: a 540-pixel-wide
	            // image in a 1080-pixel view gets 2.0, so its height doubles too.
	            float widthScale = (float) getMeasuredWidth( ) / desiredWidth;
	            matrix = new Matrix();
	            matrix.setScale( widthScale, widthScale );
	 
	            setImageMatrix( matrix );
	            setScaleType( ScaleType.MATRIX );
	        }
	 
	        super.onLayout( changed, left, top, right, bottom );
	 
	}
	
	@Override
	public final void setImageBitmap(Bitmap bitmap) {
	    if(bitmap == null){
	        // A null image is passed straight through, keeping the previous matrix and scale type.
	        super.setImageBitmap(bitmap);
	        return;
	    }
	
	    int desiredWidth = bitmap.getWidth();
	    // Before the first measure pass the measured width is 0, giving scale 0; onLayout
	    // recomputes it.
	    float widthScale = (float) getMeasuredWidth( ) / desiredWidth;
	    matrix = new Matrix();
	    matrix.setScale( widthScale, widthScale );
	
	    setImageMatrix( matrix );
	    setScaleType( ScaleType.MATRIX );
	
	    super.setImageBitmap(bitmap);
	}
	
	
	

    /**
     * same as setImageBitmap, but works with drawable
     */
    @Override
    public final void setImageDrawable(Drawable drawable) {

        if(drawable == null){
            super.setImageDrawable(drawable);
            return;
        }

            int desiredWidth = drawable.getIntrinsicWidth();
            float widthScale = (float) getMeasuredWidth() / desiredWidth;
            matrix = new Matrix();
            matrix.setScale(widthScale, widthScale );

            setImageMatrix( matrix );
            setScaleType( ScaleType.MATRIX );

        super.setImageDrawable(drawable);
    }
	
	
	

}
