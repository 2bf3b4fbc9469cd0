/*
 * Base reader activity that loads its configuration from the launching intent's extras into fields
 * in onCreate and exposes them through getters. putExtrasToIntent writes the same keys back, and
 * both startActivity overrides call it, so every activity started from here receives the current
 * configuration. It also owns one indeterminate progress dialog, created in onCreate, shown by
 * showProgress or showShareProgress and dismissed by dismissProgress or onDestroy. Resume state, a
 * lazily built preview purchase dialog and a lazily resolved template location round out the
 * shared state.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.GlobalAppMonitor;

import de.torremex.diezeit.epaper.android.R;

import java.io.File;
import java.util.Date;

public class PdfReaderBaseActivity extends P4PPdfReaderBaseActivityBase {

	/**
	 * Both come from PDF_FILE_PATH; fileDir is the path itself when it is a directory, else its
	 * parent.
	 */
	private File file;
	private File fileDir;
	private String filePath;
	private String ppdUrlTemplate = null;
	private String ppdAkamaiUrlTemplate = null;
	private boolean ppdSecureDownload = false;
	/**
	 * Initial values double as defaults: readIntent passes them as the fallback for absent extras.
	 */
	private int startRawPage = 0;
	/**
	 * -1 means no preview limit, making hasPreviewMaxPages false.
	 */
	private int previewMaxPages = -1;
	private String title;
	private String bookmarksPrefix;
	private File templateFile;
	private String customTemplatePath;
	private boolean landscape50zoom = false;
	private boolean portrait50zoom = true;
	private boolean hasMedia = false;
	private boolean sendPageByEmail = true;
	private boolean serverTextSearchEnabled = true;
	private boolean localTextSearchEnabled = true;
	private boolean portraitFitWidthOnly = false;
	private AlertDialog previewDialog = null;
	private int groupId = -1;
	private int issueId = -1;
	private int companyId = -1;
	/**
	 * Stays null unless PDF_RELEASE_DATE was supplied.
	 */
	private Date releaseDate = null;

	/**
	 * True between onResume and onPause; read by isReaderActive.
	 */
	private boolean resumed = false;

	private InputMethodManager inputMethodManager;

	/**
	 * Copied from the launching intent and forwarded unchanged to started intents; any of them may
	 * be null.
	 */
	protected int[] visiblePhysicalPagesIdx;
	protected int[] visibleLogicalPagesIdx;
	protected int[] visibleLogicalPagesNo;

	private ProgressDialog progressDialog;

	/**
	 * Default buy action only closes the reader; subclasses may override it.
	 */
	protected void onBuyClicked() {
		closeActivity();
	}

	/**
	 * Must run before the getters are used; onCreate calls it before building the progress dialog.
	 */
	protected void readIntent() {
		Intent intent = getIntent();

		filePath = intent.getStringExtra("PDF_FILE_PATH");
		// PDF_FILE_PATH is required: new File(null) throws NullPointerException.
		file = new File(filePath);
		fileDir = file.isDirectory() ? file : file.getParentFile();
		ppdUrlTemplate = intent.getStringExtra("ppdUrlTemplate");
		ppdAkamaiUrlTemplate = intent.getStringExtra("ppdAkamaiUrlTemplate");
		ppdSecureDownload = intent.getBooleanExtra("ppdSecureDownload", false);
		title = intent.getStringExtra("PDF_TITLE");
		if (title	==	null)	title	=	"";
		bookmarksPrefix = intent.getStringExtra("PDF_BOOKMARKS_PREFFIX");
		startRawPage = intent.getIntExtra("PDF_START_RAW_PAGE_IDX", startRawPage );
		previewMaxPages = intent.getIntExtra("PDF_PREVIEW_MAX_PAGES", previewMaxPages);
		landscape50zoom = intent.getBooleanExtra("pdfLandscape50zoom", landscape50zoom);
		portrait50zoom = intent.getBooleanExtra("pdfPortrait50zoom", portrait50zoom);
		hasMedia = intent.getBooleanExtra("PDF_HAS_MEDIA", hasMedia);
		sendPageByEmail = intent.getBooleanExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);
		serverTextSearchEnabled = intent.getBooleanExtra("SERVER_TEXT_SEARCH_ENABLED", serverTextSearchEnabled);
		localTextSearchEnabled = intent.getBooleanExtra("LOCAL_TEXT_SEARCH_ENABLED", localTextSearchEnabled);
		// An explicit extra overrides the boolean resource default, even when the extra is false.
		portraitFitWidthOnly = (intent.hasExtra("PORTRAIT_FIT_WIDTH_ONLY")) ? 
				intent.getBooleanExtra("PORTRAIT_FIT_WIDTH_ONLY", false) : 
				getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
		groupId = intent.getIntExtra("PDF_GROUP_ID", groupId);
		issueId = intent.getIntExtra("PDF_ISSUE_ID", issueId);
		companyId = intent.getIntExtra("COMPANY_ID", companyId);
		// Long.MIN_VALUE marks an absent date, so releaseDate stays null.
		long t	=	intent.getLongExtra("PDF_RELEASE_DATE", Long.MIN_VALUE	); 
		if	(t	!=	Long.MIN_VALUE)	releaseDate	=	new	Date(t);
		customTemplatePath = intent.getStringExtra("pdfAVCustomTemplatePath");
		visiblePhysicalPagesIdx	=	intent.getIntArrayExtra("PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX");
		visibleLogicalPagesIdx	=	intent.getIntArrayExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX");
	    visibleLogicalPagesNo	=	intent.getIntArrayExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_NO");
	}

	/**
	 * Does nothing before onCreate or while the dialog is already showing; a resource id of 0
	 * clears the message.
	 */
	public final void showProgress(int messageResource) {
		if (progressDialog	==	null)	return;
		if (!progressDialog.isShowing()) {
			if (messageResource == 0)
				progressDialog.setMessage(null);
			else
				progressDialog.setMessage(getText(messageResource));
			// Clears any cancel listener left by showShareProgress so cancelling a plain progress
			// dialog does not reach a share task.
			progressDialog.setOnCancelListener(null);
			progressDialog.show();
		}
	}

	public final void showShareProgress(final PdfThumbsAdapter.ShareTask task) {
		if (progressDialog  ==	null)	return;
		if (!progressDialog.isShowing()) {
			// The share task is the cancel listener, so cancelling the dialog reaches the task.
			progressDialog.setOnCancelListener(task);
			progressDialog.setMessage(getText(R.string.pdf_generating_page_to_share));
			progressDialog.show();
		}
	}

	/**
	 * Uses the same keys readIntent reads, so a started activity of this type restores identical
	 * settings.
	 */
	protected void putExtrasToIntent(Intent intent) {
		intent.putExtra("PDF_FILE_PATH", filePath);
		intent.putExtra("PDF_TITLE", title);
		intent.putExtra("ppdUrlTemplate", ppdUrlTemplate);
		intent.putExtra("ppdSecureDownload", ppdSecureDownload);
		// Written only when set, so the receiver keeps its null default instead of an explicit
		// null.
		if	(ppdAkamaiUrlTemplate	!=	null)
			intent.putExtra("ppdAkamaiUrlTemplate", ppdAkamaiUrlTemplate);
		intent.putExtra("PDF_BOOKMARKS_PREFFIX", bookmarksPrefix);
		intent.putExtra("PDF_START_RAW_PAGE_IDX", startRawPage);
		intent.putExtra("PDF_PREVIEW_MAX_PAGES", previewMaxPages);
		intent.putExtra("pdfLandscape50zoom", landscape50zoom);
		intent.putExtra("pdfPortrait50zoom", portrait50zoom);
		intent.putExtra("PDF_HAS_MEDIA", hasMedia);
		intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);
		intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", serverTextSearchEnabled);
		intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", localTextSearchEnabled);
		intent.putExtra("PORTRAIT_FIT_WIDTH_ONLY", portraitFitWidthOnly);
		intent.putExtra("PDF_GROUP_ID", groupId);
		intent.putExtra("PDF_ISSUE_ID", issueId);
		intent.putExtra("COMPANY_ID", companyId);
		// Omitted when absent, so the receiver's Long.MIN_VALUE check leaves its date null.
		if	(releaseDate	!=	null)
			intent.putExtra("PDF_RELEASE_DATE",	releaseDate.getTime());	
		intent.putExtra("pdfAVCustomTemplatePath", customTemplatePath);
		intent.putExtra("PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX", visiblePhysicalPagesIdx);
		intent.putExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX", visibleLogicalPagesIdx);
	    intent.putExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_NO", visibleLogicalPagesNo);
	}

	protected void closeActivity(){
		finish();
	}

	public final String getPpdAkamaiUrlTemplate() {
		return ppdAkamaiUrlTemplate;
	}

	@Override
	public final	void	onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults)
	{
		// Empty block: waits until any current holder of the permission lock releases it before
		// forwarding the results.
		synchronized(sync.PermissionLock.getLock()){
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Resolved once and cached: the custom path if it exists, otherwise the default template
	 * directory.
	 */
	public final File getTemplateFile() {
		if (templateFile == null) {
			templateFile = null;
			if (customTemplatePath != null) {
				templateFile = new File(customTemplatePath);
				if (!templateFile.exists())
					templateFile = null;
			}

			if (templateFile == null)
				templateFile = PdfReader.getDefaultTemplateDir();
		}

		return templateFile;
	}

	public final File getFileDir() {
		return fileDir;
	}

	public final File getFile() {
		return file;
	}

	public final String getFilePath() {
		return filePath;
	}

	public final int[]	getLogicalPagesNo()	{
		return	visibleLogicalPagesNo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntent();
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// Needed by showKeyboard and hideKeyboard, which therefore work only after onCreate.
		inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissed here so a dialog still showing does not outlive the activity window.
		if ((progressDialog != null)	&&	progressDialog.isShowing())
			progressDialog.dismiss();
	}

	public final boolean isLocalTextSearchEnabled() {
		return localTextSearchEnabled;
	}

	public final boolean hasPpdUrl() {
		// Either template counts as a page-download URL.
		return ppdUrlTemplate != null || ppdAkamaiUrlTemplate != null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.resumed = false;
		if	(com.obnomex.uilib.UiLibSettings.flags	==	0){
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.resumed = true;
		if	(com.obnomex.uilib.UiLibSettings.flags	==	0){
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop notifications are sent in pairs, matching onStart and onStop.
		GlobalAppMonitor.notifyComponentStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.notifyComponentStop(this);
	}

	public final boolean hasPreviewMaxPages() {
		// 0 also counts as a limit; only negative values mean none.
		return previewMaxPages >= 0;
	}

	public final int getGroupId() {
		return groupId;
	}

	public final boolean hasMedia() {
		return hasMedia;
	}

	public final int getIssueId() {
		return issueId;
	}

	public final boolean isLandscape50zoom() {
		return landscape50zoom;
	}

	public final boolean isReaderActive() {
		return resumed;
	}

	public final boolean isSecureDownload() {
		return ppdSecureDownload;
	}

	public final boolean isServerTextSearchEnabled() {
		return serverTextSearchEnabled;
	}

	public void showKeyboard(View view) {
		inputMethodManager.showSoftInput(view, 0);
	}

	@Override
	public final void startActivity(Intent intent) {
		// Configuration extras are added to every started intent, replacing any values the caller
		// set under the same keys.
		putExtrasToIntent(intent);
		super.startActivity(intent);
	}

	@Override
	public final void startActivityForResult(Intent intent, int requestCode) {
		putExtrasToIntent(intent);
		super.startActivityForResult(intent, requestCode);
	}

	public final boolean isPortrait50zoom() {
		return portrait50zoom;
	}

	public final boolean isPortraitFitWidthOnly() {
		return portraitFitWidthOnly;
	}

	public final Date getReleaseDate() {
		return releaseDate;
	}

	public void hideKeyboard(View view) {
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	public final boolean isSendPageByEmail() {
		return sendPageByEmail;
	}

	public final int getCurrentPageNumber() {
		// First visible logical page number, or 0 when none are known.
		return visibleLogicalPagesNo == null || visibleLogicalPagesNo.length == 0 ? 0 : visibleLogicalPagesNo[0];
	}

	public final int[]	getVisiblePhysicalPagesIdx(){
		return visiblePhysicalPagesIdx;
	}

	public final String getBookmarksPrefix() {
		return bookmarksPrefix;
	}

	public final String getPdfTitle() {
		return title;
	}

	public final String getPpdUrlTemplate() {
		return ppdUrlTemplate;
	}

	public final AlertDialog getPreviewDialog() {
		// Built once and reused; the negative button has no action beyond the dialog closing
		// itself, while the positive one calls onBuyClicked.
		if (previewDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pdfPreviewModePopupTitle);
			builder.setMessage(R.string.pdfPreviewModePopupMsg);
			builder.setNegativeButton(R.string.pdfPreviewModeNoThanksOpt, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setPositiveButton(R.string.pdfPreviewModeBuyOpt, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBuyClicked();
				}
			});

			previewDialog = builder.create();
			// Touching outside does not close it, so the user must pick one of the two buttons.
			previewDialog.setCanceledOnTouchOutside(false);
		}
		return previewDialog;
	}

	public final	void	dismissProgress()	{
		// Does nothing when the dialog is absent or already hidden.
		if	((progressDialog !=	null)	&&	progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
