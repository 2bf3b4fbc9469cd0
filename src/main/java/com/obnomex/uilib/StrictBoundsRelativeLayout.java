package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A relative layout that measures itself within the bounds a dialog sets: a, the width spec,
 * and b, the height spec; a zero spec leaves that side as the parent asks.
 */
public class StrictBoundsRelativeLayout extends RelativeLayout {
    public int a;
    public int b;

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // a and b are whole MeasureSpec values, mode and size, not pixels. A spec of 0 is
        // UNSPECIFIED with size 0, which is why 0 stands for "use the parent's".
        super.onMeasure(a != 0 ? a : widthMeasureSpec, b != 0 ? b : heightMeasureSpec);
    }
}
