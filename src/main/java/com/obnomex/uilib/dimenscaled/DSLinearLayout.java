/*
 * A LinearLayout whose padding, measure specs and margins are adjusted by a DimenScaler built from
 * its XML attributes. Padding is scaled once, in the constructor. Specs and margins are scaled
 * each time the layout is measured. The scaler's display data is refreshed on configuration
 * changes.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obnomex.util.DimenScaler;

public class DSLinearLayout extends LinearLayout {
	
	protected DimenScaler dimenScaler;

	public DSLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both constructors create the scaler from attrs and scale padding once.
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);		
	}
	
	public DSLinearLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);		
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The LinearLayout then measures its children against these scaled specs.
		widthMeasureSpec = dimenScaler.scaleWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.scaleHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
	}
	
	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs after super and reads configuration and metrics from the resources, not from
		// newConfig.
		dimenScaler.setDisplayConfig(getContext().getResources().getConfiguration(), getContext().getResources().getDisplayMetrics());
	}	
}
