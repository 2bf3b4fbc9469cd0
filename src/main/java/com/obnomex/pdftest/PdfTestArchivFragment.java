/*
 * Shows the archive as a grid of issues and lets the user download, open, re-download or delete
 * them. onResume registers for "evAppInitDone" and asks the app to refresh. That event leads to
 * handleAppInit, which either shows a dialog or calls loadArchive to filter the items and install
 * a fresh ArchiveAdapter. Each cell's ItemViewHolder binds one issue, its cover and its download
 * state, and posts download updates to the UI thread. EditModeHandler switches the button bar into
 * delete mode and starts the delete task, and closing the delete progress dialog reloads the grid.
 */
package com.obnomex.pdftest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.FontUtils;

import de.torremex.diezeit.epaper.android.R;

import app.access.Issue;
import app.access.MergedIssue;
import app.download.DownloadSession;
import app.download.SessionListener;
import app.download.ZipDownload;

import listeners.EventListener;

import images.ImageCache;
import images.ImageLoadListener;
import images.ImageRequest;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

public class PdfTestArchivFragment extends P4PFragment 
		implements 	AdapterView.OnItemClickListener, 
		AdapterView.OnItemLongClickListener, 
		DialogInterface.OnDismissListener,
		EventListener
		{

	/**
	 * Shared by all instances of the fragment; it formats each cell's release date.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private static SimpleDateFormat getDateFormat() {
		return dateFormat;
	}
	
	GridView gridView;
	List<MergedIssue> archiveItems;
	View editCancelButton;
	View editButton;
	View editConfirmButton;
	ProgressDialog deleteProgressDialog;
	EditModeHandler editModeHandler;
	
	/**
	 * selectedIssue and the two zoom flags hold the long-press dialog's choices until Open is
	 * tapped; each new long press overwrites them.
	 */
	MergedIssue selectedIssue = null;
	boolean portraitZoomChecked;
	boolean landscapeZoomChecked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		App app = App.getInstance();
		P4PActivity activity = (P4PActivity) getActivity();
		app.initialize();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    View view = inflater.inflate(R.layout.pdftest_act_archive, container, false);


		
		gridView = (GridView)view.findViewById(R.id.archGridView);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		editButton = view.findViewById(R.id.archEditBtn);
		editCancelButton = view.findViewById(R.id.archEditCancelBtn);
		editConfirmButton = view.findViewById(R.id.archEditConfirmBtn);
		
		
		// In normal mode only the edit button shows; in edit mode the confirm and cancel buttons
		// replace it.
		View[] normalViews = {editButton};
		View[] editViews = {editConfirmButton, editCancelButton};
		
		deleteProgressDialog = new ProgressDialog(getActivity());
		deleteProgressDialog.setIndeterminate(true);
		// Not cancelable, so back can't close it; when it is dismissed, onDismiss reloads the
		// archive.
		deleteProgressDialog.setCancelable(false);
		deleteProgressDialog.setMessage(getResources().getText(R.string.deleteProgressText));
		deleteProgressDialog.setOnDismissListener(this);
		
		editModeHandler = new EditModeHandler(
				editButton, 
				editCancelButton, 
				editConfirmButton, editViews, normalViews, 
				getResources().getText(R.string.deleteComfirmText), deleteProgressDialog);
		
		return view;
	}
	
	protected void loadArchive() {
		
		// Filters the state's items against the purchase cache. Building a new adapter each time
		// also drops the old adapter's cached first cell.
		archiveItems = App.getInstance().getIssueStore().filter(App.getInstance().getState().getItems(), App.getInstance().getPurchaseCache());
		ArchiveAdapter adapter = new ArchiveAdapter(archiveItems);
		gridView.setAdapter(adapter);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume; the event it waits for leads to handleAppInit, which hides
		// the loading dialog shown below.
		Events.register("evAppInitDone", this);
		// Only when refreshState reports a refresh is the store cache cleared and the loading
		// dialog shown; otherwise nothing more happens here.
		if (App.getInstance().refreshState(false)) {
			if (App.getInstance().getIssueStore() != null) {
				App.getInstance().getIssueStore().clearCache();
			}
			((PdfTestActivity) getActivity()).showProgress();
		}
	}
	/**
	 * Wird vom Event-System aufgerufen, registriert in onResume.
	 */
	@Override
	public boolean onEvent(Object eventData, String name) {
		// Events are ignored once the fragment is detached, because the handlers need
		// getActivity().
		if (!isAdded()) {
			return false;
		}
		if (name.equals("evAppInitDone")) {
			AppState state = (AppState) eventData;
			handleAppInit(state);
			return isAdded();
		}
		return false;
	}
	
	public void handleAppInit(AppState state) {

		
		((PdfTestActivity)getActivity()).hideProgress();
		
		// Status 100 shows the catalog's update text with its store link. Statuses -1 and -1000
		// show error dialogs whose OK button or cancel finishes the activity. Any other status
		// loads the archive.
		if (state.getStatusCode() == 100) {
			
			app.access.AppConfig config = state.getCatalog();
			
			((PdfTestActivity)getActivity()).showMessageDialog(config.getUpdateText(), config.getAndroidStoreLink());
			
		} else if (state.getStatusCode() == -1) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getResources().getText(R.string.networkError).toString());
			builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
			
			builder.create().show();
		
		} else if (state.getStatusCode() == -1000) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.appLoadingError);
			builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
					
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
					
				}
			});
			
			builder.create().show();
			
		} else {
			loadArchive();
		}
		
	}

	/**
	 * Im Editier-Modus wird ein Tap auf ein heruntergeladenes Item gemerkt,
	 * sonst wird das Item geladen oder geoeffnet.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every cell's tag is its ItemViewHolder, set in ArchiveAdapter.getView.
		ItemViewHolder holder = (ItemViewHolder) view.getTag();
		if (editModeHandler.isEditing()) {
			// Items in state 0 can't be selected for deletion.
			if (holder.downloadState.getState() != 0) {
				editModeHandler.toggleSelection(holder.issue);
			}
		} else {
			// 2 Falle
			switch (holder.downloadState.getState()) {
			// Live-pdf herunter laden
			case 0:
				Log.i("PDF_DOWNLOAD", holder.downloadState.getEntryName());
				App.getInstance().openDocument(holder.issue);
				break;
			// pdf aus archiv oeffnen oder neu herunter laden wenn es ein update
			// gibt.
			case 3:
				// An issue that is not updated opens in the reader with its publication's zoom
				// defaults. An updated issue is removed from the store, its download is deleted,
				// and it is then requested again like a new one.
				if (!holder.issue.isUpdated()) {

					PdfReader.IntentBuilder builder = ((PdfTestActivity) getActivity()).createPdfIssueIntent(holder.issue, 0, false);

					builder.setPortrait50Zoom(holder.issue.getPublication().getPrintAbo().isPdfPortrait50Zoom());
					builder.setLandscape50Zoom(holder.issue.getPublication().getPrintAbo().isPdfLandscape50Zoom());
					builder.startActivity();
					
				} else {
					App.getInstance().getIssueStore().removeEntry(holder.issue);
					holder.downloadState.delete();
					App.getInstance().openDocument(holder.issue);
				}
				break;
			}
		}
		// Rebinds every visible cell so labels and delete marks follow the new state. In normal
		// mode, states 1 and 2 reach this line without any other action.
		gridView.invalidateViews();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only the delete progress dialog has this listener, so the grid is rebuilt with what
		// remains after deletion.
		loadArchive();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// In edit mode long presses are not consumed.
		if (editModeHandler.isEditing()) {
			return false;
		} else {
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			
			// Only state 3 items get the zoom dialog, which starts from the publication's
			// print-abo zoom settings.
			if (holder.downloadState.getState() == 3) {
				selectedIssue = holder.issue;
				portraitZoomChecked = selectedIssue.getPublication().getPrintAbo().isPdfPortrait50Zoom();
				landscapeZoomChecked = selectedIssue.getPublication().getPrintAbo().isPdfLandscape50Zoom();

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
				// The item order must match zoomChoiceListener: index 0 is portrait and index 1 is
				// landscape.
				dialogBuilder.setMultiChoiceItems(
						new CharSequence[] {"pdfPortrait50zoom", "pdfLandscape50zoom"}, 
						new boolean[] {portraitZoomChecked, landscapeZoomChecked}, zoomChoiceListener);
				dialogBuilder.setPositiveButton("Open", openDialogListener);
				dialogBuilder.create().show();
				
				return true;
			} 
			
		}
		return false;
	}
	
	DialogInterface.OnClickListener openDialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			PdfTestActivity act = (PdfTestActivity) getActivity();
			
			// Uses the flags as zoomChoiceListener left them, so unticking a default is respected.
			PdfReader.IntentBuilder builder = act.createPdfIssueIntent(selectedIssue, 0, false);
			builder.setPortrait50Zoom(portraitZoomChecked);
			builder.setLandscape50Zoom(landscapeZoomChecked);
			builder.startActivity();
			
		}
	};
	
	DialogInterface.OnMultiChoiceClickListener zoomChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			switch (which) {
			case 0:
				portraitZoomChecked = isChecked;
				break;
			case 1:
				landscapeZoomChecked = isChecked;
				break;
			}
		}
	};

	/**
	 * Position 0 always uses one dedicated view kept in headerView; all other positions use
	 * recycled or newly inflated rows.
	 */
	final class ArchiveAdapter extends BaseAdapter {

		private View headerView;
		private List<MergedIssue> items;

		public ArchiveAdapter(List<MergedIssue> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ItemViewHolder holder;
			
			if (position == 0) {
				// das erste item wird nur einmal erstellt und danach wiederverwendet.
				if (headerView == null) {
					this.headerView = LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_arch_magitem, parent, false);
					holder = new ItemViewHolder(headerView); 
					headerView.setTag(holder);
				}
				holder = (ItemViewHolder) headerView.getTag();
				holder.bind(items.get(position));
				return headerView;
				
			} else {
				// A recycled view that is the header is not reused, so the header view never
				// appears at two positions at once.
				if (row == null || row == headerView) {
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					row = inflater.inflate(R.layout.pdftest_arch_magitem, parent, false);
					holder = new ItemViewHolder(row);
					row.setTag(holder);
				}
				holder = (ItemViewHolder) row.getTag();
				holder.bind(items.get(position));
				return row;
			}
		}
	}
	
	/**
	 * Tracks edit mode and the set of selected issues, and handles clicks on the three bar buttons
	 * and on the confirm dialog's yes and no buttons.
	 */
	class EditModeHandler implements View.OnClickListener, DialogInterface.OnClickListener {
		
		private View editButtonView;
		private View cancelButtonView;
		private View confirmButtonView;
		
		private AlertDialog confirmDialog;
		
		private View[] editViews;
		private View[] normalViews;
		
		private ProgressDialog deleteProgress;
	
		private boolean editing = false;
		private HashSet<Issue> selectedIssues = new HashSet<Issue>();
	
		public boolean isEditing() {
			return editing;
		}
		
		public boolean isSelected(MergedIssue issue) {
			return selectedIssues.contains(issue);
		}
		
		public void toggleSelection(MergedIssue issue) {
			// remove returns true when the issue was already selected, and the confirm button is
			// disabled only when the last one goes. Example: select A and B, then deselect A, and
			// the button stays enabled; deselect B and it is disabled.
			if (selectedIssues.remove(issue)) {
				if (selectedIssues.size() == 0) {
					confirmButtonView.setEnabled(false);
					confirmButtonView.postInvalidate();
				}
			} else {
				selectedIssues.add(issue);
				confirmButtonView.setEnabled(true);
				confirmButtonView.postInvalidate();
			}
		}

		public EditModeHandler(
				View editButtonView, 
				View cancelButtonView,
				View confirmButtonView,
				View[] editViews, View[] normalViews, CharSequence confirmDialogText, ProgressDialog deleteProgress) {
			
			this.editButtonView = editButtonView;
			editButtonView.setOnClickListener(this);
			
			this.cancelButtonView = cancelButtonView;
			cancelButtonView.setOnClickListener(this);
			
			this.confirmButtonView = confirmButtonView;
			confirmButtonView.setOnClickListener(this);
			
			this.normalViews = normalViews;
			this.editViews = editViews;
			
			// Yes and No both report to onClick(DialogInterface, int), and No needs no action
			// there.
			this.confirmDialog = new AlertDialog.Builder(getActivity()).setMessage(confirmDialogText)
					.setPositiveButton(R.string.yes, this)
					.setNegativeButton(R.string.no, this)
					.create();
			this.deleteProgress = deleteProgress;
		}
		
		@Override
		public void onClick(View v) {
			if (v == editButtonView) {
				
				for (int i = 0; i < normalViews.length; i++) {
					normalViews[i].setVisibility(View.GONE);
				}
				
				for (int i = 0; i < editViews.length; i++) {
					editViews[i].setVisibility(View.VISIBLE);
				}
				// Confirm stays disabled until toggleSelection adds a first issue.
				confirmButtonView.setEnabled(false);
				editing = true;
				
				gridView.invalidateViews();
				
			} else if (v == cancelButtonView) {
				
				for (int i = 0; i < editViews.length; i++) {
					editViews[i].setVisibility(View.GONE);
				}
				
				for (int i = 0; i < normalViews.length; i++) {
					normalViews[i].setVisibility(View.VISIBLE);
				}
				
				editing = false;
				gridView.invalidateViews();
				// Leaving edit mode drops the selection, so entering it again starts empty.
				selectedIssues.clear();
				
			} else if (v == confirmButtonView) {
				
				confirmDialog.show();
				
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// Only the positive button acts, and with no selection nothing is deleted.
			case AlertDialog.BUTTON_POSITIVE:
				// The delete task runs with its own copy of selectedIssues, which the
				// cancel call below clears right away.
				if (selectedIssues.size() > 0) {
					
					ArchiveDeleteTask task = new ArchiveDeleteTask(selectedIssues, deleteProgress);
					task.execute(new Void[] {null});
				}
				// Leaves edit mode through the same path as the cancel button.
				onClick(cancelButtonView);
				break;
			}
		}
	};

	final class ItemViewHolder implements ImageLoadListener, SessionListener {
		final PdfTestArchivFragment fragment = PdfTestArchivFragment.this;
		
		MergedIssue issue;
		
		/**
		 * Replaced on each bind, so onImageLoaded can tell the current request from one made for
		 * an issue this cell showed earlier.
		 */
		ImageRequest bitmapRequest;
		
		// ui Referenzen
		ImageView coverImage;
		ImageView deleteMarkImage;
		
		TextView progressText;
		TextView detailsText;
		View overlay;
		View newLabel;
		View updateLabel;
		ProgressBar progressBar;
		ZipDownload downloadState;
		
		View coverContainer;
		
		/**
		 * Holds all UI references of one journal-item.
		 */
		ItemViewHolder(View root) {
			coverImage = (ImageView) root.findViewById(R.id.archItemCoverImageView);
			deleteMarkImage = (ImageView) root.findViewById(R.id.archItemDelMarkImageView);
			progressText = (TextView) root.findViewById(R.id.archItemProgressText);
			detailsText = (TextView) root.findViewById(R.id.archItemDetailsTextView);
			overlay = root.findViewById(R.id.archItemOverlay);
			newLabel = root.findViewById(R.id.archItemNewLabel);
			updateLabel = root.findViewById(R.id.archItemUpdateLabel);
			progressBar = (ProgressBar) root.findViewById(R.id.archItemProgressBar);
			coverContainer = root.findViewById(R.id.coverContainer);
		}

		void bind(MergedIssue issue) {
			this.issue = issue;
			StringBuilder detailsTextBuilder = new StringBuilder();
			
				// The details read: the publication name, a line break, then the release date and
				// the PDF size separated by " / ".
				detailsTextBuilder.append(
						this.issue.getPublication().getName())
				.append("\n")
				.append(getDateFormat().format(this.issue.getReleaseDate()))
				.append(" / ")
				.append(FontUtils.formatSize(issue.getPdfSize()));
			
			detailsText.setText(detailsTextBuilder.toString());

			// The PDF update time in milliseconds is passed as a second key alongside the cover
			// URL.
			this.bitmapRequest = ImageCache.getInstance().load(
						this.issue.getCoverUrl(false),
						Long.toString(this.issue.getPdfUpdate()
								.getTime()),
								this);
			
			Bitmap oldCover = bitmapRequest.getBitmap();
			// A cached cover is shown at once; otherwise the image is cleared, so a recycled cell
			// doesn't keep another issue's cover while the load runs.
			if (oldCover == null) {
				coverImage.setImageBitmap(null);
			} else {
				coverImage.setImageBitmap(oldCover);
			}

			// A download object is fetched on every bind, so the cell reflects the issue's current
			// download state.
			this.downloadState = App.getInstance().createDownloadTask(this.issue);
			
			// Hidden first; only the updated branch of state 3 shows it again.
			updateLabel.setVisibility(View.INVISIBLE);
			
			switch (downloadState.getState()) {
			case 0:
				progressText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				newLabel.setVisibility(View.VISIBLE);
				overlay.setVisibility(View.INVISIBLE);
				deleteMarkImage.setVisibility(View.INVISIBLE);
				break;
			case 1:
			case 2:
				// Registers this holder for the session's callbacks, which post the updaters at
				// the end of this class.
				DownloadSession session = downloadState.openSession(true);
				session.addListener(this);
				
				newLabel.setVisibility(View.INVISIBLE);
				int progress = session.getProgress();
				session.reset();
				progressText.setText(FontUtils.formatProgress(progress, 1000));
				progressText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				overlay.setVisibility(View.VISIBLE);
				
				// In edit mode the mark is shown, and its enabled state tells whether this issue
				// is in the selection.
				if (editModeHandler.isEditing()) {
					deleteMarkImage.setVisibility(View.VISIBLE);
					
					if (editModeHandler.isSelected(this.issue)) {
						deleteMarkImage.setEnabled(true);
					} else {
						deleteMarkImage.setEnabled(false);
					}
				} else {
					deleteMarkImage.setVisibility(View.INVISIBLE);
				}
				
				break;
			case 3:
				progressText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				
				// An updated issue gets the update label, the overlay and the plain background;
				// otherwise the on-device background is used.
				if (this.issue.isUpdated()) {
					newLabel.setVisibility(View.INVISIBLE);
					updateLabel.setVisibility(View.VISIBLE);
					overlay.setVisibility(View.VISIBLE);
					coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
				} else {
					overlay.setVisibility(View.INVISIBLE);
					coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg_ondevice);
				}
				
				if (editModeHandler.isEditing()) {
					deleteMarkImage.setVisibility(View.VISIBLE);
					
					if (editModeHandler.isSelected(this.issue)) {
						deleteMarkImage.setEnabled(true);
					} else {
						deleteMarkImage.setEnabled(false);
					}
				
				} else {
					deleteMarkImage.setVisibility(View.INVISIBLE);
				}
				
				// State 3 returns here to keep its own background. States outside 0 to 3 also
				// return without changing the views, which keep what the last bind set.
				return;
			default:
				return;
			}
			// Reached only by states 0, 1 and 2.
			coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
		}

		@Override
		public boolean onImageLoaded(ImageRequest image) {
			// Ignores loads for a request this cell no longer holds after being rebound.
			if (bitmapRequest == image) {
				Bitmap cover = bitmapRequest.getBitmap();
				if (cover != null) {
					coverImage.setImageBitmap(cover);
				}
				return true;
			}
			return false;
		}

		@Override
		public void onSessionFinished(DownloadSession session) {
			// A detached fragment has no activity, and the update is dropped.
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			// runOnUiThread moves the view update onto the main thread, whichever thread reports
			// the session event.
			activity.runOnUiThread(new ArchiveItemFinishedUpdater(this, session));
		}

		@Override
		public void onSessionProgress(DownloadSession session, int addedProgress) {
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new ArchiveProgressUpdater(this, session, addedProgress));
		}
	}
}
