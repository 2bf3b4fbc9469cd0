/*
 * Shows saved bookmarks in a one-column grid, with issue header rows followed by bookmark entries.
 * initViews creates the recycler view, the layout manager, the top bar and the progress dialog,
 * and loadBookmarks needs all of these. loadBookmarks reloads the entry cache, rebuilds the groups
 * and the map of bookmarks by issue, and installs a new adapter while keeping the scroll position.
 * It also leaves edit mode and builds the issue selection popup from the map's keys. Each bookmark
 * card adds its own delete button, which passes just that entry to a background DeleteTask.
 */
package de.torremex.diezeit.epaper.android;

import android.app.ProgressDialog;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.access.Issue;

import archive.grid.BaseGridHolder;
import archive.grid.ItemSelectionPopup;
import archive.grid.TopBarViews;

import thumbcache.CacheEntry;
import thumbcache.DeleteTask;
import thumbcache.EntryCache;

import java.util.ArrayList;

public class SmBookmarksActivity extends BookmarksActivity {

	@Override
	protected final void loadBookmarks() {
		// The cache is reloaded before its groups are read, so entryGroups reflects the current
		// stored entries.
		EntryCache.getInstance().reload();
		entryGroups = EntryCache.getInstance().getGroups();
		bookmarksByIssue = buildBookmarkMap();
		// The layout state is saved before a new adapter replaces the old one and restored
		// afterwards, which keeps the scroll offset.
		final Parcelable state = layoutManager.onSaveInstanceState();

		gridAdapter = new SmBookmarkGridAdapter(buildItems(), itemClickListener);
		recyclerView.setAdapter(gridAdapter);

		layoutManager.onRestoreInstanceState(state);
		editMode = false;
		if (gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}
		// The popup receives a copy of the map's keys, in the map's own iteration order, so later
		// changes to the map do not reach it.
		selectionPopup = new ItemSelectionPopup(findViewById(R.id.inclGridHeaderSelection), new ArrayList<>(bookmarksByIssue
				.keySet()), selectionListener);
	}

	@Override
	protected final void initViews() {
		setContentView(R.layout.act_bookmarks);
		// pageFormat is a text format read from the app's string resources.
		pageFormat = getString(R.string.pdf_singlePage);
		recyclerView = (RecyclerView) findViewById(R.id.bookmarkRecyclerView);

		layoutManager = new GridLayoutManager(this, 1);
		recyclerView.setLayoutManager(layoutManager);

		topBar = new TopBarViews(findViewById(R.id.inclGridTopBar));
		topBar.backButton.setOnClickListener(topBarClickListener);
		topBar.titleView.setText(R.string.gridBookmarkTitle);
		topBar.rightButton.setVisibility(View.GONE);

		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getText(R.string.archiveDeleteProgressMsg));
	}

	final class SmBookmarkGridAdapter extends BookmarksActivity.BookmarkAdapter {
		/**
		 * items is a raw list that mixes Issue header rows with CacheEntry rows. The view type of
		 * each position tells which one it holds.
		 */
		public SmBookmarkGridAdapter(final ArrayList items, final BaseGridHolder.ItemClickListener listener) {
			super(items, listener);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			// view type 0 is an issue header row
			final boolean showEntry = (viewType != 0);
			if (showEntry) {
				final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sm_grid_item_bookmark,
						parent, false);
				return new SmBookmarkItemHolder(v, clickListener);
			}
			final View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.grid_item_doc_header, parent, false);
			return new HeaderHolder(v, clickListener);
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			final boolean showEntry = (getItemViewType(position) != 0);
			// For view type 0 the position holds an Issue. For every other type it holds a
			// CacheEntry.
			if (showEntry) {
				((SmBookmarkItemHolder) holder).bind((CacheEntry) items.get(position), position);
			}
			else {
				((HeaderHolder) holder).bind((Issue) items.get(position), position);
			}
		}
	}

	/**
	 * A bookmark card with a separate delete button. The holder itself acts as the click handler
	 * for that button.
	 */
	final class SmBookmarkItemHolder extends BookmarksActivity.BookmarkHolder {
		View deleteButton;

		public SmBookmarkItemHolder(final View itemView, final BaseGridHolder.ItemClickListener listener) {
			super(itemView, listener);
			deleteButton = itemView.findViewById(R.id.gridBookmarkDeleteBtn);
			deleteButton.setClickable(true);
			deleteButton.setFocusable(true);
			// The button is not focusable in touch mode, so a single tap triggers its click
			// straight away instead of only giving it focus.
			deleteButton.setFocusableInTouchMode(false);
			deleteButton.setOnClickListener(this);
		}

		@Override
		public final void onClick(final View v) {
			// Taps anywhere other than the delete button go to the base holder.
			if (v == deleteButton) {
				CacheEntry entry = this.entry;
				BookmarksActivity activity = SmBookmarksActivity.this;
				// If building or starting the task throws, the exception is swallowed and nothing
				// is deleted.
				try {
					ArrayList list = new ArrayList<>();
					list.add(entry);
					// Deletes only this single entry in the background; the result goes to
					// deleteListener.
					new DeleteTask(list, activity.deleteListener).execute(new Void[0]);
				}
				catch (Exception e) {
				}
			}
			else {
				super.onClick(v);
			}
		}
	}
}
