/*
 * Base view holder for grid cells: subclasses report a view type, and clicks go to one shared
 * ItemClickListener, which receives the holder itself so it can read the holder's fields.
 */
package archive.grid;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseGridHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Stored by NewspaperItemHolder.showIssue when an issue is bound, and reused when onEvent
     * rebinds the same issue.
     */
    public int position;

    protected ItemClickListener clickListener;

    public BaseGridHolder(View itemView, ItemClickListener clickListener) {
        super(itemView);
        this.clickListener = clickListener;
    }

    public abstract int getViewType();

    @Override
    public void onClick(View v) {
        // A holder built with a null listener ignores clicks.
        if (clickListener != null) {
            clickListener.onItemClick(this);
        }
    }

    public interface ItemClickListener {
        void onItemClick(BaseGridHolder clickedItem);
    }
}
