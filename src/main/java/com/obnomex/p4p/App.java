/*
 * Central Android Application object that loads app state, keeps the per-account purchase and item
 * stores, reconciles store receipts and server payment lists into those stores, and opens
 * documents through the download manager. onCreate installs the static instance and the config,
 * initialize sets up caches and the payment library, and refreshState starts an AppLoadTask whose
 * result reaches reloadState, which reacts to the state's status code and drives the activity.
 * Purchase callbacks flow into recordPurchase, handleNewPurchase and recordRenewals; unfinished
 * entries are then verified against SubscriptionApi by finishPendingPurchases, on a sync thread or
 * inline. Most methods that touch state or the stores are synchronized on the App instance.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import analytics.EventTracker;
import analytics.TrackingManager;
import app.access.AccessCheck;
import app.access.DateRange;
import app.access.Issue;
import app.access.Product;
import app.access.IssueProduct;
import app.access.ItemStore;
import app.access.ProductCatalog;
import app.access.ProductGroup;
import app.access.PurchaseStore;
import app.access.Receipt;
import app.billing.PaymentProvider;
import app.billing.ProductInfo;
import app.billing2.GoogleBillingManager;
import images.ImageCache;
import enums.ProductTypes;
import app.download.DownloadManager;
import app.download.DownloadSession;
import app.download.SessionObserver;
import app.download.ZipDownload;
import com.obnomex.pdf.engine.PDFCore;
import app.push.PushManager;
import tracking.AnalyticsTracker;
import tracking.AnalyticsTracker.PurchaseParams;
import ui.UiTask;
import com.obnomex.events.Events;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager2;
import com.obnomex.p4p.sso.SsoConfig;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.DeviceId;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.ProcessFinder;
import com.obnomex.util.UpdateableTextStore;

import de.torremex.diezeit.epaper.android.MainActivity;
import de.torremex.diezeit.epaper.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class App extends Application implements FetchAppDataTask.FetchCallback, SessionObserver, PaymentProvider.PurchaseListener, TrackingManager.TrackingListener{
	/**
	 * Prompt shown on the UI thread when app start-up takes too long. The first run builds and
	 * shows the dialog. After triggerTimeout sets timedOut, the next run of the same object
	 * cancels that dialog instead of showing a new one.
	 */
	final class InitTimeoutTask extends UiTask{
		AlertDialog dialog;
		boolean timedOut = false;
		@Override
		protected final void perform() {
			try {
				// Once timed out, the run only closes the dialog. Errors are swallowed, including
				// the case where no dialog was ever shown and the field is still null.
				if(timedOut) {
					try { 
						dialog.cancel();
						dialog = null;
						}
					catch(Throwable tt) {} 
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.appInitTimeoutPopupMsg);
				builder.setPositiveButton(R.string.appInitTimeoutPopupWaitOpt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							P4PActivity activity = getApp().getActivity();
							// Wait re-schedules whatever timeout task the app currently holds
							// through a DelayedUiTask, so the prompt can come back after the
							// delay. If the app no longer holds one, the call fails inside the try
							// and nothing is scheduled.
							UiTask task = App.getInitTimeoutTask(getApp());
								task.attach(activity);
								new Thread(new DelayedUiTask(activity,task)).start();
							
						} catch (Throwable e) {
						}
					}
				});
				builder.setNegativeButton(R.string.appInitTimeoutPopupExitOpt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try { 
							// Exit only happens when a load task exists, and it takes that task's
							// monitor first, so the process ends only once no other code holds
							// that lock.
							BaseAsyncTask task = App.getLoadTask(App.this);
							if(task != null) {
								synchronized(task) {
									System.exit(0);
								}
							}
						}
						catch(Throwable tt) {
						}
					}
				});
				dialog = builder.create();
				// Outside touches are ignored but the back key may still cancel, because
				// cancelable stays true.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(true);
				dialog.show();
			}
			catch(Throwable t) {
			}
		}
		/**
		 * Ends the prompt from any thread: the flag makes the next perform cancel the dialog, and
		 * that run is queued on the UI thread.
		 */
		public final void triggerTimeout() {
			timedOut = true;
			activity.runOnUiThread(this);
		}
		final App getApp() {
			return App.this;
		}
	}
	
	/**
	 * Single-thread executors are static, so every AppLoadTask started by refreshState runs one
	 * after another on backgroundExecutor. The timer executor is shared through getTimerExecutor.
	 */
	private static ScheduledExecutorService backgroundExecutor = Executors.newSingleThreadScheduledExecutor();
	private static ScheduledExecutorService timerExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Set in onCreate. The static helpers that dereference it, such as getPreferences and
	 * getFileNames, must not run before that.
	 */
	private static App instance = null;
	/**
	 * While non-null, refreshState starts no new load. reloadState clears it when the loaded state
	 * was not restored, which lets the next refreshState start a fresh load.
	 */
	private AppLoadTask loadTask = null;
	private boolean initialized = false;
	/**
	 * Guards the pending-purchase sync against running twice. syncPendingPurchases sets it, and
	 * finishPendingPurchases clears it when it ends.
	 */
	private Thread syncThread = null;
	private Class<?> mainActivityClass = null;
	private AppState state;
	private PurchaseStore purchaseStore;
	private ItemStore issueStore;
	private P4PActivity activity;
	private UpdateableTextStore helper;
	private SsoConfig ssoSession;
	private InitTimeoutTask initTimeoutTask = null;
	/**
	 * Filled lazily from the catalog's JSON by isAcceptedKey and reset to null by reloadState, so
	 * a new state is parsed again.
	 */
	private HashSet<String> acceptedKeys = null;
	private AnalyticsTracker eventLogger = null;
	private ApiRequestParams pushHelper = null;
	private RequestFactory documentCache = null;
	/**
	 * Set by syncAccount when this device's id is not yet in the backed-up set of devices.
	 */
	protected boolean firstStartOnDevice = false;
	private static final String SHARED_PREFS_NAME_APP = "appPreferences";

	/**
	 * Called once in onCreate, and its result becomes AppConfig.instance before anything else
	 * reads the config.
	 */
	protected abstract AppConfig createConfig();
	/**
	 * Compared with the running process name in onCreate to decide whether this is the main
	 * process.
	 */
	protected abstract String getMainProcessName();
	public abstract void checkConfiguration();
	public abstract void runRequest(String value);
	
	public static SharedPreferences getPreferences()
	{
	    // Needs instance, so it fails before onCreate has run.
	    return instance.getSharedPreferences(SHARED_PREFS_NAME_APP , Context.MODE_PRIVATE);
	}
	/**
	 * Builds the preview download. With a remote PDF URL, it passes two candidate names: the URL
	 * plus ".preview.zip" and the local preview path. For example, "x/a.pdf" gives
	 * "x/a.pdf.preview.zip". Without a URL, only the preview path is used. The expected size is 0.
	 */
	public static ZipDownload buildDownloadRequest(Issue i) {
		String url = i.getRemotePdfUrl();
		String url2 = url == null ? null : url + ".preview.zip";
		DownloadManager manager = DownloadManager.getInstance();
		return url2 == null ?
				manager.openZip(i.getPreviewZipName(), i.getPreviewPath(),i.getVersionStamp(), 0)
				: manager.openZipFromNames(i.getPreviewZipName(), 
						new String[] { url2, i.getPreviewPath() },i.getVersionStamp(), 0);
	}
	public void requireAppId(String expected) {
		// The NoSuchMethodException cause lets reloadState recognise this default and rethrow it,
		// so a subclass whose state needs an app id must override this method.
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet", new NoSuchMethodException());
	}
	public void onAppIdRequired(boolean required) {
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet", new NoSuchMethodException());
	}
	/**
	 * Keeps at most one timeout prompt per App, and does nothing without an activity. The extra
	 * thread runs DelayedUiTask, which later puts the prompt on screen.
	 */
	protected final void startInitTimeout() {
		if(initTimeoutTask == null) {
			P4PActivity activity = this.activity;
			if(activity == null) return;
			InitTimeoutTask task = new InitTimeoutTask();
			initTimeoutTask = task;
					task.attach(activity);
					new Thread(new DelayedUiTask(activity, task)).start();
		}
		
	}
	public static ScheduledExecutorService getTimerExecutor() { return timerExecutor;}
	public static ScheduledExecutorService getExecutor() { return backgroundExecutor;}
	public static void presentPurchase(Activity context, PaymentProvider.PurchaseResultCallback cb, IssueProduct product, ProductInfo info, Receipt receipt) {
		// The purchase flow starts only when the store SKU equals the product id, ignoring case.
		// Otherwise the call has no effect.
		if(info.getSku().equalsIgnoreCase(product.getProductId())) {
			info.setSelected(product.isEnabled());
			info.setDescription(null);
			PaymentProvider.getInstance().launchPurchaseFlow(context, cb, info, receipt);
		}
	}
	protected void onStateRefresh() {}
	public static String[] getFileNames(Issue iss) {
		return instance.purchaseStore.getLabels(iss);
	}
	/**
	 * Each precondition is checked before the map is written, so on IllegalStateException the map
	 * is unchanged. refreshPushState(null) is called for its result, which gives "1" or "0". The
	 * build type is always "0". It needs eventLogger, which onCreate creates.
	 */
	public final void fillRequestParams(HashMap<String, String> postParams) {
		if(SessionState.getInstance() == null) throw new IllegalStateException();
		String ssoKey = SessionState.getInstance().getUserName();
		if(ssoKey == null) throw new IllegalStateException();
		if(PushManager.getInstance() == null) throw new IllegalStateException();
		String ssoId = SessionState.getInstance().getSsoId();
		String pushId = PushManager.getInstance().refreshPushState(null) ? "1" : "0";
		String buildType = Integer.toString(0);
		String anon = eventLogger.isAnonymized() ? "1" : "0";
		postParams.put("app_type",        "p4p");
		postParams.put("app_build_type",  buildType);
		postParams.put("push_enabled",    pushId);
		postParams.put("app_id",          ssoKey);
		postParams.put("sso_id",          ssoId);
		postParams.put("anonymous",       anon);
	}
	protected static void notifyAppIdChanged(String newAppId) {
		// Listeners first learn the new id, then get a general access-updated event with no
		// payload so they re-check document access.
		Events.post(newAppId, "evAppIdChanged");
		Events.post(null, "evDocAccessUpdated");
	}
	/**
	 * Chooses between the whole PDF zip and the first part of a page-by-page package. Each path
	 * prefers the remote name and falls back to the local file name. When the catalog asks for
	 * secure downloads, the resulting download is locked.
	 */
	public final ZipDownload createDownloadTask(Issue i) {
		boolean isSecure = isSecureDownload();
		int pageIndex = 0;
		ZipDownload d = null;
		// A full PDF is used when the issue is not page-by-page, when its publication has no print
		// subscription ids, or when print publications are not allowed.
		if(!i.isPageByPage() || !(i.getPublication().getPrintAbo().getPrintAboIds().length > 0) || !AppConfig.allowPrintPublications) {
			String pdfUrlRemote = i.getRemotePdfUrl();
			d = pdfUrlRemote == null ? DownloadManager.getInstance().openZip(i.getIdText(),i.getPdfPath(), i.getVersionStamp(), i.getPdfSize())
					: DownloadManager.getInstance().openZipFromNames(i.getIdText(), new String[] { pdfUrlRemote, i.getPdfPath()}, i.getVersionStamp(), i.getPdfSize());
		}
		else {
			String packFileName = i.getRemoteZipUrl();
			// The name patterns take the page number as a string. pageIndex is 0, so a pattern
			// such as "doc_%s.zip" becomes "doc_1.zip".
			String primaryName = packFileName == null ? null : String.format(packFileName, Integer.toString(pageIndex+1));
			String cachedRequestName = String.format(i.getZipFileName(), Integer.toString(pageIndex+1));
			if(primaryName != null) 
				d = DownloadManager.getInstance().openZipFromNames(i.getIdText(), 
						new String[] {primaryName, cachedRequestName}, 
						i.getVersionStamp(), 0);
			else 
				d = DownloadManager.getInstance().openZip(i.getIdText(), 
						cachedRequestName, 
						i.getVersionStamp(), 0);
		}
		if(d != null && isSecure) d.setLocked(isSecure);
		return d;
	}
	/**
	 * Lazily parses the catalog's accepted-key JSON array into a set and tests membership. When
	 * the catalog has no keys, the set stays empty but non-null, so later calls return false
	 * without reading the catalog again until reloadState resets it. Any parse or lookup error
	 * also yields false.
	 */
	public final boolean isAcceptedKey(String key) {
		try {
			if(acceptedKeys == null) {
				acceptedKeys = new HashSet<String>();
				String keysJson = state.getCatalog().getAcceptedKeys();
				if(keysJson == null) {
					return false;
				}
				JSONArray array = new JSONArray(keysJson);
				for(int i = 0; i < array.length(); i++) {
					acceptedKeys.add(array.getString(i));
				}
			}
			return acceptedKeys.contains(key);
		}
		catch(Throwable t) {
			return false;
		}
	}
	/**
	 * Decides whether a load is needed and starts one on the background executor. A change of
	 * session country discards the cached state. Statuses 1, 2 and 3 count as a usable state.
	 * Without an account uid, an anonymous load starts. A newly initialised session invalidates
	 * the old state and loads with TRUE. Otherwise a usable state is applied at once, and a reload
	 * starts when the state is missing, invalid or a new session is requested. A true result means
	 * the caller has to wait for the load.
	 */
	public synchronized final boolean refreshState(boolean newSession) {
		if(state != null) {
			// Both the session and its country must be non-null here, because equals is called on
			// the session value.
			String sessionCountryCode = SessionState.getInstance().getCountry();
			String stateCountryCode = state.getInitCountryCode();
			if(!sessionCountryCode.equals(stateCountryCode)) {
				state = null;
			}
		}
		boolean isValid = state != null &&
				(state.getStatusCode() == 1 || 
				 state.getStatusCode() == 2 || 
				 state.getStatusCode() == 3);
		// When a load is already running, a usable state is simply re-applied and no second task
		// is started.
		if(loadTask == null) {
			if(PaymentProvider.getInstance() == null) {
				return false;
			}
			String uid = PaymentProvider.getInstance().getAccountUid();
			if(uid == null) {
				loadTask = new AppLoadTask(null, false);
				loadTask.executeOnExecutor(getExecutor(), new Boolean[] { null });
				return true;
			}
			// initSession returning true is treated as a new session for this uid, so the old
			// state is invalidated before loading.
			if(SessionState.initSession(this.getApplicationContext(), uid)) {
				if(state != null) state.invalidate();
				loadTask = new AppLoadTask(uid, false);
				loadTask.executeOnExecutor(getExecutor(), new Boolean[] { Boolean.TRUE });
				return true;
			}
			if(isValid && !newSession) {
				reloadState();
			}
			if(state == null || !state.isValid() || newSession) {
				loadTask = new AppLoadTask(uid, isValid);
				loadTask.executeOnExecutor(getExecutor(), new Boolean[] { Boolean.FALSE });
			}
			return !isValid;
		}
		if(isValid && !newSession) {
			reloadState();
			return false;
		}
		return true;
	}
	/**
	 * True only when a catalog exists and its "secureDownload" parameter is exactly "1". A missing
	 * state, catalog or parameter gives false.
	 */
	public final boolean isSecureDownload() {
		if(state == null || state.getCatalog() == null || (state.getCatalog().getParameter("secureDownload") == null) ||
				!state.getCatalog().getParameter("secureDownload").equals("1")) {
			return false;
		}
		else {
			return true;
		}
	}
	/**
	 * Opens the stores for one app id. Each file name comes from hashWithDeviceId with its own
	 * tag. Each encryption key is derived from the app id joined with ANDROID_ID, so another app
	 * id or device id opens different files with different keys. The order matters: the purchase
	 * store is checked before the onBeforeInit hook, then the item store is loaded, and
	 * PushManager is set up before onInitFinished.
	 */
	public final synchronized void initStores(String appId) {
		String androidId = Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
		String purchaseFileName = SessionState.hashWithDeviceId(appId, "am");
		String itemFileName = SessionState.hashWithDeviceId(appId, "arch");
		File purchaseFile = new File(this.getExternalDir(), purchaseFileName);
		File itemFile = new File(this.getExternalDir(), itemFileName);
		this.purchaseStore = new PurchaseStore(purchaseFile.getAbsolutePath(), AppConfig.instance.deriveBytesA(appId + androidId));
		this.purchaseStore.checkState();
		onBeforeInit();
		this.issueStore = new ItemStore(itemFile.getAbsolutePath(), AppConfig.instance.deriveBytesB(appId + androidId));
		this.issueStore.ensureLoaded();
		String pushFileName = SessionState.hashWithDeviceId(appId,"push");
		PushManager.init(new File(this.getExternalDir(), pushFileName).getAbsolutePath(),AppConfig.instance.deriveBytesB(appId + androidId));
		onInitFinished();
	}
	public final RequestFactory getDocumentCache() {
		if(this.documentCache == null) {
			this.documentCache = new RequestFactory();
		}
		return this.documentCache;
	}
	public final ApiRequestParams getPushHelper() {
		if(this.pushHelper == null) {
			this.pushHelper = new ApiRequestParams();
		}
		return this.pushHelper;
	}
	/**
	 * Runs a full payment sync first (clearHidden and finalUpdate both true). Only if that
	 * succeeds and at least one coupon is given does it report analytics for stored entries whose
	 * key matches the first coupon. For example, key "ab12" becomes "COUPON-AB12". Any error
	 * during reporting is swallowed.
	 */
	public final synchronized void applyCoupons(Vector<SubscriptionApi.PdfDocumentRef> coupons) {
		boolean status = applyLocalState(state, purchaseStore, getIssueStore(), true, true);
		if(coupons != null) {
			try {
				if(coupons.size() > 0 && status) {
					ProductCatalog catalog = state.getAppSettings();
					String couponDocKey = "COUPON-" + coupons.get(0).key.toUpperCase();
					Calendar calendar = Calendar.getInstance();
					for(PurchaseStore.PurchaseEntry e : purchaseStore.getAllEntries()) {
						if(!e.getProductKey().equalsIgnoreCase(couponDocKey)) continue;
						PurchaseParams params = new PurchaseParams(e.getTransactionId());
						if(e instanceof PurchaseStore.IssuePurchase) {
							PurchaseStore.IssuePurchase p2 = (PurchaseStore.IssuePurchase)e;
							// Issue purchases are reported with a one-day window that starts on
							// their date, using event code 4.
							calendar.setTime(p2.getDate());
							calendar.add(Calendar.DAY_OF_YEAR, 1);
							eventLogger.trackPurchase(couponDocKey, 4, p2.getDocumentId(), p2.getGroupId(), p2.getDate(), calendar.getTime(), params);
						}
						else if(e instanceof PurchaseStore.TimedPass) {
							PurchaseStore.TimedPass tp = (PurchaseStore.TimedPass)e; 
							// Timed passes are reported against the document released at the pass
							// start, with the pass's own end date.
							Issue doc = catalog.getGroup(tp.getGroupId()).findDocument(tp.getDate());
							eventLogger.trackPurchase(couponDocKey, 4, doc.getId(), tp.getGroupId(), tp.getDate(), tp.getEndDate(), params);
						}
					}
				}
			}
			catch(Throwable t) {
			}
		}
	}
	@Override
	public final void onSessionChanged(DownloadSession s) {
	}
	@Override
	public void onPurchaseUpdated(String idRemote, String orderId, String gpToken, String receiptData, String signature) {
		// Works on a snapshot of state, so a concurrent setState does not change which state this
		// callback uses.
		AppState currentState = state;
		if(currentState == null) return;
		Receipt receipt = Receipt.parse(gpToken, receiptData, signature, orderId);
		if(receipt != null) {
			// Receipt type 2 is verified with the server at once. A token already in the store is
			// ignored, and so is a receipt whose issue id has no product in the price list.
			if(receipt.getType() == 2) {
				if(purchaseStore.findByTransactionId(gpToken) != null) {
					return;
				}
				Product product = currentState.getPrices().getProduct(receipt.getIssueId());
				if(product != null) {
					String transactionId = receipt.getOrderId();
					String gpOrderId = receipt.getGpToken();
					String idExt = receipt.getOriginalProductId();
					double sellPrice = receipt.getPrice();
					String currency = receipt.getCurrency();
					String userName = state.getCatalog().getPaymentsBuyV2();
					String sellPriceStr = Double.toString(sellPrice);
					// checkAccess gets the price as a decimal string and the currency. Its result
					// decides whether the purchases it returns are stored.
					SubscriptionApi.Result<SubscriptionApi.AccessState> result = SubscriptionApi.checkAccess(product.getProductId(), 0, product.getPlace().getGroupId(), product.getDocument().getId(), null, transactionId, userName, gpOrderId, idExt, sellPriceStr,currency);
					ProductCatalog catalog = state == null ? null : state.getAppSettings();
					PurchaseStore purchaseStore = this.purchaseStore;
					if(catalog != null && result.success && result.value.granted && result.value.purchases != null) {
						for(int i = 0; i < result.value.purchases.size(); i++) {
							SubscriptionApi.ProductPurchases purchases = result.value.purchases.get(i);
							ProductGroup productGroup = catalog.getGroup(purchases.groupId);
							Calendar endCalendar = Calendar.getInstance();
							for(SubscriptionApi.Purchase purchase : purchases.purchases) {
								endCalendar.setTime(purchase.date);
								// Each returned purchase covers its start date plus its day count.
								// For example, 7 days from day D ends on D+7.
								endCalendar.add(Calendar.DAY_OF_YEAR, purchase.days);
								PurchaseParams params = new PurchaseParams(transactionId);
								String priceStr = Double.toString(sellPrice);
								if(priceStr != null) {
									try {
										params.put("amount", priceStr);
									} catch(Throwable t) {}
								}
								if(currency != null) {
									try {
										params.put("currency", currency);
									} catch(Throwable t) {}
								}
								params.setOriginalStoreProduct(idExt);
								params.setGpToken(gpOrderId);
								eventLogger.trackPurchase(purchases.productKey, 3, purchases.documentId, purchases.groupId, purchase.date, endCalendar.getTime(), params);
								// For non-single products, the pass is added to every catalog
								// group that offers the product key, so one purchase can unlock
								// several groups.
								if(purchases.type != 1) {
									for(ProductGroup excludedGroup : catalog.getGroups()) {
										if(excludedGroup.hasProduct(purchases.productKey)) {
											purchaseStore.addTimedPassRecord(excludedGroup, purchases.productKey,purchases.type, 
													purchase.date, endCalendar.getTime(), transactionId, gpOrderId, idExt);
										}
									}
								}
								else {
									// Resolves the bought document in three steps: the group's
									// catalog, then the item store, then the document released in
									// the purchase period, but only if that document's main
									// product has the same key.
									Issue purchasedDoc = productGroup.documentById(purchases.documentId);
									if(purchasedDoc == null) {
										purchasedDoc = issueStore.findById(purchases.documentId);
									}
									if(purchasedDoc == null) {
										Issue periodDoc = productGroup.findDocument(purchase.date);
										if(periodDoc != null) {
											IssueProduct prod = periodDoc.findMainProduct();
											if(prod != null && prod.getProductId().equalsIgnoreCase(purchases.productKey)) {
												purchasedDoc = periodDoc;
											}
										}
									}
									if(purchasedDoc != null) {
										this.purchaseStore.recordPurchase(purchasedDoc, purchases.productKey, transactionId, gpOrderId, idExt);
									}
								}
							}
						}
						return;
					}
					// Only a failed request, not a denial, stores the purchase locally with its
					// price and currency. A successful denial stores nothing.
					if(!result.success) {
						purchaseStore.putPurchaseFrom(product, transactionId, gpOrderId, idExt, Double.toString(sellPrice), currency);
						return;
					}
				}
				return;
			}
			// Receipts that carry an issue are matched against stored entries by token, then by
			// remote id and date. An unknown receipt is stored as new, and an inactive known one
			// is verified again.
			if(receipt.getIssue() != null) {
				PurchaseStore.PurchaseEntry entry = purchaseStore.findByTransactionId(gpToken);
				if(entry == null) {
					entry = purchaseStore.findByNameAndDate(idRemote, receipt.getDate());
				}
				if(entry == null) {
					this.handleNewPurchase(receipt, gpToken, false);
					return;
				}
				if(!entry.isActive()) {
					this.processPurchase(entry);
				}
				return;
			}
			// A receipt without an issue whose id is not in the app settings is dropped. A null
			// receipt, or one with a known product, falls through to recordPurchase.
			if(currentState.getAppSettings().getProduct(idRemote) == null) {
				return;
			}
		}
		recordPurchase(idRemote, gpToken, receiptData, signature);
	}
	/**
	 * Rebuilds the purchase store from the server's payment list, then saves it, and returns the
	 * result of saving. Expired entries, blocked dates, receipts and rules are cleared first.
	 * Subscriptions are copied before clearExtraPasses, so print subscriptions can be restored
	 * unchanged. Entries whose group is not in the settings are skipped.
	 */
	public synchronized boolean applyPurchases(List<SubscriptionApi.ProductPurchases> payments,
			AppState state, PurchaseStore purchaseStore,
			ItemStore issueStore, boolean clearHidden, boolean finalUpdate) {
		purchaseStore.removeExpiredPurchases();
		purchaseStore.clearBlockedDates();
		purchaseStore.removeExpiredTimedPasses();
		purchaseStore.clearReceipts();
		purchaseStore.clearRules();
		ArrayList<PurchaseStore.PurchaseEntry> oldSubscriptions = new ArrayList<PurchaseStore.PurchaseEntry>(purchaseStore.getSubscriptions());
		if(finalUpdate) purchaseStore.clearExtraPasses();
		if(clearHidden) issueStore.clearHidden();
		for(SubscriptionApi.ProductPurchases pp : payments) {
			ProductGroup productGroup = state.getAppSettings().getGroup(pp.groupId);
			if(productGroup == null) continue;
			IssueProduct product = productGroup.getProduct(pp.productKey);
			if(product == null) {
				// Products missing from the catalog are still granted when the key starts with
				// "COUPON-" or is exactly eight letters or digits, because matches tests the whole
				// string. For example, "AB12cd34" qualifies and "AB12" does not. Only the first
				// purchase in the entry is used.
				if(pp.purchases != null && !pp.purchases.isEmpty()
						&& (pp.productKey.startsWith("COUPON-") || pp.productKey.matches("([[A-Z][a-z][0-9]]){8}"))) {
					SubscriptionApi.Purchase firstPurchase = pp.purchases.firstElement();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(firstPurchase.date);
					calendar.add(Calendar.DAY_OF_YEAR, firstPurchase.days);
					IssueProduct tempProduct = new IssueProduct(productGroup, pp.productKey, pp.type);
					// A non-negative document id grants that single document, found first in the
					// group and then in the item store. A negative id creates a timed pass from
					// the first purchase's date plus its days.
					if(pp.documentId >= 0) {
						Issue tempIssue = productGroup.documentById(pp.documentId);
						if(tempIssue == null) {
							tempIssue = this.issueStore.findById(pp.documentId);
						} 
						if(tempIssue != null) {
							// Without a server transaction id, a stable id is built from the
							// subscription name and the product id.
							String firstPurchaseString = (firstPurchase.transactionId == null) ? AppConfig.instance.subscriptionName + tempProduct.getProductId() : firstPurchase.transactionId;
							purchaseStore.recordPurchaseWithProduct(tempIssue, tempProduct, firstPurchaseString, firstPurchase.purchaseToken, firstPurchase.productId);
						}
					}
					else {
						Date firstPurchaseDate = firstPurchase.date;
						Date calendarDate = calendar.getTime();
						String firstPurchaseString = (firstPurchase.transactionId == null) ? AppConfig.instance.subscriptionName + tempProduct.getProductId() : firstPurchase.transactionId;
						purchaseStore.createTimedPass(productGroup, tempProduct, firstPurchaseDate, calendarDate, firstPurchaseString, firstPurchase.purchaseToken, firstPurchase.productId);
					}
				}
				else if(pp.productKey.startsWith("PrintAbo.") && finalUpdate) {
					String[] aboFields = SubscriptionApi.parseAboCode(pp.productKey);
					if(aboFields != null && purchaseStore.getEntry(pp.productKey) == null) {
						PurchaseStore.PurchaseEntry oldSub = purchaseStore.findInList(pp.productKey, oldSubscriptions);
						if(oldSub != null && oldSub.getGroupId() == pp.groupId) {
							purchaseStore.getSubscriptions().add(oldSub);
						}
						else {
							purchaseStore.addSubscription(productGroup, aboFields[0], aboFields[1], pp.purchases.firstElement().date);
						}
					}
				}
				continue;
			}
			Calendar calendar = Calendar.getInstance();
			for(SubscriptionApi.Purchase purchase : pp.purchases) {
				calendar.setTime(purchase.date);
				calendar.add(Calendar.DAY_OF_YEAR, purchase.days);
				// Every product type other than 1 becomes a timed pass in each group that offers
				// the product. Type 1 grants a single document.
				if(ProductTypes.typeOf(product.getType()) != 1) {
					for(ProductGroup excludedGroup : state.getAppSettings().getGroups()) {
						if(excludedGroup.hasProduct(product.getProductId())) {
							purchaseStore.createTimedPass(excludedGroup, product, purchase.date, calendar.getTime(), (purchase.transactionId == null) ? AppConfig.instance.subscriptionName + product.getProductId() : purchase.transactionId, purchase.purchaseToken, purchase.productId);
						}
					}
				}
				else {
					Issue purchasedDoc = productGroup.documentById(pp.documentId);
					if(purchasedDoc == null) {
						purchasedDoc = this.issueStore.findById(pp.documentId);
					}
					if(purchasedDoc == null) {
						Issue periodDoc = productGroup.findDocument(purchase.date);
						if(periodDoc != null) {
							IssueProduct prod = periodDoc.findMainProduct();
							if(prod != null && prod.getProductId().equalsIgnoreCase(pp.productKey)) {
								purchasedDoc = periodDoc;
							}
						}
					}
					if(purchasedDoc != null) {
						// Here the fallback transaction id uses the subscription name plus the
						// document id.
						purchaseStore.recordPurchaseWithProduct(purchasedDoc, product, (purchase.transactionId == null) ? AppConfig.instance.subscriptionName + pp.documentId : purchase.transactionId, purchase.purchaseToken, purchase.productId);
					}
				}
			}
		}
		// Access rules currently active in AccessCheck are added after the purchases, which
		// replaces the rules cleared at the start.
		ArrayList<AccessCheck> newRules = AccessCheck.getActiveAccess();
		if(!newRules.isEmpty()) {
			for(AccessCheck rule : newRules) {
				purchaseStore.addRule(rule);
			}
		}
		if(finalUpdate) {
			// Subscriptions are refreshed against the app's current state field, not against the
			// state parameter.
			purchaseStore.refreshSubscriptions(this.state);
		}
		return purchaseStore.save();
	}
	/**
	 * Handles a purchase reported by the store without a usable receipt. It acts only for ids the
	 * store does not know, whose product is type 2 and enabled, and whose group has a document
	 * matching the product. It reports a new purchase covering that document's release day plus
	 * one day, then stores it through handleNewPurchase. Any error is swallowed.
	 */
	public final synchronized void recordPurchase(String idRemote, String transactionId, String receiptData, String signature) {
		try {
			if(purchaseStore.isKnownId(idRemote)) return;
			IssueProduct product = state.getAppSettings().getProduct(idRemote);
			if(product == null) return;
			int type = product.getType();
			if(type != 2) {
				return;
			}
			if(!product.isEnabled()) {
				return;
			}
			ProductGroup group = product.getSubscription();
			Issue issue = group.documentMatchingFilename(product);
			if(issue == null) {
				return;
			}
			PurchaseParams params = new PurchaseParams(transactionId);
			params.setNewPurchase();
			// The signature argument is recorded as the original store product, and receiptData as
			// the token.
			params.setOriginalStoreProduct(signature);
			params.setGpToken(receiptData);
			Date beginDate = issue.getReleaseDate();
			Date endDate = issue.getReleaseDate();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(endDate);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			endDate = calendar.getTime();
			eventLogger.trackPurchase(product.getProductId(), 0, issue.getId(), issue.getGroupId(), beginDate, endDate ,params);
			Receipt receipt = new Receipt(product, issue, receiptData, signature);
			handleNewPurchase(receipt, transactionId, false);
		}
		catch(Throwable t) {
		}
	}
	/**
	 * Turns a store subscription with its renewals into timed passes. Null start dates and product
	 * types 0, 1, 2 and 9 are ignored. Passes are persisted and the store is saved. Errors
	 * reporting analytics do not stop a pass from being created, and any other error is swallowed.
	 */
	public final synchronized void recordRenewals(String idRemote, String orderId, Date startDate, Date endDate, String signature, String receiptData) {
		Date firstDate = startDate;
		if(startDate == null) return;
		try {
			IssueProduct product = state.getAppSettings().getProduct(idRemote);
			if(product == null) return;
			int type = ProductTypes.typeOf(product.getType());
			if(type == 0) return;
			else if(type == 1 || type == 2 || type == 9) return;
			Issue issue = null;
			ProductGroup group = product.getSubscription();
			issue = group.getLatestDocument();
			// If the subscription started after the latest document was released, the first pass
			// begins at that release, so the latest document is covered too.
			if(issue != null && startDate.after(issue.getReleaseDate())) {
				firstDate = issue.getReleaseDate();
			}
			// With a known end date, a single pass covers the first date up to the end date. An
			// end date before the first date stores nothing.
			if(endDate != null) {
				if(endDate.before(firstDate)) return;
				try {
					PurchaseParams params = new PurchaseParams(orderId);
					params.setNewPurchase();
					params.setOriginalStoreProduct(receiptData);
					params.setGpToken(signature);
					issue = product.getSubscription().findDocument(startDate);
					eventLogger.trackPurchase(product.getProductId(), 0, issue.getId(), product.getSubscription().getGroupId(), startDate, endDate ,params);
				}
				catch(Throwable t) {
				}
				this.purchaseStore.createTimedPass(product.getSubscription(), product, firstDate, endDate, orderId,signature, receiptData).persist();
				this.purchaseStore.save();
				return;
			}
			// Without an end date, the time from the start to now is split into consecutive
			// subscription periods. The first period begins at the adjusted first date, and each
			// later period is reported as a renewal with event code 2. Periods that already have a
			// pass are skipped. An empty list throws at get(0) and is swallowed by the outer
			// catch, so nothing is saved.
			ArrayList<DateRange> ranges = DateRange.periodsBetween(startDate, new Date(), product.getSubscriptionPeriod());
			if(!this.purchaseStore.hasTimedPassFor(product.getSubscription(), product, firstDate, ranges.get(0).end)) {
				try {
					PurchaseParams params = new PurchaseParams(orderId);
					params.setNewPurchase();
					params.setOriginalStoreProduct(receiptData);
					params.setGpToken(signature);
					issue = product.getSubscription().findDocument(firstDate);
					eventLogger.trackPurchase(product.getProductId(), 0, issue.getId(), product.getSubscription().getGroupId(), firstDate, ranges.get(0).end ,params);
				}
				catch(Throwable t) {
				}
				this.purchaseStore.createTimedPass(product.getSubscription(), product, firstDate, ranges.get(0).end, orderId, signature, receiptData).persist();
			}
			for(int i = 1; i < ranges.size(); ++i) {
				DateRange range = ranges.get(i);
				if(!this.purchaseStore.hasTimedPassFor(product.getSubscription(), product, range.start, range.end)) {
					try {
						PurchaseParams params = new PurchaseParams(orderId);
						params.setNewPurchase();
						try {
							params.put("is_renewal", "1");
						}
						catch(Throwable t) { }
						params.setOriginalStoreProduct(receiptData);
						params.setGpToken(signature);
						issue = product.getSubscription().findDocument(range.start);
						eventLogger.trackPurchase(product.getProductId(), 2, issue.getId(), product.getSubscription().getGroupId(), range.start, range.end ,params);
					}
					catch(Throwable t) {
					}
					this.purchaseStore.createTimedPass(product.getSubscription(), product, range.start, range.end, orderId, signature, receiptData).persist();
				}
			}
			this.purchaseStore.save();
		}
		catch(Throwable t) {
		}
	}
	/**
	 * Verifies every pending entry. Receipts are consumed only when the list is non-empty and
	 * every entry returned true. Each pending receipt with a token is consumed once. If none
	 * qualifies, the pending receipts are cleared. The store is saved and syncThread is released
	 * even after an error, so the next syncPendingPurchases can start.
	 */
	public final synchronized void finishPendingPurchases(Vector<PurchaseStore.PurchaseEntry> pending) {
		try {
			boolean complete = pending.size() > 0;
			for(int i = 0; i < pending.size(); ++i) {
				if(!this.processPurchase(pending.get(i))) {
					complete = false;
				}
			}
			if(complete && this.purchaseStore.getReceipts() != null && this.purchaseStore.getReceipts().size() > 0) {
				ArrayList<Receipt> toConsume = new ArrayList<Receipt>();
				for(Receipt purchase : this.purchaseStore.getReceipts()) {
					String gpToken = purchase.getGpToken();
					if(gpToken != null && gpToken.length() > 0 && purchase.isPending() && !toConsume.contains(purchase)) {
						toConsume.add(purchase);
					}
				}
				if(toConsume.size() > 0) {
					PaymentProvider.getInstance().consumePurchases(toConsume);
				}
				else {
					this.purchaseStore.clearPendingReceipts();
				}
			}
		}
		catch(Throwable t) {
		}
		this.purchaseStore.save();
		this.syncThread = null;
	}
	/**
	 * Checks one stored entry with the server. A true result lets finishPendingPurchases treat the
	 * entry as done. Timed passes and issue purchases return true only when access is granted and
	 * still active. A failed request returns false, and so does a denial that is not a temporary
	 * error; such a denial writes the server's answer into the entry. Subscriptions always return
	 * true, and other entry types return false.
	 */
	public final synchronized boolean processPurchase(PurchaseStore.PurchaseEntry purchase) {
		if(purchase instanceof PurchaseStore.TimedPass) {
			PurchaseStore.TimedPass tp = (PurchaseStore.TimedPass)purchase;
			// The pass length in days is sent to the server. A group missing from the settings
			// counts as done, so the entry does not block completion.
			int days = PurchaseStore.daysBetween(tp.getDate(), tp.getEndDate());
			ProductGroup group = state.getAppSettings().getGroup(tp.getGroupId());
			if(group == null) {
				return true;
			}
			Issue doc = group.findDocument(tp.getDate());
			int docId = doc == null ? 0 : doc.getId();
			SubscriptionApi.Result<SubscriptionApi.AccessState> result = SubscriptionApi.checkAccess(tp.getProductKey(), days, tp.getGroupId(), docId, tp.getDate(), tp.getTransactionId(), state.getCatalog().getPaymentsBuyV2(),tp.getPurchaseToken(),tp.getOriginalProductId(),tp.getPrice(),tp.getCurrency());
			boolean granted = false;
			if(result.success && result.value.granted) {
				PurchaseParams params = new PurchaseParams(purchase.getTransactionId());
				String priceStr = purchase.getPrice();
				if(priceStr != null) {
					try {
						params.put("amount", priceStr);
					}
					catch(Throwable t) {}
				}
				String currency = purchase.getCurrency();
				if(currency != null) {
					try {
						params.put("currency", currency);
					}
					catch(Throwable t) {}
				}
				params.setOriginalStoreProduct(purchase.getOriginalProductId());
				params.setGpToken(purchase.getPurchaseToken());
				// When the result mode is 0 and the pass is longer than one day, the event is
				// flagged as sandbox and uses the pass's local dates instead of the server's
				// dates.
				if(result.value.mode == 0 && days > 1) {
					try {
						params.put("is_sandbox", "1");
					}
					catch(Throwable t) { }
					eventLogger.trackPurchase(tp.getProductKey(), 0, result.value.documentId ,result.value.groupId ,tp.getDate(), tp.getEndDate(), params);
				}
				else {
					eventLogger.trackPurchase(tp.getProductKey(), 0, result.value.documentId ,result.value.groupId, result.value.startDate , result.value.endDate , params);
				}
				tp.applyUpdate(result.value);
				granted = result.value.isActive();
			}
			if(result.success) {
				if(result.value.granted) {
					tp.applyUpdate(result.value);
					return result.value.isActive();
				}
				if(!result.value.isActive()) {
					if(!result.value.temporaryError) {
						tp.applyUpdate(result.value);
					}
					return false;
				}
			}
			return granted;
		}
		else if ( purchase instanceof PurchaseStore.IssuePurchase) {
			PurchaseStore.IssuePurchase sub = (PurchaseStore.IssuePurchase)purchase;
			boolean granted = false;
			// Issue purchases are checked as a one-day access to their single document.
			SubscriptionApi.Result<SubscriptionApi.AccessState> result = SubscriptionApi.checkAccess(sub.getProductKey(), 1, sub.getGroupId(), sub.getDocumentId(), sub.getDate(), sub.getTransactionId(), state.getCatalog().getPaymentsBuyV2(),sub.getPurchaseToken(),sub.getOriginalProductId(),sub.getPrice(),sub.getCurrency());
			if(result.success) {
				if(result.value.granted) {
					PurchaseParams params = new PurchaseParams(purchase.getTransactionId());
					String priceStr = purchase.getPrice();
					if(priceStr != null) {
						try {
							params.put("amount", priceStr);
						}
						catch(Throwable t) {
						}
					}
					String currency = purchase.getCurrency();
					if(currency != null) {
						try {
							params.put("currency", currency);
						}
						catch(Throwable t) {
						}
					}
					params.setOriginalStoreProduct(purchase.getOriginalProductId());
					params.setGpToken(purchase.getPurchaseToken());
					eventLogger.trackPurchase(sub.getProductKey(), 0, result.value.documentId , result.value.groupId, result.value.startDate , result.value.endDate, params);
					sub.applyUpdate(result.value);
					granted = result.value.isActive();
				}
				else if(!result.value.isActive() && !result.value.temporaryError) {
					sub.applyUpdate(result.value);
				}
			}
			return granted;
		}
		else if ( purchase instanceof PurchaseStore.Subscription) {
			PurchaseStore.Subscription p = (PurchaseStore.Subscription)purchase;
			// Subscriptions are checked without token, product, price or currency. A grant
			// activates the entry and is reported with event code 6.
			SubscriptionApi.Result<SubscriptionApi.AccessState> result = SubscriptionApi.checkAccess(p.getProductKey(), 0, p.getGroupId(), p.getDocumentId(), p.getDate(), p.getTransactionId(), state.getCatalog().getPaymentsBuyV2(),null,null,null,null);
			if(result.success && result.value.granted) {
				PurchaseParams params = new PurchaseParams(purchase.getTransactionId());
				eventLogger.trackPurchase(p.getProductKey(), 6, result.value.documentId , result.value.groupId ,result.value.startDate ,result.value.endDate, params);
				p.activate();
			}
			return true;
		}
		return false;
	}
	/**
	 * Stores the new state and builds an SsoConfig from it. If the new config equals the old one,
	 * the old object is kept. If building fails, the SSO session is cleared.
	 */
	final synchronized void setState(AppState st) {
		this.state = st;
		try {
			SsoConfig ssoSession2;
			 if ( this.ssoSession == null) {
				 ssoSession2 = new SsoConfig(st);
			 }
			 else {
				ssoSession2 = new SsoConfig(st);
				if(ssoSession2.equals(this.ssoSession)) {
					return;
				}
			}
			this.ssoSession = ssoSession2;
		}
		catch(Throwable t) {
			this.ssoSession = null;
		}
	}
	protected void onStateInvalidated() {
		// Uses the static instance, so it acts on the instance's state even when called on another
		// App object.
		instance.state.invalidate();
		Log.i("AppLifeCycle","state invalidated");
		onStateRefresh();
	}
	/**
	 * Applies the current state to the UI. It ends any timeout prompt and drops the cached
	 * accepted keys. For statuses 1 and 2 it sets the SKU prefix mapping when the payment provider
	 * is the billing manager class tested below. A state that is not restored releases loadTask so
	 * a later refresh can load again.
	 */
	public final synchronized void reloadState() {
			try {
				this.initTimeoutTask.triggerTimeout();
			} catch (Throwable e1) {
			}
			this.initTimeoutTask = null;
			this.acceptedKeys = null;
			if (this.state != null) {
				try {
					if (PaymentProvider.getInstance() != null && (this.state
							.getStatusCode() == 1 || this.state.getStatusCode() == 2)) {
						String skuPrefix = this.state.getCatalog()
								.getSkuPrefix();
						if (skuPrefix != null
								&& PaymentProvider.getInstance() instanceof GoogleBillingManager)
							PaymentProvider.setSkuMapping(skuPrefix);
					}
				} catch (Throwable t) {
				}

			}
			if ((this.state != null && !this.state.isRestored())) {
				this.loadTask = null;
			}
			// With no state at all, a placeholder with status -1000 is stored. Because the status
			// checks sit in the else branch, no error dialog appears in that case, and init-done
			// is still posted.
			if (this.state == null) {
				this.state = new AppState(-1000);
			} else {
				// Status 3 asks the subclass for the app id and stops there. Only the default
				// implementation's exception is rethrown, and other failures are ignored.
				if (this.state.getStatusCode() == 3) {
					try {
						requireAppId(this.state.appConfig.appId); 
					} catch (IllegalStateException is) {
						if (is.getCause() instanceof NoSuchMethodException)
							throw is;
					} catch (Throwable e) {
					}
					return;
				}
				// Statuses 100, -1, -1000 and -1001 each show a dialog and stop, but only when an
				// activity is attached. Without one, processing continues to the init-done event.
				// Status 100 also calls onReady before showing the update text.
				if (this.state.getStatusCode() == 100 && this.activity != null) {
					app.access.AppConfig config = this.state.getCatalog();
					String settings = config.getUpdateText();
					this.onReady();
					this.activity.showMessageDialog(config.getTitle(), settings);
					return;
				} 
				if (this.state
						.getStatusCode() == -1 && this.activity != null) {
					this.activity.showNoNetworkDialog();
					return;
				}
				if (this.state
						.getStatusCode() == -1000 && this.activity != null) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
						builder.setMessage(R.string.appLoadingError);
						// For loading errors, both the button and cancelling go to the reload
						// listeners. For status -1001, the finish listeners are used instead.
						builder.setNegativeButton(R.string.ok, new ReloadClickListener(this.activity));
						builder.setOnCancelListener(new ReloadCancelListener(this.activity));
						AlertDialog dialog = builder.create();
						dialog.show();
					} catch (Throwable e) {
					}
					return;
				}
				if (this.state
						.getStatusCode() == -1001 && this.activity != null) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
						builder.setMessage(R.string.appLoadingErrorNoAmazonEnv);
						builder.setNegativeButton(R.string.ok, new FinishClickListener(this.activity));
						builder.setOnCancelListener(new FinishCancelListener(this.activity));
						AlertDialog dialog = builder.create();
						dialog.show();
					} catch (Throwable e) {
					}
					return;
				}
				if (this.state
						.getStatusCode() == 2 && this.activity != null) {
					try {
						// The cached-data notice appears once: the flag is cleared after showing
						// it, and a later status 1 sets it again.
						if (P4PActivity.isEnabled) {
							this.activity.showAlertDialog(0, R.string.appLoadedFromCache, R.string.OK, null);
							P4PActivity.isEnabled = false;
						}
					} catch (Throwable e) {
					}
				} else if (this.state.getStatusCode() == 1) {
					P4PActivity.isEnabled = true;
				} 
			}
			Events.post(this.state, "evAppInitDone");
			if (this.activity != null) {
				AppState st = this.state;
				// The activity step runs through the decor view's message queue, which places it
				// on the UI thread after pending layout work.
				UiTask task = new ActivityStepTask(this.activity, st);
				task.attach(this.activity);
				this.activity.getWindow().getDecorView().post( 
					task 
					);
				this.activity.getWindow().getDecorView().postInvalidate();
			}
			if ( AppConfig.inappMessagesMode != 0 ) {
				// Coupon in-app messages are launched only when the activity is resumed and the
				// state is fresh. The layout refresh for new messages is then queued after them.
				if (this.activity != null && this.activity.isActivityResumed() && this.state != null && state.isFresh()) {
					List<InappMessage> showList = InappMessageManager2.getInstance().getMessages();
					for (int i = 0; i < showList.size(); i++) {
						InappMessage message = showList.get(i);
						if (message.getType().equals("COUPON")) {
							this.activity.runOnUiThread(new InappMessageLauncher(message));
						}
					}
					this.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							App app = App.this;
							if (app.getActivity() != null) {
								app.getActivity().layoutShowNewInappMessages(null);
							}
						}
					});
				}
			}
			if ( AppConfig.helloMessagesMode != 0 ) {
				if (this.activity != null && this.activity.isActivityResumed()) {
					this.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							App app = App.this;
							if (app.getActivity() != null) {
								app.getActivity().layoutShowNewHelloMessages(null);
							}
						}
					});
				}
			}
	}
	final void setActivity(P4PActivity p4PActivity) {
		this.activity = p4PActivity;
	}
	public final void setMainActivityClass() {
		this.mainActivityClass = MainActivity.class;
	}
	public final Class<?> getMainActivityClass() {
		return this.mainActivityClass;
	}
	public void onReady() {
	}
	public final boolean isLargeScreen() {
		Configuration conf = this.getResources().getConfiguration();
		int swdp = conf.smallestScreenWidthDp;
		// An undefined smallest width counts as large. Otherwise 530 dp is the threshold: a width
		// of 600 gives true and 360 gives false.
		return swdp == Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED ? true : swdp >= 530;
	}
	public final AppConfig getConfig() {
		return AppConfig.instance;
	}
	public final PurchaseStore getPurchaseCache() {
		return this.purchaseStore;
	}
	public final AppState getState() {
		return this.state;
	}
	public final UpdateableTextStore getHelper() {
		return this.helper;
	}
	protected void initLibrary() {
		PaymentProvider.initializeDefault(this);
	}
	/**
	 * Sets up the process-wide services once. The flag is set only after every step has succeeded,
	 * and all errors are swallowed, so a failed start leaves initialized false and a later call
	 * tries again from the beginning.
	 */
	public final void initialize() 
	{
		try {
			if ( initialized) return;
		GlobalAppMonitor.init(this);
		StorageManager.StorageVolume primaryVolume = StorageManager.getInstance().getPrimaryVolume(true);
			ImageCache.init(this.getApplicationContext(),
					this.getExternalCacheDir());
			PDFCore.warmUp();
			DownloadManager.initFromConfig(this.getApplicationContext(), primaryVolume);
			this.helper = new UpdateableTextStore(this.getApplicationContext());
			this.initLibrary();
			this.initialized = true;
		}
		catch ( Throwable t) {
		}
	}
	protected void onBeforeInit() {

	}
	protected void onAfterInit() {

	}
	protected void onInitFinished() {

	}

	public final AnalyticsTracker getEventLogger() {
		return eventLogger;
	}

	public void onStateLoaded(AppState st) {

	}
	public final void recordPurchaseSimple() {
		// Passes this App as the context and null as the second argument to the payment provider's
		// acknowledgement.
		PaymentProvider.getInstance().acknowledgePurchase(this, null);
	}
	/**
	 * Maps the listener's arguments onto recordRenewals: code is the remote product id and name is
	 * the order id. transaction goes to the signature parameter and original goes to receiptData.
	 */
	@Override
	public void onTransactionRecorded(String code, String name, Date date, Date endDate, String transaction, String original) {
		this.recordRenewals(code, name, date, endDate, transaction, original);
	}
	public final File getExternalDir() {
		return this.getApplicationContext().getExternalFilesDir(null);
	}
	public final P4PActivity getActivity() {
		return this.activity;
	}
	/**
	 * Asks the sync URL for the account status and updates session, SSO and purchases from it. It
	 * returns null when the request failed or the account is not active. The query always holds
	 * push_enabled and adds old_udid when an old hash exists, giving for example
	 * "?push_enabled=1&old_udid=H".
	 */
	public final SubscriptionApi.AccountStatus syncAccount(boolean finalUpdate) {
		String baseUrl = state.getCatalog().getSyncUrl();
		SessionState.getInstance().getAndroidIdHash();
		SubscriptionApi.Result<SubscriptionApi.AccountStatus> result = new SubscriptionApi.Result<SubscriptionApi.AccountStatus>();
		try {
			StringBuilder parameters = new StringBuilder();
			String pushStateParam = PushManager.getInstance().isPushEnabled() ? "1":"0";
			parameters.append("?push_enabled=").append(pushStateParam);
			 try {
				 String oldHash = SessionState.getInstance().getMacHash();
				 if(oldHash != null && oldHash.length() > 0) {
					 parameters.append("&old_udid=").append(oldHash);
				 }
			}
			 catch(Throwable t) {
			 }
			HttpHelper.Result<String> response = HttpHelper.fetchText(baseUrl + parameters.toString());
			if(response.isSuccessful()) {
				result.value = new SubscriptionApi.AccountStatus(response.getBody());
				result.success = true;
			}
			else {
				result.value = new SubscriptionApi.AccountStatus();
				result.success = false;
			}
		}
		catch(Throwable t) {
			result.success = false;
		}
		if(result.success && result.value.active) {
			// A logged-in account applies the server payments, then calls the confirm URL and
			// acknowledges purchases. A failed confirm call does not change the returned status.
			if(result.value.loggedIn) {
				SessionState.getInstance().setUserName(result.value.appId);
				if(ssoSession != null) {
					ssoSession.updateSession(result.value.ssoId);
				}
				this.applyLocalState(this.state, this.purchaseStore, this.issueStore, finalUpdate, true);
				String confirmUrl = state.getCatalog().getConfirmUrl();
				SessionState.getInstance().getAndroidIdHash();
				SubscriptionApi.Result<SubscriptionApi.AppInfo> result2 = new SubscriptionApi.Result<SubscriptionApi.AppInfo>();
				try {
					result2.value = new SubscriptionApi.AppInfo();
					HttpHelper.Result<String> response2 = HttpHelper.fetchText(confirmUrl);
					if(response2.isSuccessful()) {
						JSONArray array = new JSONArray(response2.getBody());
						JSONObject response3 = array.getJSONObject(0);
						result2.value.ok = response3.getString("status").equalsIgnoreCase("ok");
						if(!result2.value.ok) {
							response3.optString("error", "error");
						}
						result2.success = true;
					}
					else {
						result2.success = false;
					}
				}
				catch(Throwable t) {
					result2.success = false;
				}
				instance.recordPurchaseSimple();
			}
			else if(result.value.needsLogin) {
				SessionState.getInstance().setUserName(result.value.appId);
				if(ssoSession != null) {
					ssoSession.updateSession(result.value.ssoId);
				}
				this.applyLocalState(this.state, this.purchaseStore, this.issueStore, finalUpdate, true);
				instance.recordPurchaseSimple();
				// remember on which devices the app has already been started
				SharedPreferences prefsBackup = getSharedPreferences("backup_" + SHARED_PREFS_NAME_APP, Context.MODE_PRIVATE);
				final String PREFS_APP_RUNNED_ON_DEVICES = "prefAppRunnedOnDevicesSet";
				Set<String> prefAppRunnedOnDevices = new HashSet<String>(prefsBackup.getStringSet(PREFS_APP_RUNNED_ON_DEVICES, new HashSet<String>()));
				DeviceId deviceId = new DeviceId(this);
				boolean appFirstStartOnThisDevice = true;
				// Two device ids match when dash-separated parts 0, 2, 3 and 4 are equal, so part
				// 1 is ignored. Each id must have at least five parts for the comparison to run.
				for( String s : prefAppRunnedOnDevices) {
					String current = deviceId.getDeviceId();
					if(s == null || current == null) {
						continue;
					}
					String s1Parts[] = s.split("-");
					String s2Parts[] = current.split("-");
					boolean part0 = s1Parts[0].equals(s2Parts[0]);
					s1Parts[1].equals(s2Parts[1]);
					boolean part2 = s1Parts[2].equals(s2Parts[2]);
					boolean part3 = s1Parts[3].equals(s2Parts[3]);
					boolean part4 = s1Parts[4].equals(s2Parts[4]);
					if( part0 && part2 && part3 && part4 ) {
						appFirstStartOnThisDevice = false;
						break;
					}
				}
				if(appFirstStartOnThisDevice) {
					prefAppRunnedOnDevices.add(deviceId.getDeviceId());
					// commit writes synchronously before the backup service is told the data
					// changed. The event is posted only on the first start on this device.
					prefsBackup.edit().putStringSet(PREFS_APP_RUNNED_ON_DEVICES, prefAppRunnedOnDevices).commit();
					BackupManager.dataChanged(this.getPackageName());
					firstStartOnDevice = true; 
					Events.post(null, "evAppFirstStartOnThisDevice");
				}
				
			}
			else {
				// A cancelled account returns at once without applying payments. Other
				// inactive-login cases still update SSO and apply payments.
				if(result.value.cancelled) {
					return result.value;
				}
				if(ssoSession != null) {
					ssoSession.updateSession(result.value.ssoId);
				}
				this.applyLocalState(this.state, this.purchaseStore, this.issueStore, finalUpdate, true);
				instance.recordPurchaseSimple();
			}
			return result.value;
		}
		return null;
	}
	public final SsoConfig getSsoSession() {
		return ssoSession;
	}
	public final synchronized ItemStore getIssueStore() {
		return issueStore;
	}
	/**
	 * Does nothing when no entries are unfinished or a sync is already running. In the background
	 * it hands the entries to a ProcessQueueThread. Otherwise it verifies them inline while still
	 * holding the App lock.
	 */
	public final synchronized void syncPendingPurchases(boolean background) {
		Vector<PurchaseStore.PurchaseEntry> pendingEntries = this.purchaseStore.getUnfinishedEntries();
		if(pendingEntries.size() == 0 || syncThread != null) {
			return;
		}
		if(background) {
			syncThread = new ProcessQueueThread(this, pendingEntries);
			syncThread.start();
		}
		else {
			finishPendingPurchases(pendingEntries);
		}
	}
	public final String getVersionInfo() {
		String appRev = this.getString(R.string.appRev);
		String libRev = this.getString(R.string.p4pLibRev);
		return this.getString(R.string.fullAppVersionFormat, AppConfig.instance.version, appRev, libRev);
	}
	/**
	 * Fetches the payment list from the catalog's URL and applies it only when the fetch
	 * succeeded. Otherwise it returns false and the store is left as it was.
	 */
	public boolean applyLocalState(AppState state, PurchaseStore purchaseStore, ItemStore itemStore, boolean clearHidden, boolean finalUpdate) {
		SubscriptionApi.Result<Vector<SubscriptionApi.ProductPurchases>> result = SubscriptionApi.fetchPayments(state.getCatalog().getPaymentsList());
		if(result.success) {
			return this.applyPurchases(result.value, state, purchaseStore, itemStore, clearHidden, finalUpdate);
		}
		return false;
	}
	/**
	 * Starts downloading and opening an issue. It returns true only when a new download session
	 * has actually started.
	 */
	public boolean openDocument(Issue i) {
		try {
			StorageManager.StorageVolume volume = StorageManager.getInstance().getPrimaryVolume(true);
			boolean failed = false;
			if(volume != null && volume.isWritable())
			{
				long needed = i.getPdfSize();
				// Requires free space of two and a half times the PDF size: size shifted left by
				// one plus size shifted right by one. For example, 100 MB needs 250 MB. Errors
				// during the check are ignored and the download goes ahead.
				if(volume.getFreeSpace() < (needed << 1) + (needed >> 1))  {
					failed = true;
				}
			}
			if(failed) {
				P4PActivity p4p = this.activity;
				String error = getString(R.string.lowMemoryWarning);
				String ok = getString(R.string.ok);
				AlertDialog.Builder ads = new AlertDialog.Builder(p4p);
				if(error != null) ads.setMessage(error);
				if(ok == null) ads.setPositiveButton(android.R.string.ok, null);
				else ads.setPositiveButton(ok, null);
				AlertDialog dialog = ads.create();
				dialog.show();
				return false;
			}
		}
		catch(Throwable t) {
		}
		ItemStore issueStore = instance.getIssueStore();
		ZipDownload request = createDownloadTask(i);
		DownloadSession session = request.openSession(true);
		session.addObserver(App.this);
		// The issue is added to the item store and saved before the download starts. It is marked
		// consumed when the user owns it or has a subscription valid on the session date.
		issueStore.addEntry(i);
		issueStore.save();
		if(purchaseStore.hasAccess(i) || 
				purchaseStore.hasSubscriptionFor(i.getPublication(), SessionState.getInstance().getDate())) {
			purchaseStore.markConsumed(i);
		}
		// A request whose state is 3 is not started, and the method returns false. For the first
		// part of a packed issue, a PDF open callback also observes the session.
		if(request.getState() != 3) {
			if(Issue.isZipPartOne(request.getEntryName())) {
				session.addObserver(new PdfPPDService.PdfOpenCallback(
						request.getDirectory(), 
						i.getRemoteZipUrl(),
						i.getZipFileName(),
						isSecureDownload()));
			}
			if(session.start()) {
				// The download start time is recorded in whole seconds, together with whether any
				// app component is active.
				this.eventLogger.setDownloadState(i.getId(), System.currentTimeMillis() / 1000L, !!GlobalAppMonitor.hasActiveComponents());
				return true;
			}
		}
		return false;
	}
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			// A locale different from the one the state was built with invalidates the state.
			// Product labels are reloaded each time so they follow the new resources.
			if(this.state != null && !newConfig.locale.toString().equals(this.state.getLocaleCode())) {
				this.state.invalidate();
			}
			AppConfig.appSettings = getProductLabels();
		}
		catch(Throwable t) {
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
        ActivityManager.RunningAppProcessInfo appProcess = ProcessFinder.findCurrent(this.getApplicationContext());
        Log.e("AppLifeCycle", "App.onCreate: " + appProcess.processName);

        boolean useDataSuffix = false;
        
        boolean isMainProcess = appProcess.processName.equals(this.getMainProcessName());
        
        // From Android 9, processes that use WebView cannot share one data directory, so non-main
        // processes set a suffix. It is the process name with the main name removed, so
        // "pkg:remote" with main name "pkg" gives ":remote".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        	if(!isMainProcess) {
        		useDataSuffix = true;
        	}
        	if(useDataSuffix) {
    			String basePackageName = this.getMainProcessName();
    			String processSuffix = appProcess.processName.startsWith(basePackageName) ? 
    					appProcess.processName.substring(basePackageName.length()) : appProcess.processName;
    			Log.i("AppLifeCycle", "WebView.setDataDirectorySuffix(" + processSuffix + ")");
    			WebView.setDataDirectorySuffix(processSuffix);
    		}
		}
        if(StartupHook.instance == null) StartupHook.install();
		// Set before the config and labels are built, because later steps may reach static helpers
		// that use instance.
		instance = this;
		NetworkMonitor.init(this);
		AppConfig.instance = createConfig();
		AppConfig.appSettings = getProductLabels();
		String manifestVersion;
		try {
			manifestVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Throwable t) {
			Log.e("getAppVersion", "Error", t);
			manifestVersion = "0.0.0";
		}
		String appVersion = AppConfig.instance.getAppVersion();
		// Start-up fails on purpose when the manifest versionName does not begin with the config's
		// version. If the lookup fails, "0.0.0" is compared instead.
		if (!manifestVersion.startsWith(appVersion)) {
			throw new IllegalArgumentException("app version IS: " + appVersion + " SHOULD BE: " + manifestVersion);
		}
		// check for InappBrowserActivity declared in Manifest!
		boolean l = false;
		Context con = getApplicationContext();
		ComponentName componentName = new ComponentName(con,
				InappBrowserActivity.class);
		try {
			con.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
			l = true;
		} catch (Throwable t) {
		}
		// Start-up also fails when InappBrowserActivity cannot be resolved in the manifest.
		if (!l) {
			throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
		}
		TrackingManager.init(this);
		EventTracker.Config tconfig = EventTracker.createConfig(this, this);
		tconfig.setConfigPrefix((AppConfig.instance.getUdid() == null) ? AppConfig.instance.getUdid() 
						: AppConfig.instance.getUdid());
		tconfig.disableLogging();
		// Tracking in a secondary process is marked as not the main process, so the tracker can
		// limit what it does there.
		if (!this.getPackageName().equals(appProcess.processName)) {
			Log.e("h","setNotInMainProcess(), now is: " + appProcess.processName);
			tconfig.disableMainProcess();
		}
		tconfig.init();
		this.eventLogger = new AnalyticsTracker();
	}
	/**
	 * Grants a trial pass for an issue. The transaction id is "android.probeAbo." followed by the
	 * publication name, a dot and the ISO release date. The range comes from
	 * PurchaseStore.computeRange for the request's start date, and a background sync then verifies
	 * the new pass.
	 */
	public final void probeSubscription(Issue issue, SubscriptionApi.PdfInfo requestInfo) {
		IssueProduct product = issue.getPublication().getRootGroup().getProduct(requestInfo.productKey);
		String transactionId = "android.probeAbo." + issue.getPublication().getName() + "." + 
				AppConfig.isoDateFormat.format(issue.getReleaseDate());
		PurchaseStore.AccessWindow dateRange = PurchaseStore.computeRange(product, requestInfo.startDate, issue);
		instance.purchaseStore.addTimedPass(issue.getPublication().getRootGroup(), product, dateRange.start, dateRange.end, transactionId, null, null, null, null);
		instance.syncPendingPurchases(true);
	}
	/**
	 * Stores a confirmed receipt and consumes it. Type 1 stores a single document purchase. Types
	 * 3 to 8 store a timed pass whose range starts from the session date. Other types store
	 * nothing but are still consumed. A background sync follows, and the document opens first when
	 * openAfter is set. Every non-null receipt returns true.
	 */
	public final boolean handleNewPurchase(Receipt receipt, String transactionId, boolean openAfter) {
		if(receipt == null) return false;
		switch(ProductTypes.typeOf(receipt.getProduct().getType())) {
			case 1: {
				purchaseStore.putPurchase(
						receipt.getIssue(), 
						receipt.getProduct(), 
						transactionId,
						receipt.getGpToken(), 
						receipt.getOriginalProductId(),
						receipt.getReceiptData(),
						receipt.getSignature());
				break;
			}
			case 3: 
			case 4: 
			case 5: 
			case 6: 
			case 7: 
			case 8: {
				PurchaseStore.AccessWindow dateRange = PurchaseStore.computeRange(receipt.getProduct(), SessionState.getInstance().getDate(), receipt.getIssue());
				purchaseStore.addTimedPass(
						receipt.getGroup(), 
						receipt.getProduct(), 
						dateRange.start, dateRange.end, transactionId, 
						receipt.getGpToken(),
						receipt.getOriginalProductId(),
						receipt.getReceiptData(),
						receipt.getSignature()); 
				break;
			}
			default: {
				break;
			}
		}
		instance.syncPendingPurchases(true);
		if(openAfter) {
			this.openDocument(receipt.getIssue());
		}
		ArrayList<Receipt> singlePurchase = new ArrayList<Receipt>();
		singlePurchase.add(receipt);
		PaymentProvider.getInstance().consumePurchases(singlePurchase);
		this.purchaseStore.removeReceipt(receipt);
		return true;
	}

	/**
	 * Resource texts used to label product kinds. They are rebuilt in onCreate and on
	 * configuration changes so they follow the locale.
	 */
	public IssueProduct.ProductStrings getProductLabels() {
		IssueProduct.ProductStrings labels = new IssueProduct.ProductStrings(
				this.getText(R.string.product_singlepurchase),
				this.getText(R.string.product_probeabo_day),
				this.getText(R.string.product_probeabo_days),
				this.getText(R.string.product_abo_xdays),
				this.getText(R.string.product_abo_month),
				this.getText(R.string.product_abo_xmonths),
				this.getText(R.string.product_abo_year));
		return labels;
	}
	public static App getInstance() {
		return App.instance;
	}
	/**
	 * Package-level access for InitTimeoutTask's exit option, which locks on this task.
	 */
	static BaseAsyncTask getLoadTask(App app) {
		return app.loadTask;
	}
	/**
	 * Returns the timeout task the app holds now, which reloadState sets to null once the prompt
	 * is ended.
	 */
	static InitTimeoutTask getInitTimeoutTask(App app) {
		return app.initTimeoutTask;
	}
}
