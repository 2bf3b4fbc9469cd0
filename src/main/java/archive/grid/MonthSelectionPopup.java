/*
 * Selection popup that lists dates either by month and year or by year alone. A null entry stands
 * for all dates, and a check mark sits beside the item picked last.
 */
package archive.grid;

import android.content.res.Resources;
import android.view.View;

import de.torremex.diezeit.epaper.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class MonthSelectionPopup extends SelectionPopup<Date> {

    /**
     * These shared static formatters use the default locale; "MMMM yyyy" gives the full month name
     * followed by the four-digit year.
     */
    public static final SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");
    public static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

    protected int displayMode;

    public MonthSelectionPopup(View container, ArrayList<Date> items, SelectionListener selectionListener, int displayMode) {
        super(container, items, selectionListener);
        this.displayMode = displayMode;
    }

    @Override
    protected final void initTitle() {
        titleView.setText(R.string.gridArchiveMonthSelectionTitle);
    }

    @Override
    protected final void bindItem(Date item, SelectionItemHolder view, int position) {
        if (null == item) {
            view.textView.setText(R.string.gridArchiveMonthSelectionAll);
        } else {
            // A displayMode of 1 shows month and year; any other value shows the year only.
            view.textView.setText(displayMode == 1 ? monthYearFormat.format(item) : yearFormat.format(item));
        }

        Resources res = view.view.getContext().getResources();
        // Identity comparison with the item stored by the last row click; the mark only changes on
        // the next rebind, such as the one show() triggers.
        if (item == selectedItem) {
            view.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.grid_header_selection_check_mark, 0);
        } else {
            view.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        view.view.setBackgroundColor((position % 2 == 0) ? res.getColor(R.color.grid_item_selection_header_bg_color) : res.getColor(R.color.transparent));
    }
}
