/*
 * Shows the file path carried in the launching intent's data URI and, when the open button is
 * tapped, starts the PDF reader on that file with the zoom options ticked in two checkboxes. If
 * there is no intent or no data URI, onCreate returns before setContentView, so the screen stays
 * empty and no button is wired.
 */
package com.obnomex.pdftest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnomex.pdf.PdfReader;

import de.torremex.diezeit.epaper.android.R;

import java.io.File;

public class FileOpenerActivity extends Activity {
	
	private File file;
	private CheckBox landscapeCheckBox;
	private CheckBox portraitCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent == null) {
			return;
		} 
		
		Uri data = intent.getData();
		if (data == null) {
			return;
		}
		
		// Only the URI's path part is kept and the scheme and authority are dropped, so the URI
		// must name a filesystem path.
		file = new File(data.getPath());
		
		setContentView(R.layout.file_opener_main);
		
		TextView pathText = (TextView)findViewById(R.id.filePathTextView);
		pathText.setText(file.getAbsolutePath());
		
		Button button= (Button)findViewById(R.id.openButton);
		button.setOnClickListener(openClickListener);
		
		landscapeCheckBox = (CheckBox)findViewById(R.id.pdfLandscape50ZoomCheckBox);
		portraitCheckBox = (CheckBox)findViewById(R.id.pdfPortrait50ZoomCheckBox);
	}
	
	private View.OnClickListener openClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The checkbox states are read when the button is tapped, not when the screen is
			// built.
			PdfReader.IntentBuilder builder = PdfReader.newIntentBuilder(FileOpenerActivity.this, file);
			builder.setPortrait50Zoom(portraitCheckBox.isChecked());
			builder.setLandscape50Zoom(landscapeCheckBox.isChecked());
			builder.setHasMedia(true);
			builder.setTitle(file.getAbsolutePath());
			builder.startActivity();
		}
	};

}
