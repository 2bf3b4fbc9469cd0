/*
 * Shows a swipeable image gallery. onCreateView reads four parallel string lists from the fragment
 * arguments and installs a pager adapter. For each position, the adapter builds a
 * GalleryPageFragment carrying that position's URI, number, credit and description. The lists must
 * be index-aligned, and the other three must be at least as long as the URI list, which alone sets
 * the page count.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import de.torremex.diezeit.epaper.android.R;

public class GalleryFragment extends androidx.fragment.app.Fragment{
	
	protected ArrayList fileUris;
	protected ArrayList itemNumbers;
	protected ArrayList credits;
	protected ArrayList descriptions;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v= inflater.inflate(R.layout.gallery_fragment, container, false);
		
		// Arguments must be non-null and hold all four lists; the fields are reassigned each time
		// the view is recreated.
		Bundle args= getArguments();
		fileUris= args.getStringArrayList("galleryFileUriList");
		itemNumbers= args.getStringArrayList("galleryItemNumberList");
		credits= args.getStringArrayList("galleryCreditList");
		descriptions= args.getStringArrayList("galleryDescriptionList");
		
        ((ViewPager) v.findViewById(R.id.galleryViewPager)).setAdapter(new GalleryPagerAdapter());
		
		return v;
	}
	
    public final class GalleryPagerAdapter extends FragmentStatePagerAdapter {
    	
		public GalleryPagerAdapter(){
			// Uses the child fragment manager so pages are nested in this fragment's lifecycle.
			super(GalleryFragment.this.getChildFragmentManager());
		}

		@Override
		public final Fragment getItem(int pos) {
			String fileUri= (String) fileUris.get(pos);
			String itemNumber= (String) itemNumbers.get(pos);
			String credit= (String) credits.get(pos);
			String description= (String) descriptions.get(pos);
			
			Fragment cf= new GalleryPageFragment();
			Bundle data= cf.getArguments();
			// A freshly constructed page has no arguments yet, so a new Bundle is normally created
			// here.
			if(data == null) data= new Bundle();
			data.putString("galleryFileUri", fileUri);
			data.putString("galleryItemNumber", itemNumber);
			data.putString("galleryCredit", credit);
			data.putString("galleryDescription", description);
			
			cf.setArguments(data);
			
			return cf;
		}
		
        @Override
        public final int getCount() {
            // Page count comes only from the URI list.
            return fileUris.size();
        }
    }
}
