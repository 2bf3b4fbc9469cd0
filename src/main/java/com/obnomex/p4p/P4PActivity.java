package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import app.access.Issue;
import app.access.MessageManager;
import app.access.ProductGroup;
import app.access.PurchaseStore;
import app.billing.PaymentProvider;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager2;
import com.obnomex.pdf.PdfReader;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.uilib.UiConstants;
import de.torremex.diezeit.epaper.android.R;
import app.download.ZipDownload;
import app.push2.PushConfirmManager;
import permissions.PermissionRegistry;
import progress.ProgressHandler;
import thumbcache.EntryCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * Base activity of the app. It keeps track of the resumed activities, forwards
 * incoming intents to the {@link LaunchHandler} and shows a progress dialog
 * while the app is loading.
 * 
 * <p>
 * Moreover, this activity provides convenience methods such as
 * {@link #createPdfIssueIntent(Issue, int, boolean)},
 * {@link #onAppStateChanged(AppState)} for interacting with the init process,
 * {@link #isActivityResumed()} for checking whether the 'resumed' state is active,
 * {@link #hideKeyboard(View)} for dismissing a soft keyboard,
 * {@link #exitApplication()} for exiting the app,
 * {@link #showAlertDialog(int, int, int, android.content.DialogInterface.OnClickListener)}
 * for showing a simple {@link AlertDialog},
 * {@link #resetIssueData()} for resetting issue-related state
 * to allow new download attempts, and
 * {@link #sendFeedbackEmail(int)} in order to initiate a feedback email.
 *
 */
public class P4PActivity extends AppCompatActivity implements ProgressHandler {

	/** Stack of the resumed activities, the top one is the current activity. */
	private static final Stack<P4PActivity> activityStack = new Stack<P4PActivity>();

	protected static boolean isEnabled = true;

	protected StorageManager.UnmountedWatcher sessionTracker;

	/** Tracks whether the activity is resumed, i.e. visible to the user. */
	private boolean resumed = false;

	private ProgressDialog progressDialog;
	private P4PFragment fragment;
	private InputMethodManager inputMethodManager;
	private boolean exitOnDestroy = false;

	/** The in-app message dialog shown by this activity, if any. */
	protected InAppMessageDialogFragment inAppMessageFragment = null;

	/**
	 * True when a hello message is present, i.e. a normal or update message exists, or an EOL
	 * message exists and the purchase cache holds a timed pass or subscription valid today whose
	 * id the app settings know. Returns false when the catalog has no hello message manager.
	 */
	public static boolean hasUnreadMessages() {
		MessageManager hellomsg = App.getInstance().getState().getCatalog().getHelloMessage();
		if (hellomsg != null) {
			boolean showMsg = MessageManager.getNormalMessage() != null
					|| MessageManager.getUpdateMessage() != null;
			if (!showMsg) {
				String msg = App.getInstance().getHelper().getText("EOL_MESSAGE");
				if (msg != null) {
					boolean hasActiveTrial = false;
					try {
						// Any failure while scanning purchases counts as no active pass, so the
						// EOL message then does not make this return true.
						for (PurchaseStore.PurchaseEntry entry : App.getInstance().getPurchaseCache().getEntriesValidOn(SessionState.getInstance().getDate())) {
							if (entry instanceof PurchaseStore.TimedPass || entry instanceof PurchaseStore.Subscription) {
								if (App.getInstance().getState().getAppSettings().getProduct(entry.getProductKey()) != null) {
									hasActiveTrial = true;
								}
							}
						}
					} catch (Throwable t) {
						// don't care
					}
					if (hasActiveTrial) {
						return true;
					}
				}
			}
			// Reached with showMsg false when the EOL check finds no active pass, so an EOL
			// message alone never counts as unread.
			return showMsg;
		}
		return false;
	}

	/**
	 * Shows every hello message regardless of its unread flags, clearing each flag as it is read.
	 * Does nothing when no layout is configured (id 0) or the app state is missing or invalid.
	 */
	public void layoutShowAllHelloMessages(View destView) {
		if(AppConfig.messageLayoutId == 0)
			return;

		AppState as = App.getInstance().getState();
		if(as == null || !as.isValid())
			return;
		MessageManager hellomsg = App.getInstance().getState().getCatalog().getHelloMessage();
		if(hellomsg == null)
			return;

		// Get any of the hello messages.
		String msg = MessageManager.getNormalMessage();
		// Each flag is cleared right after its message is fetched, so showing all messages also
		// marks them as read.
		hellomsg.clearNormalMessageShown();
		String update = MessageManager.getUpdateMessage();
		hellomsg.clearUpdateShown();
		String eolMessage = App.getInstance().getHelper().getText("EOL_MESSAGE");
		if(eolMessage != null) {
			// Only show the EOL message if an active pass or subscription is known to the app settings.
			boolean hasActiveTrial = false;
			try {
				for (PurchaseStore.PurchaseEntry entry : App.getInstance().getPurchaseCache().getEntriesValidOn(SessionState.getInstance().getDate())) {
					if (entry instanceof PurchaseStore.TimedPass || entry instanceof PurchaseStore.Subscription) {
						if (App.getInstance().getState().getAppSettings().getProduct(entry.getProductKey()) != null) {
							hasActiveTrial = true;
						}
					}
				}
			} catch (Throwable t) {
				// don't care
			}

			if(hasActiveTrial) {
				hellomsg.clearEolShown();
			} else {
				// Dropping the EOL text here keeps it out of the dialog arguments; its shown flag
				// stays untouched.
				eolMessage = null;
			}
		}

		// If there are any, open the dialog.
		if (update != null || msg != null || eolMessage != null) {
			boolean initialized = AppConfig.isInitialized;
			InAppMessageDialogFragment dialogFragment = new InAppMessageDialogFragment();

			Bundle args = new Bundle();
			args.putInt("dialogLayoutResId", AppConfig.messageLayoutId);
			args.putString("updateMessageString", update);
			args.putString("helloMessageString", msg);
			args.putString("eolMessageString", eolMessage);

			if(AppConfig.messageLayoutId == R.layout.hello_message_dialog_fullscreen){
				args.putBoolean("shouldDialogBeFullScreen", true);
			}

			// The arguments must be set before the fragment is shown.
			dialogFragment.setArguments(args);
			dialogFragment.setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.CustomDialogStyle);
			dialogFragment.show(getSupportFragmentManager(), "");
		}
	}

	/**
	 * Shows all stored in-app messages, including coupons, unlike the "new messages" variant. Does
	 * nothing for an empty or null list.
	 */
	public void layoutShowAllInappMessages(View destView) {
		if(AppConfig.dialogLayoutId == 0)
			return;

		AppState as = App.getInstance().getState();
		if(as == null || !as.isValid())
			return;

		ArrayList<InappMessage> messages = InappMessageManager2.getInstance().getMessages();
		if(messages == null || messages.size() <= 0)
			return;

		InAppMessageDialogFragment dialogFragment = new InAppMessageDialogFragment();

		Bundle args = new Bundle();
		args.putInt("dialogLayoutResId", AppConfig.dialogLayoutId);
		args.putParcelableArrayList("pendingMessages", messages);

		if(AppConfig.dialogLayoutId == R.layout.in_app_message_dialog_fullscreen){
			args.putBoolean("shouldDialogBeFullScreen", true);
		}

		dialogFragment.setArguments(args);
		dialogFragment.setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.CustomDialogStyle);
		dialogFragment.show(getSupportFragmentManager(), "");
	}

	/**
	 * Shows only hello messages whose flag is still set, then clears those flags so each message
	 * appears once. On the first start on a device a configured first-start message replaces the
	 * normal message.
	 */
	public void layoutShowNewHelloMessages(View destView) {
		if(AppConfig.messageLayoutId == 0)
			return;

		AppState as = App.getInstance().getState();
		if(as == null || !as.isValid())
			return;
		MessageManager hellomsg = as.getCatalog().getHelloMessage();
		if(hellomsg == null)
			return;

		int messageAge = MessageManager.NO_FLAG;

		// Get any of the hello messages if there are flagged as unread.
		String msg;
		if (App.getInstance().getHelper().getText("FIRST_START_MESSAGE") != null
				&& App.getInstance().firstStartOnDevice) {
			msg = App.getInstance().getHelper().getText("FIRST_START_MESSAGE");
			hellomsg.clearNormalMessageShown();
		} else if (!hellomsg.isNormalMessageShown()) {
			msg = null;
		} else {
			msg = MessageManager.getNormalMessage();
			hellomsg.clearNormalMessageShown();
		}
		String eolMessage;
		// The EOL flag is only cleared when an active pass exists, so without one the message
		// stays pending for a later call.
		if (!hellomsg.isEolShown()) {
			eolMessage = null;
		} else {
			eolMessage = App.getInstance().getHelper().getText("EOL_MESSAGE");
			if(eolMessage != null) {
				// Only show the EOL message if an active pass or subscription is known to the app settings.
				boolean hasActiveTrial = false;
				try {
					for (PurchaseStore.PurchaseEntry entry : App.getInstance().getPurchaseCache().getEntriesValidOn(SessionState.getInstance().getDate())) {
						if (entry instanceof PurchaseStore.TimedPass || entry instanceof PurchaseStore.Subscription) {
							if (App.getInstance().getState().getAppSettings().getProduct(entry.getProductKey()) != null) {
								hasActiveTrial = true;
							}
						}
					}
				} catch (Throwable t) {
					// don't care
				}

				if(hasActiveTrial) {
					hellomsg.clearEolShown();
				} else {
					eolMessage = null;
				}
			}
		}
		String update = null;
		// If there is any, flag as shown and open the dialog.
		if (hellomsg.isUpdateShown()) {
			update = MessageManager.getUpdateMessage();
			hellomsg.clearUpdateShown();
		}
		if (update != null || msg != null || eolMessage != null) {
			boolean initialized = AppConfig.isInitialized;
			InAppMessageDialogFragment dialogFragment = new InAppMessageDialogFragment();

			Bundle args = new Bundle();
			args.putInt("dialogLayoutResId", AppConfig.messageLayoutId);
			args.putString("updateMessageString", update);
			args.putString("helloMessageString", msg);
			args.putString("eolMessageString", eolMessage);

			if(AppConfig.messageLayoutId == R.layout.hello_message_dialog_fullscreen){
				args.putBoolean("shouldDialogBeFullScreen", true);
			}

			dialogFragment.setArguments(args);
			dialogFragment.setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.CustomDialogStyle);
			dialogFragment.show(getSupportFragmentManager(), "");
		}
	}

	/**
	 * Shows in-app messages not yet seen, minus coupons, and keeps a reference to the dialog so
	 * the next call can close it first.
	 */
	public void layoutShowNewInappMessages(View destView) {
		if(AppConfig.dialogLayoutId == 0)
			return;

		// Close a popup that is still shown before showing the new messages.
		if (inAppMessageFragment != null && inAppMessageFragment.isAdded()) {
			inAppMessageFragment.dismiss();
			inAppMessageFragment = null;
		}

		AppState as = App.getInstance().getState();
		if(as == null || !as.isValid())
			return;

		// The list is changed in place below; the type comparison expects every message to have a
		// non-null type.
		ArrayList<InappMessage> messages = InappMessageManager2.getInstance().getArchivedMessages();

		// Coupon messages are not shown in this dialog.
		for (Iterator<InappMessage> it = messages.iterator(); it.hasNext();) {
			if (it.next().getType().equals("COUPON")) {
				it.remove();
			}
		}

		if(messages.size() > 0) {
			boolean initialized = AppConfig.isInitialized;
			InAppMessageDialogFragment dialogFragment = new InAppMessageDialogFragment();

			Bundle args = new Bundle();
			args.putInt("dialogLayoutResId", AppConfig.dialogLayoutId);
			args.putParcelableArrayList("pendingMessages", messages);

			if (AppConfig.dialogLayoutId == R.layout.in_app_message_dialog_fullscreen) {
				args.putBoolean("shouldDialogBeFullScreen", true);
			}
			dialogFragment.setArguments(args);
			dialogFragment.setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.CustomDialogStyle);
			dialogFragment.show(getSupportFragmentManager(), "");

			inAppMessageFragment = dialogFragment;
		}
	}

	/**
	 * Opens a mail app addressed to the catalog's feedback address for the session country,
	 * falling back to the "de" entry and then to an empty recipient. The parameter is a string
	 * resource id used as a format template; 0 sends an empty body. Does nothing without app state
	 * or catalog.
	 */
	public final void sendFeedbackEmail(int something) {
		if(App.getInstance().getState() == null)
			return;

		app.access.AppConfig instance;
		if((instance = App.getInstance().getState().getCatalog()) == null)
			return;

		// Try the country first, then "de"
		String to = (String)instance.getFeedbackEmails().get(SessionState.getInstance().getCountry());
		if(to == null)
			to = (String)instance.getFeedbackEmails().get("de");
		if(to == null || to.length() == 0)
			to = "";

		String text;
		if(something != 0) {
			// The user name is appended only once the app is initialized, e.g. "<agent> / <name>".
			final String user = SessionState.getInstance().getUserAgent()
					+ (AppConfig.isInitialized
						? " / " + SessionState.getInstance().getUserName()
						: "");
			final String body = getResources().getText(something).toString();
			// The template receives six arguments in order: version, OS release, device, user, app
			// name and an empty string.
			text = String.format(body,
					App.getInstance().getVersionInfo(),
					Build.VERSION.RELEASE,
					AppConfig.getDeviceDescription(),
					user,
					getString(R.string.app_name),
					"");
		} else {
			text = "";
		}

		// Send mail
		Intent i = new Intent(Intent.ACTION_SENDTO);
		// A mailto: URI with ACTION_SENDTO limits the chooser to email clients.
		i.setData(Uri.parse("mailto:"));  // Only email apps handle this
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.feedbackMailSubject));
		i.putExtra(Intent.EXTRA_TEXT, text);

		// With no mail app installed the request is silently dropped.
		try {
			startActivity(i);
		} catch(ActivityNotFoundException e) {
			// No email app installed
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));

		// Setup the update-issue popup
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setItems(
				R.array.updateIssuePopupOptions, new NetworkRetryClickListener(this));
		alertDialogBuilder.setTitle(R.string.updateIssuePopupMessage);
		alertDialogBuilder.create();

		// Create the progress-dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getText(R.string.app_loading));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);

		// The watcher must exist before onStart, which registers it, and onStop, which writes to
		// it.
		sessionTracker = new StorageManager.UnmountedWatcher(this);
		// The launch intent is handled on every create, and onNewIntent handles later intents.
		PushConfirmManager.getInstance().handleIntent(getIntent());
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] granted) {
		// Wait for any holder of the permission lock
		synchronized (PermissionRegistry.getLock()) {
		}

		super.onRequestPermissionsResult(requestCode, permissions, granted);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.notifyComponentStop(this);
		// The stack is popped only when this activity is on top; the app's current activity then
		// falls back to the new top or null.
		if (activityStack.size() > 0 && activityStack.peek() == this) {
			activityStack.pop();
			App.getInstance().setActivity(activityStack.isEmpty()
					? null
					: activityStack.peek());
		}

		sessionTracker.listening = false;
	}

	/**
	 * Create a {@link PdfReader.IntentBuilder intent-builder} for accessing the pdf of the
	 * provided {@link Issue issue}. This builder already sets the pdf file source,
	 * start page, paywall information, title and the issue's tracking extras.
	 * Once the builder is complete, {@link PdfReader.IntentBuilder#getIntent()}
	 * returns the intent to launch.
	 * 
	 * @param issue
	 *    Issue of the pdf.
	 *
	 * @param pageNr
	 *    The page-number at which the pdf should be opened.
	 *    If this is -1 and the app is configured accordingly, the page at which the
	 *    pdf was last read is used. Other negative values set no start page.
	 * 
	 * @param paywallEnabled
	 *    Whether the paywall should be enabled; in that case no builder is created
	 *    if the issue's print abo has no paywall period.
	 * 
	 * @return The corresponding intent-builder, or {@code null} if the pdf's raw
	 *         file could not be found.
	 */
	public final PdfReader.IntentBuilder createPdfIssueIntent(final Issue issue, int pageNr, boolean paywallEnabled) {
		final ProductGroup pg = issue.getPublication();
		new HtmlTemplateUpdater(pg.getRootGroup()).start(); // Start the long operation as early as possible
		PdfReader.IntentBuilder result = null;
		// With the paywall on, a print abo whose paywall period is 0 yields no builder.
		if (!paywallEnabled || pg.getPrintAbo().getPagesReview() != 0)
		{
			ZipDownload dloadBase;
			final App instance = App.getInstance();
			if (paywallEnabled) {
				dloadBase = App.buildDownloadRequest(issue);
			} else {
				dloadBase = instance.createDownloadTask(issue);
			}
			boolean dloadSecure = App.getInstance().isSecureDownload();
			PdfReader.IntentBuilder ib = null;
			boolean json = false;
			// Offline page-by-page issues with page maps enabled open from PagesMap.json even when
			// a full pdf is present.
			if(!paywallEnabled
					&& issue.isPageByPage()
					&& issue.getPublication().getPrintAbo().isPageByPageDownload()
					&& AppConfig.isOffline) { // Use the page map if there is one
				for (File f : dloadBase.listEntries()) {
					if (f.getName().equals("PagesMap.json")) {
						json = true;
						break;
					}
				}
			}

			if (!json) {
				// Look for the pdf file or a page map
				final String pdfName = Integer.toString(issue.getId()) + ".pdf";
				for (final File f : dloadBase.listEntries()) {
					final String fn = f.getName();
					if (fn.equals(pdfName)) {
						ib = PdfReader.newIntentBuilder(this, f);
						break;
					}
					if (fn.equals("PagesMap.json")) {
						json = true;
						break;
					}
				}
			}

			if (json) {
				// Page-map mode opens the download directory instead of a single file and passes
				// the URL templates for fetching pages.
				ib = PdfReader.newIntentBuilder(this, dloadBase.getDirectory());
				ib.getIntent().putExtra("ppdUrlTemplate", issue.getZipFileName());
				if (issue.isAkamai()) {
					ib.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getRemoteZipUrl());
				}
				ib.getIntent().putExtra("ppdSecureDownload", dloadSecure);
			}

			if (ib != null) {
				ib.setPortrait50Zoom(pg.getPrintAbo().isPdfPortrait50Zoom());
				ib.setLandscape50Zoom(pg.getPrintAbo().isPdfLandscape50Zoom());
				ib.setHasMedia(issue.hasMediaFile());
				ib.setSendPageByEmail(pg.getPrintAbo().isSendPageViaEmail());

				// Set an prefix for all file-names used by the various background-worker instances
				{
					int cacheVersion = EntryCache.VERSION;
					// Ids and the release time are written in base 36 to keep the prefix short,
					// e.g. group 100 and issue 1234 give ".2s_ya_<time>_".
					final String fname = String.format(".%1$s_%2$s_%3$s_%4$s",
							Integer.toString(issue.getGroupId(), Character.MAX_RADIX),
							Integer.toString(issue.getId(), Character.MAX_RADIX),
							Long.toString(issue.getReleaseDate().getTime(), Character.MAX_RADIX),
							"");  // No suffix
					ib.setBookmarksPrefix(fname);
				}

				// This is the start-page
				if (pageNr == -1)
				{
					if (AppConfig.isTrial)
					{
						// Start at the last read page
						PdfReader.getInstance();
						pageNr = PdfReader.getLastReadPage(issue.getId());
						if (pageNr >= 0) {
							ib.setStartLogicalPageIdx(pageNr);
						}
					}
				} else if (pageNr >= 0) { // Because the start-page is zero-based
					ib.setStartLogicalPageIdx(pageNr);
				}

				if (paywallEnabled) {
					// Set the account's paywall-period
					final int days = pg.getPrintAbo().getPagesReview();
					// A positive period sets a day count; 0 cannot reach here, so this branch only
					// handles negative periods.
					if (days > 0) {
						ib.setPreviewMaxPages(days);
					} else {
						ib.clearPreviewMaxPages();
					}
				}

				// Set headline text
				ib.setTitle(pg.getName() + " " + AppConfig.dotDateFormat.format(issue.getReleaseDate()));

				{
					ib.getIntent().putExtra("PDF_GROUP_ID", issue.getGroupId());
					ib.getIntent().putExtra("PDF_RELEASE_DATE", issue.getReleaseDate().getTime());
					ib.getIntent().putExtra("PDF_ISSUE_ID", issue.getId());
				}

				if (pg.getAvTemplateZipUrl() != null) {
					ib.getIntent().putExtra("pdfAVCustomTemplatePath",
							PdfReader.getTemplateDir(pg.getEffectiveId()).getAbsolutePath());
				}
				result = ib;
			}
		}
		return result;
	}

	static P4PFragment getFragment(P4PActivity act) {
		return act.fragment;
	}
	static void setFragment(P4PActivity act) {
		act.fragment = null;
	}

	@Override
	public void onInitFinished() {
		if (progressDialog == null)
			return;

		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public void onInitStarted() {
		if (progressDialog == null)
			return;

		progressDialog.setMessage(getText(R.string.app_loading));
		progressDialog.show();
	}

	/**
	 * Finishes the activity and exits the process once it is destroyed.
	 */
	public final void exitApplication() {
		exitOnDestroy = true;
		finish();
	}

	/** Hides the on-screen keyboard. */
	public void hideKeyboard(View contextView) {
		IBinder v = contextView.getApplicationWindowToken();
		inputMethodManager.hideSoftInputFromWindow(v, 0);
	}

	/** Shows the "no network connectivity" dialog. */
	protected final void showNoNetworkDialog() {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(getText(R.string.errorLoadingAppNoNetwork).toString());
			alertDialogBuilder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int id) {
					exitApplication();
				}
			});
			alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					exitApplication();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} catch (Throwable e) {
		}
	}

	public void onAppStateChanged(AppState appState) {
		// Hook for subclasses
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PaymentProvider.getInstance();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// remove() reports whether this activity was in the stack at all, not whether it was the
		// top, so the current activity is reset whenever it was present.
		boolean wasTop = activityStack.remove(this);
		if (wasTop) {
			App.getInstance().setActivity(!activityStack.isEmpty() ? activityStack.peek() : null);
		}

		if (exitOnDestroy) {
			// Ends the whole process, not just this activity.
			System.exit(0);
		}
	}

	@Override
	protected final void onNewIntent(Intent intent) { // get new intent when running if there is a new external one
		super.onNewIntent(intent);
		PushConfirmManager.getInstance().handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		int debugLevel = UiConstants.DBG;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Each resume moves this activity to the top; onStop pops it, keeping the top equal to the
		// last visible activity.
		activityStack.remove(this);
		activityStack.push(this);
		App.getInstance().setActivity(this);
		int debugLevel = UiConstants.DBG;
	}

	@Override
	public final boolean onSearchRequested() {
		// Disables the default search
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		GlobalAppMonitor.notifyComponentStart(this);
		sessionTracker.register();
	}

	/**
	 * Shows a alert-dialog with the specified title, message and button-text.
	 * 
	 * @param title
	 *            Text to be used for the title, 0 for none
	 * @param message
	 *            Text to be used for the message, 0 for none
	 * @param button
	 *            Text to be used for the positive button, 0 for "OK"
	 * @param clickListener
	 *            Click listener for the positive button
	 * 
	 * @return The corresponding alert-dialog.
	 */
	public final AlertDialog showAlertDialog(int title,
			int message,
			int button,
			DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// Resource ids of 0 leave the title or message unset.
		if (title != 0)
			alertDialogBuilder.setTitle(title);

		if (message != 0)
			alertDialogBuilder.setMessage(message);

		if (button == 0)
			alertDialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
		else
			alertDialogBuilder.setPositiveButton(button, clickListener);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

		return alertDialog;
	}

	protected final boolean isActivityResumed()
	{ return resumed; }

	/** Attempts to start another download. */
	protected final void resetIssueData() {
		try {
			App.getInstance().getIssueStore().clearCache();
			App.getInstance().getIssueStore().ensureLoaded();
			App.getInstance().createDownloadTask(null);
		} catch(Throwable e) {
			Log.e("P4PActivity", "Error in default onIssueUpdatePopupOptUpdate", e);
		}
	}

	/**
	 * The dialog cannot be cancelled, and the app exits once this activity is destroyed, whether
	 * or not the dialog was shown.
	 */
	protected void showMessageDialog(String message, String url) {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setMessage(message);

			alertDialogBuilder.setPositiveButton(android.R.string.ok, new OpenUrlClickListener(this, url));
			alertDialogBuilder.setCancelable(false);

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} catch (Throwable e) {
		}
		exitOnDestroy = true;
	}
}
