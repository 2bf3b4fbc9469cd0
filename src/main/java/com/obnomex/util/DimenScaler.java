/*
 * Rescales pixel sizes laid out for a reference device so they fit the current display. create
 * reads the reference width and height for portrait and landscape from an integer array resource,
 * which a view's attributes may replace. It also reads two bit masks that choose which size types
 * follow screen height and which follow screen width. scale is the one rule behind the measure
 * spec, padding, margin and text helpers. When no reference is loaded, the display data stays null
 * and sizes pass through unchanged.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import de.torremex.diezeit.epaper.android.R;

final public class DimenScaler {


    /**
     * These are reference extents in pixels, taken from entries 0 to 3 of the source definition.
     * All four stay 0 when scaling is disabled.
     */
    protected int mSrcDevWidthPort;
    protected int mSrcDevHeightPort;
    protected int mSrcDevWidthLand;
    protected int mSrcDevHeightLand;
    protected DisplayMetrics mDisplayMetrics;
    protected Configuration mConfiguration;
    /**
     * A type applies only when all of its bits are set in a mask. The default from create is
     * 0xffffff, so any type the height mask does not claim follows width.
     */
    protected int mScaleByWidthFlags;
    protected int mScaleByHeightFlags;

    /**
     * Holds the original margins, captured on the first scaleMargins call.
     */
    int[] cachedMargins;

    /**
     * The height mask is tested before the width mask, and a type in neither mask is returned as
     * is. Multiplying before dividing keeps integer precision: 100 with 1920 screen pixels over a
     * 1280 reference gives 192000 / 1280 = 150, while dividing first would give 100.
     */
    public final int scale(int dim, int type) {

        if ((mScaleByHeightFlags & type) == type) {

            if (mConfiguration != null && mDisplayMetrics != null) {

                if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {

                    dim *= mDisplayMetrics.heightPixels;
                    dim /= mSrcDevHeightPort;
                } else {

                    dim *= mDisplayMetrics.heightPixels;
                    dim /= mSrcDevHeightLand;
                }
            }
        } else if ((mScaleByWidthFlags & type) == type) {

            if (mConfiguration != null && mDisplayMetrics != null) {

                if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {

                    dim *= mDisplayMetrics.widthPixels;
                    dim /= mSrcDevWidthPort;
                } else {

                    dim *= mDisplayMetrics.widthPixels;
                    dim /= mSrcDevWidthLand;
                }
            }
        }

        return dim;
    }

    /**
     * Applies the same rule as scale, in float, to the current text size under type bit 0x400.
     * getTextSize reports pixels, so the result is set back in raw pixels rather than in the
     * default scaled unit.
     */
    public final void scaleText(TextView tv) {

        float fontSize = tv.getTextSize();
        // 0x400 is the text size flag
        if ((mScaleByHeightFlags & 0x400) == 0x400) {

            if (mConfiguration != null && mDisplayMetrics != null) {

                if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {

                    fontSize *= mDisplayMetrics.heightPixels;
                    fontSize /= mSrcDevHeightPort;
                } else {

                    fontSize *= mDisplayMetrics.heightPixels;
                    fontSize /= mSrcDevHeightLand;
                }
            }
        } else if ((mScaleByWidthFlags & 0x400) == 0x400) {

            if (mConfiguration != null && mDisplayMetrics != null) {

                if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {

                    fontSize *= mDisplayMetrics.widthPixels;
                    fontSize /= mSrcDevWidthPort;
                } else {

                    fontSize *= mDisplayMetrics.widthPixels;
                    fontSize /= mSrcDevWidthLand;
                }
            }
        }

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    /**
     * An empty app-wide array leaves def null. So does an empty per-view array, which overrides
     * any app-wide one. In both cases the instance returns with zero extents and null display
     * data. A definition that is used must hold at least four entries.
     */
    public static DimenScaler create(Context context, AttributeSet attrs) {

        DimenScaler inst = new DimenScaler();

        int[] def = null;
        Resources rsc = context.getResources();
        int[] src = rsc.getIntArray(R.array.dsSourceDeviceDef);
        if (src.length == 0) {
            src = null;
        }

        def = src;

        // Without attributes both masks stay 0, so scale returns its input for any nonzero type
        // even when a definition is loaded.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomView,
                    0, 0);

            // A nonzero resource id here names a per-view source definition array.
            int sdID = a.getResourceId(5, 0x0);

            if (sdID != 0x0) {
                int[] sd = rsc.getIntArray(sdID);
                if (sd.length != 0) {
                    src = sd;
                    def = src;
                } else {
                    // an empty source device definition disables scaling
                    def = null;
                }
            }

            inst.mScaleByWidthFlags = a.getInteger(4,
                    0xffffff);

            inst.mScaleByHeightFlags = a.getInteger(3, 0);

            a.recycle();
        }

        if (def == null)
            return inst;


        inst.mDisplayMetrics = rsc.getDisplayMetrics();
        inst.mConfiguration = rsc.getConfiguration();
        inst.mSrcDevWidthPort = def[0];
        inst.mSrcDevHeightPort = def[1];
        inst.mSrcDevWidthLand = def[2];
        inst.mSrcDevHeightLand = def[3];

        return inst;
    }

    /**
     * Only fixed heights are scaled; MATCH_PARENT and WRAP_CONTENT leave the spec as it is. The
     * mode is kept and only the size changes, under type bit 2. For example, a fixed 300 at factor
     * 1.5 becomes 450.
     */
    public final int scaleHeightSpec(View v, int heightMeasureSpec) {

        if (v.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT
                && v.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int nSize = scale(size, 2);
            if (nSize != size) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(nSize, mode);
            }
        }

        return heightMeasureSpec;
    }

    /**
     * Margins are always scaled from the cached originals, so repeated calls give the same result
     * and do not compound: a 10-pixel margin at factor 1.5 stays 15. Bits 64, 128, 256 and 512
     * cover left, top, right and bottom.
     */
    public final void scaleMargins(View v) {

        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            // scale margins
            ViewGroup.MarginLayoutParams ll = (ViewGroup.MarginLayoutParams) v
                    .getLayoutParams();

            if (cachedMargins == null) {
                cachedMargins = new int[]{ll.leftMargin, ll.topMargin, ll.rightMargin, ll.bottomMargin};
            }

            ll.setMargins(scale(cachedMargins[0], 64),
                    scale(cachedMargins[1], 128), scale(cachedMargins[2], 256),
                    scale(cachedMargins[3], 512));
        }
    }

    /**
     * Bits 4, 8, 16 and 32 cover left, top, right and bottom. Relative padding scales start under
     * the left bit and end under the right bit.
     */
    public final void scalePadding(View v) {

        int l = scale(v.getPaddingLeft(), 4);
        int t = scale(v.getPaddingTop(), 8);
        int r = scale(v.getPaddingRight(), 16);
        int b = scale(v.getPaddingBottom(), 32);

        if (v.isPaddingRelative()){
            v.setPaddingRelative(scale(v.getPaddingStart(), 4),t,scale(v.getPaddingEnd(),16),b);
        }else {
            v.setPadding(l,t,r,b);
        }
    }

    public final int scaleWidthSpec(View v, int widthMeasureSpec) {

        if (v.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT
                && v.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) {

            int mode = MeasureSpec.getMode(widthMeasureSpec);
            int size = MeasureSpec.getSize(widthMeasureSpec);

            size = scale(size, 1);

            if (size != MeasureSpec.getSize(widthMeasureSpec))
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, mode);
        }
        return widthMeasureSpec;
    }

    /**
     * New display data is accepted only when a reference was loaded. With all four extents 0 the
     * scaler stays disabled, which also keeps scale from dividing by zero.
     */
    public final void setDisplayConfig(Configuration config,DisplayMetrics dm) {

        if (mSrcDevWidthPort == 0 && mSrcDevHeightPort == 0 && mSrcDevWidthLand == 0
                && mSrcDevHeightLand == 0) {
            // scaling is disabled, so display data stays unset
            return;
        }

        mDisplayMetrics = dm;
        mConfiguration = config;
    }

    @Override
    public final String toString() {
        return "DimenScaler{" +
                "mSrcDevWidthPort=" + mSrcDevWidthPort +
                ", mSrcDevHeightPort=" + mSrcDevHeightPort +
                ", mSrcDevWidthLand=" + mSrcDevWidthLand +
                ", mSrcDevHeightLand=" + mSrcDevHeightLand +
                ", mDisplayMetrics=" + mDisplayMetrics +
                ", mConfiguration=" + mConfiguration +
                ", mScaleByWidthFlags=" + mScaleByWidthFlags +
                ", mScaleByHeightFlags=" + mScaleByHeightFlags +
                '}';
    }
}
