/*
 * A plain View whose padding, measure specs and margins are scaled by a DimenScaler built from its
 * XML attributes. Padding is scaled at construction. Specs and margins are scaled on every
 * measure. The scaler's display configuration is refreshed on configuration changes.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import com.obnomex.util.DimenScaler;

public class DSView extends View {
	
	protected DimenScaler dimenScaler;

	public DSView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		// Both constructors build the scaler from attrs before any measure pass can use it.
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);		
	}
	
	public DSView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);		
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);		
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// View.onMeasure then sets the measured size from these scaled specs.
		widthMeasureSpec = dimenScaler.scaleWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.scaleHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
	}
	
	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Uses the resources' current configuration and display metrics instead of newConfig.
		dimenScaler.setDisplayConfig(getContext().getResources().getConfiguration(), getContext().getResources().getDisplayMetrics());
	}	
}
