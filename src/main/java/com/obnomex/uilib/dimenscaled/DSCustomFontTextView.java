/*
 * A CustomFontTextView whose padding, text, measure specs and margins are adjusted by a
 * DimenScaler built from the view's XML attributes. Padding and text are scaled once, when the
 * view is constructed. The specs and margins are scaled on every measure pass. The scaler's
 * display data is reset on each configuration change.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.CustomFontTextView;

public class DSCustomFontTextView extends CustomFontTextView {
	
	protected DimenScaler dimenScaler;

	public DSCustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each constructor builds its own scaler from attrs, so later measure passes use the
		// values read here.
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);
		dimenScaler.scaleText(this);		
	}
	
	public DSCustomFontTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		dimenScaler = DimenScaler.create(context, attrs);
		dimenScaler.scalePadding(this);
		dimenScaler.scaleText(this);		
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both specs are replaced before super.onMeasure, so the parent class measures at the
		// scaled sizes; being final, this order holds for subclasses.
		widthMeasureSpec = dimenScaler.scaleWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.scaleHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
	}
	
	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads the configuration and display metrics from the resources rather than from
		// newConfig, after super has handled the change.
		dimenScaler.setDisplayConfig(getContext().getResources().getConfiguration(), getContext().getResources().getDisplayMetrics());
	}		
}
