/*
 * Lets the user tick product groups for a filter. onCreate turns the group IDs in the arguments
 * into ProductGroup objects, and onCreateView lists them in a RecyclerView through
 * PdfGroupAdapter. Each tick or untick is written into filterHolder.working.selectedItems, keyed
 * by group ID. The list decides which rows exist and the map decides which rows show as activated.
 * The select-all and unselect-all buttons change the map in bulk and then rebind every row.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;

import app.access.ProductGroup;

import java.util.ArrayList;

public class TMGSFilterPdfGroupsFragment extends TMGSBaseFilterFragment implements View.OnClickListener {
    protected RecyclerView groupsRecycler;
    protected View selectAllButton;
    protected View unselectAllButton;

    /**
     * Holds every group resolved from the arguments, ticked or not; the raw type is cast back to
     * ProductGroup wherever it is read.
     */
    protected ArrayList selectedGroups;

    protected PdfGroupAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing ID list leaves the group list empty, but getArguments() itself must not be
        // null.
        ArrayList<Integer> initialSelection = getArguments().getIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST");
        ArrayList<ProductGroup> selectedGroups = new ArrayList<ProductGroup>();
        if (initialSelection != null) {
            for (int i=0; i<initialSelection.size(); i++) {
                // Each lookup stands alone: an ID with no group, or any exception thrown while
                // looking it up, just drops that entry, so IDs [3, 7] where only 7 exists give a
                // one-row list.
                try {
                    if (App.getInstance().getState() != null
                    && App.getInstance().getState().getAppSettings().getGroup(initialSelection.get(i)) != null) {
                        selectedGroups.add(App.getInstance().getState().getAppSettings().getGroup(initialSelection.get(i)));
                    }
                }catch (Throwable tr) {

                }

            }
        }
        this.selectedGroups = selectedGroups;
    }

    @Override
    public void onClick(View v) {
        // Marks every listed group true, then rebinds all rows so each one rereads its state from
        // the map.
        if (v == selectAllButton) {
            for (ProductGroup g : (ArrayList<ProductGroup>)selectedGroups) {
                filterHolder.working.selectedItems.put(g.getGroupId(), true);
            }
            adapter.notifyDataSetChanged();
        }else if (v == unselectAllButton) {
            // Clearing the whole map also drops ticked IDs that belong to no row in this list.
            filterHolder.working.selectedItems.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(de.torremex.diezeit.epaper.android.R.layout.p4p_tmgs_filter_pdfplaces_popup, container, false);

        groupsRecycler = rootView.findViewById(de.torremex.diezeit.epaper.android.R.id.tmgsGroupsFilterRecyclerView);
        groupsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        selectAllButton = rootView.findViewById(de.torremex.diezeit.epaper.android.R.id.tmgs_filter_select_all_issues);
        selectAllButton.setOnClickListener(this);
        unselectAllButton = rootView.findViewById(de.torremex.diezeit.epaper.android.R.id.tmgs_filter_unselect_all_issues);
        unselectAllButton.setOnClickListener(this);

        groupsRecycler.removeAllViews();
        // A fresh adapter is made for each view creation; it reads selectedGroups directly, so the
        // list built in onCreate must already be in place.
        adapter = new PdfGroupAdapter();
        groupsRecycler.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * One row, which remembers its group so that a tap can update the map for that group ID.
     */
    protected final class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected View itemView;
        protected TextView titleView;
        protected ProductGroup group;
        public GroupViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            itemView.setOnClickListener(this);

            titleView = itemView.findViewById(de.torremex.diezeit.epaper.android.R.id.tmgs_item_text);
        }

        @Override
        public void onClick(View v) {
            // The new state is the inverse of the view's activated flag, which onBindViewHolder
            // set from the map, so the view and the map flip together; an untick deletes the key
            // instead of storing false.
            boolean isChecked = !itemView.isActivated();
            if (isChecked) {
                filterHolder.working.selectedItems.put(group.getGroupId(), isChecked);
            }else {
                filterHolder.working.selectedItems.delete(group.getGroupId());
            }
            itemView.setActivated(isChecked);
        }
    }
    protected final class PdfGroupAdapter extends RecyclerView.Adapter {

        protected PdfGroupAdapter() {
            // Stable IDs are the group IDs from getItemId, letting RecyclerView match rows to
            // groups across notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return selectedGroups == null ? 0 : selectedGroups.size();
        }

        @Override
        public long getItemId(int position) {
            return selectedGroups == null ? 0 : ((ProductGroup)selectedGroups.get(position)).getGroupId();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(getContext()).inflate(de.torremex.diezeit.epaper.android.R.layout.p4p_tmgs_selectable_list_item, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding sets the holder's group before any tap can use it, and a group missing from
            // the map shows as unticked through the false default.
            ProductGroup group = (ProductGroup)selectedGroups.get(position);
            ((GroupViewHolder)holder).group = group;
            ((GroupViewHolder)holder).titleView.setText(group.getName());
            ((GroupViewHolder)holder).itemView.setActivated(filterHolder.working.selectedItems.get(group.getGroupId(), false));
        }
    }
}
