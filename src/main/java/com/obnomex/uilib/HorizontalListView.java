package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * HorizontalListView is a List View in which items are arranged from left to right.
 * 
 * Taps on items are detected via a gesture detector and reported to the
 * click and selection listeners.
 */
public class HorizontalListView extends AdapterView {
	
	
	/**
	 * Update the internal state when data changes
	 * @param container see adapterview
	 */
	static void clearAndRelayout(final HorizontalListView container){
		// Locks the same monitor as the synchronized methods, so a reset never interleaves with a
		// layout or fling step.
		synchronized (container) {
			container.resetState();
	        container.removeAllViewsInLayout();
	        container.requestLayout();
	        container.updateMaxX();
	    }
	}
	
	
	private SparseIntArray childWidths;
	/**
	 * Adapter position just left of the first child. The first child's position is leftViewIndex +
	 * 1, which the item listeners and setSelection rely on.
	 */
	private int leftViewIndex = -1;
	/**
	 * Adapter position of the next view to append on the right.
	 */
	private int rightViewIndex = 0;
	 
	/** our max x is important to allow this list to fully overscroll **/
	private int maxX = Integer.MAX_VALUE;
	
	/** the average width of our views to be used for maxX **/
	private float averageWidth;
	
	/**
	 * X of the first child. It moves when views are added or removed at the left so the others
	 * keep their place.
	 */
	private int leftEdge = 0;
	private LinkedList recycler = new LinkedList();
	private GestureDetector gestureDetector;
	protected Scroller scroller;
	private boolean dataChanged = false;
	
	/**
	 * Is list actually scrolling
	 */
	private boolean isScrolling = false;
	
	/**
	 * list's current x is important to keep it from flinging in the opposite direction during a scroll
	 */
	protected int currentX;
	
