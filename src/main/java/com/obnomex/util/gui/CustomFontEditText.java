/*
 * An editable text field that applies a custom typeface named in its XML attributes. Each
 * constructor looks up the font name. When one is set and FontUtils returns a typeface, that
 * typeface replaces the default one, so otherwise the inherited typeface stays.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.obnomex.util.FontUtils;
import de.torremex.diezeit.epaper.android.R;

public class CustomFontEditText extends AppCompatEditText {
    
    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Typeface tf = loadTypeface(context, attrs);
        if (tf != null) {
            this.setTypeface(tf);
        }
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
        final Typeface tf = loadTypeface(context, attrs);
        if (tf != null) {
            this.setTypeface(tf);
        }
    }

    private static Typeface loadTypeface(Context context, AttributeSet attrs) {
        String customFont = null;
        if (attrs != null) {
            // Reads the value at index 2 of the CustomView styleable as the font name; recycle
            // must come after the read and releases the TypedArray.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomView, 0, 0);
            customFont = a.getString(2);
            a.recycle();
        }
        // Null when the view has no attributes or the font attribute is unset.
        if (customFont == null) return null;
        else return FontUtils.loadTypeface(context, customFont);
    }
}
