/*
 * Renders one gallery page from its argument bundle. It loads the image by URI into a PictureView
 * and fills three caption views. The number and the credit appear as plain text, with anything
 * between angle brackets removed, so "<b>12</b>" shows as "12". The description is rendered from
 * HTML.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.util.gui.PictureView;

import de.torremex.diezeit.epaper.android.R;

/**
 * The fields keep the values last read from the arguments by onCreateView.
 */
public class GalleryPageFragment extends androidx.fragment.app.Fragment{
	
	protected String fileUri;
	protected String itemNumber;
	protected String credit;
	protected String description;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v= inflater.inflate(R.layout.gallery_page_fragment, container, false);
		
		Bundle data= getArguments();
		// Without arguments the inflated layout is returned with no image or captions.
		if(data == null) return v;

		// Any of these may be null; number, credit and description are guarded below.
		fileUri= data.getString("galleryFileUri");
		itemNumber= data.getString("galleryItemNumber");
		credit= data.getString("galleryCredit");
		description= data.getString("galleryDescription");
		
		((PictureView)v.findViewById(R.id.galleryPagePictureView)).loadImage(fileUri);
		
		// Number and credit are shown as plain text with HTML tags stripped.
		((TextView)v.findViewById(R.id.galleryInfoNumber)).setText(itemNumber == null ? null : itemNumber.replaceAll("<[^>]+>", ""));
		((TextView)v.findViewById(R.id.galleryInfoCredit)).setText(credit == null ? null : credit.replaceAll("<[^>]+>", ""));
		
		((TextView)v.findViewById(R.id.galleryInfoDescription)).setText(description == null ? null : Html.fromHtml(description), TextView.BufferType.SPANNABLE);
		
		return v;
	}
}
