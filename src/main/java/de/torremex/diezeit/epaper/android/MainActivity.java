/*
 * Home screen that shows the current issue and one fallback issue as cover cards, with buy,
 * preview, read and demo buttons whose labels and visibility follow purchase access and download
 * state. refreshIssues does the central refresh: it reads the current item from App state, fills
 * the header texts, binds the main card and the buy/preview controller, binds the fallback card if
 * one is found, and then shows or hides buttons by access and screen size. Download sessions
 * report progress back through SessionListener callbacks, which post view changes to the UI
 * thread. onResume registers the issue-cache observer and the "p$d" event listener, onPause and
 * onDestroy remove the observer, and onAppStateChanged triggers the refresh once app state
 * arrives. Click handlers branch on download state 3 (open the PDF or the update popup), state 0
 * (openDocument) or the buy screen.
 */
package de.torremex.diezeit.epaper.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.SessionState;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pushlib.PushService;
import app.push.PushManager;
import com.obnomex.util.FontUtils;

import app.access.Issue;
import app.access.IssueProduct;
import app.access.MergedIssue;
import app.access.MessageManager;
import app.access.ProductGroup;
import app.billing.PaymentProvider;
import app.billing.ProductInfo;
import app.download.DownloadSession;
import app.download.SessionListener;
import app.download.ZipDownload;
import app.issues.IssueInfoCache;

import listeners.EventListener;
import thumbcache.EntryCache;
import images.ImageCache;
import images.ImageLoadListener;
import images.ImageRequest;
import app.articles.RatingPromptManager;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.diezeit.epaper.android.view.CustomInAppMessageDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The activity adds itself as an IssueObserver in onResume and removes itself in onPause, so
 * onIssueUpdated runs while the activity sits between those two calls.
 */
public class MainActivity extends ZeitActivity implements View.OnClickListener, IssueInfoCache.IssueObserver {

	protected TextView headerText;
	protected TextView titleText;
	protected TextView subtitleText;
	protected IssueCardView mainIssueCover;
	protected IssueCardView magazineIssueCover;
	protected View buyButtonsLayout;
	protected View previewBtnLayout;
	/**
	 * This is the same view that BuyPreviewController.buyButton holds, since both look up
	 * homeBuyBtn.
	 */
	protected View buyBtn;
	protected View showDetailsBtn;
	/**
	 * Created in initViews and rebound on every refreshIssues together with mainIssueCover.
	 */
	protected BuyPreviewController buyPreviewController;
	private View showDemoBtn;

	public MainActivity() {
		new SimpleDateFormat("dd.MM.yyyy");
	}

	/**
	 * One cover card binds a resolved MergedIssue, its cover bitmap and its download session to
	 * the views under a parent layout. issueList holds the issue plus any subgroup issues with the
	 * same release date, and more than one entry makes cover and detail clicks open the archive
	 * details instead of the PDF.
	 */
	final class IssueCardView implements ImageLoadListener, SessionListener {
		/**
		 * Set on each bindIssue; the click handlers read its state, so a card must be bound before
		 * they run.
		 */
		ZipDownload download;
		ArrayList<MergedIssue> issueList = new ArrayList<>();
		MergedIssue issue;
		ImageView coverImage;
		View progressOverlay;
		View updateLabel;
		ProgressBar progressBar;
		TextView progressText;
		ImageRequest bitmapRequest;

		/**
		 * Child views are looked up by id under the given layout, so the same class serves both
		 * the main card and the magazine card.
		 */
		IssueCardView(View parent) {
			this.coverImage = (ImageView) parent
					.findViewById(R.id.coverImageView);
			this.progressOverlay = parent
					.findViewById(R.id.coverProgressOverlay);
			this.progressBar = (ProgressBar) parent
					.findViewById(R.id.coverProgressBar);
			this.progressText = (TextView) parent
					.findViewById(R.id.coverProgressText);
			this.updateLabel = parent.findViewById(R.id.coverUpdateLabel);
		}

