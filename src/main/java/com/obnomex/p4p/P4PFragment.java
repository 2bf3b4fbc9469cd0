/*
 * Static helpers set the visibility of child views found by id under a parent, each doing nothing
 * for a null parent or for an id that matches no view.
 */
package com.obnomex.p4p;

import android.view.View;

import androidx.fragment.app.Fragment;

public class P4PFragment extends Fragment {

	public static void hideView(View parent, int viewId) {
		if(parent == null)
			return;
		View v = parent.findViewById(viewId);
		if(v == null)
			return;
		v.setVisibility(View.GONE);
	}

	/**
	 * INVISIBLE keeps the view's layout space, unlike GONE in hideView.
	 */
	public static void makeInvisible(View parent, int viewId) {
		if(parent == null)
			return;
		View v = parent.findViewById(viewId);
		if(v == null)
			return;
		v.setVisibility(View.INVISIBLE);
	}

	public static void makeInvisibleViews(View parent, int... viewIds) {
		if(parent == null || viewIds.length == 0)
			return;
		for(int i=0; i<viewIds.length; i++) {
			View v = parent.findViewById(viewIds[i]);
			// A missing id is skipped so the remaining ids are still processed.
			if(v == null)
				continue;
			v.setVisibility(View.INVISIBLE);
		}
	}
	public static void showView(View parent, int viewId) {
		if(parent == null)
			return;
		View v = parent.findViewById(viewId);
		if(v == null)
			return;
		v.setVisibility(View.VISIBLE);
	}
	public static void showViews(View parent, int... viewIds) {
		if(parent == null || viewIds.length == 0)
			return;
		for(int i=0; i<viewIds.length; i++) {
			View v = parent.findViewById(viewIds[i]);
			if(v == null)
				continue;
			v.setVisibility(View.VISIBLE);
		}
	}

}
