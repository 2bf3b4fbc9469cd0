/*
 * Generic list popup inside a container view. The constructor finds the title, close button,
 * optional outer view and list by id, lets the subclass set the title, and attaches an adapter
 * that calls bindItem for each row. A row click stores the item as selectedItem and passes it to
 * the listener without hiding the popup. The close button or outer view hides the container with
 * GONE, and show() makes it visible again and rebinds the rows.
 */
package archive.grid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.torremex.diezeit.epaper.android.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectionPopup<T> {
    public TextView titleView;
    public View closeButton;
    public View container;
    public View outerView;

    protected ListView listView;
    protected SelectionAdapter adapter;
    protected List<T> items;
    /**
     * Item from the last row click, which subclasses compare against while binding; null until the
     * first click.
     */
    protected T selectedItem = null;
    protected SelectionListener selectionListener;

    /**
     * The close button and list view must exist in the container, since they are used without a
     * null check; the outer view may be missing. The listener fields are initialised before this
     * body runs, so they are ready to attach.
     */
    public SelectionPopup(final View container, ArrayList<T> items, SelectionListener selectionListener) {
        this.container = container;
        this.titleView = container.findViewById(R.id.gridHeaderSelectionTitle);
        this.closeButton = container.findViewById(R.id.gridHeaderSelectionCloseBtn);
        this.closeButton.setOnClickListener(closeClickListener);
        this.outerView = container.findViewById(R.id.gridHeaderSelectionOuterView);
        if (null != this.outerView)
            this.outerView.setOnClickListener(closeClickListener);
        this.listView = container.findViewById(R.id.gridHeaderSelectionListView);
        this.listView.setOnItemClickListener(itemClickListener);
        // The list is kept by reference, and the adapter reads its current size and elements on
        // each bind.
        this.items = items;
        this.selectionListener = selectionListener;
        // initTitle runs inside this constructor, before any subclass constructor assigns its own
        // fields, so it must not depend on them; MonthSelectionPopup's displayMode is still 0 at
        // this point.
        this.initTitle();
        this.adapter = new SelectionAdapter();
        this.listView.setAdapter(this.adapter);
    }

    public final void show() {
        container.setVisibility(View.VISIBLE);
        // Rebinding lets subclasses redraw each row from the current selectedItem.
        this.adapter.notifyDataSetChanged();
    }

    protected abstract void initTitle();

    protected abstract void bindItem(T item, SelectionItemHolder view, int position);

    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The position indexes items directly, matching the adapter's one row per element.
            selectedItem = items.get(position);
            if (selectionListener != null) {
                selectionListener.onItemSelected(selectedItem);
            }
        }
    };

    protected View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View clickedView) {
            // The close button and the outer view share this listener; only those two views hide
            // the container.
            if (clickedView == closeButton || clickedView == outerView) {
                container.setVisibility(View.GONE);
            }
        }
    };

    protected final class SelectionAdapter extends BaseAdapter {

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View itemView, ViewGroup parent) {
            SelectionItemHolder viewHolder;
            // A new row is inflated only when no recycled view is passed in; its holder is kept in
            // the view's tag, so recycled rows skip the lookups.
            if (itemView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                itemView = inflater.inflate(R.layout.grid_item_doc_header, parent, false);
                viewHolder = new SelectionItemHolder(itemView);
                itemView.setTag(viewHolder);
            } else {
                viewHolder = (SelectionItemHolder) itemView.getTag();
            }
            bindItem(items.get(position), viewHolder, position);
            return itemView;
        }

    }

    protected final class SelectionItemHolder {
        TextView textView;
        View view;

        SelectionItemHolder(final View view) {
            this.view = view;
            this.textView = view.findViewById(R.id.gridHeaderTextView);
            // Keeping the text view out of clicks and focus lets taps reach the row and the list's
            // item click listener.
            this.textView.setClickable(false);
            this.textView.setFocusable(false);
            this.textView.setFocusableInTouchMode(false);
        }

    }

    /**
     * Receives the item the user picked from the list.
     */
    public interface SelectionListener<T> {
        void onItemSelected(T selectedItem);
    }

}
