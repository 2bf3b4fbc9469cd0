/*
 * Reads the overlay id from the view's attributes and default style and creates a
 * ContextThemeWrapper for it. Any theme given through android:theme or the app theme attribute is
 * then applied on top; without an overlay, the context is returned unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import de.torremex.diezeit.epaper.android.R;

/**
 * Wraps a context with the theme overlay given by materialThemeOverlay, unless it is already wrapped with it.
 */
public final class ThemeOverlayHelper
{
    /**
     * Index 0 holds the platform theme and index 1 the app theme; the reads below depend on this
     * order.
     */
    private static final int[] themeAttrs = new int[] {android.R.attr.theme, R.attr.theme};
    private static final int[] overlayAttrs = new int[] {R.attr.materialThemeOverlay};

    public static Context wrapWithOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        TypedArray overlay = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int themeOverlayId = overlay.getResourceId(0, 0);
        overlay.recycle();
        // Checking the wrapper's theme id stops the same overlay from being wrapped twice.
        boolean wrapped = context instanceof ContextThemeWrapper
            && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayId;
        if (themeOverlayId != 0 && !wrapped)
        {
            Context contextThemeWrapper = new ContextThemeWrapper(context, themeOverlayId);
            TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
            int androidThemeId = a.getResourceId(0, 0);
            int appThemeId = a.getResourceId(1, 0);
            a.recycle();

            // The platform theme attribute wins over the app one when both are set.
            int themeId = androidThemeId != 0 ? androidThemeId : appThemeId;

            if (themeId != 0)
            {
                // Forcing the view's own theme over the overlay lets its values replace the
                // overlay's.
                contextThemeWrapper.getTheme().applyStyle(themeId, true /* force */);
            }

            return contextThemeWrapper;
        }

        return context;
    }
}
