package com.obnomex.uilib;

import android.view.View;

/**
 * A group of option views of which at most one is selected. Tapping one selects it; every new
 * selection, -1 for none, goes to the listener.
 */
public class OptionSelector implements View.OnClickListener {

    public interface OnOptionSelectedListener {
        void onOptionSelected(OptionSelector selector, int i);
    }

    protected final View[] options;
    protected OnOptionSelectedListener listener;

    public OptionSelector(int initial, View... options) {
        this.options = options;
        for (View option : options) {
            option.setOnClickListener(this);
        }
        // The initial selection runs before a listener can be set, so no listener hears it.
        setSelection(initial);
    }

    public void setListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Any index outside the options, such as -1, clears them all. The listener is told even when
     * the selection did not change.
     */
    public void setSelection(int index) {
        for (int i = 0; i < options.length; i++) {
            options[i].setSelected(i == index);
        }
        if (listener != null) {
            listener.onOptionSelected(this, index);
        }
    }

    @Override
    public void onClick(View view) {
        // A view that is not in the group changes nothing.
        for (int i = 0; i < options.length; i++) {
            if (options[i] == view) {
                setSelection(i);
            }
        }
    }
}
