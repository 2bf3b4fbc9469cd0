/*
 * Shows cached bookmark entries from EntryCache in a grid. Tapping an entry opens its issue in the
 * PDF reader at the bookmarked page. onResume and the dismissal of the delete progress dialog both
 * call reloadBookmarks, which reloads the cache and installs a fresh adapter. The adapter binds
 * each cell to a view holder, and the holder registers itself to receive the thumbnail once it
 * loads. BookmarkEditController owns the edit flag and the selection. The holders read them when
 * binding, onItemClick reads them when routing taps, and the controller starts a DeleteTask for
 * the selected entries.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.pdf.PdfReader;

import app.access.Issue;

import thumbcache.CacheEntry;
import thumbcache.DeleteTask;
import thumbcache.EntryCache;

import de.torremex.diezeit.epaper.android.R;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class PdfTestBookmarksFragment extends P4PFragment implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener
{
    /**
     * Replaced on every reload; the adapter is built on this same list instance.
     */
    Vector<CacheEntry> bookmarks;

    /**
     * Format string with one placeholder for the page label, read from resources in onCreateView.
     */
    String pageFormat;
    /**
     * Two-digit day, month and year, applied to each entry's creation time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");


    GridView gridView;
    /**
     * Indeterminate, non-cancelable dialog passed to DeleteTask; dismissing it triggers a reload
     * through onDismiss.
     */
    ProgressDialog deleteProgressDialog;


    View editButton, editConfirmButton, editCancelButton;
    BookmarkEditController editController;


    /**
     * Caches one cell's views and the entry it currently shows; the item field is also how
     * onItemClick finds the tapped entry.
     */
    final class BookmarkViewHolder implements CacheEntry.EntryLoadListener
    {
        CacheEntry item;


        ImageView coverImageView;
        ImageView deleteMarkImageView;

        TextView pageText;
        TextView issueText;



        BookmarkViewHolder(View view)
        {
            coverImageView = (ImageView) view.findViewById(R.id.archItemCoverImageView);
            deleteMarkImageView = (ImageView) view.findViewById(R.id.archItemDelMarkImageView);
            pageText = (TextView) view.findViewById(R.id.bmarkPageText);
            issueText = (TextView) view.findViewById(R.id.bmarkItemIssueText);

        }


        /**
         * Must be called again whenever the cell is reused, because the adapter recycles views
         * across positions.
         */
        final void bind(CacheEntry item)
        {
            this.item = item;


            // Passing this as the listener lets the cache call onEntryLoaded once a thumbnail that
            // is not ready yet becomes available.
            Bitmap bmp = this.item.getBitmap(this);
            coverImageView.setImageBitmap(bmp);

            pageText.setText(String.format(pageFormat, this.item.getPageLabel()));
            issueText.setText(dateFormat.format(item.getCreated()));
            issueText.setVisibility(View.VISIBLE);

            // In edit mode the delete mark is always shown, and its enabled state reflects whether
            // this entry is selected.
            if (editController.isEditing())
            {
                deleteMarkImageView.setEnabled(editController.isSelected(this.item));
                deleteMarkImageView.setVisibility(View.VISIBLE);
            }
            else
                deleteMarkImageView.setVisibility(View.INVISIBLE);

        }

        @Override
        public final boolean onEntryLoaded(CacheEntry entry)
        {
            // A recycled holder may already show a different entry; returning false for a stale
            // load keeps the wrong thumbnail from appearing.
            if (item != entry)
                return false;

            // Passing null fetches the bitmap without registering for another load callback.
            Bitmap bmp = item.getBitmap(null);
            if (bmp != null)
                coverImageView.setImageBitmap(bmp);

            return true;
        }

    }


    /**
     * Adapter over the bookmark list. getItem returns null, so callers reach entries through the
     * view holder tag instead.
     */
    final class BookmarkAdapter extends BaseAdapter
    {
        private List<CacheEntry> items;
        /**
         * Dedicated view for position 0, created once per adapter and reused for that position
         * only.
         */
        private View firstItemView;
        public BookmarkAdapter(List<CacheEntry> items)
        {
            this.items = items;
        }


        @Override
        public final int getCount()
        {
            return items.size();
        }

        @Override
        public final Object getItem(int i)
        {
            return null;
        }

        @Override
        public final long getItemId(int i)
        {
            return i;
        }


        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            // the first item keeps its own view and is never recycled for other positions
            if (position == 0)
            {
                if (firstItemView == null)
                {
                    firstItemView = LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_bmarks_item, parent, false);
                    BookmarkViewHolder holder = new BookmarkViewHolder(firstItemView);
                    firstItemView.setTag(holder);
                }

                ((BookmarkViewHolder) firstItemView.getTag()).bind(items.get(position));
                return firstItemView;
            }

            // The first item's view may be handed back as convertView. Reusing it here would bind
            // another entry into it, so a new view is inflated instead.
            if ((convertView == null) || (convertView == firstItemView))
            {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_bmarks_item, parent, false);
                BookmarkViewHolder holder = new BookmarkViewHolder(convertView);
                convertView.setTag(holder);
            }

            ((BookmarkViewHolder) convertView.getTag()).bind(items.get(position));
            return convertView;
        }

    }



    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pdftest_act_bookmarks, container, false);

        pageFormat = getString(R.string.pdf_singlePageFormat);

        gridView = (GridView) view.findViewById(R.id.archGridView);
        gridView.setOnItemClickListener(this);

        editButton = view.findViewById(R.id.archEditBtn);
        editCancelButton = view.findViewById(R.id.archEditCancelBtn);
        editConfirmButton = view.findViewById(R.id.archEditConfirmBtn);

        // Built once per view creation and shared with the edit controller, which passes it to
        // each DeleteTask.
        deleteProgressDialog = new ProgressDialog(this.getActivity());
        deleteProgressDialog.setIndeterminate(true);
        deleteProgressDialog.setCancelable(false);
        deleteProgressDialog.setMessage(this.getResources().getText(R.string.deleteProgressText));
        deleteProgressDialog.setOnDismissListener(this);

        // Argument order matters: confirm and cancel are the views shown while editing, and the
        // edit button is the one shown otherwise.
        editController = new BookmarkEditController(editButton, editCancelButton, editConfirmButton, new View[]{editConfirmButton, editCancelButton}, new View[]{editButton}, this.getResources().getText(R.string.deleteComfirmText), deleteProgressDialog);

        // The grid has no adapter until onResume calls reloadBookmarks.
        EntryCache.getInstance().reload();
        bookmarks = EntryCache.getInstance().getEntries();


        return view;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The tag is the BookmarkViewHolder set by the adapter, so its item is the entry shown in
        // the tapped cell.
        BookmarkViewHolder holder = (BookmarkViewHolder) view.getTag();

        // In edit mode a tap only toggles selection, and the grid redraws so the delete marks
        // follow the new state.
        if (editController.isEditing())
        {
            editController.toggleSelection(holder.item);
            gridView.invalidateViews();
        }
        else
        {
            // The entry's group id is used as the issue id for the lookup in the issue store.
            int issueId = holder.item.getGroupId();
            Issue issue = App.getInstance().getIssueStore().findById(issueId);

            // The zoom settings come from the issue's publication print subscription and are
            // passed on to the reader intent.
            boolean port50zoom = issue.getPublication().getPrintAbo().isPdfPortrait50Zoom();
            boolean land50zoom = issue.getPublication().getPrintAbo().isPdfLandscape50Zoom();

            // The third argument is passed as false; the page index opens the reader at the
            // bookmarked page.
            PdfReader.IntentBuilder builder = ((PdfTestActivity) getActivity()).createPdfIssueIntent(issue, holder.item.getPageIndex(), false);
            builder.setPortrait50Zoom(port50zoom);
            builder.setLandscape50Zoom(land50zoom);
            builder.startActivity();
        }

    }

    /**
     * A new adapter also resets the adapter's cached first-item view, so position 0 is inflated
     * again.
     */
    protected final void reloadBookmarks()
    {
        EntryCache.getInstance().reload();
        bookmarks = EntryCache.getInstance().getEntries();
        BookmarkAdapter adapter = new BookmarkAdapter(bookmarks);
        gridView.setAdapter(adapter);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // Reloads on every resume, so bookmarks added elsewhere appear when the user returns.
        reloadBookmarks();
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        // Called when the delete progress dialog closes, so deleted entries disappear from the
        // grid.
        reloadBookmarks();
    }

    /**
     * Handles the edit, cancel and confirm buttons and the yes/no answer. It keeps the editing
     * flag and the set of selected entries.
     */
    final class BookmarkEditController implements View.OnClickListener, DialogInterface.OnClickListener
    {
        private View editButton, cancelButton, confirmButton;
        private View[] normalViews, editViews;
        private ProgressDialog progressDialog;

        /**
         * Holds the entries marked for deletion; the set keeps duplicates out and makes each
         * toggle a single add or remove.
         */
        private HashSet<CacheEntry> selectedItems;
        private boolean editing;

        public BookmarkEditController(View editButton, View cancelButton, View confirmButton, View[] editViews, View[] normalViews, CharSequence confirmText, ProgressDialog progressDialog)
        {
            editing = false;
            selectedItems = new HashSet<CacheEntry>();

            this.editButton = editButton;
            this.editButton.setOnClickListener(this);

            this.cancelButton = cancelButton;
            this.cancelButton.setOnClickListener(this);

            this.confirmButton = confirmButton;
            this.confirmButton.setOnClickListener(this);

            this.normalViews = normalViews;
            this.editViews = editViews;



            // The confirmation dialog's yes and no buttons are routed to this controller's
            // DialogInterface handler.
            new AlertDialog.Builder(getActivity()).setMessage(confirmText).setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();

            this.progressDialog = progressDialog;
        }


        public final boolean isEditing()
        {
            return editing;
        }

        public final boolean isSelected(CacheEntry entry)
        {
            return selectedItems.contains(entry);
        }

        /**
         * Example: selecting A and then B enables confirm; toggling A and then B again removes
         * both. Only removing the last entry disables confirm, since the set is then empty.
         */
        public final void toggleSelection(CacheEntry entry)
        {
            if (selectedItems.remove(entry))
            {
                if (selectedItems.size() == 0)
                {
                    confirmButton.setEnabled(false);
                    confirmButton.postInvalidate();
                }
            }
            else
            {
                selectedItems.add(entry);
                confirmButton.setEnabled(true);
                confirmButton.postInvalidate();
            }
        }


        @Override
        public final void onClick(View v)
        {
            if (v == editButton)
            {
                for (int i = 0; i < normalViews.length; i++)
                    normalViews[i].setVisibility(View.GONE);

                for (int i = 0; i < editViews.length; i++)
                    editViews[i].setVisibility(View.VISIBLE);

                // Confirm starts disabled, because nothing is selected on entering edit mode;
                // leaving edit mode clears the selection.
                confirmButton.setEnabled(false);
                editing = true;
                gridView.invalidateViews();

            }

            else if (v == cancelButton)
            {
                for (int i = 0; i < editViews.length; i++)
                    editViews[i].setVisibility(View.GONE);

                for (int i = 0; i < normalViews.length; i++)
                    normalViews[i].setVisibility(View.VISIBLE);

                // The grid redraws so each bound cell hides its delete mark.
                editing = false;
                gridView.invalidateViews();

                selectedItems.clear();


            }

            else if (v == confirmButton)
            {
                // Deletion runs only with at least one entry selected; pressing confirm with an
                // empty selection just leaves edit mode.
                if (selectedItems.size() > 0)
                    new DeleteTask(selectedItems, progressDialog).execute(new Void[]{null});



                // Reuses the cancel path to restore the normal buttons, leave edit mode and clear
                // the selection.
                onClick(cancelButton);


            }
        }

        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            // Only the positive answer deletes; the negative one leaves edit mode and the
            // selection as they are.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                if (selectedItems.size() > 0)
                    new DeleteTask(selectedItems, progressDialog).execute(new Void[]{null});

                onClick(cancelButton);
            }
        }
    }

}
