/*
 * Shows saved page bookmarks in a grid grouped under issue headers, with an optional filter to one
 * issue and an edit mode in which tapping a bookmark deletes it. Each reload goes from EntryCache
 * groups through buildBookmarkMap, which resolves group ids to issues, to buildItems, which
 * flattens the map into the list behind a new BookmarkAdapter. Clicks on bookmark holders open the
 * PDF page or start a DeleteTask, whose finish triggers another reload. The static selectedIssue
 * filter, the editMode flag and the selection popup are shared by the listeners, back handling and
 * the holders' bind methods.
 */
package de.torremex.diezeit.epaper.android;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import app.access.Issue;
import app.access.ItemStore;
import app.access.ProductCatalog;

import archive.grid.BaseGridHolder;
import archive.grid.BaseGridHolder.ItemClickListener;
import archive.grid.CoverViewHolder;
import archive.grid.GridAdapter;
import archive.grid.GridSpanLookup;
import archive.grid.HeaderViewHolder;
import archive.grid.ItemSelectionPopup;
import archive.grid.SelectionPopup;
import archive.grid.TopBarViews;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;

import thumbcache.CacheEntry;
import thumbcache.DeleteTask;
import thumbcache.EntryCache;
import thumbcache.EntryGroup;

import com.obnomex.p4p.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class BookmarksActivity extends ZeitActivity {
	/**
	 * Raw map from Integer group ids (the keys are cast to Integer in buildBookmarkMap) to
	 * EntryGroup, refreshed from EntryCache on every load.
	 */
	protected HashMap entryGroups;
	/**
	 * Issue to its sorted bookmark list, ordered by IssueOrderComparator; null when entryGroups
	 * was null.
	 */
	protected TreeMap bookmarksByIssue;
	protected BookmarkAdapter gridAdapter;
	protected RecyclerView recyclerView;
	protected GridLayoutManager layoutManager;
	protected GridSpanLookup spanLookup;

	protected TopBarViews topBar;
	protected String pageFormat;
	protected ProgressDialog progressDialog;

	protected boolean editMode = false;
	protected ItemSelectionPopup selectionPopup;
	/**
	 * Static, so the one-issue filter is shared by every instance of this activity; null means all
	 * issues are shown.
	 */
	protected static Issue selectedIssue;
	public final Comparator<CacheEntry> BookmarkOrderComparator = new BookmarkOrderComparator();
	public final Comparator<Issue> IssueOrderComparator = new IssueOrderComparator.ByRelease();

	// ###############################################################################################################
	protected final ItemClickListener itemClickListener = new ItemClickListener() {

		@Override
		public final void onItemClick(final BaseGridHolder holder) {
			// Only BookmarkHolder reports view type 2; any other holder type, such as a header,
			// opens the issue selection popup instead.
			if (holder.getViewType() == 2) {

				final BookmarkHolder bookmarkHolder = (BookmarkHolder) holder;
				// Resolves the issue from the store first and then from the catalog, the reverse
				// of the lookup order in buildBookmarkMap.
				Issue foundIssue = App.getInstance().getIssueStore()
						.findById(bookmarkHolder.entry.getGroupId());
				if (foundIssue == null) {
					// not in the store --> we look in the catalog, as buildBookmarkMap does
					foundIssue = App.getInstance().getState().getAppSettings()
							.getDocument(bookmarkHolder.entry.getGroupId());
				}
				// This local shadows the static filter field, so opening or deleting never changes
				// which issue is selected.
				final Issue selectedIssue = foundIssue;
				if (!editMode) {

					openPdf(selectedIssue, bookmarkHolder.entry.getPageIndex(), false);
					try {
						AnalyticsTracker.logClick(
								AnalyticsTracker.getBaseUrl(selectedIssue),
								"content",
								"favoriten",
								null,
								null,
								"open");
					} catch (Exception e) {
					}
				} else {
					// destroying entry
					try {
						// DeleteTask takes a list, so the single tapped entry is wrapped;
						// deleteListener shows the progress dialog and reloads the grid when the
						// task finishes.
						final ArrayList entries = new ArrayList<CacheEntry>();
						entries.add(bookmarkHolder.entry);
						new DeleteTask(entries, deleteListener).execute();
					} catch (Exception e) {

					}
					try {
						AnalyticsTracker.logClick(
								AnalyticsTracker.getBaseUrl(selectedIssue),
								"content",
								"favoriten",
								null,
								null,
								"delete");
					} catch (Exception e) {
					}
				}
			} else {
				if (selectionPopup != null) {
					selectionPopup.show();
				}
			}
		}
	};

	// ###############################################################################################################
	protected final SelectionPopup.SelectionListener<Issue> selectionListener = new SelectionPopup.SelectionListener<Issue>() {
		@Override
		public final void onItemSelected(final Issue item) {
			// Setting the static filter before loadBookmarks makes buildItems emit only this
			// issue's header and bookmarks.
			selectedIssue = item;
			loadBookmarks();
			selectionPopup.container.setVisibility(View.GONE);
		}
	};

	// ###############################################################################################################
	protected View.OnClickListener topBarClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View view) {
			if (view == topBar.backButton) {
				onBackPressed();
				try {
					AnalyticsTracker.logClick(
							"verlag.premium.newspaper..favoriten.news|epaper.newspaper.example/abo/newspaper",
							"head",
							"favoriten",
							null,
							null,
							"back");
				} catch (Exception e) {
				}
			} else if (view == topBar.rightButton) {
				// Toggles edit mode, and the button then offers the opposite action: editConfirm2
				// while editing, editConfirm (the label set in initViews) otherwise.
				int labelRef;
				if (editMode) {
					labelRef = R.string.editConfirm;
					editMode = false;
				} else {
					labelRef = R.string.editConfirm2;
					editMode = true;
				}
				topBar.rightButton.setText(labelRef);
				if (gridAdapter != null) {
					// Rebinding all holders makes BookmarkHolder.bind show or hide the delete
					// overlay for the new mode.
					gridAdapter.notifyDataSetChanged();
				}
			}
		}

	};

	// ###############################################################################################################
	protected final DeleteTask.DeleteListener deleteListener = new DeleteTask.DeleteListener() {
		@Override
		public final void onStarted() {
			progressDialog.show();
		}

		@Override
		public final void onFinished() {
			progressDialog.dismiss();
			loadBookmarks();
		}
	};

	// ###############################################################################################################

	protected void loadBookmarks() {
		// Reloading before getGroups makes the groups reflect deletions finished by DeleteTask.
		EntryCache.getInstance().reload();
		entryGroups = EntryCache.getInstance().getGroups();

		// rebuild caches
		bookmarksByIssue = buildBookmarkMap();

		// save scroll-position
		final Parcelable scrollPos = layoutManager.onSaveInstanceState();

		// set grid
		gridAdapter = new BookmarkAdapter(buildItems(), itemClickListener);
		spanLookup.setAdapter(gridAdapter);
		recyclerView.setAdapter(gridAdapter);

		// restore scroll-position
		layoutManager.onRestoreInstanceState(scrollPos);

		setEditMode(editMode);
		if (gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();

		}
		// A new popup is built on each load from the current map keys, so it lists only issues
		// that still have bookmarks, in IssueOrderComparator order.
		selectionPopup = new ItemSelectionPopup(findViewById(R.id.inclGridHeaderSelection), new ArrayList(
				bookmarksByIssue
						.keySet()), selectionListener);
	}

	// ###############################################################################################################
	@Override
	public final void onBackPressed() {
		// Back first closes an open popup, then clears the issue filter and reloads, and only
		// leaves the activity when neither applies.
		if (selectionPopup != null && (selectionPopup.container.getVisibility() == View.VISIBLE)) {
			selectionPopup.container.setVisibility(View.GONE);
		} else {
			if (selectedIssue != null) {
				selectedIssue = null;
				loadBookmarks();
			} else {
				super.onBackPressed();
			}
		}
	}

	// ###############################################################################################################

	@Override
	protected final void onNavigationOpening() {
		try {
			AnalyticsTracker.logPageCall(
					AnalyticsTracker.buildReaderUrl(null, "favoriten"),
					AnalyticsTracker.getCustomerId(),
					AnalyticsTracker.getEverId());
		} catch (Exception e) {
		}
	}

	// ###############################################################################################################

	protected final ArrayList buildItems() {
		// Flattens the map into header-then-entries order; e.g. issue A with two bookmarks and
		// issue B with one give [A, a1, a2, B, b1], and adapter positions follow this list.
		final ArrayList items = new ArrayList();
		if (bookmarksByIssue == null) {
			return items;
		}
		if (selectedIssue == null) {
			for (final Issue issue : (Set<Issue>) bookmarksByIssue.keySet()) {
				// TreeMap lookups use IssueOrderComparator rather than equals; a key without a
				// list yields an empty list, so only its header is added.
				List bookmarks = bookmarksByIssue.get(issue) != null ? (List) bookmarksByIssue.get(issue)
						: new ArrayList<CacheEntry>();
				// add all elements to list
				items.add(issue);
				items.addAll(bookmarks);
			}
		} else {
			// With a filter set, only the selected issue appears; if it has no entry in the map
			// its header still shows with no bookmarks.
			List bookmarks = bookmarksByIssue.get(selectedIssue) != null ? (List) bookmarksByIssue
					.get(selectedIssue) : new ArrayList<CacheEntry>();
			// add all elements to list
			items.add(selectedIssue);
			items.addAll(bookmarks);
		}
		return items;
	}

	// ###############################################################################################################
	protected final TreeMap buildBookmarkMap() {
		if (entryGroups == null) {
			return null;
		}
		final ProductCatalog productCatalog = App.getInstance().getState().getAppSettings();
		final ItemStore store = App.getInstance().getIssueStore();
		Issue searchIssue;
		final ArrayList sortedIssues = new ArrayList();
		// Group ids are looked up in the catalog and then in the store; ids found in neither are
		// dropped, so their bookmarks are not shown.
		for (final Object id : entryGroups.keySet()) {
			searchIssue = productCatalog.getDocument((Integer) id);
			if (searchIssue == null) {
				// not in the catalog --> we look in store
				searchIssue = store.findById((Integer) id);
			}
			if (searchIssue != null) {
				sortedIssues.add(searchIssue);
			}
		}
		// Issues that IssueOrderComparator treats as equal share one key, and the later put
		// replaces the earlier list.
		final TreeMap bookmarks = new TreeMap(IssueOrderComparator);
		List entries;
		for (final Issue issue : (ArrayList<Issue>) sortedIssues) {
			entries = ((EntryGroup) entryGroups.get(issue.getId())).getEntries();
			// Empty or null groups are skipped so no header appears without bookmarks;
			// Collections.sort reorders the group's own list in place.
			if (entries != null && entries.size() > 0) {
				Collections.sort(entries, BookmarkOrderComparator);
				bookmarks.put(
						issue, entries);
			}
		}
		return bookmarks;
	}

	// ###############################################################################################################

	class BookmarkAdapter extends GridAdapter<ViewHolder> {

		protected List<Object> items;
		protected ItemClickListener clickListener;

		public BookmarkAdapter(final ArrayList items, final ItemClickListener listener) {
			super();
			this.items = items;
			this.clickListener = listener;
		}

		@Override
		public final int getItemCount() {
			return items.size();
		}

		@Override
		public final int getItemViewType(int position) {

			// Adapter view type 0 marks Issue headers and 1 marks CacheEntry bookmarks; this is
			// separate from the holder type 2 checked in itemClickListener.
			return items.get(position) instanceof Issue ? 0
					: 1;
		}

		@Override
		public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
			final int type = getItemViewType(position);
			if (type == 0) {
				final HeaderHolder holder = (HeaderHolder) viewHolder;
				holder.bind((Issue) items.get(position), position);
			} else {
				final BookmarkHolder holder = (BookmarkHolder) viewHolder;
				holder.bind(
						(CacheEntry) items.get(position),position);
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Types other than 0 get the bookmark layout, so every non-Issue item is bound as a
			// CacheEntry.
			if (viewType == 0) {
				// Inflate the header view
				final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_doc_header,
						parent, false);
				return new HeaderHolder(v, clickListener);
			}
			// Inflate the bookmark view
			final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_bookmark, parent,
					false);

			return new BookmarkHolder(v, clickListener);
		}

	}

	// ###############################################################################################################

	final class HeaderHolder extends HeaderViewHolder {

		public HeaderHolder(View itemView, ItemClickListener listener) {
			super(itemView, listener);

		}

		public final void bind(Issue issue, int position) {
			// Position is stored before the null check, so the holder keeps its current position
			// even when no issue is given.
			this.position = position;
			if (issue == null) {
				return;
			}
			headerText.setText(ZeitApplication.getInstance2().getIssueCache()
					.getDisplayTitle(issue));
		}

		@Override
		public final void onClick(View view) {
			if (clickListener != null) {
				// The adapter is always built with itemClickListener, so this is the same listener
				// that the null check guards.
				itemClickListener.onItemClick(this);
			}
		}

	}

	// ###############################################################################################################

	class BookmarkHolder extends CoverViewHolder implements CacheEntry.EntryLoadListener {

		View mainContainer;
		TextView titleView;
		CacheEntry entry;
		View overlay;

		public BookmarkHolder(View view, ItemClickListener listener) {

			super(view, listener);

			this.mainContainer = view.findViewById(R.id.gridBookmarkMainContainer);
			this.coverView = (ImageView) view.findViewById(R.id.gridBookmarkCover);
			this.overlay = view.findViewById(R.id.gridBookmarkOverlay);
			this.titleView = (TextView) view.findViewById(R.id.gridBookmarkTitle);
			// Only taps on the main container reach this holder's onClick.
			this.mainContainer.setOnClickListener(this);
		}

		public final void bind(CacheEntry entry, int position) {
			if (entry == null) {
				return;
			}
			this.position = position;
			this.entry = entry;
			// Passing this holder as the load listener lets onEntryLoaded set the cover once the
			// bitmap is ready.
			this.coverView.setImageBitmap(entry.getBitmap(this));
			// pageFormat comes from R.string.pdf_singlePage in initViews and receives the entry's
			// page label.
			this.titleView.setText(String.format(pageFormat,
					entry.getPageLabel()));

			if (editMode) {
				overlay.setVisibility(View.VISIBLE);
			} else {
				overlay.setVisibility(View.GONE);
			}
		}

		@Override
		public final boolean onEntryLoaded(final CacheEntry entry) {
			// A recycled holder may have been rebound to another entry, so a late load is applied
			// only to the entry it currently shows; true is returned only in that case.
			if (entry == this.entry && mainContainer != null) {

				// Passing a null listener here only reads the bitmap and registers no further
				// callback.
				final Bitmap bmp = entry.getBitmap(null);
				if (bmp != null) {
					coverView.setImageBitmap(bmp);
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				clickListener.onItemClick(this);
			}
		}

		@Override
		public final int getViewType() {
			// Matches the check in itemClickListener that separates bookmark taps from header
			// taps.
			return 2;
		}

	}

	// ###############################################################################################################
	private void setEditMode(final boolean mode) {
		this.editMode = mode;
	}

	// ###############################################################################################################

	protected void initViews() {
		setContentView(R.layout.act_bookmarks);

		pageFormat = getString(R.string.pdf_singlePage);

		recyclerView = (RecyclerView) findViewById(R.id.bookmarkRecyclerView);

		// The span lookup supplies both the column count and the per-item span sizes, and
		// loadBookmarks later gives it each new adapter.
		spanLookup = new GridSpanLookup(this);
		layoutManager = new GridLayoutManager(this, spanLookup.getColumnCount());
		layoutManager.setSpanSizeLookup(spanLookup);
		recyclerView.setLayoutManager(layoutManager);

		topBar = new TopBarViews(findViewById(R.id.inclGridTopBar));
		this.topBar.backButton.setOnClickListener(topBarClickListener);
		this.topBar.titleView.setText(R.string.gridBookmarkTitle);
		this.topBar.rightButton.setText(R.string.editConfirm);
		this.topBar.rightButton.setOnClickListener(topBarClickListener);

		// Progress dialog
		progressDialog = new ProgressDialog(this);
		// The dialog is indeterminate and cannot be cancelled, so it stays up until
		// deleteListener.onFinished dismisses it.
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getText(R.string.archiveDeleteProgressMsg));

	}

	// ###############################################################################################################

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On small screens control passes to SmBookmarksActivity and no views are set up here.
		if (redirectOnSmallScreen(SmBookmarksActivity.class)) {
			return;
		}
		App mApp = App.getInstance();
		// Without app state the activity closes, and initViews is skipped both then and when the
		// activity is finishing.
		if (mApp.getState() == null) {
			closeActivity2();
			return;
		}
		if (isFinishing()) {
			return;
		}
		initViews();
	}

	// ###############################################################################################################

	@Override
	protected final void onResume() {
		super.onResume();
		// Bookmarks are reloaded on each resume, so changes made while the activity was hidden
		// appear; tracking failures are swallowed so they cannot break the screen.
		loadBookmarks();
		try {
			AnalyticsTracker.logPageCall(
					AnalyticsTracker.buildReaderUrl(null, "favoriten"),
					AnalyticsTracker.getCustomerId(),
					AnalyticsTracker.getEverId());
		} catch (Exception e) {
		}
	}

}
