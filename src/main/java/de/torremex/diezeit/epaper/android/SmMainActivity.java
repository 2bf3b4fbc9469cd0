/*
 * Runs the home screen: the current issue with its texts and cover, a second card for a magazine
 * issue, and preview and buy controls. refreshIssues does its work on the UI thread. It reads the
 * current issue from the app state, fills the text fields, and binds the main cover and the
 * preview controller. It then picks an issue from the publication's subgroups for the magazine
 * card and shows either the buy buttons or the details button, depending on access. The cover and
 * button handlers branch on download state (3 or 0) and on whether the cover holds more than one
 * issue. The activity observes the issue cache only while it is resumed.
 */
package de.torremex.diezeit.epaper.android;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.SessionState;
import com.obnomex.pdf.PdfReader;

import app.access.Issue;
import app.access.IssueProduct;
import app.access.MergedIssue;
import app.access.ProductGroup;

import app.billing.PaymentProvider;
import app.billing.ProductInfo;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;

import app.download.DownloadSession;
import app.download.SessionListener;
import app.download.ZipDownload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SmMainActivity extends MainActivity {

	@Override
	public void layoutShowDetails(View view) {
		// More than one issue on the main cover counts as a magazine. In that case the issue's
		// details open instead of a PDF.
		boolean isMagazine = (mainIssueCover.issueList.size() > 1) ? true : false;
		// State 3 opens the issue, or asks about an update first. State 0 starts the download. Any
		// other state only logs the click below.
		if (mainIssueCover.download.getState() == 3) {
			if (isMagazine == false) {
				if (mainIssueCover.issue.isUpdated()) {
					showUpdatePopup(mainIssueCover.issue);
				}
				else {
					openPdf(mainIssueCover.issue, PdfReader.getInstance().getLastReadPage(mainIssueCover.issue.getId()), false);
				}
			}
			else {
				openArchiveDetails(mainIssueCover.issue);
			}
		}
		else if (mainIssueCover.download.getState() == 0) {
			App.getInstance().openDocument(mainIssueCover.issue);
			// After openDocument the screen is refreshed so the cover shows the new download
			// state. A multi-issue cover also opens its details.
			refreshIssues();
			if (isMagazine) {
				openArchiveDetails(mainIssueCover.issue);
			}
		}

		// This logging runs after every branch, including the states that do nothing else. Any
		// exception from it is ignored.
		try {
			String path = AnalyticsTracker.getBaseUrl(mainIssueCover.issue);
			AnalyticsTracker.logClick(path, "app-start", null, null, null, "ausgabe_laden");
		}
		catch (Exception e) {
		}
	}

	protected TextView titleText2, subtitleText2;
	protected View showDetailsButton;
	protected View buyButtonsLayout2;

	@Override
	protected final void initViews() {
		setContentView(R.layout.act_main);
		headerText = (TextView) findViewById(R.id.homeHeaderText);
		titleText2 = (TextView) findViewById(R.id.homeTitleText);
		subtitleText2 = (TextView) findViewById(R.id.homeSubtitleText);

		// Two card wrappers are used: one for the main issue and one for the magazine issue that
		// refreshIssues chooses.
		mainIssueCover = new IssueCardView(findViewById(R.id.homeMainIssueLayout));
		magazineIssueView = new IssueCardView(findViewById(R.id.homeMagazineIssueLayout));

		buyButtonsLayout2 = findViewById(R.id.homeBuyButtonsLayout);
		showDetailsButton = findViewById(R.id.homeShowDetailsBtn);

		// The controller looks up its buttons in the constructor, so it must be created after
		// setContentView.
		previewController = new PreviewController(this);
		demoButton = (ImageButton) findViewById(R.id.homeShowDemoBtn);
	}

	/**
	 * Fills the header, title and subtitle from the issue cache. Each view is shown only when its
	 * text is not empty; for example, an empty teaser hides the subtitle. A null issue clears and
	 * hides all three.
	 */
	static void showIssueInfo(SmMainActivity activity, Issue issue) {
		if (issue != null) {
			activity.headerText.setText(ZeitApplication.getInstance2().getIssueCache().getDisplayName(issue));
			activity.titleText2.setText(ZeitApplication.getInstance2().getIssueCache().getTitle(issue));
			activity.subtitleText2.setText(ZeitApplication.getInstance2().getIssueCache().getTeaser(issue));

			if (activity.headerText.getText().length() > 0) {
				activity.headerText.setVisibility(View.VISIBLE);
			}
			else {
				activity.headerText.setVisibility(View.GONE);
			}
			if (activity.titleText2.getText().length() > 0) {
				activity.titleText2.setVisibility(View.VISIBLE);
			}
			else {
				activity.titleText2.setVisibility(View.GONE);
			}
			if (activity.subtitleText2.getText().length() > 0) {
				activity.subtitleText2.setVisibility(View.VISIBLE);
			}
			else {
				activity.subtitleText2.setVisibility(View.GONE);
			}
			return;
		}
		activity.headerText.setText(null);
		activity.titleText2.setText(null);
		activity.subtitleText2.setText(null);
		activity.headerText.setVisibility(View.GONE);
		activity.titleText2.setVisibility(View.GONE);
		activity.subtitleText2.setVisibility(View.GONE);
	}

	@Override
	protected final void refreshIssues() {
		// The work is posted to the UI thread. Any Throwable ends the refresh without notice, and
		// the views updated before it keep their new content.
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {
					Issue issue = App.getInstance().getState().getItem();
					final ProductGroup pg = issue.getPublication();

					SmMainActivity.showIssueInfo(SmMainActivity.this, issue);
					SmMainActivity.this.mainIssueCover.bindIssue(issue);
					SmMainActivity.this.previewController.bindIssue(issue);

					Issue lastIssue = null;
					// The first magazine subgroup that yields an issue wins. It tries an exact
					// match on the release date, then the nearest document, then the latest, and
					// stops at the first that is not null. A non-magazine subgroup supplies its
					// latest document only while nothing has been picked yet. A later magazine
					// subgroup overwrites that choice, even with null.
					if ((pg.getSubgroups() != null) && (pg.getSubgroups().size() > 0)) {
						for (ProductGroup p : pg.getSubgroups()) {
							if (ZeitApplication.getInstance2().isMagazineIssue(p)) {
								lastIssue = p.findDocument(issue.getReleaseDate());
								if (lastIssue != null)
									break;
								lastIssue = p.nearestDocument(issue.getReleaseDate());
								if (lastIssue != null)
									break;
								lastIssue = p.getLatestDocument();
								if (lastIssue != null)
									break;
							}
							else {
								if (lastIssue == null) {
									lastIssue = p.getLatestDocument();
								}
							}
						}
					}
					// If no issue was found, the magazine card keeps whatever it showed before.
					if (lastIssue != null) {
						SmMainActivity.this.magazineIssueView.bindIssue(lastIssue);
					}

					if (App.getInstance().getPurchaseCache().hasAccess(issue)) {
						// INVISIBLE rather than GONE, so the hidden control still takes up its
						// space in the layout.
						SmMainActivity.this.buyButtonsLayout2.setVisibility(View.INVISIBLE);
						SmMainActivity.this.showDetailsButton.setVisibility(View.VISIBLE);
					}
					else {
						SmMainActivity.this.buyButtonsLayout2.setVisibility(View.VISIBLE);
						SmMainActivity.this.showDetailsButton.setVisibility(View.INVISIBLE);
					}
				}
				catch (Throwable localThrowable) {
				}
			}
		});
	}

	@Override
	public final void onIssueUpdated(final Issue issue) {
		// Only an update to the issue on the main cover, matched by id, refreshes the texts, and
		// that refresh runs on the UI thread.
		if ((issue != null) && (this.mainIssueCover.issue != null) && (issue.getId() == this.mainIssueCover.issue.getId())) {
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					SmMainActivity.showIssueInfo(SmMainActivity.this, issue);
				}
			});
		}
	}

	@Override
	public void layoutCoverClick(View view) {
		// Access is checked on the document that app settings hold for the cover's parent-or-id.
		// The cover issue itself is used when there is no such document.
		Issue accIssue = App.getInstance().getState().getAppSettings().getDocument(mainIssueCover.issue.getParentOrId());
		if (accIssue == null) {
			accIssue = mainIssueCover.issue;
		}

		if (App.getInstance().getPurchaseCache().hasAccess(accIssue)) {
			// A single-issue cover opens the issue, asks about an update or starts the download,
			// according to its state. A multi-issue cover opens the details of accIssue.
			boolean isMultiCover = (mainIssueCover.issueList.size() > 1) ? true : false;
			if (isMultiCover == false) {
				if (mainIssueCover.download.getState() == 3) {
					if (mainIssueCover.issue.isUpdated()) {
						showUpdatePopup(mainIssueCover.issue);
					}
					else {
						openPdf(mainIssueCover.issue, PdfReader.getInstance().getLastReadPage(mainIssueCover.issue.getId()), false);
					}
				}
				else if (mainIssueCover.download.getState() == 0) {
					App.getInstance().openDocument(mainIssueCover.issue);
					refreshIssues();
				}
			}
			else {
				openArchiveDetails(accIssue);
			}
		}
		else {
			openBuyScreen(accIssue, true, false);
		}
	}

	@Override
	public void layoutCoverMagazineClick(View view) {
		// Uses the same lookup and fallback as the main cover. With access, the magazine card
		// always opens details and never a PDF.
		Issue accIssue = App.getInstance().getState().getAppSettings().getDocument(magazineIssueView.issue.getParentOrId());
		if (accIssue == null) {
			accIssue = magazineIssueView.issue;
		}

		if (App.getInstance().getPurchaseCache().hasAccess(accIssue)) {
			openArchiveDetails(accIssue);
		}
		else {
			openBuyScreen(accIssue, true, false);
		}
	}

	@Override
	public void layoutShowArchiv(View view) {
		// After the archive opens, the click is logged with the main cover's issue, and failures
		// in the logging are ignored.
		openArchive(true);
		try {
			String path = AnalyticsTracker.getBaseUrl(mainIssueCover.issue);
			AnalyticsTracker.logClick(path, "app-start", null, null, null, "weitere_ausgaben");
		}
		catch (Exception e) {
		}
	}

	@Override
	public void layoutShowBuy(View view) {
		openBuyScreen(mainIssueCover.issue, true, false);
	}

	@Override
	public void layoutShowPreview(View view) {
		previewController.startPreview();
	}

	/**
	 * Links the preview download of an issue the user cannot open to the preview button and
	 * progress bar, and shows the product price on the buy button. bindIssue sets it up,
	 * startPreview starts or opens the preview, and the session and product callbacks update the
	 * views.
	 */
	private final class PreviewController implements SessionListener, PaymentProvider.ProductsCallback {
		protected Button buyButton;
		protected View previewButton;
		protected ProgressBar progressBar;
		/**
		 * This stays null while the bound issue is accessible, so startPreview does nothing then.
		 */
		private ZipDownload downloadController = null;
		private DownloadSession downloadTask = null;
		private MergedIssue pendingIssue = null;
		private IssueProduct product;

		public PreviewController(Activity activity) {
			this.buyButton = (Button) activity.findViewById(R.id.homeBuyBtn);
			this.previewButton = activity.findViewById(R.id.homePreviewBtn);
			this.progressBar = ((ProgressBar) activity.findViewById(R.id.homePreviewProgressBar));
		}

		/**
		 * A label that is missing, empty or "--" leaves the button disabled with the default text.
		 * When requestDetails is true, it also asks the payment provider for the price using the
		 * lower-cased product ids. onProductsLoaded calls this again with false, so the request is
		 * not repeated.
		 */
		private void updateBuyButton(boolean requestDetails) {
			String lbl = null;
			if (this.product != null) {
				lbl = this.product.getLabel();
			}
			if ((lbl == null) || (lbl.length() <= 0) || (lbl.equalsIgnoreCase("--"))) {
				if ((this.product != null) && (requestDetails)) {
					ArrayList<IssueProduct> prods = new ArrayList<IssueProduct>();
					prods.add(this.product);
					Vector skuList = IssueProduct.toProductIds(prods);
					PaymentProvider provider = PaymentProvider.getInstance();
					List lowerSkus = ZeitApplication.getInstance2().toLowerCaseList(skuList);
					SessionState.getInstance().getLocaleTag();
					provider.queryProductDetails(this, lowerSkus);
				}
				this.buyButton.setText(R.string.buyButton);
				this.buyButton.setEnabled(false);
			}
			else {
				this.buyButton.setText(lbl);
				this.buyButton.setEnabled(true);
			}
		}

		@Override
		public final void onSessionFinished(DownloadSession task) {
			this.previewButton.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public final void onProductsLoaded(ArrayList prodInfos) {
			// Each product whose SKU matches this product's id, ignoring case, supplies its price
			// text as the label and is removed from the list passed in. The button is then
			// refreshed without a new request.
			if ((prodInfos != null) && (this.product != null)) {
				Iterator<ProductInfo> it = prodInfos.iterator();
				while (it.hasNext()) {
					ProductInfo i = (ProductInfo) it.next();
					if (!i.getSku().equalsIgnoreCase(this.product.getProductId())) {
						continue;
					}
					this.product.setLabel(i.getPriceText());
					it.remove();
				}
				updateBuyButton(false);
			}
		}

		/**
		 * If the download is already in state 3, the preview opens at page 0. Otherwise the issue
		 * is remembered, the progress bar replaces the button, and a session is started.
		 * onSessionProgress opens the issue once that session reaches 1000.
		 */
		public final void startPreview() {
			if (this.downloadController != null) {
				if (this.downloadController.getState() == 3) {
					openPdf(mainIssueCover.issue, 0, true);
				}
				else {
					pendingIssue = mainIssueCover.issue;
					previewButton.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					downloadTask = this.downloadController.openSession(true);
					downloadTask.addListener(this);
					downloadTask.start();
				}
			}
		}

		/**
		 * With access, all preview state is cleared and every preview control is hidden. Without
		 * it, the product and price are looked up and a download request is built. States 1 and 2
		 * show the current progress, and any other state shows the preview button. The session
		 * opened here is not stored in downloadTask.
		 */
		public final void bindIssue(Issue issue) {
			if (App.getInstance().getPurchaseCache().hasAccess(issue)) {
				this.downloadController = null;
				this.downloadTask = null;
				this.pendingIssue = null;
				this.progressBar.setVisibility(View.INVISIBLE);
				this.previewButton.setVisibility(View.INVISIBLE);
				this.buyButton.setVisibility(View.INVISIBLE);
				return;
			}
			this.buyButton.setVisibility(View.VISIBLE);
			this.product = issue.findMainProduct();
			updateBuyButton(true);
			this.downloadController = App.getInstance().buildDownloadRequest(issue);
			DownloadSession session = this.downloadController.openSession(true);
			session.addListener(this);
			if ((this.downloadController.getState() == 1) || (this.downloadController.getState() == 2)) {
				this.progressBar.setMax(1000);
				this.progressBar.setProgress(session.getProgress());
				this.progressBar.setVisibility(View.VISIBLE);
				this.previewButton.setVisibility(View.INVISIBLE);
			}
			else {
				this.progressBar.setVisibility(View.INVISIBLE);
				this.previewButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public final void onSessionProgress(DownloadSession task, int progress) {
			// Events are accepted only from the session that startPreview stored, compared by its
			// zip object. Progress from the session opened in bindIssue is ignored.
			if ((this.downloadTask == null) || (task.getZip() != this.downloadTask.getZip())) {
				return;
			}
			// Progress runs from 0 to 1000. Below 1000 the bar is updated. At 1000 or more the
			// button comes back and the remembered issue opens at page 0 with the same flags as
			// startPreview.
			if (progress < 1000) {
				this.progressBar.setMax(1000);
				this.progressBar.setProgress(task.getProgress());
			}
			else {
				this.previewButton.setVisibility(View.VISIBLE);
				this.progressBar.setVisibility(View.INVISIBLE);
				if (this.pendingIssue != null) {
					openPdf(this.pendingIssue, 0, true);
				}
			}
		}
	}

	@Override
	protected final void updateDemoButton() {
		// The demo button's image depends on whether any purchase exists.
		if (ZeitApplication.getInstance2().hasAnyPurchase()) {
			demoButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_demo_lesen_sm));
		}
		else {
			demoButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_demo_laden_sm));
		}
	}

	@Override
	protected final void onDestroy() {
		// The observer is added in onResume and removed in both onPause and onDestroy, so cache
		// updates arrive only while the screen is resumed.
		ZeitApplication.getInstance2().getIssueCache().removeObserver(this);
		super.onDestroy();
	}

	@Override
	protected final void onPause() {
		ZeitApplication.getInstance2().getIssueCache().removeObserver(this);
		super.onPause();
	}

	@Override
	protected final void onResume() {
		super.onResume();
		ZeitApplication.getInstance2().getIssueCache().addObserver(this);
	}

	protected IssueCardView magazineIssueView;
	protected PreviewController previewController;
	private ImageButton demoButton;
}
