/*
 * Confirmation popup for deleting a topic. It inflates a layout with a delete button and, while
 * resumed, listens for topic folder updates. When one arrives, it closes itself. The
 * tmgs_smartphone_layout resource decides whether the dialog position is fixed.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import listeners.EventListener;

import com.obnomex.events.Events;
import com.obnomex.uilib.PositionableDialogFragment;

import de.torremex.diezeit.epaper.android.R;

public class TMGSDeleteTopicConfirmFragment extends PositionableDialogFragment
        implements View.OnClickListener, EventListener {

    protected View deleteButton;

    public TMGSDeleteTopicConfirmFragment() {
    }

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);
        getArguments().getString("DELETED_TOPIC_GS_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        View vui = inflater.inflate(R.layout.p4p_tmgs_delete_topic_confirm_popup, container, false);
        deleteButton = vui.findViewById(R.id.tmgs_delete_btn);
        deleteButton.setOnClickListener(this);
        return vui;
    }

    @Override
    public boolean isPositionFixed() {
        return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        Events.register("EV_TOPIC_FOLDERS_UPDATED", this);
    }

    @Override
    public boolean onEvent(Object object, String s) {
        if (!isAdded() || isRemoving()) return false;
        if (s.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            dismiss();
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == deleteButton) {
            throw null;
        }
    }
}
