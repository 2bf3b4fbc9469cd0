/*
 * Application subclass that wires the library to the build settings and adds app-specific
 * behaviour. createConfig loads BuildSettings, builds the AppConfig, sets global flags and
 * initialises the media store, entry cache and reader activities. onStateLoaded flattens every
 * group's documents into one item list, newest first. applyPurchases adds trial handling and
 * registers this object as a purchase rule whose accept and getLabels admit every issue under one
 * fixed label list. onResult hides the activity's loading dialog and may reload the state.
 */
package com.obnomex.pdftest;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.FetchAppDataTask;
import com.obnomex.p4p.LoadCompaniesTask;
import com.obnomex.p4p.ReplaceEntryTask;
import com.obnomex.p4p.SubscriptionApi;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;

import de.torremex.diezeit.epaper.android.R;

import thumbcache.EntryCache;

import app.access.EntryFilter;
import app.access.IssueProduct;
import app.access.Issue;
import app.access.ItemStore;
import app.access.ProductGroup;
import app.access.PurchaseStore;

import pdf.media.MediaRepository;

import settings.BuildSettings;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PdfTestApp extends App implements EntryFilter{

	private static final String[] freeProductIds = new String[] {
		"free-P4PDemoAndroid",
	};
	
	@Override
	public void onStateLoaded(AppState state) {
		
		// The list starts empty, so with no groups the state gets an empty list and its current
		// item is left unchanged.
		Vector<Issue> mItems = new Vector<>();
		
		if (state.getAppSettings().getGroups().size() > 0) {
			for (ProductGroup subscription : state.getAppSettings().getGroups()) {
				mItems.addAll(subscription.getDocuments());
			}
			
			// BY_RELEASE_DESC puts the newest release at index 0, which becomes the current item;
			// if groups exist but hold no documents, the current item is set to null.
			Collections.sort(mItems, Issue.BY_RELEASE_DESC);
			Issue latestIssue = mItems.size() > 0 ? mItems.get(0) : null;
			state.setItem(latestIssue);
		}
		
		state.setItems(mItems);
		
		EntryCache.getInstance().reload();

	}
	
	@Override
	public synchronized boolean applyPurchases(List<SubscriptionApi.ProductPurchases> purchases,
			AppState state, PurchaseStore purchaseStore, ItemStore itemStore,
			boolean onAppResume, boolean force) {

		boolean result = super.applyPurchases(purchases, state, purchaseStore, itemStore, onAppResume, force);
		
		// Only when there are no purchases: the first group that has a latest document and a
		// product of type 1 with getProbeAboDays above 0 has its info loaded. The method returns
		// right after that, so later groups are not checked.
		if (purchases.isEmpty()) {
			
			for (final ProductGroup subscription : getState().getAppSettings().getGroups()) {
				
				if (subscription.getLatestDocument() == null) {
					continue;
				}
				
				for (final IssueProduct product : subscription.getProducts()) {
					if (product.getType() == 1 && subscription.getPrintAbo().getProbeAboDays() > 0) {
						LoadCompaniesTask loadCompaniesTask = new LoadCompaniesTask(subscription, new LoadCompaniesTask.CompanyCallback() {

							@Override
							public void onCompaniesLoaded(SubscriptionApi.Result<SubscriptionApi.PdfInfo> result) {
								// The latest document is read again when the callback runs, not
								// when the task starts.
								Issue latestIssue = subscription.getLatestDocument();
								SubscriptionApi.PdfInfo info = result.value;
								probeSubscription(latestIssue, info);
							}
						});
						loadCompaniesTask.execute(product.getProductId());
						// Both exits register this object as a rule, once per call.
						purchaseStore.addRule(this);
						return result;
					}
				}
			}
		}
		
		purchaseStore.addRule(this);
		return result;
	}
	
	@Override
	public boolean accept(Issue issue) {
		return true;
	}
	
	@Override
	public String[] getLabels(Issue issue) {
		// The same array instance is returned for every issue, so all callers share it.
		return freeProductIds;
	}
	@Override
	public void onResult(boolean onAppResume) {
		
		((PdfTestActivity) getActivity()).hideProgress();
		
		// Status 3 is rewritten to 1 before reloadState is called.
		if (getState().getStatusCode() == 3) {
			getState().setStatusCode(1);
			reloadState();
		}

		
	}
	@Override
	protected AppConfig createConfig() {
		// Must run first, because every value below is read from BuildSettings.INSTANCE.
		BuildSettings.load();
		
		AppConfig config = new AppConfig(
										BuildSettings.INSTANCE.appId,
										BuildSettings.INSTANCE.appVersion,
										BuildSettings.INSTANCE.clientId,
										BuildSettings.INSTANCE.apiKey,
										BuildSettings.INSTANCE.contentUrl,
										BuildSettings.INSTANCE.serverUrl + "/api",
										BuildSettings.INSTANCE.serverUrl,
										30,
										null,
										null,
										BuildSettings.INSTANCE.apiKey,
										BuildSettings.INSTANCE.apiKey,
										null
										);
		// Both URLs are set again after construction: the config file is serverUrl plus
		// "/config.json" and the API is serverUrl plus "/api".
		config.configUrl = BuildSettings.INSTANCE.serverUrl + "/config.json";
		config.apiUrl = BuildSettings.INSTANCE.serverUrl + "/api";
		
		config.setUdidOverride(BuildSettings.INSTANCE.udid);
		
		String userName = BuildSettings.INSTANCE.userName;
		config.password = BuildSettings.INSTANCE.password;
		
		AppConfig.isInitialized = true;
		AppConfig.isOffline = true;
		AppConfig.screenFlag = 10;
		
		// Downloaded media goes into a ".zips" folder under the app's external files directory.
		MediaRepository.init(new File(getExternalFilesDir(null), ".zips"));
		
		EntryCache.initialize(getApplicationContext());
		
		// Registers the reader activity together with its index, article-view and HTML5
		// activities; build() is called after all the setters.
		PdfReader.ReaderBuilder readerBuilder = new PdfReader.ReaderBuilder(this, PdfReaderActivity.class);
		readerBuilder.setIndexActivity();
		readerBuilder.setArticleViewActivity(PdfArticleViewActivity.class);
		readerBuilder.setHtml5Activity();
		readerBuilder.build();
		
		return config;
	}
	
	@Override
	public void checkConfiguration() {
	}

	@Override
	public synchronized void runRequest(String value) {
		// Starts the fetch with this app as its callback and a single null argument.
		new FetchAppDataTask(value, this).execute(new Void[] { null });
	}

	@Override
	public synchronized void requireAppId(String appId) {
		// The appId argument is not passed on; the task is built from the current state alone.
		new ReplaceEntryTask(getState()).execute(new Void[] 
		{ null });
	}

	@Override
	public final IssueProduct.ProductStrings getProductLabels() {
		return new IssueProduct.ProductStrings
				(
						getText(R.string.product_singlepurchase),
						getText(R.string.product_probeabo_day),
						getText(R.string.product_probeabo_days),
						getText(R.string.product_abo_xdays),
						getText(R.string.product_abo_month),
						getText(R.string.product_abo_xmonths),
						getText(R.string.product_abo_year)
						);
	}
	
	@Override
	protected String getMainProcessName() {
		return "com.obnomex." + "p4plib";
	}
}
