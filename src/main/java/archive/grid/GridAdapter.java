/*
 * Abstract RecyclerView adapter type with no members of its own; GridSpanLookup reads view types
 * from it.
 */
package archive.grid;

import androidx.recyclerview.widget.RecyclerView;

public abstract class GridAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

}
