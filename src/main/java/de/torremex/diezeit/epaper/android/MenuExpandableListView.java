/*
 * Expandable list view without a group indicator that sizes its height to its rows. onMeasure
 * counts the rows from the adapter and caps the height at that count times the menu item height,
 * using an AT_MOST spec. An IllegalArgumentException raised while detaching from the window is
 * caught.
 */
package de.torremex.diezeit.epaper.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class MenuExpandableListView extends ExpandableListView {

    public MenuExpandableListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setGroupIndicator(null);
    }

    public MenuExpandableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setGroupIndicator(null);
    }

    /**
     * Counts every group and every child, whether expanded or not. A child that is itself an
     * ExpandableListAdapter adds its own recursive count instead of 1. For example, two groups
     * with 3 and 0 children give 3+1+0+1 = 5.
     */
    private static int countItems(final ExpandableListAdapter adapter)
    {
        int rc = 0;
        if (adapter == null)
        {
            return rc;
        }
        for (int groupPos = 0, groups = adapter.getGroupCount(); groupPos < groups; groupPos++)
        {
            for (int childPos = 0, children = adapter.getChildrenCount(groupPos); childPos < children; childPos++)
            {
                Object item = adapter.getChild(groupPos, childPos);
                if (item instanceof ExpandableListAdapter)
                {
                    rc += countItems((ExpandableListAdapter)item);
                }
                else
                {
                    rc++;
                }
            }

            rc++;
        }

        return rc;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int items = 0;
        if (getExpandableListAdapter() != null)
        {
            items = countItems(getExpandableListAdapter());
        }
        else if (getAdapter() != null)
        {
            items = getAdapter().getCount();
        }

        int itemHeight = getResources().getDimensionPixelSize(R.dimen.menu_item_height);
        // With 5 rows and a 48 px item height the spec is AT_MOST 240, so the list is capped at
        // 240 px.
        int customHeightSpec = MeasureSpec.makeMeasureSpec(items * itemHeight, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, customHeightSpec);
    }

    @Override
    protected final void onDetachedFromWindow()
    {
        try
        {
            super.onDetachedFromWindow();
        }
        catch (IllegalArgumentException e)
        {

        }
    }
}
