package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * Pager whose pages may be narrower than the view. A selected page ends flush with the view's
 * right edge.
 */
public final class HBSpecHorizontalPager extends HorizontalPager{
	
	@Override
	protected final void snapToPage() {
		// The page changes only when dragged more than getWidth() / 4 away from its offset. With
		// 800 px that means more than 200 px. A snap moves at most one page.
		int halfWidth = getWidth();
		int currentScrollX = getScrollX() - getPageOffset(currentPage);
	    int nextPage = currentPage;
	
	    if ((currentScrollX < 0) && (currentPage != 0)
	        && (halfWidth / 4 < -currentScrollX)) {
	      nextPage--;
	    } else if ((currentScrollX > 0) && (currentPage + 1 != getChildCount())
	               && (halfWidth / 4 < currentScrollX)) {
	      nextPage++;
	    }
	
	    setCurrentPage(nextPage);
	}
	
	@Override
	protected final void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    	
    	//don't execute code that should not be invoked by android preview
    	if (isInEditMode()){
    		return;
    	}
    	
    	int childTop = 0;
    	
    	int childLeft = 0;

    	if (getChildCount() < 1){
    		childLeft = 0;
    	}
    	else {
    		// The first child starts at the measured width minus its own width, so page 0 ends at
    		// the right edge, and later children follow without gaps. Example: view 800, widths
    		// 600 and 500 give [200,800] and [800,1300].
    		childLeft = getMeasuredWidth() - getChildAt(0).getMeasuredWidth();
    	}
    	
    	final int count = getChildCount();
    	
    	for (int i = 0; i < count; i++) {
    		final View child = getChildAt(i);
    		if (child.getVisibility() != GONE) {
    			final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft,
                             childTop,
                             childLeft + childWidth,
                             childTop + child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
	}
	
	/**
     * 
     * Measure the view and its content to determine the measured width and the
     * measured height.
     * @param widthMeasureSpec horizontal space requirements as imposed by the parent. 
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
     */
    @Override
    protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    	
    	//don't execute code that should not be invoked by android preview
    	if (isInEditMode()){
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		return;
    	}
    	
    	final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Both dimensions must be EXACTLY; any other mode throws.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        final int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        setMeasuredDimension(width,height);

        final int count = getChildCount();
		
		// AT_MOST lets a page be narrower than the pager.
		final int modifiedWidthSpec = MeasureSpec.makeMeasureSpec(
    			width,
    			MeasureSpec.AT_MOST);
		

    	//determine page height & width
    	for (int i = 0; i < count; i++) {
    		final View child = getChildAt(i);
    		child.measure(modifiedWidthSpec, heightMeasureSpec);
    	}

    	
        // Respect any pending requests for the current page.
        if (pendingRestore) {
        	final int pageOffset = getPageOffset(currentPage);
        	// A zero-distance startScroll parks the scroller at the restored offset, so
        	// computeScroll does not pull the view back.
        	scrollTo(pageOffset, 0);
        	scroller.startScroll(pageOffset, 0, 0, 0);
        }
        // Propagate screen rotation / orientation.
        else {
        	if (width != lastWidth) {
        		final Display display = ((WindowManager) getContext().getSystemService(
        				Context.WINDOW_SERVICE)).getDefaultDisplay();
        		final int dispWidth = display.getWidth();
        		
        		int newX = currentPage;

        		newX = Math.max(0, Math.min(newX, getChildCount() - 1));
        		
        		pendingPage = newX;
        		
        		//get scrollto
        		int x = 0;
        		
        		for (int j=1; j <= newX && j < getChildCount(); j++){
        			x += getChildAt(j).getMeasuredWidth();
        		}
        		
        		int currentX = getScrollX();
        		int scrollX = x - currentX;
        		
        		
        		
          		
      			// Duration 0, so after a width change the new position applies on the next
      			// computeScroll without animating.
      			scroller.startScroll(getScrollX(), 0, scrollX, 0, 0);	

        	}
        }

       
        // Remember last width for screen follow detection.
        lastWidth = width;
    	
    	
    }
	
	public HBSpecHorizontalPager(final Context context, final AttributeSet attr) {
        super(context, attr);
    }
	
	/**
     * Helper method for manually scrolling to a specified page.
     * @param nextPage Zero-based index of the page to scroll to.
     */
    @Override
    protected final void setCurrentPage(int nextPage) {
        // Clamped to the valid page range.
        nextPage = Math.max(0, Math.min(nextPage, getChildCount() - 1));
        
        pendingPage = nextPage;
        
        //get scrollto
		int x = 0;
		// Same sum as getPageOffset: page n scrolls by the widths of children 1..n. In the example
		// page 1 lands at 500 and shows [500,1300].
		for (int i=1; i <= nextPage && i < getChildCount(); i++){
			x += getChildAt(i).getMeasuredWidth();
		}
		
		int currentX = getScrollX();
		int scrollX = x - currentX;
		
        
        int velocity = 500;
        // 500 ms per full view width, scaled by distance. Example: 400 px on an 800 px view takes
        // 250 ms.
        int scrollTime = (int) (((float) Math.abs(scrollX) / getWidth()) * velocity);

        scroller.startScroll(getScrollX(), 0, scrollX, 0, scrollTime);
        
        
        invalidate();
    }
    
    /**
     * Sums the widths of the children from index 1 up to the given page.
     * @param page page index
     * @return horizontal offset of the page
     */
    protected final int getPageOffset(final int page){
    	
    	int x = 0;
		for (int i=1; i <= page && i < getChildCount(); i++){
			x += getChildAt(i).getMeasuredWidth();
		}
				
		return x;
    	
    }
    /**
     * map tracking to X position
     */
    @Override
    public final void computeScroll() {
	    // Keep on drawing until the animation has finished.
	    if (scroller.computeScrollOffset()) {
	        scrollTo(scroller.getCurrX(), scroller.getCurrY());
	        postInvalidate();
	    }
	    else if (pendingPage != -1) {
	        // Done scrolling to pending page.
	        currentPage = Math.max(0, Math.min(pendingPage, getChildCount() - 1));
	        pendingPage = -1;
	    }
	}
    

}
