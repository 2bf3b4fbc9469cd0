/*
 * A FitFolderImageView whose padding, measure specs and margins are adjusted by a DimenScaler read
 * from its XML attributes. Unlike the text views, it scales no text. Padding is scaled once, at
 * construction. Specs and margins are scaled on each measure. The scaler's display configuration
 * is refreshed when the configuration changes.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.uilib.FitFolderImageView;
import com.obnomex.util.DimenScaler;

public class DSFitFolderImageView extends FitFolderImageView {
	
	protected DimenScaler dimenScaler;

	public DSFitFolderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The scaler must exist before the first onMeasure, which uses it without a null check.
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);
	}
	
	public DSFitFolderImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Scaled specs are passed on to the parent class; margins are rescaled on every pass, not
		// just the first.
		widthMeasureSpec = dimenScaler.scaleWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.scaleHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
	}
	
	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Uses the resources' current configuration and metrics, not the newConfig argument.
		dimenScaler.setDisplayConfig(getContext().getResources().getConfiguration(), getContext().getResources().getDisplayMetrics());
	}		
}
