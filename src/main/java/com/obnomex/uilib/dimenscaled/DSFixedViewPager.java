/*
 * A FixedViewPager whose padding, measure specs and margins are scaled by a DimenScaler taken from
 * its XML attributes. It has only the attribute-set constructor. Padding is scaled once, specs and
 * margins on every measure, and the scaler's display data is updated on configuration changes.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.FixedViewPager;

public class DSFixedViewPager extends FixedViewPager {
	
	protected DimenScaler dimenScaler;

	public DSFixedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This is the only constructor, so every instance gets its scaler here.
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);		
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both specs are swapped for scaled ones before super.onMeasure; final keeps subclasses
		// from skipping this.
		widthMeasureSpec = dimenScaler.scaleWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.scaleHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
	}
	
	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Takes the configuration from the resources after super runs, ignoring newConfig.
		dimenScaler.setDisplayConfig(getContext().getResources().getConfiguration(), getContext().getResources().getDisplayMetrics());
	}	
}
