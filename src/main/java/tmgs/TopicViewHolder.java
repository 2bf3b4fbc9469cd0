/*
 * Holds one row of the topics list, where the view type is a layout id that tells the add-topic
 * row from a regular topic row. Taps and long presses on the whole row come to this holder. A long
 * press on a topic row finds the delete confirmation fragment by tag through the adapter's
 * fragment, or makes a new one.
 */
package tmgs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.tmgs.TMGSDeleteTopicConfirmFragment;

import de.torremex.diezeit.epaper.android.R;

final class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    protected View rootView;
    protected TopicsAdapter adapter;

    @Override
    public final boolean onLongClick(View view) {
        // Only a long press on the row itself, and only on a topic row rather than the add row,
        // starts the delete confirmation.
        if (view == this.itemView && getItemViewType() == R.layout.p4p_tmgs_topic_item) {
            TMGSDeleteTopicConfirmFragment tmgsDeleteTopicConfirmFragment = (TMGSDeleteTopicConfirmFragment) this.adapter.fragment.getFragmentManager().findFragmentByTag("TMGSDeleteTopicConfirmFragment");
            // Reuses a fragment already registered under the tag, so a second instance is not
            // created.
            if (tmgsDeleteTopicConfirmFragment == null) {
                tmgsDeleteTopicConfirmFragment = new TMGSDeleteTopicConfirmFragment();
            }
            Bundle arg = new Bundle();
            throw null;
        }
        // Returning false leaves the long press unconsumed, so default handling continues.
        return false;
    }

    public TopicViewHolder(View view, int viewType, TopicsAdapter adapter) {
        super(view);
        this.rootView = view;
        this.adapter = adapter;
        // Only the topic layout is searched for the text view.
        if (viewType == R.layout.p4p_tmgs_topic_item) {
            TextView topicText = view.findViewById(R.id.tmgs_topic_item_text);
        }
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        throw null;
    }

    @Override
    public final void onClick(View view) {
        if (view == this.itemView) {
            // getItemViewType() returns the layout id, which decides the action for the row.
            if (this.getItemViewType() == R.layout.p4p_tmgs_topic_item) {
                throw null;
            } else if (this.getItemViewType() == R.layout.p4p_tmgs_topic_add_item) {
                throw null;
            }
        }
    }
}
