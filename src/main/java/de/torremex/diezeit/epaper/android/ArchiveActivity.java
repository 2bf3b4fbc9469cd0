/*
 * Shows the issue archive as a grid grouped under month or year headers, listing either every
 * catalog issue or, without the EXTRA_SHOW_ALL_ITEMS extra, only accessible and visible ones.
 * onCreate runs setupViews, which must come before onResume because updateGrid uses the recycler
 * view, layout manager and span lookup it creates. Each resume reloads issues via loadItems into
 * ArchiveAdapter, which interleaves Date headers and filters by a chosen period. Taps pass through
 * itemListener to onItemClicked; deletion runs from showDeleteDialog through confirmDialog and
 * deleteListener into an ArchiveDeleteTask whose progress downloadListener shows.
 */
package de.torremex.diezeit.epaper.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.pdf.PdfReader;

import app.access.Issue;
import app.access.ItemStore;
import app.access.MergedIssue;
import app.access.ProductCatalog;
import app.access.ProductGroup;

import archive.grid.BaseGridHolder;
import archive.grid.DownloadState;
import archive.grid.GridAdapter;
import archive.grid.GridSpanLookup;
import archive.grid.HeaderViewHolder;
import archive.grid.MonthSelectionPopup;
import archive.grid.NewspaperItemHolder;
import archive.grid.SelectionPopup;
import archive.grid.TopBarViews;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ArchiveActivity extends ZeitActivity implements NewspaperItemHolder.ArchiveActions {
    /**
     * Shared formatters for header labels: month and year in monthly mode, year alone otherwise.
     */
    protected static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
    protected static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    /**
     * Last result of loadItems, already sorted newest first.
     */
    protected ArrayList items;
    /**
     * Copy of the EXTRA_SHOW_ALL_ITEMS extra; picks the title and the analytics label.
     */
    protected boolean showAllItems;
    protected ProgressDialog progressDialog4;
    protected ArchiveAdapter adapter;
    protected GridLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected TopBarViews topBar;
    protected GridSpanLookup gridSpanLookup;
    /**
     * Toggled by the right top-bar button, reset by updateGrid, and exposed to holders through
     * canDelete.
     */
    protected boolean editMode = false;
    /**
     * Issues the next confirmed delete will remove; filled by showDeleteDialog and emptied after
     * every dialog answer. Being a set, an issue added twice is kept once.
     */
    protected HashSet<Issue> selectedItems = new HashSet<Issue>();
    /**
     * Holder redrawn when the delete dialog is declined; cleared when it is confirmed.
     */
    protected NewspaperItemHolder pendingItem = null;
    /**
     * Period picker rebuilt by every updateGrid; null until the first one, which itemListener and
     * onBackPressed check.
     */
    protected MonthSelectionPopup selectionHeader;

    /**
     * Checks run in a fixed order and the first match wins: without access the buy screen opens,
     * flagged when the issue's id equals its publication's latest document id; in edit mode an
     * item marked TO_DELETE asks for deletion; a holder matching the filter opens details;
     * otherwise the download state picks download, update or open. Each analytics call sits in its
     * own try block after the action, so a logging failure cannot undo or block it.
     */
    protected void onItemClicked(final NewspaperItemHolder holder) {
        MergedIssue issue = holder.issue;
        if (!App.getInstance().getPurchaseCache().hasAccess(issue)) {
            boolean isLatest = issue.getPublication().getLatestDocument().getId() == issue.getId();
            openBuyScreen(issue, isLatest, true);
            return;
        }
        if (this.editMode && holder.state == DownloadState.TO_DELETE) {
            showDeleteDialog(issue);
            try {
                AnalyticsTracker.logClick(AnalyticsTracker.getBaseUrl(issue), "content", this.showAllItems ? "alle_ausgaben" : "meine_ausgaben", null, null, "delete");
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (holder.matchesFilter) {
            openArchiveDetails(issue);
            return;
        }
        if (holder.state == DownloadState.TO_DOWNLOAD) {
            App.getInstance().openDocument(issue);
            this.adapter.notifyDataSetChanged();
            try {
                AnalyticsTracker.logClick(AnalyticsTracker.getBaseUrl(issue), "content", this.showAllItems ? "alle_ausgaben" : "meine_ausgaben", null, null, "download_all");
                return;
            } catch (Exception e2) {
                return;
            }
        }
        if (holder.state == DownloadState.TO_UPDATE) {
            showUpdatePopup(issue);
            try {
                AnalyticsTracker.logClick(AnalyticsTracker.getBaseUrl(issue), "content", this.showAllItems ? "alle_ausgaben" : "meine_ausgaben", null, null, "update");
                return;
            } catch (Exception e3) {
                return;
            }
        }
        // Any other download state falls through with no action and no logging.
        if (holder.state == DownloadState.DOWNLOADED || holder.state == DownloadState.FULLY_DOWNLOADED) {
            // Reopens at the page last read for this issue id.
            openPdf(issue, PdfReader.getInstance().getLastReadPage(issue.getId()), false);
            try {
                AnalyticsTracker.logClick(AnalyticsTracker.getBaseUrl(issue), "content", this.showAllItems ? "alle_ausgaben" : "meine_ausgaben", null, null, "open");
            } catch (Exception e4) {
            }
        }
    }

    /**
     * Holders reporting view type 2 are treated as issue cells and cast; any other holder, such as
     * a date header, opens the period picker if one exists.
     */
    protected final BaseGridHolder.ItemClickListener itemListener = new BaseGridHolder.ItemClickListener() {
        @Override
        public final void onItemClick(BaseGridHolder baseGridHolder) {
            if (baseGridHolder.getViewType() == 2) {
                ArchiveActivity.this.onItemClicked((NewspaperItemHolder) baseGridHolder);
            } else if (ArchiveActivity.this.selectionHeader != null) {
                ArchiveActivity.this.selectionHeader.show();
            }
        }
    };
    protected final SelectionPopup.SelectionListener<Date> dateListener = new SelectionPopup.SelectionListener<Date>() {
        @Override
        public final void onItemSelected(Date date) {
            // 8 is View.GONE, so the picker closes before filtering. A null date, the first picker
            // entry, removes the filter.
            ArchiveActivity.this.selectionHeader.container.setVisibility(8);
            ArchiveActivity.this.adapter.filterByDate(date);
        }
    };
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The back button logs before leaving, and a logging failure is swallowed so
            // navigation still happens.
            if (view == ArchiveActivity.this.topBar.backButton) {
                try {
                    AnalyticsTracker.logClick("verlag.premium.newspaper..alle_ausgaben.npex|epaper.newspaper.example/abo/newspaper", "head", ArchiveActivity.this.showAllItems ? "alle_ausgaben" : "meine_ausgaben", null, null, "back");
                } catch (Exception e) {
                }
                ArchiveActivity.this.onBackPressed();
                return;
            }
            // Besides back, only the right button changes state; the left button opens the picker,
            // and other views are ignored.
            if (view != ArchiveActivity.this.topBar.rightButton) {
                if (view == ArchiveActivity.this.topBar.leftButton) {
                    ArchiveActivity.this.selectionHeader.show();
                    return;
                }
                return;
            }
            // Flips edit mode and swaps the button label between editConfirm and editConfirm2,
            // then rebinds cells so they reflect the mode.
            if (ArchiveActivity.this.editMode) {
                ArchiveActivity.this.editMode = false;
                ArchiveActivity.this.topBar.rightButton.setText(R.string.editConfirm);
            } else {
                ArchiveActivity.this.editMode = true;
                ArchiveActivity.this.topBar.rightButton.setText(R.string.editConfirm2);
            }
            if (ArchiveActivity.this.adapter != null) {
                ArchiveActivity.this.adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Brackets the delete task: the non-cancelable progress dialog is shown on start and dismissed
     * on finish, followed by a rebind of the grid.
     */
    protected final ArchiveDeleteTask.DeleteTaskCallback downloadListener = new ArchiveDeleteTask.DeleteTaskCallback() {
        @Override
        public void onFinished() {
            ArchiveActivity.this.progressDialog4.dismiss();
            if (ArchiveActivity.this.adapter != null) {
                ArchiveActivity.this.adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onStarted() {
            ArchiveActivity.this.progressDialog4.show();
        }
    };
    protected AlertDialog confirmDialog;
    /**
     * Shared by both confirm-dialog buttons and told apart by the which argument.
     */
    protected final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Any button other than the positive one counts as a cancel.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (ArchiveActivity.this.selectedItems.size() > 0) {
                    new ArchiveDeleteTask(ArchiveActivity.this.selectedItems, ArchiveActivity.this.downloadListener).execute(new Void[]{null});
                }
                ArchiveActivity.this.pendingItem = null;
            } else {
                if (ArchiveActivity.this.pendingItem != null) {
                    ArchiveActivity.this.pendingItem.showIssue(ArchiveActivity.this.pendingItem.issue, ArchiveActivity.this.pendingItem.position);
                }
            }
            // Runs on every answer, so a later dialog never sees earlier selections.
            ArchiveActivity.this.selectedItems.clear();
        }
    };

    /**
     * Rebuilds the grid from freshly loaded issues and leaves edit mode. The layout manager's
     * state is saved before the adapter is swapped in and restored after, which keeps the scroll
     * position across reloads.
     */
    protected void updateGrid() {
        this.items = (ArrayList) loadItems();
        this.editMode = false;
        Parcelable savedState = this.layoutManager.onSaveInstanceState();
        if (this.adapter == null) {
            this.adapter = new ArchiveAdapter(this.itemListener);
        }
        // The adapter survives reloads, and passing its own selectedDate back keeps an active
        // period filter in place.
        this.adapter.setEntries(this.items, this.adapter.selectedDate);
        this.gridSpanLookup.setAdapter(this.adapter);
        this.recyclerView.setAdapter(this.adapter);
        this.layoutManager.onRestoreInstanceState(savedState);
        // Built from getMonthDates after filtering, so with a filter active the picker lists the
        // null all-entry plus only the visible header. For example, filtering to a month that has
        // issues gives two choices: all, and that month.
        this.selectionHeader = ZeitApplication.getInstance2().isMonthlyType() ? new MonthSelectionPopup(findViewById(R.id.inclGridHeaderSelection), this.adapter.getMonthDates(), this.dateListener, 1) : new MonthSelectionPopup(findViewById(R.id.inclGridHeaderSelection), this.adapter.getMonthDates(), this.dateListener, 2);
    }

    /**
     * Backs the grid with a mixed list where Date objects are headers and MergedIssue objects are
     * cells.
     */
    class ArchiveAdapter extends GridAdapter<RecyclerView.ViewHolder> {
        protected BaseGridHolder.ItemClickListener listener;
        /**
         * Subset of entries shown by the RecyclerView; every position, count and view type is read
         * from here.
         */
        protected ArrayList visibleEntries;
        /**
         * Full header-and-issue list in display order, rebuilt by setEntries.
         */
        protected ArrayList entries;
        /**
         * Period filter last applied; null means everything is shown.
         */
        protected Date selectedDate;

        @Override
        public final int getItemCount() {
            return this.visibleEntries.size();
        }

        public ArchiveAdapter(BaseGridHolder.ItemClickListener itemClickListener) {
            this.listener = itemClickListener;
            this.entries = new ArrayList();
            this.visibleEntries = new ArrayList();
        }

        // Inserts a header date before the first issue and whenever the month (or year) changes
        public final void setEntries(List<MergedIssue> list, Date date) {
            // Headers mark changes between consecutive issues, so each period gets one header only
            // if the list is sorted, as loadItems ensures. Example in monthly mode: two issues
            // from one month then one from the month before give header, issue, issue, header,
            // issue.
            this.entries.clear();
            Calendar calendar = null;
            for (Issue issue : list) {
                Calendar issueDate = Calendar.getInstance();
                issueDate.setTime(issue.getReleaseDate());
                boolean periodChanged = false;
                boolean addHeader;
                // The first issue always gets a header. The calendar starts at the current time,
                // so if that issue falls in the current period the header holds now rather than
                // the period start; both format to the same label.
                if (calendar == null) {
                    calendar = Calendar.getInstance();
                    addHeader = true;
                } else {
                    addHeader = false;
                }
                // Calendar field 2 is MONTH and 1 is YEAR: monthly mode compares both, yearly mode
                // only the year.
                if (ZeitApplication.getInstance2().isMonthlyType()) {
                    if (calendar.get(2) != issueDate.get(2) || calendar.get(1) != issueDate.get(1)) {
                        periodChanged = true;
                    }
                } else {
                    periodChanged = calendar.get(1) != issueDate.get(1);
                }
                // Clearing then setting month and year leaves the first day of that month at
                // midnight, and getTime stores a new Date for the new period.
                if (periodChanged) {
                    calendar.clear();
                    calendar.set(2, issueDate.get(2));
                    calendar.set(1, issueDate.get(1));
                    addHeader = true;
                }
                if (addHeader) {
                    this.entries.add(calendar.getTime());
                }
                this.entries.add(issue);
            }
            // Reapplies the given filter to the new entries and notifies the view.
            filterByDate(date);
        }

        /**
         * Walks entries in order: each header sets whether its period matches the selected date,
         * and the issues after it inherit that flag, so a matching header is shown together with
         * its issues. In yearly mode any date in a year keeps that year's header and all its
         * issues.
         */
        public void filterByDate(Date date) {
            boolean inSelectedPeriod;
            this.selectedDate = date;
            this.visibleEntries.clear();
            if (date == null) {
                this.visibleEntries.addAll(this.entries);
            } else {
                Calendar selected = Calendar.getInstance();
                selected.setTime(date);
                Calendar header = Calendar.getInstance();
                inSelectedPeriod = false;
                for (Object obj : this.entries) {
                    if (obj instanceof Date) {
                        header.clear();
                        header.setTime((Date) obj);
                        if (ZeitApplication.getInstance2().isMonthlyType()) {
                            inSelectedPeriod = selected.get(2) == header.get(2) && selected.get(1) == header.get(1);
                        } else {
                            inSelectedPeriod = selected.get(1) == header.get(1);
                        }
                    }
                    if (inSelectedPeriod) {
                        this.visibleEntries.add(obj);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Picker choices: a leading null, meaning no filter, followed by each visible header date
         * in order.
         */
        public ArrayList getMonthDates() {
            ArrayList arrayList = new ArrayList();
            if (this.visibleEntries == null) {
                return arrayList;
            }
            arrayList.add(null);
            for (Object obj : this.visibleEntries) {
                if (obj instanceof Date) {
                    arrayList.add((Date) obj);
                }
            }
            return arrayList;
        }

        @Override
        public final int getItemViewType(int position) {
            // 0 for headers, 1 for issues; onCreateViewHolder and onBindViewHolder map 0 to header
            // holders and every other value to issue cells.
            return this.visibleEntries.get(position) instanceof Date ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
            if ((viewType == 0 ? 1 : 2) == 2) {
                return new NewspaperItemHolder(LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.grid_item_newspaper, recyclerView, false), this.listener, ArchiveActivity.this);
            }
            return ArchiveActivity.this.new DocHeaderHolder(LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.grid_item_doc_header, recyclerView, false), this.listener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if ((getItemViewType(position) == 0 ? 1 : 2) == 2) {
                ((NewspaperItemHolder) holder).showIssue((MergedIssue) this.visibleEntries.get(position), position);
            } else {
                ((DocHeaderHolder) holder).bindHeader(position, (Date) this.visibleEntries.get(position));
            }
        }
    }

    /**
     * Without the show-all extra, only issues the user can access and the issue store marks
     * visible are kept. Issues whose group id equals the demo group's are always skipped; a null
     * demo group skips nothing. The kept issues are merged group by group by the store and sorted
     * newest first.
     */
    protected final List<MergedIssue> loadItems() {
        boolean ownedOnly = !getIntent().getBooleanExtra("EXTRA_SHOW_ALL_ITEMS", false);
        ProductGroup extraEdition = ZeitApplication.getInstance2().getDemoIssue();
        ArrayList arrayList = new ArrayList();
        ProductCatalog catalog = App.getInstance().getState().getAppSettings();
        Iterator<ProductGroup> it = catalog.getGroups().iterator();
        while (it.hasNext()) {
            for (Issue issue : it.next().getDocuments()) {
                if (extraEdition == null || extraEdition.getGroupId() != issue.getGroupId()) {
                    if (!ownedOnly || (App.getInstance().getPurchaseCache().hasAccess(issue) && App.getInstance().getIssueStore().isVisible(issue))) {
                        arrayList.add(issue);
                    }
                }
            }
        }
        ItemStore issueStore = App.getInstance().getIssueStore();
        Collection<ProductGroup> groups = catalog.getGroups();
        ArrayList result;
        // Merges the collected issues group by group while holding the store's lock
        synchronized (issueStore) {
            // Holding the store's monitor across all groups keeps the per-group rebuilds from
            // interleaving with other code that locks the same store.
            result = new ArrayList();
            for (ProductGroup group : groups) {
                result.addAll(issueStore.rebuildFor(group, arrayList));
            }
        }
        Collections.sort(result, Issue.BY_RELEASE_DESC);
        return result;
    }

    /**
     * Header cell whose tap is routed to the activity's itemListener, which opens the period
     * picker.
     */
    final class DocHeaderHolder extends HeaderViewHolder {
        public DocHeaderHolder(View view, BaseGridHolder.ItemClickListener itemClickListener) {
            super(view, itemClickListener);
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            if (this.clickListener != null) {
                ArchiveActivity.this.itemListener.onItemClick(this);
            }
        }

        public final void bindHeader(int position, Date date) {
            this.position = position;
            // A null date leaves the previous label in place on a recycled holder.
            if (date == null) {
                return;
            }
            if (ZeitApplication.getInstance2().isMonthlyType()) {
                this.headerText.setText(ArchiveActivity.monthFormat.format(date));
            } else {
                this.headerText.setText(ArchiveActivity.yearFormat.format(date));
            }
        }
    }

    /**
     * Lets issue holders ask whether deleting is currently allowed; true only in edit mode.
     */
    @Override
    public final boolean canDelete() {
        return this.editMode;
    }

    protected void setupViews() {
        setContentView(R.layout.act_archive);
        this.recyclerView = (RecyclerView) findViewById(R.id.archiveRecyclerView);
        GridSpanLookup gridSpanLookup = new GridSpanLookup(this);
        this.gridSpanLookup = gridSpanLookup;
        // Column count and per-position span sizes both come from the same GridSpanLookup.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, gridSpanLookup.getColumnCount());
        this.layoutManager = gridLayoutManager;
        gridLayoutManager.setSpanSizeLookup(this.gridSpanLookup);
        this.recyclerView.setLayoutManager(this.layoutManager);
        TopBarViews topBarViews = new TopBarViews(findViewById(R.id.inclGridTopBar));
        this.topBar = topBarViews;
        // 0 is View.VISIBLE and 8 is View.GONE: back is shown, the left picker button hidden.
        topBarViews.backButton.setVisibility(0);
        this.topBar.backButton.setOnClickListener(this.clickListener);
        this.topBar.leftButton.setVisibility(8);
        boolean booleanExtra = getIntent().getBooleanExtra("EXTRA_SHOW_ALL_ITEMS", false);
        this.showAllItems = booleanExtra;
        if (booleanExtra) {
            this.topBar.titleView.setText(R.string.gridArchiveTitle);
        } else {
            this.topBar.titleView.setText(R.string.gridMyArchiveTitle);
        }
        this.topBar.rightButton.setText(R.string.editConfirm);
        this.topBar.rightButton.setOnClickListener(this.clickListener);
        this.progressDialog4 = new ProgressDialog(this);
        this.progressDialog4.setIndeterminate(true);
        // Not cancelable, so it stays up until the delete task reports finished.
        this.progressDialog4.setCancelable(false);
        this.progressDialog4.setMessage(getText(R.string.archiveDeleteProgressMsg));
        // Yes and No both go to deleteListener, which separates them by button.
        this.confirmDialog = new AlertDialog.Builder(this).setMessage(R.string.archiveDeleteConfirmMsg).setPositiveButton(R.string.yes, this.deleteListener).setNegativeButton(R.string.no, this.deleteListener).create();
    }

    /**
     * Selects the issue plus, for each subgroup of its publication, the document released on the
     * same date, so one confirmation deletes every part of that edition. Subgroups without such a
     * document add nothing, and a missing publication or subgroup list selects the issue alone.
     */
    protected final void showDeleteDialog(Issue issue) {
        this.selectedItems.clear();
        this.selectedItems.add(issue);
        if (issue.getPublication() != null && issue.getPublication().getSubgroups() != null) {
            for (ProductGroup productGroup : issue.getPublication().getSubgroups()) {
                Issue sameDateIssue = productGroup.findDocument(issue.getReleaseDate());
                if (sameDateIssue != null) {
                    this.selectedItems.add(sameDateIssue);
                }
            }
        }
        this.confirmDialog.show();
    }

    /**
     * Reacts only to evDocUpdated, compared case-insensitively, by posting an ArchiveRefreshTask
     * one second later on the recycler view; returns true when that event arrives, even if no view
     * exists yet.
     */
    @Override
    public final boolean onEvent(Object obj, String str) {
        if ("evDocUpdated".equalsIgnoreCase(str)) {
            View view = this.recyclerView;
            if (view != null) {
                view.postDelayed(new ArchiveRefreshTask(this), 1000L);
            }
            return true;
        }
        return false;
    }

    /**
     * Stops early, without building views, when a small-screen variant takes over, when no app
     * state exists (closing the activity), or when the activity is already finishing.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (redirectOnSmallScreen(SmArchiveActivity.class)) {
            return;
        }
        if (App.getInstance().getState() == null) {
            closeActivity2();
            return;
        }
        if (isFinishing()) {
            return;
        }
        setupViews();
    }

    @Override
    protected final void onNavigationOpening() {
        // Logs a page call with an empty label when only owned issues are shown, unlike onResume.
        try {
            AnalyticsTracker.logPageCall(AnalyticsTracker.buildReaderUrl(null, this.showAllItems ? "alle_ausgaben" : ""), AnalyticsTracker.getCustomerId(), AnalyticsTracker.getEverId());
        } catch (Exception e) {
        }
    }

    @Override
    public final void onBackPressed() {
        MonthSelectionPopup monthSelectionPopup = this.selectionHeader;
        // While the period picker is visible (0 is View.VISIBLE), back only hides it instead of
        // leaving.
        if (monthSelectionPopup == null || !(monthSelectionPopup.container.getVisibility() == 0)) {
            super.onBackPressed();
        } else {
            this.selectionHeader.container.setVisibility(8);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Reloading on every resume shows issues with their current access and visibility each
        // time the screen returns.
        updateGrid();
        try {
            AnalyticsTracker.logPageCall(AnalyticsTracker.buildReaderUrl(null, this.showAllItems ? "alle_ausgaben" : "meine_ausgaben"), AnalyticsTracker.getCustomerId(), AnalyticsTracker.getEverId());
        } catch (Exception e) {
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // Registers this activity for evDocUpdated, which onEvent handles.
        Events.register("evDocUpdated", this);
    }
}
