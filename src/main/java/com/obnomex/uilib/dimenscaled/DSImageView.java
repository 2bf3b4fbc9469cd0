/*
 * An ImageView whose padding, measure specs and margins are scaled by a DimenScaler read from its
 * XML attributes. Padding is scaled when the view is constructed. Specs and margins are scaled on
 * every measure. The scaler's display configuration follows configuration changes.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnomex.util.DimenScaler;

public class DSImageView extends ImageView {
	
	protected DimenScaler dimenScaler;

	public DSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		// Built right after super, so padding is scaled over whatever super applied from attrs.
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);		
	}
	
	public DSImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);		
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);		
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Scaled specs go to ImageView.onMeasure; margins are rescaled on every measure pass.
		widthMeasureSpec = dimenScaler.scaleWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.scaleHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
	}
	
	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Refreshes the scaler from the resources' current configuration and display metrics, not
		// from newConfig.
		dimenScaler.setDisplayConfig(getContext().getResources().getConfiguration(), getContext().getResources().getDisplayMetrics());
	}	
}
