/*
 * Lists bookmarked items in a RecyclerView fed by a TmgsAdapter, with a filter menu and an
 * optional headers-only switch that reloads the adapter. onCreateView builds the views and
 * helpers, and onResume registers for result-set updates and resets the screen to its empty state.
 * During delete mode, the inner TMGSBookmarkControls swaps the filter buttons for select-all,
 * cancel and confirm buttons, and confirm asks again before removal. Delete mode and the list
 * share the inherited observers set, which is cleared before each adapter refresh.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.access.ProductGroup;

import listeners.EventListener;

import tmgs.TmgsAdapter;
import tmgs.TmgsEventListener;

import com.obnomex.events.Events;
import com.obnomex.p4p.P4PFragment;

import de.torremex.diezeit.epaper.android.R;

import java.util.HashSet;
import java.util.List;

public class TMGSBookmarksFragment extends TMGSFragment
implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, EventListener,
        TMGSFilterMenu.FilterMenuHost {

    protected View rootView;
    protected RecyclerView recyclerView;
    protected View searchInfoText;
    protected SwitchCompat headersOnlySwitch;
    protected View searchSwitchBar;
    protected View searchTopSeparator;

    protected TmgsAdapter adapter;

    ////////////////////////////////////////////////////////////////////////////////////////////
    // bookmark-removal (delete) mode start
    protected TMGSBookmarkControls controls;
    /**
     * Owns the delete-mode buttons and switches the toolbar between its normal state and delete
     * mode; all four buttons route their clicks to onClick here.
     */
    public class TMGSBookmarkControls implements
            View.OnClickListener {

        protected View deleteButton;
        protected View cancelButton;
        protected View confirmButton;
        protected TextView selectAllView;

        /**
         * Needs the already inflated root view, so it is built in onCreateView after inflation.
         * The select-all, cancel and confirm views start INVISIBLE rather than GONE, so they keep
         * their layout space while hidden.
         */
        public TMGSBookmarkControls(View rootView) {
            deleteButton = rootView.findViewById(R.id.tmgsFilterBtnDelete);
            deleteButton.setOnClickListener(this);

            selectAllView = rootView.findViewById(R.id.p4p_tmgs_options_delete_select_all);
            selectAllView.setOnClickListener(this);
            selectAllView.setVisibility(View.INVISIBLE);

            cancelButton = rootView.findViewById(R.id.p4p_tmgs_options_delete_cancel);
            cancelButton.setOnClickListener(this);
            cancelButton.setVisibility(View.INVISIBLE);

            confirmButton = rootView.findViewById(R.id.p4p_tmgs_options_delete_confirm);
            confirmButton.setOnClickListener(this);
            confirmButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View view) {
            if (view == deleteButton) {
                enterDeleteMode();
            } else if (view == selectAllView) {
                selectAll();
            } else if (view == cancelButton) {
                cancelEntirely();
            } else if (view == confirmButton) {
                confirmationRequest();
            }
        }

        /**
         * Hides the four normal filter buttons and shows the three delete-mode views. Confirm
         * stays disabled until something enables it.
         */
        protected void enterDeleteMode() {
            P4PFragment.makeInvisibleViews(rootView,
                    R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);
            View[] views = new View[]{selectAllView, confirmButton, cancelButton};
            for (View v : views)
                if (v != null) v.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);
            // Emptying observers before notifyDataSetChanged makes the list redraw against an
            // empty set when delete mode starts.
            observers.clear();
            adapter.notifyDataSetChanged();
            confirmButton.setEnabled(false);
            selectAllView.setText(R.string.p4p_tmgs_select_all_issues);
        }

        protected void selectAll() {
            throw null;
        }

        /**
         * Undoes enterDeleteMode: clears observers, hides the delete-mode views, restores the four
         * filter buttons and redraws the list. It holds the outer fragment's lock throughout.
         */
        protected void cancelEntirely() {
            synchronized (TMGSBookmarksFragment.this) {
                observers.clear();
                View[] views = new View[]{selectAllView, confirmButton, cancelButton};
                for (View v : views) if (v != null) v.setVisibility(View.INVISIBLE);

                P4PFragment.showViews(rootView,
                        R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);

                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Only the Yes button calls removeEntirely. No has no listener, so it just closes the
         * dialog and leaves delete mode active.
         */
        protected void confirmationRequest() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setMessage(R.string.p4p_tmgs_bm_delete_confirm_msg);
            dialog.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            removeEntirely();
                        }
                    });
            dialog.setNegativeButton(R.string.no, null);
            dialog.create().show();
        }

        protected void removeEntirely() {
            final HashSet<Object> o = observers;
            throw null;
        }
    }
    // bookmark-removal (delete) mode end
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    public TMGSBookmarksFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        rootView = inflater.inflate(R.layout.p4p_tmgs_bookmarks_fragment, container, false);
        
        adapter = new TmgsAdapter(this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.tmgsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        TMGSFilterMenu filterMenu = new TMGSFilterMenu((ViewGroup) rootView, this);
        filterMenu.pdfGroups = new ItemSource();
        // The filter menu starts with no filter set.
        filterMenu.setFilter(null);
        controls = new TMGSBookmarkControls(rootView);

        headersOnlySwitch = (SwitchCompat)rootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        // The layout may lack the switch. The first load then uses headers-only false, and the
        // switch's current state is used when the switch exists.
        if(headersOnlySwitch != null){
            headersOnlySwitch.setOnCheckedChangeListener(this);
            adapter.reloadData(headersOnlySwitch.isChecked());
        } else adapter.reloadData(false);

        searchSwitchBar = rootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        searchTopSeparator = rootView.findViewById(R.id.tmgs_search_top_separator);
        searchInfoText = rootView.findViewById(R.id.p4p_tmgs_search_info_text);
        View noResultsText = rootView.findViewById(R.id.p4p_tmgs_no_results_text);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Events.register("EV_QUERY_RESULT_SET_UPDATED", this);
        P4PFragment.hideView(rootView,R.id.p4p_tmgs_no_results_text);
        P4PFragment.showView(rootView,R.id.p4p_tmgs_no_bookmarks_text);
        P4PFragment.hideView(rootView,R.id.p4p_tmgs_options_container);
        P4PFragment.makeInvisible(rootView, R.id.tmgs_no_results_tm_hint);
        searchInfoText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.INVISIBLE);
        if (searchSwitchBar!=null){
            searchSwitchBar.setVisibility(View.INVISIBLE);
        }
        if(searchTopSeparator!=null){
            searchTopSeparator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onEvent(Object object, String s) {
        if (!isAdded() || isRemoving()) return false;

        if (s.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TmgsEventListener event = (TmgsEventListener) object;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        controls.onClick(view);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isOn) {
        if (button == headersOnlySwitch) {
            adapter.reloadData(isOn);
        }
    }

    final class ItemSource extends PdfGroupSource {
        @Override
        public List<ProductGroup> getGroups() {
            throw null;
        }
    }

    @Override
    public void onFilterApplied() {
    }

    @Override
    public Fragment getHostFragment() {
        return this;
    }

    @Override
    public void dismissPopup() {
        throw null;
    }
}
