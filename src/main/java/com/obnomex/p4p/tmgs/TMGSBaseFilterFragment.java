/*
 * Base popup for editing a TMGSFilter. onCreate reads the filter from the "FILTER_OBJ" argument
 * and wraps it in a FilterState, which keeps the original and an editable copy. Subclasses change
 * only that copy. On close, onDismiss posts the copy, or null if nothing changed, under the event
 * name in the arguments.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.obnomex.events.Events;
import com.obnomex.uilib.PositionableDialogFragment;

import de.torremex.diezeit.epaper.android.R;

public class TMGSBaseFilterFragment extends PositionableDialogFragment {
    protected TMGSFilter filter;
    protected TMGSFilter.FilterState filterHolder;

    @Override
    public void  onCreate(Bundle sis){
        super.onCreate(sis);
        filter = getArguments().getParcelable("FILTER_OBJ");
        assert(filter != null);
        filterHolder = new TMGSFilter.FilterState(filter);
    }

    /**
     * A choice that completes the filter closes the popup, which posts the change from onDismiss.
     */
    protected final void onFilterChanged() {
        dismiss();
    }

    @Override
    public final boolean isPositionFixed() {
        return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        TMGSFilter updatedFilter = null;
        // TMGSFilter.equals compares only range type, range unit, both dates and selected items,
        // so changes to other fields alone still post null.
        if(!filterHolder.working.equals(filterHolder.original)){
            updatedFilter = filterHolder.working;
            int rangeType = updatedFilter.dateRangeType;
        }
        Events.post(updatedFilter, getArguments().getString("FILTER_POPUP_CLOSE_EVENT"));
    }
}
