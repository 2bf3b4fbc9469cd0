/*
 * Holds a stack of NavigationPage objects inside a ViewAnimator that measures only the displayed
 * child. When the push-in animation ends, the top page is refreshed and the page beneath it is
 * told it is hidden. When the pop-out animation ends, the top page is refreshed and the page held
 * in currentPage is hidden, refreshed and cleared. On a configuration change, every stacked page
 * relays out and refreshes, and the highest-index child is shown without a transition.
 */
package com.obnomex.uilib.clouddialog;

import navigation.NavigationPage;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import de.torremex.diezeit.epaper.android.R;

import java.util.Stack;

public class NavigationViewContainer extends ViewAnimator {

	/**
	 * use a stack because this way we get easy access to the top-most item
	 */
	private Stack<NavigationPage> pageStack = new Stack<NavigationPage>();
	/**
	 * When non-null at the end of a pop-out, this page gets onHidden and refresh, and is then set
	 * back to null.
	 */
	private NavigationPage currentPage = null;

	private Animation pushInAnimation;
	private Animation popOutAnimation;

	public NavigationViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);

		/*
		 * setting the animations; only push-in and pop-out are kept
		 */
		AnimationUtils.loadAnimation(context,
				R.anim.pop_in);
		popOutAnimation = AnimationUtils.loadAnimation(context,
				R.anim.pop_out);
		pushInAnimation = AnimationUtils.loadAnimation(context,
				R.anim.push_in);
		AnimationUtils.loadAnimation(context,
				R.anim.push_out);

		// Only these two animations get listeners; the pop-in and push-out loads above are not
		// stored.
		pushInAnimation.setAnimationListener(pushInListener);
		popOutAnimation.setAnimationListener(popOutListener);

		/*
		 * Making sure that just one child per moment is measured.
		 */
		setMeasureAllChildren(false);

	}

	Animation.AnimationListener pushInListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Checks the size first, because peek on an empty Stack throws EmptyStackException.
			if (pageStack.size() > 0) {
				pageStack.peek().refresh();

			}
			if (pageStack.size() > 1) {
				// Index size-2 is the page just covered; with three pages, the page at index 1 is
				// hidden.
				pageStack.get(pageStack.size() - 2).onHidden();
			}

		}
	};

	Animation.AnimationListener popOutListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (pageStack.size() > 0) {
				pageStack.peek().refresh();
			}

			// Cleared right after use, so a later pop-out end will not hide the same page again.
			if (currentPage != null) {
				currentPage.onHidden();
				currentPage.refresh();
			}
			currentPage = null;

			System.gc();

		}
	};

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		// Clears both animations so that setDisplayedChild below switches instantly, without
		// playing a transition.
		setInAnimation(null);
		setOutAnimation(null);
		// Walks the stack from bottom to top, so covered pages are also relaid out and refreshed.
		for (int i = 0; i < pageStack.size(); i++) {
			pageStack.get(i).updateLayout();
			pageStack.get(i).refresh();
		}
		setDisplayedChild(getChildCount() - 1);

	}

}
