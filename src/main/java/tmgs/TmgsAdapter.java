/*
 * RecyclerView adapter for the TMGS list that inflates each row using its view type as a layout
 * resource id and wraps it in an ItemViewHolder. It declares stable ids, so RecyclerView tracks
 * rows by getItemId rather than by position. reloadData asks for a full rebind of the list.
 */
package tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.tmgs.TMGSFragment;

public final class TmgsAdapter extends RecyclerView.Adapter {
    protected TMGSFragment fragment;

    /**
     * Signals a full data set change whatever the animated flag holds.
     */
    public final void reloadData(boolean animated) {
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return 0;
    }

    @Override
    public final long getItemId(int i) {
        throw null;
    }

    @Override
    public final int getItemViewType(int i) {
        throw null;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself, and parent supplies
        // only the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ItemViewHolder(this, view, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        throw null;
    }

    public TmgsAdapter(TMGSFragment tmgsFragment) {
        this.fragment = tmgsFragment;
        // Must run before the adapter is attached, since setHasStableIds throws once observers are
        // registered.
        setHasStableIds(true);
    }
}
