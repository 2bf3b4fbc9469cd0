/*
 * Feeds the topics list. Position 0 uses the add-topic layout and every other position uses the
 * topic layout, and the chosen layout id doubles as the view type that onCreateViewHolder
 * inflates. The constructor reads a popup width and a vertical offset in pixels from tablet
 * dimension resources. TopicViewHolder reads the fragment field to reach the fragment manager.
 */
package tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.tmgs.TMGSFragment;

import de.torremex.diezeit.epaper.android.R;

public final class TopicsAdapter extends RecyclerView.Adapter {
    protected int addItemLayout;
    protected TMGSFragment fragment;
    protected int popupWidth;
    protected int popupYOffset;
    protected int topicLayout;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        new TopicViewHolder(view, viewType, this);
        throw null;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TopicViewHolder topicViewHolder = (TopicViewHolder) holder;
        if (position > 0 && position < 1) {
            throw null;
        }
    }

    @Override
    public final long getItemId(int position) {
        // Returns -1, which is RecyclerView.NO_ID, for every position.
        return -1;
    }

    @Override
    public final int getItemViewType(int position) {
        // The returned value is a layout id and is inflated directly in onCreateViewHolder.
        return position == 0 ? this.addItemLayout : this.topicLayout;
    }

    @Override
    public final int getItemCount() {
        // With a fixed count of one, only position 0 exists, so only the add-topic row is shown.
        return 1;
    }

    public TopicsAdapter(TMGSFragment fragment) {
        this.fragment = fragment;
        this.addItemLayout = R.layout.p4p_tmgs_topic_add_item;
        this.topicLayout = R.layout.p4p_tmgs_topic_item;
        // Must run before the adapter is attached, since setHasStableIds throws once observers
        // exist.
        setHasStableIds(true);
        // getDimensionPixelSize converts the dimension to whole pixels for the current density,
        // rounding so that a nonzero size gives at least one pixel.
        this.popupWidth = fragment.getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_topic_delete_popup_width_tab);
        this.popupYOffset = fragment.getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_topic_delete_popup_y_offs_tab);
    }
}
