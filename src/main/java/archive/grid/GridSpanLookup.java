/*
 * Tells a GridLayoutManager how many columns each grid item spans, using the adapter's view type
 * at that position and the gridColumnNumber integer resource. setAdapter must be called before the
 * layout manager asks for span sizes, because getSpanSize reads the adapter field.
 */
package archive.grid;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import de.torremex.diezeit.epaper.android.R;

public final class GridSpanLookup extends GridLayoutManager.SpanSizeLookup {

    private GridAdapter recyclerAdapter;
    private Context context;

    public GridSpanLookup(Context context) {
        this.context = context;
    }

    /**
     * Returning the column count makes the item fill a whole row; returning 1 makes it take a
     * single column.
     */
    @Override
    public final int getSpanSize(int position) {
        // view type 0 spans the whole row, all others one column
        return enums.ProductTypes.ordinalOf(recyclerAdapter.getItemViewType(position) == 0 ? 1 : 2) != 0 ? 1 : this.context.getResources().getInteger(R.integer.gridColumnNumber);
    }

    public final int getColumnCount() {
        return this.context.getResources().getInteger(R.integer.gridColumnNumber);
    }

    public final void setAdapter(GridAdapter recyclerAdapter) {
        this.recyclerAdapter = recyclerAdapter;
    }

}
