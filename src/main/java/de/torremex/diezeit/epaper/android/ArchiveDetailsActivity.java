/*
 * Shows one issue and its companion issues as a grid of tiles. onCreate finds the issue from the
 * intent (a demo flag or a document id), switches to its parent if it has one, and builds the top
 * bar and the dialogs. onResume collects the accessible issue, the matching document of each
 * subgroup and the store entries with the same date, then merges and sorts them for the adapter. A
 * tile tap is routed by its download state to delete, download, update or open, and the top bar's
 * edit mode decides whether deletion is offered. Deletion runs in a background task whose
 * callbacks show and hide a blocking progress dialog.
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
import app.access.ProductGroup;

import archive.grid.BaseGridHolder;
import archive.grid.DownloadState;
import archive.grid.NewspaperItemHolder;
import archive.grid.TopBarViews;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serves as the tiles' ArchiveActions, so canDelete below passes the current edit mode to every
 * holder.
 */
public class ArchiveDetailsActivity
        extends ZeitActivity implements NewspaperItemHolder.ArchiveActions {

    protected RecyclerView recyclerView;
    protected GridLayoutManager gridLayoutManager;
    protected IssueGridAdapter adapter;
    protected TopBarViews topBar;
    protected ProgressDialog progressDialog5;
    protected AlertDialog deleteDialog;

    protected Issue issue;
    /**
     * Merged and sorted list that onResume rebuilds; the adapter indexes it directly, so it must
     * be assigned before the adapter is attached.
     */
    protected Vector issues;
    protected ProductGroup demoSection;

    protected boolean editMode = false;
    /**
     * Holds at most the one issue picked for deletion: it is cleared before each pick and after
     * every dialog button.
     */
    protected HashSet selectedIssues = new HashSet();
    protected boolean demoMode = false;

    /**
     * Used outside demo mode: top-level issues first, then by publication order and group id.
     */
    protected final Comparator<MergedIssue> ascendingComparator = new IssueOrderComparator();
    /**
     * Used in demo mode: top-level issues first, then by ascending id.
     */
    protected final Comparator<MergedIssue> demoComparator = new IssueNumberComparator();

    protected View.OnClickListener topBarClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (v == topBar.backButton) {
                onBackPressed();
                // onBackPressed runs before tracking, so a tracking failure cannot block
                // navigation.
                try {
                    AnalyticsTracker.logClick(AnalyticsTracker.getBaseUrl(issue),
                            "head", demoMode ? "demoausgabe" : "ausgabe", null, null, "back");
                } catch (Exception e) {
                    // ignore
                }
            } else if (v == topBar.rightButton) {
                // The label shows editConfirm while edit mode is off and editConfirm2 while it is
                // on; rebinding every tile lets them redraw for the new mode.
                int etxtRes;
                if (editMode) {
                    editMode = false;
                    etxtRes = R.string.editConfirm;
                } else {
                    editMode = true;
                    etxtRes = R.string.editConfirm2;
                }
                topBar.rightButton.setText(etxtRes);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    protected final BaseGridHolder.ItemClickListener itemListener = new BaseGridHolder.ItemClickListener() {
        @Override
        public final void onItemClick(BaseGridHolder holder1) {
            // This cast holds because onCreateViewHolder creates only NewspaperItemHolder
            // instances.
            NewspaperItemHolder holder = (NewspaperItemHolder)holder1;
            MergedIssue miss = holder.issue;
            // Deletion is offered only in edit mode; a TO_DELETE tile tapped outside edit mode
            // matches none of the branches below, so the tap does nothing.
            if (editMode && holder.state == DownloadState.TO_DELETE) {
                if (miss != null) {
                    // The set is reset so the confirmation dialog acts on exactly this one issue.
                    selectedIssues.clear();
                    selectedIssues.add(miss);
                    deleteDialog.show();
                }
                try {
                    AnalyticsTracker.logClick(
                            AnalyticsTracker.getBaseUrl(miss),
                            "head",
                            !demoMode ? "ausgabe" : "demoausgabe", null, null, "delete");
                } catch (Exception e) {
                    // ignore
                }
            } else if(holder.state == DownloadState.TO_DOWNLOAD) {
                // The adapter rebinds after the download starts so the tile can show its new
                // state.
                App.getInstance().openDocument(miss);
                adapter.notifyDataSetChanged();
                try {
                    // The publication name becomes a tracking label with spaces turned into
                    // underscores and letters lowercased, e.g. "Christ & Welt" gives
                    // christ_&_welt, which is then replaced by the short form.
                    String source = miss.getPublication().getName().replaceAll(" ", "_").toLowerCase();
                    if("christ_&_welt".equalsIgnoreCase(source)) {
                        source = "cuw";
                    }
                    AnalyticsTracker.logClick(
                            AnalyticsTracker.getBaseUrl(miss),
                            "content",
                            !demoMode ? "ausgabe" : "demoausgabe", null, null, "download_" + source);
                } catch (Exception e) {
                    // ignore
                }
            } else if(holder.state == DownloadState.TO_UPDATE) {
                showUpdatePopup(miss);
                try {
                    String source = miss.getPublication().getName().replaceAll(" ", "_").toLowerCase();
                    if("christ_&_welt".equalsIgnoreCase(source)) {
                        source = "cuw";
                    }
                    AnalyticsTracker.logClick(
                            AnalyticsTracker.getBaseUrl(miss),
                            "content",
                            !demoMode ? "ausgabe" : "demoausgabe", null, null, "update_" + source);
                } catch (Exception e) {
                    // ignore
                }
            } else if(holder.state == DownloadState.DOWNLOADED || holder.state == DownloadState.FULLY_DOWNLOADED) {
                // Reopens the downloaded PDF at the page last read for this issue's id.
                PdfReader reader = PdfReader.getInstance();
                int initPage = reader.getLastReadPage(miss.getId());
                openPdf(miss, initPage, false);
                try {
                    String source = miss.getPublication().getName().replaceAll(" ", "_").toLowerCase();
                    if("christ_&_welt".equalsIgnoreCase(source)) {
                        source = "cuw";
                    }
                    AnalyticsTracker.logClick(
                            AnalyticsTracker.getBaseUrl(miss),
                            "content",
                            !demoMode ? "ausgabe" : "demoausgabe", null, null, "open_" + source);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    };

    protected final DialogInterface.OnClickListener deleteDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Only "yes" starts the delete; any button clears the selection afterwards.
            if(which == DialogInterface.BUTTON_POSITIVE && selectedIssues.size() > 0) {
                new ArchiveDeleteTask(selectedIssues, downloadTaskListener).execute(new Void[]{null});
            }
            selectedIssues.clear();
        }
    };

    /**
     * Callback for the delete task: onStarted shows the non-cancelable progress dialog, and
     * onFinished hides it and rebinds the tiles so they show their new state.
     */
    protected final ArchiveDeleteTask.DeleteTaskCallback downloadTaskListener = new ArchiveDeleteTask.DeleteTaskCallback() {
        @Override
        public final void onFinished() {
            progressDialog5.dismiss();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public final void onStarted() {
            progressDialog5.show();
        }
    };

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without app state no issue can be found, so the screen closes at once.
        if(App.getInstance().getState() == null) {
            this.closeActivity2();
        } else if(!this.isFinishing()) {
            // docId stays -1 when no id extra is given, or in demo mode when the demo section is
            // missing or has no documents.
            int docId = -1;
            this.demoMode = this.getIntent().getBooleanExtra("EXTRA_DEMO_MODE", false);
            if(!this.demoMode) {
                docId = this.getIntent().getIntExtra("EXTRA_DOCUMENT_ID", -1);
            } else {
                this.demoSection = ZeitApplication.getInstance2().getDemoIssue();
                if(this.demoSection != null && this.demoSection.getDocuments().size() > 0) {
                    docId = ((Issue)this.demoSection.getDocuments().get(0)).getId();
                }
            }

            // App settings are checked first and the issue store second.
            this.issue = App.getInstance().getState().getAppSettings().getDocument(docId);
            if(this.issue == null) {
                this.issue = App.getInstance().getIssueStore().findById(docId);
            }

            if(this.issue == null) {
                this.closeActivity2();
            } else {
                // a sub-issue is shown through its parent issue
                int parentId = this.issue.getParentId();
                // A parent id of -1 marks a top-level issue; otherwise the parent replaces it and
                // is looked up in the same two places.
                if(parentId != -1) {
                    this.issue = App.getInstance().getState().getAppSettings().getDocument(parentId);
                }

                if(this.issue == null) {
                    this.issue = App.getInstance().getIssueStore().findById(parentId);
                }
                if(this.issue == null) {
                    this.closeActivity2();
                    return;
                }

                this.setContentView(R.layout.act_archive_details);
                this.recyclerView = (RecyclerView)this.findViewById(R.id.archiveRecyclerView);
                // The column count comes from a resource, so it can differ by device
                // configuration.
                GridLayoutManager layoutManager = new GridLayoutManager(this, this.getResources().getInteger(R.integer.gridColumnNumber));
                gridLayoutManager = layoutManager;
                this.recyclerView.setLayoutManager(layoutManager);
                this.topBar = new TopBarViews(this.findViewById(R.id.inclGridTopBar));
                this.topBar.backButton.setOnClickListener(this.topBarClickListener);
                this.topBar.titleView.setText(ZeitApplication.getInstance2().getIssueCache().getEditionLabel(this.issue));
                this.topBar.rightButton.setText(R.string.editConfirm);
                this.topBar.rightButton.setOnClickListener(this.topBarClickListener);
                // Created once and reused for every delete; it cannot be cancelled, so it stays up
                // until the task reports it has finished.
                this.progressDialog5 = new ProgressDialog(this);
                this.progressDialog5.setIndeterminate(true);
                this.progressDialog5.setCancelable(false);
                this.progressDialog5.setMessage(this.getText(R.string.archiveDeleteProgressMsg));
                AlertDialog.Builder builder4 = new AlertDialog.Builder(this).setMessage(R.string.archiveDeleteConfirmMsg);
                // One listener serves both yes and no and tells them apart by the which argument.
                android.content.DialogInterface.OnClickListener dialogListener = this.deleteDialogListener;
                AlertDialog deleteDialog = builder4.setPositiveButton(R.string.yes, dialogListener)
                        .setNegativeButton(R.string.no, dialogListener).create();
                this.deleteDialog = deleteDialog;
            }
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // The list is rebuilt on every resume so that changes to access and to the store are
        // picked up.
        ArrayList entries = new ArrayList();
        if(!demoMode) {
            // The main issue is listed only when the purchase cache grants access to it.
            if (App.getInstance().getPurchaseCache().hasAccess(this.issue)) {
                entries.add(this.issue);
            }

            if (this.issue.getPublication() != null
                    && this.issue.getPublication().getSubgroups() != null) {
                // The subgroups are copied before sorting, so the publication's own collection
                // stays unchanged; they are then taken in ORDER_COMPARATOR order.
                ArrayList iss = new ArrayList(this.issue.getPublication().getSubgroups());
                Collections.sort(iss, ProductGroup.ORDER_COMPARATOR);
                Iterator it = iss.iterator();
                while (it.hasNext()) {
                    ProductGroup subGrp = (ProductGroup) it.next();

                    // Each subgroup adds at most its document with the same release date, and only
                    // if it is accessible.
                    Issue subIssue = subGrp.findDocument(this.issue.getReleaseDate());
                    if (subIssue != null && App.getInstance().getPurchaseCache().hasAccess(subIssue)) {
                        entries.add(subIssue);
                    }
                }
            }

            // Store entries with the same release date are added without an access check, so one
            // issue may appear twice before mergeEntries builds the MergedIssue items that the
            // adapter casts to.
            Vector vector = App.getInstance().getIssueStore().getEntries();
            if (vector != null) {
                Iterator it2 = vector.iterator();
                while (it2.hasNext()) {
                    Issue etry = (Issue) it2.next();
                    // The issue's own release date is the equals target, so every store entry must
                    // have a non-null release date.
                    if (etry.getReleaseDate().equals(this.issue.getReleaseDate())) {
                        entries.add(etry);
                    }
                }
            }
        } else {
            // Demo mode takes every document of the demo section and of its subgroups, with no
            // filter for access or date; a missing section gives an empty grid.
            if(this.demoSection != null) {
                entries.addAll(this.demoSection.getDocuments());
                if(this.demoSection.getSubgroups() != null) {
                    Iterator it = this.demoSection.getSubgroups().iterator();
                    while (it.hasNext()) {
                        ProductGroup subGrp1 = (ProductGroup) it.next();
                        entries.addAll(subGrp1.getDocuments());
                    }
                }
            }
        }

        Vector store2 = ItemStore.mergeEntries(entries);
        Collections.sort(store2, (!demoMode ? ascendingComparator : demoComparator));
        issues = store2;
        // The scroll state is saved before the adapter is set again and restored afterwards, so
        // going back to this screen keeps the grid position.
        Parcelable savedPosition = gridLayoutManager.onSaveInstanceState();
        // One adapter instance is kept across resumes; it reads issues each time it binds, so only
        // the list needs replacing.
        if(this.adapter == null) {
            this.adapter = new IssueGridAdapter();
        }

        this.recyclerView.setAdapter(this.adapter);
        gridLayoutManager.onRestoreInstanceState(savedPosition);
        try {
            String demoPostfix = demoMode ? "demoausgabe" : "ausgabe";
            AnalyticsTracker.logPageCall(
                    AnalyticsTracker.buildReaderUrl(issue, demoPostfix),
                    AnalyticsTracker.getCustomerId(),
                    AnalyticsTracker.getEverId());
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Tells the tiles, through ArchiveActions, whether edit mode is on.
     */
    @Override
    public final boolean canDelete() {
        return editMode;
    }

    @Override
    protected final void onNavigationOpening() {
        try {
            String demoPostfix = demoMode ? "demoausgabe" : "ausgabe";
            AnalyticsTracker.logPageCall(
                    AnalyticsTracker.buildReaderUrl(issue, demoPostfix),
                    AnalyticsTracker.getCustomerId(),
                    AnalyticsTracker.getEverId());
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Only evDocUpdated is handled: it posts ArchiveDetailsRefreshTask to run after 1000 ms and
     * reports the event as handled; any other event returns false.
     */
    @Override
    public final boolean onEvent(Object data, String eventName) {
        boolean retValue = false;
        if("evDocUpdated".equalsIgnoreCase(eventName)) {
            // recyclerView is still null when onCreate closed the screen early.
            if (this.recyclerView != null) {
                this.recyclerView.postDelayed(new ArchiveDetailsRefreshTask(this), 1000L);
            }

            retValue = true;
        }

        return retValue;
    }

    @Override
    protected final void onStart() {
        super.onStart();
        Events.register("evDocUpdated", this);
    }

    /**
     * Binds each position to the MergedIssue at that index in issues, and the item count follows
     * the size of issues.
     */
    final class IssueGridAdapter extends RecyclerView.Adapter {
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((NewspaperItemHolder)holder).showIssue((MergedIssue)ArchiveDetailsActivity.this.issues.get(position), position);
        }

        @Override
        public final int getItemCount() {
            return ArchiveDetailsActivity.this.issues.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_newspaper, parent, false);
            // Every tile shares the activity's item listener and uses the activity as its
            // ArchiveActions.
            return new NewspaperItemHolder(itemView, ArchiveDetailsActivity.this.itemListener, ArchiveDetailsActivity.this);
        }
    }

}
