/*
 * Shows the search info popup as a dialog that back presses and outside taps do not dismiss; its
 * close button is wired by bindCloseButton from the base class. On dismissal the fragment removes
 * itself from the fragment manager.
 */
package com.obnomex.p4p.tmgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.P4PDialogFragment;

import de.torremex.diezeit.epaper.android.R;

public class TMGSSearchInfoDialogFragment extends P4PDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelling is switched off here and again on the dialog itself in onCreateDialog,
        // together with outside touches.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.p4p_tmgs_search_info_popup, container, false);

        bindCloseButton(rootView);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        throw null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The manager can be null once the fragment is detached, and the removal is then skipped.
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }
}
