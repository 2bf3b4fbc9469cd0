package pagecontrol;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.torremex.diezeit.epaper.android.R;

/** A row of one marker per page: the current page's marker is selected, a tapped one requested. */
public final class PageSwitcher {

    /** Told which page the reader tapped. */
    public interface OnPageRequestListener {
        void onPageRequested(int position);
    }

    private final ViewGroup container;
    private int current = -1;

    public PageSwitcher(ViewGroup container, OnPageRequestListener listener, int count) {
        this.container = container;
        // Without a container, the switcher only tracks the current index.
        if (container == null) {
            return;
        }
        // Old markers go first, so a rebuilt row holds exactly count markers.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (int i = 0; i < count; i++) {
            View item = inflater.inflate(R.layout.pdf_article_page_ctrl_item, container, false);
            // A copy per marker, since the loop variable can't be captured by the lambda.
            final int position = i;
            item.setOnClickListener(v -> listener.onPageRequested(position));
            container.addView(item);
        }
        // Marker 0 starts selected; with count 0 there are no markers, yet current becomes 0.
        setCurrentPage(0, false);
    }

    public int getCurrentIndex() {
        return current;
    }

    public void setCurrentPage(int position, boolean animate) {
        current = position;
        if (container != null) {
            for (int i = 0; i < container.getChildCount(); i++) {
                // Exactly one marker is selected; a position outside the row deselects all.
                container.getChildAt(i).setSelected(i == position);
            }
        }
    }
}
