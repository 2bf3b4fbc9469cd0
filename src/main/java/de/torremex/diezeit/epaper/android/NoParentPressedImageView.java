/*
 * An ImageView that calls the app singleton's onReady before each pressed-state change, then
 * applies the state in the usual way.
 */
package de.torremex.diezeit.epaper.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnomex.p4p.App;

public class NoParentPressedImageView extends ImageView {
	public NoParentPressedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void setPressed(boolean pressed) {
		App.getInstance().onReady();
		super.setPressed(pressed);
	}
}
