/*
 * Selection popup over issues that has no title; each row shows the edition label that the
 * application's issue cache returns for that issue.
 */
package archive.grid;

import android.content.res.Resources;
import android.view.View;

import app.access.Issue;

import de.torremex.diezeit.epaper.android.R;
import de.torremex.diezeit.epaper.android.ZeitApplication;

import java.util.ArrayList;

public final class ItemSelectionPopup extends SelectionPopup<Issue> {

    public ItemSelectionPopup(View container, ArrayList<Issue> items, SelectionListener selectionListener) {
        super(container, items, selectionListener);
    }

    @Override
    protected final void initTitle() {
        // no title to set
    }

    @Override
    protected final void bindItem(Issue item, SelectionItemHolder view, int position) {
        // get and bind label
        view.textView.setText(ZeitApplication.getInstance2().getIssueCache().getEditionLabel(item));

        // set background
        Resources res = view.view.getContext().getResources();
        // Even positions get the header background colour and odd ones stay transparent, so rows
        // 0, 2 and 4 are shaded and the list is striped.
        view.view.setBackgroundColor((position % 2 == 0) ? res.getColor(R.color.grid_item_selection_header_bg_color) : res.getColor(R.color.transparent));
    }
}
