/*
 * A TextView whose padding, text, measure specs and margins are adjusted by a DimenScaler read
 * from its XML attributes. Padding and text are scaled once, when the view is constructed. Specs
 * and margins are scaled on every measure pass. The scaler's display data is reset on
 * configuration changes.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnomex.util.DimenScaler;

public class DSTextView extends TextView {
	
	protected DimenScaler dimenScaler;

	public DSTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Padding and text are scaled only here, so later changes to either are not rescaled by
		// this class.
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);
		dimenScaler.scaleText(this);		
	}
	
	public DSTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);
		dimenScaler.scaleText(this);		
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// TextView.onMeasure receives the scaled specs; margins are rescaled on each pass.
		widthMeasureSpec = dimenScaler.scaleWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.scaleHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
	}
	
	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads the configuration and metrics from the resources after super, not from newConfig.
		dimenScaler.setDisplayConfig(getContext().getResources().getConfiguration(), getContext().getResources().getDisplayMetrics());
	}		
}