		@Override
		public boolean onImageLoaded(ImageRequest request) {
			// Only the request from the latest bindIssue is honoured, so a late callback for an
			// earlier cover returns false and leaves the image alone. A null bitmap keeps the
			// current image but still counts as handled.
			if (bitmapRequest == request) {
				Bitmap bmp = bitmapRequest.getBitmap();
				if (bmp != null) {
					coverImage.setImageBitmap(bmp);
					coverImage.postInvalidate();
				}
				return true;
			}
			return false;
		}

		@Override
		public void onSessionProgress(DownloadSession session, int p) {
			// The view update goes through runOnUiThread, which runs it at once when the callback
			// is already on the UI thread and posts it otherwise.
			ProgressUpdateRunnable runnable = new ProgressUpdateRunnable(this,
					session, p);
			runOnUiThread(runnable);
		}

		@Override
		public void onSessionFinished(DownloadSession session) {
			// Only the overlay is hidden here; updateLabel keeps its visibility until the next
			// bindIssue.
			runOnUiThread(() -> progressOverlay.setVisibility(View.INVISIBLE));
		}

		/**
		 * this.issue is the store-resolved MergedIssue, not the argument, and the later clicks and
		 * updateIssue all read this field. issueList is cleared before it is refilled, so repeated
		 * binds add no duplicates.
		 */
		void bindIssue(Issue issue) {
			this.issue = App.getInstance().getIssueStore().resolve(issue);
			this.coverImage.setContentDescription(ZeitApplication
					.getInstance2().getIssueCache().getDisplayName(this.issue));
			this.issueList.clear();
			this.issueList.add(this.issue);
			// Subgroups are matched on the main issue's release date. A subgroup with no document
			// for that date adds nothing, and a publication without subgroups leaves issueList at
			// size 1.
			if (this.issue.getPublication().getSubgroups() != null
					&& this.issue.getPublication().getSubgroups().size() > 0) {
				for (ProductGroup info : this.issue.getPublication().getSubgroups()) {
					Issue issueElement = info.findDocument(this.issue
							.getReleaseDate());
					if (issueElement != null) {
						MergedIssue sub = App.getInstance().getIssueStore()
								.resolve(issueElement);
						this.issueList.add(sub);
					}
				}
			}
			// The cover is requested by URL and PDF update stamp. The request is kept so that
			// onImageLoaded can tell it apart from older requests.
			bitmapRequest = ImageCache.getInstance().load(this.issue.getCoverUrl(true),
					this.issue.getPdfUpdateStamp(), this);
			// The bitmap may still be loading here and come back null; onImageLoaded fills it in
			// later.
			Bitmap bmp = bitmapRequest.getBitmap();
			coverImage.setImageBitmap(bmp);

			// Every bind makes a new download task and session and adds this card as a listener,
			// so progress from that session drives the overlay.
			this.download = App.getInstance().createDownloadTask(this.issue);
			DownloadSession session = this.download.openSession(true);
			session.addListener(this);
			// States 1 and 2 show the overlay with the current progress. State 3 hides the overlay
			// and shows the update label only for an updated issue, and every other state hides
			// both.
			if (this.download.getState() == 1
					|| this.download.getState() == 2) {
				progressText.setText(FontUtils.formatProgress(session.getProgress(),
						session.getMaxProgress()));
				progressBar.setMax(session.getMaxProgress());
				progressBar.setProgress(session.getProgress());
				progressOverlay.setVisibility(View.VISIBLE);
				updateLabel.setVisibility(View.INVISIBLE);
			} else if (this.download.getState() == 3) {
				this.progressOverlay.setVisibility(View.INVISIBLE);
				if (this.issue.isUpdated()) {
					updateLabel.setVisibility(View.VISIBLE);
				} else {
					updateLabel.setVisibility(View.INVISIBLE);
				}

			} else {
				progressOverlay.setVisibility(View.INVISIBLE);
				updateLabel.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * The "p$d" event, compared case-insensitively, refreshes the issues and the read button and
	 * returns true. Any other id returns false.
	 */
	protected final EventListener eventListener = new EventListener() {

		@Override
		public boolean onEvent(Object sender, String evtId) {
			int eventType = PrintAboSubscription.AboEvent.DEFAULT_EVENT;
			if (evtId.equalsIgnoreCase("p$d")) {
				refreshIssues();
				updateReadButton();
				return true;
			}
			return false;
		}
	};

	/**
	 * On small screens the button shows a drawable, so showDetailsBtn is cast to ImageView;
	 * otherwise it is cast to TextView and gets a string label. An exception inside the try stops
	 * only the label change, and updateDemoButton still runs afterwards.
	 */
	protected final void updateReadButton() {
		try {
			if (ZeitApplication.getInstance2().isCurrentIssuePurchased()) {
				if (!isSmallScreen()) {
					((TextView) showDetailsBtn)
							.setText(R.string.homeReadBtnLabel);
				} else {
					((ImageView) showDetailsBtn).setImageDrawable(getResources().getDrawable(R.drawable.btn_read_sm));
				}
			} else {
				if (!isSmallScreen()) {
					((TextView) showDetailsBtn)
							.setText(R.string.homeReadLadenBtnLabel);
				} else {
					((ImageView) showDetailsBtn).setImageDrawable(getResources().getDrawable(R.drawable.btn_to_download_sm));
				}
			}
		} catch (Exception ex) {

		}
		updateDemoButton();
	}

	/**
	 * Uses the same layout split as updateReadButton, but the choice depends on whether any
	 * purchase exists rather than on the current issue.
	 */
	protected void updateDemoButton() {
		try {
			if (ZeitApplication.getInstance2().hasAnyPurchase()) {
				if (!isSmallScreen()) {
					((TextView) showDemoBtn)
							.setText(R.string.homeDemoIssueLesenLabel);
				} else {
					((ImageView) showDemoBtn).setImageDrawable(getResources().getDrawable(R.drawable.btn_demo_lesen_sm));
				}
			} else {
				if (!isSmallScreen()) {
					((TextView) showDemoBtn)
							.setText(R.string.homeDemoIssueLadenLabel);
				} else {
					((ImageView) showDemoBtn).setImageDrawable(getResources().getDrawable(R.drawable.btn_demo_laden_sm));
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Drives the buy and preview buttons for the current issue. It labels the buy button with the
	 * main product's price, fetching product details when no price is known yet, and it runs a
	 * preview download whose completion opens the PDF. pendingIssue is the issue to open once that
	 * preview download finishes.
	 */
	private final class BuyPreviewController implements SessionListener,
			PaymentProvider.ProductsCallback {
		protected Button buyButton;
		protected View previewButton;
		protected ProgressBar previewProgress;
		private IssueProduct issue;
		private ZipDownload download = null;
		private DownloadSession previewDownload = null;
		private MergedIssue pendingIssue = null;

		public BuyPreviewController(Activity parent) {
			this.buyButton = (Button) parent.findViewById(R.id.homeBuyBtn);
			this.previewButton = parent.findViewById(R.id.homePreviewBtn);
			this.previewProgress = (ProgressBar) parent
					.findViewById(R.id.homePreviewProgressBar);
		}

		@Override
		public void onSessionProgress(DownloadSession session, int p) {
			// bindIssue also adds this controller as a listener to its own session, so sessions
			// whose zip differs from the preview session's are ignored here.
			if (previewDownload == null || session.getZip() != previewDownload.getZip()) {
				return;
			}
			runOnUiThread(() -> {
			// A progress value of 1000 or more is handled as done: the preview button comes back
			// and a pending issue is opened at page 0. Lower values only move the progress bar.
			if (p >= 1000) {
				previewButton.setVisibility(View.VISIBLE);
				previewProgress.setVisibility(View.INVISIBLE);
				if (pendingIssue != null)
				MainActivity.this
						.openPdf(pendingIssue, 0, true);
			} else {
				previewProgress.setMax(session.getMaxProgress());
				previewProgress.setProgress(session.getProgress());
			}
			});
		}

		@Override
		public void onSessionFinished(DownloadSession session) {
			// This callback does not open pendingIssue; only onSessionProgress does that.
			previewButton.setVisibility(View.VISIBLE);
			previewProgress.setVisibility(View.INVISIBLE);
		}

		/**
		 * A missing, empty or "--" label disables the button and shows the generic text. When
		 * priceAvailable is true it also asks PaymentProvider for the main product's details, and
		 * the answer arrives in onProductsLoaded. That callback calls back here with false, so a
		 * product that still has no price does not start another query.
		 */
		private void updateBuyButton(boolean priceAvailable) {
			String priceStr = (issue != null) ? issue.getLabel() : null;
			if (priceStr == null || priceStr.length() <= 0
					|| priceStr.equalsIgnoreCase("--")) {
				if (issue != null && priceAvailable) {
					ArrayList<IssueProduct> issues = new ArrayList<IssueProduct>();
					issues.add(issue);
					Vector<String> products = IssueProduct.toProductIds(issues);
					PaymentProvider api = PaymentProvider.getInstance();
					// SKUs are lowercased before the query, and onProductsLoaded compares them
					// case-insensitively.
					List<String> skus = ZeitApplication.getInstance2()
							.toLowerCaseList(products);
					SessionState.getInstance()
							.getLocaleTag();
					api.queryProductDetails(this, skus);
				}
				buyButton.setText(R.string.buyButton);
				buyButton.setEnabled(false);
			} else {
				buyButton.setText(priceStr);
				buyButton.setEnabled(true);
			}
		}

		@Override
		public void onProductsLoaded(ArrayList<ProductInfo> productInfos) {
			// A null list or no bound product ignores the answer. Matching entries are removed
			// from the list that was passed in, and if several share the SKU the last match's
			// price wins.
			if (productInfos != null && issue != null) {
				// filter main issue products from received products
				for (Iterator<ProductInfo> it = productInfos.iterator(); it
						.hasNext();) {
					ProductInfo info = (ProductInfo) it.next();
					String sku = info.getSku();
					if (sku.equalsIgnoreCase(issue.getProductId())) {
						issue.setLabel(info.getPriceText());
						it.remove();
					}
				}
				updateBuyButton(false);
			}
		}

		/**
		 * With no bound download (no issue, or the issue is already accessible) nothing happens.
		 * State 3 opens the main card's issue at page 0 at once. Any other state swaps the button
		 * for the progress bar and starts a fresh session, and onSessionProgress opens the issue
		 * when progress reaches 1000.
		 */
		public void startPreview() {
			if (download != null) {
				if (download.getState() == 3) {
					MainActivity.this.openPdf(
							MainActivity.this.mainIssueCover.issue, 0, true);
				} else {
					pendingIssue = MainActivity.this.mainIssueCover.issue;
					previewButton.setVisibility(View.INVISIBLE);
					previewProgress.setVisibility(View.VISIBLE);
					previewDownload = download.openSession(true);
					previewDownload.addListener(this);
					previewDownload.start();
				}
			}
		}

		/**
		 * A null or accessible issue clears the download fields and hides all three controls,
		 * which turns startPreview into a no-op. Otherwise it shows the buy button, binds the main
		 * product for pricing and opens a session on the issue's download. It shows the progress
		 * bar for states 1 and 2 and the preview button for any other state.
		 */
		public void bindIssue(Issue issue) {
			if (issue == null
					|| App.getInstance().getPurchaseCache().hasAccess(issue)) {
				download = null;
				previewDownload = null;
				pendingIssue = null;
				previewProgress.setVisibility(View.INVISIBLE);
				previewButton.setVisibility(View.INVISIBLE);
				buyButton.setVisibility(View.INVISIBLE);
			} else {
				buyButton.setVisibility(View.VISIBLE);
				this.issue = issue.findMainProduct();
				updateBuyButton(true);
				App app = App.getInstance();
				download = app.buildDownloadRequest(issue);
				DownloadSession session = download.openSession(true);
				session.addListener(this);
				if ((download.getState() == 1 || download
						.getState() == 2)) {
					previewButton.setVisibility(View.INVISIBLE);
					previewProgress.setMax(session.getMaxProgress());
					previewProgress.setProgress(session.getProgress());
					previewProgress.setVisibility(View.VISIBLE);
				} else {
					previewProgress.setVisibility(View.INVISIBLE);
					previewButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected final void updateIssue(final Object cbData) {
		if (cbData instanceof IssueCardView) {
			IssueCardView coverView = (IssueCardView) cbData;
			App.getInstance().getIssueStore().removeEntry(coverView.issue);
			coverView.download.delete();
			EntryCache.getInstance().deleteGroup(coverView.issue.getId());
			if (App.getInstance().openDocument(coverView.issue)) {
				coverView.bindIssue(coverView.issue);
			}

		}
	}

	/**
	 * Every view field, both cards and the controller are created here. refreshIssues, the click
	 * handlers and updateReadButton all read them, so this has to run first; onCreate calls it
	 * before App.initialize.
	 */
	protected void initViews() {
		setContentView(R.layout.act_main);
		headerText = (TextView) findViewById(R.id.homeHeaderText);
		titleText = (TextView) findViewById(R.id.homeTitleText);
		subtitleText = (TextView) findViewById(R.id.homeSubtitleText);
		mainIssueCover = new IssueCardView(
				findViewById(R.id.homeMainIssueLayout));
		magazineIssueCover = new IssueCardView(
				findViewById(R.id.homeMagazineIssueLayout));
		buyButtonsLayout = findViewById(R.id.homeBuyButtonsLayout);
		buyBtn = findViewById(R.id.homeBuyBtn);
		previewBtnLayout = findViewById(R.id.homePreviewBtnLayout);
		showDetailsBtn = findViewById(R.id.homeShowDetailsBtn);
		buyPreviewController = new BuyPreviewController(this);
		showDemoBtn = findViewById(R.id.homeShowDemoBtn);
	}


	@Override
	protected final void openIssue(final Object cbData) {
		if (cbData instanceof IssueCardView) {
			IssueCardView coverView = (IssueCardView) cbData;
			openPdf(coverView.issue,
					PdfReader.getInstance().getLastReadPage(
							coverView.issue.getId()), false);
		}
	}

	@Override
	protected final void onNavigationOpening() {

	}

	@Override
	protected void onNavigationInitialized() {

	}

	/**
	 * The work is posted to the UI thread, so it can be called from event and app-state callbacks.
	 * The main card and the controller are always bound to the current item. The magazine card is
	 * rebound only when a fallback issue is found; otherwise it keeps its earlier binding. A
	 * throwable stops the rest of the update without propagating.
	 */
	protected void refreshIssues() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					Issue issue = App.getInstance().getState().getItem();
					bindIssueTexts(MainActivity.this, issue);
					mainIssueCover.bindIssue(issue);
					buyPreviewController.bindIssue(issue);
					Issue previousIssue = ZeitApplication.getInstance2()
							.findFallbackIssue(issue);
					if (previousIssue != null) {
						magazineIssueCover.bindIssue(previousIssue);
					}
					// With access, small screens hide the whole buy layout with INVISIBLE, which
					// keeps its space, while larger screens remove the buy and preview views with
					// GONE; the read button is shown. Without access this is reversed, and the
					// read button is INVISIBLE on small screens and GONE on others.
					if (App.getInstance().getPurchaseCache().hasAccess(issue)) {
						if (isSmallScreen()) {
							buyButtonsLayout.setVisibility(View.INVISIBLE);
						} else {
							buyBtn.setVisibility(View.GONE);
							previewBtnLayout.setVisibility(View.GONE);
						}
						showDetailsBtn.setVisibility(View.VISIBLE);
					} else {
						if (isSmallScreen()) {
							buyButtonsLayout.setVisibility(View.VISIBLE);
							showDetailsBtn.setVisibility(View.INVISIBLE);
						} else {
							buyBtn.setVisibility(View.VISIBLE);
							previewBtnLayout.setVisibility(View.VISIBLE);
							showDetailsBtn.setVisibility(View.GONE);
						}
					}
				} catch (Throwable th) {
					// ignore
				}

			}
		});

	}

	@Override
	public void onIssueUpdated(final Issue issue) {
		// Only an update to the main card's issue, matched by id, refreshes the texts; the cover
		// and buttons are not rebound here.
		if (issue != null && mainIssueCover.issue != null
				&& issue.getId() == mainIssueCover.issue.getId()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					bindIssueTexts(MainActivity.this, issue);
				}
			});
		}
	}

	/**
	 * Each text view is set to GONE when its text is empty, so it takes no layout space. A null
	 * issue clears and hides all three.
	 */
	static void bindIssueTexts(MainActivity activity, Issue issue) {
		if (issue != null) {
			activity.headerText
					.setText(ZeitApplication.getInstance2().getIssueCache()
							.getDisplayTitle(issue));
			activity.titleText
					.setText(ZeitApplication.getInstance2().getIssueCache()
							.getTitle(issue));
			activity.subtitleText
					.setText(ZeitApplication.getInstance2().getIssueCache()
							.getTeaser(issue));
			if (activity.headerText.getText().length() > 0) {
				activity.headerText.setVisibility(View.VISIBLE);
			} else {
				activity.headerText.setVisibility(View.GONE);
			}
			if (activity.titleText.getText().length() > 0) {
				activity.titleText.setVisibility(View.VISIBLE);
			} else {
				activity.titleText.setVisibility(View.GONE);
			}
			if (activity.subtitleText.getText().length() > 0) {
				activity.subtitleText.setVisibility(View.VISIBLE);
			} else {
				activity.subtitleText.setVisibility(View.GONE);
			}
		} else {
			activity.headerText.setText(null);
			activity.titleText.setText(null);
			activity.subtitleText.setText(null);
			activity.headerText.setVisibility(View.GONE);
			activity.titleText.setVisibility(View.GONE);
			activity.subtitleText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Only buyBtn is handled. With access, state 3 opens the PDF at the last read page, or the
		// update popup if the issue is updated; state 0 opens the document and rebinds the card
		// when openDocument returns true; other states do nothing. Without access the buy screen
		// opens for the parent issue, or for the card's own issue when no parent is found.
		if (v == buyBtn) {
			IssueCardView p = mainIssueCover;
			if (App.getInstance().getPurchaseCache().hasAccess(p.issue)) {
				switch (p.download.getState()) {
					case 3: {
						if (p.issue.isUpdated()) {
							showUpdatePopup(p.issue);
						} else {
							int lastReadPage = PdfReader.getInstance()
									.getLastReadPage(p.issue.getId());
							openPdf(p.issue, lastReadPage, false);
						}
						break;
					}
					case 0: {
						if (App.getInstance().openDocument(p.issue)) {
							p.bindIssue(p.issue);
						}
						break;
					}
					default:
						break;
				}
			} else {
				Issue parent = App.getInstance().getState()
						.getAppSettings()
						.getDocument(p.issue.getParentOrId());
				Issue buyIssue = (parent != null) ? parent : p.issue;
				openBuyScreen(buyIssue, true, false);
			}
		}
	}

	public void coverClicked(View v) {
		// A cover tap goes through the same access and state checks as the buy button.
		onClick(buyBtn);
	}

	public void layoutShowBuy(View v) {
		openBuyScreen(mainIssueCover.issue, true, false);
	}

	@Override
	protected final void onBuyAfterPreview(Issue i) {
		if (i != null) {
			// The key page is shown only when this issue is its publication's latest document,
			// compared by id.
			long lead = i.getPublication().getLatestDocument().getId();
			boolean showKeyPage = (lead == i.getId());
			openBuyScreen(i, showKeyPage, true);
		}
	}

	public void layoutShowPreview(View v) {
		buyPreviewController.startPreview();
	}

	public void layoutHideArchiv(View v) {
	}

	public void layoutShowArchiv(View v) {
		openArchive(true);
		try {
			// An analytics failure is caught, so it cannot affect the navigation that has already
			// started.
			AnalyticsTracker.logClick(AnalyticsTracker.getBaseUrl(this.mainIssueCover.issue), "app-start", null, null, null, "weitere_ausgaben");
		} catch (Exception ex) { }
	}

	/**
	 * Resolves the parent of the magazine card's issue and falls back to the card's own issue. If
	 * the card is unbound, the lookup throws, sub stays null, the fallback is also null, and the
	 * method returns early.
	 */
	public void layoutCoverMagazineClick(View v) {
		Issue sub = null;
		try {
			sub = App
					.getInstance()
					.getState()
					.getAppSettings()
					.getDocument(this.magazineIssueCover.issue.getParentOrId());
		} catch (Exception ex) {

		}
		if (sub == null) {
			sub = this.magazineIssueCover.issue;
		}
		if (sub == null) {
			return;
		}
		if (App.getInstance().getPurchaseCache().hasAccess(sub)) {
			openArchiveDetails(sub);
		} else {
			openBuyScreen(sub, true, false);
		}
	}

	/**
	 * The parent lookup reads mainIssueCover.issue directly, so the main card must be bound. With
	 * access, a card with subgroup issues opens the archive details. Otherwise, state 3 opens the
	 * parent-or-self issue at its last read page, or the update popup for an updated card issue,
	 * and state 0 opens that issue's document and refreshes.
	 */
	public void layoutCoverClick(View v) {
		Issue parent = App
				.getInstance()
				.getState()
				.getAppSettings()
				.getDocument(this.mainIssueCover.issue.getParentOrId());
		Issue sub = (parent != null) ? parent : this.mainIssueCover.issue;
		if (App.getInstance().getPurchaseCache().hasAccess(sub)) {
			if (this.mainIssueCover.issueList.size() > 1) {
				openArchiveDetails(sub);
			} else {
				if (this.mainIssueCover.download.getState() == 3) {
					if (this.mainIssueCover.issue.isUpdated()) {
						showUpdatePopup(this.mainIssueCover.issue);
					} else {
						int lastReadPage = PdfReader.getInstance()
								.getLastReadPage(sub.getId());
						openPdf(sub, lastReadPage, false);
					}
				} else if (this.mainIssueCover.download.getState() == 0) {
					App.getInstance().openDocument(sub);
					refreshIssues();
				}
			}
		} else {
			this.openBuyScreen(sub, true, false);
		}
	}

	public void layoutCloseSub(View v) {
	}

	public void layoutShowDetails(View v) {
		// The branch depends on download state, not on access. State 3 opens the archive details
		// when subgroups exist, and otherwise the update popup or the PDF. State 0 opens the
		// document and refreshes, then also opens the archive details if subgroups exist.
		boolean showArchive = mainIssueCover.issueList.size() > 1;
		if (this.mainIssueCover.download.getState() == 3) {
			if (showArchive) {
				openArchiveDetails(mainIssueCover.issue);
			} else if (this.mainIssueCover.issue.isUpdated()) {
				showUpdatePopup(this.mainIssueCover.issue);
			} else {
				int lastReadPage = PdfReader.getInstance().getLastReadPage(
						this.mainIssueCover.issue.getId());
				openPdf(this.mainIssueCover.issue, lastReadPage, false);
			}
		} else if (this.mainIssueCover.download.getState() == 0) {
			App.getInstance().openDocument(this.mainIssueCover.issue);
			refreshIssues();
			if (showArchive) {
				openArchiveDetails(mainIssueCover.issue);
			}
		}
		try {
			AnalyticsTracker.logClick(AnalyticsTracker.getBaseUrl(this.mainIssueCover.issue), "app-start", null, null, null, "ausgabe_laden");
		} catch (Exception ex) { }
	}

	@Override
	public void layoutShowNewHelloMessages (View v) {
		try {
			super.layoutShowNewHelloMessages(v);
			AppState appState = App.getInstance().getState();
			if (appState != null && appState.isValid()) {
				MessageManager msgMan = appState.getCatalog().getHelloMessage();
				if (msgMan == null) {
					return;
				}
				if (!msgMan.isTutorialShown()) {
					return;
				}
				String helloMessageString = MessageManager.getTutorialUrl();
				if (helloMessageString == null) {
					return;
				}

				CustomInAppMessageDialogFragment dialog = new CustomInAppMessageDialogFragment();
				Bundle args = new Bundle();
				args.putInt("dialogLayoutResId", R.layout.hello_message_dialog_fullscreen);
				args.putString("helloMessageString", helloMessageString);
				args.putBoolean("shouldDialogBeFullScreen", true);
				dialog.setArguments(args);
				dialog.setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.CustomDialogStyle);
				boolean debug = AppConfig.debug;

				dialog.show(getSupportFragmentManager(), "");
				msgMan.clearTutorialShown();
			}
		} catch (Exception ex) { }
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		App.getInstance().initialize();
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		// A zero minimum fetch interval makes each activity creation fetch and activate remote
		// config anew. fetchAndActivate runs asynchronously and is not awaited.
		remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
				.setMinimumFetchIntervalInSeconds(0)
				.build());
		remoteConfig.fetchAndActivate();
	}

	@Override
	protected final void onStart() {
		super.onStart();
	}

	@Override
	protected final void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The observer is removed here as well as in onPause.
		ZeitApplication.getInstance2().getIssueCache()
				.removeObserver(MainActivity.this);
		try {
			int flag = PushService.FLAG_NONE;
		} catch (Throwable th) {

		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (App.getInstance().refreshState(false)) {
			onInitStarted();
		}

		ZeitApplication.getInstance2().getIssueCache().addObserver(this);
		int eventType = PrintAboSubscription.AboEvent.DEFAULT_EVENT;
		Events.register("p$d", this.eventListener);
		updateReadButton();
	}

	@Override
	protected void onPause() {
		ZeitApplication.getInstance2().getIssueCache()
				.removeObserver(MainActivity.this);
		super.onPause();
	}

	@Override
	public final void onAppStateChanged(AppState state) {
		onInitFinished();
		EntryCache.getInstance()
				.reload();
		int flag = PushService.FLAG_NONE;
		try {
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
				if (task.isSuccessful() && PushManager.getInstance() != null) {
					PushManager.getInstance().registerToken(task.getResult());
				}
			});
		} catch (Throwable th) {
			Log.e("PushService", "startServiceFailed!", th);
		}
		ArrayList<Issue> issues = null;
		try {
			issues = new ArrayList<Issue>(App.getInstance().getState()
					.getItems());
		} catch (Throwable ex) {

		}
		if (issues != null) {
			this.refreshIssues();
		}
		updateReadButton();
		try {
			AnalyticsTracker.logPageCall(AnalyticsTracker.buildReaderUrl(App.getInstance().getState().getItem(), "startseite"), AnalyticsTracker.getCustomerId(), AnalyticsTracker.getEverId());
		} catch (Exception ex) { }
		try {
			RatingPromptManager.INSTANCE.setShowThresholdTime(state.getCatalog().getParameter("ratePopupTimer"));
			RatingPromptManager.INSTANCE.setSkipThresholdTime(state.getCatalog().getParameter("ratePopup3Timer"));
			RatingPromptManager.INSTANCE.setRemindThresholdTime(state.getCatalog().getParameter("ratePopup2Timer"));
			RatingPromptManager.INSTANCE.onApplicationResume(this);
		} catch (Exception e) {

		}
	}
}