	/**
	 * The adapter that provides views that our list displays
	 */
	protected ListAdapter adapter;
	protected int scrollOffset;
	private boolean maxDirty;
	private int pendingSelection = -1;
	private int selectedPosition = -1;
	private boolean scrollbarsAwakened = false;
	private DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			synchronized (HorizontalListView.this) {
				// Only flags the change; onLayout rebuilds the children.
				dataChanged = true;
			}
			invalidate();
			requestLayout();
		}
		
		@Override
		public void onInvalidated() {
			// Invalidated data is dropped at once rather than at the next layout.
			clearAndRelayout(HorizontalListView.this);
			invalidate();
			requestLayout();
		}
	};
    
	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;
	private OnItemSelectedListener onItemSelectedListener;
    
    /**
     * standard ctor for UI builder use (xml)
     * @param c context
     * @param attrs attributes
     */
	public HorizontalListView(final Context c, final AttributeSet attrs) {
		super(c, attrs);
		resetState();
	}

	private synchronized void resetState(){
		
		leftViewIndex = -1;
		rightViewIndex = 0;
		leftEdge = 0;
		scrollOffset = 0;
		currentX = 0;
		maxX = Integer.MAX_VALUE;

		// Scroller and gesture detector are created only outside edit mode.
		if (!isInEditMode()){
			scroller = new Scroller(getContext());
			gestureDetector = new GestureDetector(getContext(), gestureListener);
			gestureDetector.setIsLongpressEnabled(false);
		}
		
		isScrolling = false;
		
		averageWidth = 0;
		maxDirty = true;
		
		childWidths = new SparseIntArray();
		
		if (!scrollbarsAwakened) {
			scrollbarsAwakened = true;
			awakenScrollBars();
		}
	}
	
	/**
	 * Set the data source for the list
	 * @param adapter the source
	 */
	public final void setAdapter(final ListAdapter adapter) {
		
		// Unregister first, otherwise the old adapter keeps triggering relayouts.
		if( this.adapter != null ){
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		
		this.adapter = adapter;
		
		this.adapter.registerDataSetObserver(dataSetObserver);
		
		clearAndRelayout(this);
	}
	
	private synchronized void scrollAndLayout(){
		
		if ( adapter == null ){
			awakenScrollBars();
			return;
		}
		
		//gets the change in scroll since the last layout
				if (scroller.computeScrollOffset()) {
					currentX = scroller.getCurrX();
				}
				
				// Clamps to [0, maxX]. Stopping the scroller keeps a fling from pushing past
				// either end.
				if (currentX <= 0) {
					currentX = 0;
					scroller.forceFinished(true);
				}
				if (currentX >= maxX) {
					currentX = maxX;
					scroller.forceFinished(true);
				}
				
				
				// Positive when scrolling back toward position 0, which shifts children right.
				// Offscreen views are removed before filling so getView can reuse them.
				int dx = scrollOffset - currentX;
				
				removeOffscreenViews(dx);
				fillList(dx);
				int left = leftEdge + dx;
				
				if ( getChildCount() > 0  ){
					leftEdge += dx;
					
					for (int i = 0; i < getChildCount(); i++) {
						View child = getChildAt(i);
						final int childWidth = child.getMeasuredWidth();
						// Centres the child vertically.
						final int childHeightTop = (getMeasuredHeight() - child.getMeasuredHeight()) / 2;
						
						child.layout(left,
								childHeightTop,
								left + child.getMeasuredWidth(),
								((getMeasuredHeight() + child.getMeasuredHeight()) / 2));
						left += childWidth;
					}
				}
				
				scrollOffset = currentX;

				// While a fling runs, one step is posted per frame until the scroller finishes.
				if (!scroller.isFinished()) {
					//fling - frame per frame
					post(
							new Runnable() {
								public void run() {
									scrollAndLayout();
								}
							});
				}
				
				awakenScrollBars();
		
	}
	
	/**
	 * Lays out the visible children, handling data changes and a pending
	 * scroll position.
	 */
	@Override
	protected final synchronized void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		
		super.onLayout(changed, l, t, r, b);
		
		if(adapter == null){
			return;
		}
		if(changed) {
			maxDirty = true;
		}
		if(dataChanged)	{
			// resetState zeroes currentX. Restoring it rebuilds children from position 0, shifted
			// left by the old offset, so the list keeps its scroll position.
			int oldCurrentX = scrollOffset;
			resetState();
			removeAllViewsInLayout();
			currentX = oldCurrentX;
			dataChanged = false;
		}
		else {
			for( int i = 0; i < this.getChildCount(); ++i ) {
				final View child = this.getChildAt(i);
				if( child.isLayoutRequested() && child.getLayoutParams() != null )
				{
					measureChild(child, child.getLayoutParams());
				}
			}
		}
		scrollAndLayout();
		
		if( pendingSelection > -1 && getCount() > 0 )
		{
			// Aims to put the middle of the target item near the view centre. Example: average
			// 100, 20 items and width 500 give maxX 1500, so position 10 gives 50 + 2000*10/20 -
			// 250 = 800. The product and division use integer arithmetic.
			currentX = (int) (averageWidth / 2 + (float) ((maxX + getWidth()) * pendingSelection / getCount() - getWidth() / 2));
			scrollAndLayout();
			pendingSelection = -1;
		}	
		
	}
	
	/**
	 * Measure a child.
	 * @param child The child to measure.
	 * @param lp Layout we want to measure the child in.
	 */
	private void measureChild(final View child, final ViewGroup.LayoutParams lp)
	{
		int h = lp.height;
		int w = lp.width;
		
		int hMode = MeasureSpec.EXACTLY;
		int wMode = MeasureSpec.EXACTLY;
		
		// Negative values are MATCH_PARENT or WRAP_CONTENT. Height is capped by the view; width is
		// UNSPECIFIED so items take their natural width.
		if( h < 0 ){
			h = getHeight();
			hMode = MeasureSpec.AT_MOST;
		}
		if( w < 0 ){
			w = getWidth();
			wMode = MeasureSpec.UNSPECIFIED;
		}
		
		child.measure(
				MeasureSpec.makeMeasureSpec(w, wMode),
				MeasureSpec.makeMeasureSpec(h, hMode) );
	}
	
	private void updateAverageWidth(final int width, final int index) {
		
		// Widths are keyed by adapter position, and an unchanged width costs nothing. Otherwise
		// the mean over all widths seen so far is recomputed.
		if(childWidths.get(index ,-1) != width) {
			childWidths.put(index, width);
			
			float totalWidth = 0;
			for (int i = 0; i < childWidths.size(); i++) {
				int currentIndex = childWidths.keyAt(i);
				totalWidth += childWidths.get(currentIndex);
			}		
			
			averageWidth = totalWidth / childWidths.size();
			
			maxDirty = true;
		}
	}
	
	private void updateMaxX() {
		if(getCount() != childWidths.size() || maxDirty) {
			// maxX is estimated from the average width because unseen items were never measured.
			// Example: average 120, 50 items and width 1000 give 5000. It never goes below 0.
			int newMaxX = (int)Math.ceil((averageWidth * getCount() - getWidth()));
			
			if(newMaxX < 0) {
				newMaxX = 0;
			}
			if(newMaxX != maxX) {
				maxX = newMaxX;
			}
			
			maxDirty = false;
		}
	}
	
	private void fillList(final int dx) {
		
		// Existing children are remeasured so their edges reflect current sizes.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, child.getLayoutParams());
		}
		
		//fills right edge with views which came into view
		View child = getChildAt(getChildCount()-1);
		int edge = 0;
		if (child != null) {
			edge = child.getRight();
		}
		// Appends until the right edge, after the pending shift, passes the view width or the
		// adapter runs out. recycler.poll() yields null when empty, and then getView has to create
		// the view.
		while (edge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
			
			child = adapter.getView(rightViewIndex, (View) recycler.poll(), this);
			
			child.setSelected(rightViewIndex == selectedPosition);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if( params == null ){
				params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(child, -1, params , true);
			measureChild(child, params);
			
			
			edge += child.getMeasuredWidth();
			
			updateAverageWidth(child.getMeasuredWidth(), rightViewIndex);
			
			++rightViewIndex;
		}
		
		
		//fills left edge with views which came into view
		child = getChildAt(0);
		edge = 0;
		if (child != null) {
			edge = child.getLeft();
		}
		// Prepends at index 0 while a gap remains at the left. leftEdge moves left by each new
		// width.
		while (edge + dx  > 0 && leftViewIndex >= 0) {
			child = adapter.getView(leftViewIndex , (View) recycler.poll(), this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if( params == null ){
				params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(child, 0, params,	true);
			measureChild(child, params);
			
			child.setSelected(leftViewIndex == selectedPosition);
			edge -= child.getMeasuredWidth();
			
			
			updateAverageWidth(child.getMeasuredWidth(), leftViewIndex);
			
			--leftViewIndex;
			
			leftEdge -= child.getMeasuredWidth();
		}
		
		updateMaxX();
	}
	
	/**
	 * Remove any views that are off screen to the right and left.
	 * @param dx scroll change since the last layout
	 */
	private void removeOffscreenViews(final int dx) {
		//remove view from edges if gone out
		
		View child = getChildAt(0);
		
		while (child != null && child.getRight() + dx <= 0) {
			// Advancing leftEdge by the removed width keeps the next child in place.
			leftEdge += child.getMeasuredWidth();
			recycler.offer(child);
			removeViewInLayout(child);
			++leftViewIndex;
			
			child = getChildAt(0);
			
		}
		
		child = getChildAt(getChildCount()-1);
		while (child != null && child.getLeft() + dx  >= getWidth()) {
			recycler.offer(child);
			removeViewInLayout(child);
			--rightViewIndex;
			
			child = getChildAt(getChildCount()-1);
		}
	}



	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
    	@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
    		
			//deselect the pushed view
    		for(int i = 0; i < getChildCount(); i ++) {
				getChildAt(i).setPressed(false);
			}

    		isScrolling = true;

    		synchronized(HorizontalListView.this) {
    			// distanceX is positive when the finger moves left, which advances through the
    			// list.
    			currentX += (int)distanceX;
    			scrollAndLayout();
    		}
    		
    		scrollOffset = currentX;
    		return true;
    	}

    	private boolean isTouchInside(View aView, MotionEvent ev) {
    		Rect viewRect = new Rect();
    		int lxy[] = new int[2];

    		aView.getLocationOnScreen(lxy);

    		int left = lxy[0];
    		int right = left + aView.getWidth();
    		int top = lxy[1];
    		int bottom = top + aView.getHeight();
    		viewRect.set(left, top, right, bottom);

    		return viewRect.contains((int) ev.getRawX(), (int) ev.getRawY() );
    	}

    	@Override
		public boolean onDown(final MotionEvent e) {
    		isScrolling = false;

    		for(int i = 0; i < getChildCount(); i ++) {
    			final boolean isTouchInside = isTouchInside(getChildAt(i), e);

    			getChildAt(i).setPressed( isTouchInside );
    		}
    		// Stops a running fling, so a touch halts the list.
    		scroller.forceFinished(true);
    		return true;
    	}
    	
    	@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
    		
    		
    		//deselect the pushed view
    		for(int i = 0; i < getChildCount(); i ++) {
    			getChildAt(i).setPressed(false);
    		}

    		
    		flingScroll(velocityX);
    		
    		
    		return true;
    	}

    	@Override
		public boolean onSingleTapUp(final MotionEvent e) {
    		
    		
    		
    		for(int i = 0; i < getChildCount(); i ++) {
    			getChildAt(i).setPressed(false);
    		}
    		
    		return false;
    	}

    	@Override
		public void onLongPress(final MotionEvent e) {
    		
    		OnItemLongClickListener li = onItemLongClickListener;
    		if(li == null ){
    			return;
    		}
    		
			int childcount = getChildCount();
			for (int i=0; i < childcount; i++) {
				if( isTouchInside(getChildAt(i), e) ){
					li.onItemLongClick(HorizontalListView.this, getChildAt(i), leftViewIndex + 1 + i, adapter.getItemId(leftViewIndex + 1 + i));
					break;
				}
			}
    	}

    	@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
    		OnItemClickListener lic = onItemClickListener;
    		OnItemSelectedListener lis = onItemSelectedListener;
    		
    		if(lic == null &&  lis == null){
    			return false;
    		}
    		
    		
    		int childcount = getChildCount();
    		boolean consumed = false;
    		for (int i=0; i < childcount; i++){

    			if( isTouchInside(getChildAt(i), e) ) {
    				
    				if( lic != null ){
    					lic.onItemClick(HorizontalListView.this, getChildAt(i), leftViewIndex + 1 + i, adapter.getItemId(leftViewIndex + 1 + i));
    					consumed = true;
    				}
    				if ( lis != null ){
    					lis.onItemSelected(HorizontalListView.this, getChildAt(i), leftViewIndex + 1 + i, adapter.getItemId(leftViewIndex + 1 + i));
    					consumed = true;
    				}
    				
    				break;
    			}
    		}
    		
    		return consumed;
    		
    	}

    };
    
    /**
     * starts a fling and requests a layout
     * @param velocityX x velocity
     */
    protected final void flingScroll(final float velocityX){ 
    	synchronized(HorizontalListView.this){
			// Velocity is negated because a rightward fling moves back toward position 0. Bounds
			// are [0, maxX].
			scroller.fling(currentX, 0, (int)-velocityX, 0, 0, maxX, 0, 0);
		}

    	requestLayout();
    }
    
    /**
     * Feeds the gesture detector and cancels the event for the children
     * once it was used as a scroll or gesture.
     */
    @Override
   	public final boolean dispatchTouchEvent(final MotionEvent ev) {
		
   		int action = ev.getAction();
   		
   		// Read before the detector sees the event, since the detector may change isScrolling or
   		// the scroller.
   		boolean startWasTouch = isScrolling == false && scroller.isFinished();
   		
   		boolean handled = gestureDetector.onTouchEvent(ev);
   		
   		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP){
   			isScrolling = false;
   		}
   		
   		//the swipe is seen as a press, of course, unless manually set here
   		if ((handled || isScrolling == true) && !(action == MotionEvent.ACTION_DOWN && startWasTouch)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
		super.dispatchTouchEvent(ev);
       
   		// Always claims the event so the rest of the gesture reaches this view.
   		return true;
    }

	/**
	 * Returns the number of children in the adapter this ViewGroup is representing
	 */
	@Override
	public final int getCount() {
		if (adapter == null){
			return 0;
		}
		
		return adapter.getCount();
	}

	/**
	 * No selected view is tracked, so this always returns null.
	 */
	@Override
	public final View getSelectedView() {
		return null;
	}

	/**
	 * sets the adapter setter (interface) - see setAdapter
	 * 
	 * @param adapt
	 */
	@Override
	public final void setAdapter(final Adapter adapt) {
		setAdapter((ListAdapter)adapt);
	}
	
	/**
	 * Returns the adapter currently associated with this widget.
	 */
	@Override
	public final Adapter getAdapter() {
		return adapter;
	}
	
	///////////////////////////////////////////////////////
	//
	// Setters for the listeners that are handled in the 
	// Gesture detector within the onTouch method/event
	//
	///////////////////////////////////////////////////////
			   
	/**
	  * Register a callback to be invoked when an item in this AdapterView has been clicked and held
	  * @param lis a long click listener
	  */
	@Override
	public final void setOnItemLongClickListener(final OnItemLongClickListener lis) {
		onItemLongClickListener = lis;
	}
	
	/**
	  * Register a callback to be invoked when an item in this AdapterView has been clicked
	  * @param lis click listener
	  */
	@Override
	public final void setOnItemClickListener(final OnItemClickListener lis) {
		onItemClickListener = lis;
	}
	
	/**
	  * Register a callback to be invoked when an item in this AdapterView has been clicked
	  * @param lis selection listener
	  */
	@Override
	public final void setOnItemSelectedListener(final OnItemSelectedListener lis) {
		this.onItemSelectedListener = lis;
	}
	
	/**
     * Scrolls to the given view.
     * @param position Position of the view to scroll to.
     */
    public final void scrollToPosition(final int position )
    {
        // Out-of-range positions are ignored. The scroll itself happens at the next layout.
        if( position >= 0 && position < getCount() )
        {
            pendingSelection = position;
            requestLayout();
        }
    }
    
    @Override
	protected final int computeHorizontalScrollExtent() {
		return getWidth();
	}
	
	@Override
	protected final int computeHorizontalScrollOffset() {
		return (int) scrollOffset;
	}
	
	@Override
	protected final int computeHorizontalScrollRange() {
		// The range is maxX plus one view width, so the thumb covers width / (maxX + width).
		return maxX + getWidth();
	}
	
	@Override
	public final void setSelection(final int position) { 
		selectedPosition = position;
		// Only attached children are updated. fillList applies the selection to views as they come
		// into view.
		for(int i = 0; i < getChildCount(); ++i) {
			getChildAt(i).setSelected(leftViewIndex + 1 + i == selectedPosition);
		}
	}

}
