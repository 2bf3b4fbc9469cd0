/*
 * A FrameLayout whose own padding, measure specs and margins are adjusted by a DimenScaler created
 * from its XML attributes. Padding is scaled at construction. Specs and margins are scaled on each
 * measure pass. The scaler is given fresh display data on configuration changes.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obnomex.util.DimenScaler;

public class DSFrameLayout extends FrameLayout {
	
	protected DimenScaler dimenScaler;

	public DSFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both constructors do the same setup; the scaler is read by onMeasure and
		// onConfigurationChanged.
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);		
	}
	
	public DSFrameLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);		
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Replaces the incoming specs before the FrameLayout measures itself and its children with
		// them.
		widthMeasureSpec = dimenScaler.scaleWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.scaleHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
	}
	
	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The current resources' configuration and display metrics are passed in, not newConfig.
		dimenScaler.setDisplayConfig(getContext().getResources().getConfiguration(), getContext().getResources().getDisplayMetrics());
	}	
}
