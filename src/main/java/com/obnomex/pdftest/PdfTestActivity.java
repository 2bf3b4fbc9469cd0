/*
 * Activity base for the test screens. It inflates the options menu and shows a modal message
 * dialog whose OK button is tied to a link. It also owns one indeterminate loading dialog that
 * showProgress and hideProgress toggle, and cancelling that dialog closes the activity.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.obnomex.p4p.OpenUrlClickListener;
import com.obnomex.p4p.P4PActivity;

import de.torremex.diezeit.epaper.android.R;

public class PdfTestActivity extends P4PActivity {
	
	private ProgressDialog progressDialog2;

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		return true;
	}
	
	/**
	 * Takes a View so a layout can name it as a click handler; passing 0, 0 turns off the closing
	 * animation.
	 */
	public void finishFromLayout(View view) {
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected final void showMessageDialog(String message,
			final String androidLink) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new OpenUrlClickListener(this, androidLink));
		// Not cancelable, so the dialog only goes away through its OK button.
		builder.setCancelable(false);
		builder.create().show();
	}

	public final void showProgress() {
		
		// The dialog is created in onCreate; before that, calls here do nothing.
		if (progressDialog2 == null) {
			return;
		}
		progressDialog2.show();
		
	}

	public final void hideProgress() {
		
		if (progressDialog2 == null) {
			return;
		}
		
		// Checks isShowing so that calling this while nothing is shown does nothing.
		if (progressDialog2.isShowing()) {
			progressDialog2.dismiss();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressDialog2 = new ProgressDialog(this);
		
		progressDialog2.setMessage(getText(R.string.loading));
		progressDialog2.setIndeterminate(true);
		progressDialog2.setCanceledOnTouchOutside(false);
		// Touching outside can't dismiss the dialog, but the back key still cancels it, and that
		// ends the activity without a transition.
		progressDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
	
}
}
