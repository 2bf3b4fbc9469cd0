/*
 * Dialog base whose subclasses wire a close button in their layout so that a click dismisses the
 * dialog.
 */
package com.obnomex.p4p;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import de.torremex.diezeit.epaper.android.R;

public class P4PDialogFragment extends DialogFragment {

    private View.OnClickListener closeButtonListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            dismiss();
        }
    };

    public final void bindCloseButton(View view) {
        // A layout without the close button makes the lookup fail, and the catch ignores that.
        try {
            view.findViewById(R.id.p4p_tmgs_popup_close_btn).setOnClickListener(closeButtonListener);
        } catch (Throwable e) {
            // It does not matter
        }
    }
}
