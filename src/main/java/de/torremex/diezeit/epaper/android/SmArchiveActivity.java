/*
 * Shows the issue archive as a one-column grid of date header rows and issue cards. setupViews
 * builds the views and dialogs first, and updateGrid fills them, so it depends on recyclerView and
 * layoutManager already existing. updateGrid reloads the items, passes them to a single reused
 * adapter, keeps the scroll position and rebuilds the month selection header. onItemClicked
 * decides what a tap on a card does. It first checks purchase access and then the card's download
 * state. For each action it also logs an analytics click, and any failure in that logging is
 * ignored.
 */
package de.torremex.diezeit.epaper.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReader;

import app.access.MergedIssue;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;

import archive.grid.BaseGridHolder;
import archive.grid.DownloadState;
import archive.grid.MonthSelectionPopup;
import archive.grid.NewspaperItemHolder;
import archive.grid.TopBarViews;

import java.util.ArrayList;
import java.util.Date;

public class SmArchiveActivity extends ArchiveActivity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected final void updateGrid() {
		// The raw cast accepts whatever list loadItems returns. The same list becomes both the
		// items field and the adapter's entries.
		final ArrayList<MergedIssue> l = (ArrayList) loadItems();
		items = l;
		editMode = false;
		// The layout state is saved before setAdapter and restored after it, so the scroll
		// position survives the adapter being set again.
		final Parcelable state = layoutManager.onSaveInstanceState();
		// The adapter is created only once. Later calls pass its own selectedDate back to it, so
		// the chosen month filter is kept across reloads.
		if (adapter == null) {
			adapter = new NewspaperGridAdapter(itemListener);
		}
		adapter.setEntries(l, adapter.selectedDate);
		recyclerView.setAdapter(adapter);
		layoutManager.onRestoreInstanceState(state);
		// The two constructor calls differ only in their last argument: 1 when the app is of the
		// monthly type, 2 otherwise.
		final boolean monthly = ZeitApplication.getInstance2().isMonthlyType();
		selectionHeader = monthly ? new MonthSelectionPopup(findViewById(R.id.inclGridHeaderSelection), adapter
				.getMonthDates(), dateListener, 1) : new MonthSelectionPopup(
				findViewById(R.id.inclGridHeaderSelection), adapter.getMonthDates(), dateListener,
				2);
	}

	@Override
	protected final void setupViews() {
		setContentView(R.layout.act_archive);
		recyclerView = (RecyclerView) findViewById(R.id.archiveRecyclerView);

		// A span count of 1 makes the grid a single-column list.
		layoutManager = new GridLayoutManager(this, 1);
		recyclerView.setLayoutManager(layoutManager);

		topBar = new TopBarViews(findViewById(R.id.inclGridTopBar));
		topBar.backButton.setVisibility(View.VISIBLE);
		topBar.backButton.setOnClickListener(clickListener);

		topBar.leftButton.setVisibility(View.GONE);
		topBar.leftButton.setVisibility(View.GONE);

		// The extra defaults to false, so the "my archive" title is used unless the caller asks
		// for all items.
		if (getIntent().getBooleanExtra("EXTRA_SHOW_ALL_ITEMS", false)) {
			topBar.titleView.setText(R.string.gridArchiveTitle);
		}
		else {
			topBar.titleView.setText(R.string.gridMyArchiveTitle);
		}

		// The progress dialog is indeterminate and cannot be dismissed by the user, so it stays up
		// until the code closes it.
		progressDialog4 = new ProgressDialog(this);
		progressDialog4.setIndeterminate(true);
		progressDialog4.setCancelable(false);
		progressDialog4.setMessage(getText(R.string.archiveDeleteProgressMsg));

		// Both the yes and the no button report to deleteListener, which has to tell them apart.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(
				R.string.archiveDeleteConfirmMsg);
		confirmDialog = builder.setPositiveButton(R.string.yes, deleteListener).setNegativeButton(R.string.no,
				deleteListener).create();
	}

	@Override
	protected final void onItemClicked(final NewspaperItemHolder holder) {
		final MergedIssue doc = holder.issue;
		// Without access the buy screen opens. Its second flag is true only when this issue has
		// the same id as its publication's latest document.
		if (!App.getInstance().getPurchaseCache().hasAccess(doc)) {
			openBuyScreen(doc, doc.getPublication().getLatestDocument().getId() == doc.getId(), true);
		}
		else {
			final DownloadState s = holder.state;
			// The order of the checks matters. TO_DELETE is tested first, and a holder that
			// matches the filter then opens its details before any download state is looked at. A
			// state that none of the branches name does nothing.
			if (s == DownloadState.TO_DELETE) {
				// The tapped holder is kept in pendingItem before the confirmation dialog appears.
				pendingItem = holder;
				showDeleteDialog(doc);
				try {
					final String path = AnalyticsTracker.getBaseUrl(doc);
					// The tracking section is "alle_ausgaben" when all items are shown and
					// "meine_ausgaben" otherwise. The last argument names the action.
					AnalyticsTracker.logClick(path, "content", showAllItems ? "alle_ausgaben" : "meine_ausgaben",
							null, null, "delete");
				}
				catch (final Exception e) {
				}
			}
			else if (holder.matchesFilter) {
				openArchiveDetails(doc);
			}
			else if (s == DownloadState.TO_DOWNLOAD) {
				App.getInstance().openDocument(doc);
				// Redraws the whole grid so the cards show download states that have changed after
				// openDocument.
				adapter.notifyDataSetChanged();
				try {
					final String path = AnalyticsTracker.getBaseUrl(doc);
					AnalyticsTracker.logClick(path, "content", showAllItems ? "alle_ausgaben" : "meine_ausgaben",
							null, null, "download_all");
				}
				catch (final Exception e) {
				}
			}
			else if (s == DownloadState.TO_UPDATE) {
				showUpdatePopup(doc);
				try {
					final String path = AnalyticsTracker.getBaseUrl(doc);
					AnalyticsTracker.logClick(path, "content", showAllItems ? "alle_ausgaben" : "meine_ausgaben",
							null, null, "update");
				}
				catch (final Exception e) {
				}
			}
			else if ((s == DownloadState.DOWNLOADED) || (s == DownloadState.FULLY_DOWNLOADED)) {
				// A downloaded issue reopens at the page last read for its id.
				openPdf(doc, PdfReader.getInstance().getLastReadPage(doc.getId()), false);
				try {
					final String path = AnalyticsTracker.getBaseUrl(doc);
					AnalyticsTracker.logClick(path, "content", showAllItems ? "alle_ausgaben" : "meine_ausgaben",
							null, null, "open");
				}
				catch (final Exception e) {
				}
			}
		}
	}

	/**
	 * Turns visibleEntries into rows. Positions with view type 0 hold a Date and become header
	 * rows, and all other positions hold a MergedIssue and become issue cards.
	 */
	final class NewspaperGridAdapter extends ArchiveAdapter {

		public NewspaperGridAdapter(final BaseGridHolder.ItemClickListener listener) {
			super(listener);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			// view type 0 is a date header row
			final boolean showDocument = (viewType != 0);
			if (showDocument) {
				final View v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.sm_grid_item_newspaper, parent, false);
				return new NewspaperItemHolder(v, listener, SmArchiveActivity.this);
			}
			final View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.grid_item_doc_header, parent, false);
			return new DocHeaderHolder(v, listener);
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			// The cast has to match the view type: a Date for type 0 and a MergedIssue otherwise.
			final boolean showDocument = (getItemViewType(position) != 0);
			if (showDocument) {
				((NewspaperItemHolder) holder).showIssue((MergedIssue) visibleEntries.get(position), position);
			}
			else {
				((DocHeaderHolder) holder).bindHeader(position, (Date) visibleEntries.get(position));
			}
		}
	}

}
