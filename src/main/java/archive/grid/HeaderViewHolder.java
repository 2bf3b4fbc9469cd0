/*
 * Section header cell whose text view forwards taps to the shared click listener; it reports view
 * type 1.
 */
package archive.grid;

import android.view.View;
import android.widget.TextView;

import de.torremex.diezeit.epaper.android.R;

public class HeaderViewHolder extends BaseGridHolder {
    public TextView headerText;

    public HeaderViewHolder(View itemView, ItemClickListener clickListener) {
        super(itemView, clickListener);
        this.headerText = itemView.findViewById(R.id.gridHeaderTextView);
        // Only the text view is wired, so taps on the rest of the row reach no listener.
        this.headerText.setOnClickListener(this);
    }

    @Override
    public final int getViewType() {
        return 1;
    }
}
