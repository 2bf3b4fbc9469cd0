/*
 * Loads the application state in the background and installs it on App. doInBackground first
 * obtains an account id, unless the caller supplies a flag, and may return the current in-memory
 * state unchanged. It can also publish a state rebuilt from DataCache first, then fetches the
 * remote config and, when the version is accepted, the per-country catalog, product list, media
 * icons and two HTML pages, storing each in DataCache, SessionState or the App helper. An
 * unsuccessful request falls back to loadFromLocalCache(false) after SessionState.loadConfig,
 * while most exceptions end in failLoad, which resets SessionState. applyResult is shared by the
 * fetch and cache paths, and onPostExecute sets the result again and reloads it unless cancelled.
 */
package com.obnomex.p4p;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.billing.PaymentProvider;
import com.obnomex.p4p.inappmsg.InappMessageManager2;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpHelper;
import pdf.media.MediaRepository;
import app.access.AccessCheck;
import app.access.DataCache;
import app.access.ProductCatalog;
import app.access.ProductList;
import version.VersionCheck;

public final class AppLoadTask
  extends BaseAsyncTask
{
  /**
   * True when the config URL saved under SessionState key 3 differs from the current one; it
   * forces a new catalog and product list download and is passed on to applyLocalState.
   */
  protected boolean countryChanged;
  /**
   * Taken from the caller's first Boolean parameter, or set to true when SessionState.initSession
   * succeeds; applyResult reads it, together with countryChanged, only for applyLocalState.
   */
  protected boolean cacheValid;
  /**
   * Starts as the constructor value but is overwritten with PaymentProvider's account uid unless
   * the first parameter is a non-null Boolean and a value was supplied; applyResult hands it to
   * initStores.
   */
  protected String countryCode;
  /**
   * When false, doInBackground publishes a cached state first and then sets this to true, which
   * also skips startInitTimeout.
   */
  protected boolean forceReload;
  
  public AppLoadTask(String countryCode, boolean forceReload)
  {
    this.countryCode = countryCode;
    this.forceReload = forceReload;
  }
  
  @Override
  protected final Object doInBackground(Object[] params)
  {
    Boolean[] flags = (Boolean[]) params;
    Boolean flag;
    AppState state;
    // The fast path needs both a non-null first parameter and a known countryCode; it skips the
    // account wait, the session init and the state reuse check.
    if (flags.length > 0 && (flag = flags[0]) != null && this.countryCode != null) {
      this.cacheValid = flag;
    }
    else
    {
      this.countryCode = PaymentProvider.getInstance().getAccountUid();
      // wait up to 15 seconds for the account id
      int retries = 200;
      String uid;
      while (true)
      {
        uid = this.countryCode;
        // Exits as soon as a uid appears or once the retries run out; uid holds the last value
        // read, so it is null only if every attempt returned null.
        if (uid != null || retries <= 0) {
          break;
        }
        try
        {
          Thread.sleep(75);
        }
        catch (Exception e) {}
        this.countryCode = PaymentProvider.getInstance().getAccountUid();
        retries--;
      }
      App app = App.getInstance();
      // Without an account id, onReady is still signalled before the load fails with status -1000.
      if (uid == null)
      {
        app.onReady();
        return failLoad();
      }
      // A true result marks cacheValid and invalidates the current App state; otherwise the
      // current state may be returned as it is.
      if (SessionState.initSession(app.getApplicationContext(), this.countryCode))
      {
        this.cacheValid = true;
        if (App.getInstance().getState() != null) {
          App.getInstance().getState().invalidate();
        }
      }
      else
      {
        state = App.getInstance().getState();
        // The current state is reused when it is a valid status 1 state younger than
        // AppConfig.timeoutMillis, or a status 2 state while the network is still down; nothing is
        // fetched and onPostExecute sets the same state again.
        if (state != null && state.getStatusCode() == 1 && state.isValid() && state.getAge() < AppConfig.instance.timeoutMillis
            || state != null && state.getStatusCode() == 2 && !SessionState.isNetworkAvailable()) {
          return state;
        }
      }
    }
    countryChanged = false;
    // SessionState key 3 remembers the config URL of the last run; a different URL counts as a
    // country change and is saved at once.
    if (!AppConfig.instance.configUrl.equalsIgnoreCase(SessionState.getInstance().getString(3)))
    {
      countryChanged = true;
      SessionState.getInstance().putString(3, AppConfig.instance.configUrl);
    }
    System.currentTimeMillis();
    // A restored state built from DataCache is shown before the network load, but only a status 1
    // result is installed; forceReload is then set so the init timeout below is not started.
    if (!forceReload)
    {
      AppState cachedState = loadFromLocalCache(true);
      if (cachedState.getStatusCode() == 1)
      {
        App.getInstance().setState(cachedState);
        App.getInstance().reloadState();
        forceReload = true;
      }
    }
    // Polls the network once a second for up to ten seconds; if it is still down afterwards, a
    // status 2 state from the local cache is returned.
    for (int i = 10; i > 0 && !SessionState.isNetworkAvailable(); i--) {
      try
      {
        Thread.sleep(1000L);
      }
      catch (Throwable e) {}
    }
    if (!SessionState.isNetworkAvailable()) {
      return loadFromLocalCache(false);
    }
    if (!forceReload) {
      App.getInstance().startInitTimeout();
    }
    String failedUrl;
    // Every successful path inside this labelled block returns; break fetch is taken only for an
    // unsuccessful response and leaves the failing URL in failedUrl for the fallback after the
    // block.
    fetch:
    {
      app.access.AppConfig config;
      try
      {
        HttpHelper.Result<String> response = HttpHelper.fetchText(AppConfig.instance.configUrl);
        if (!response.isSuccessful())
        {
          failedUrl = AppConfig.instance.configUrl;
          break fetch;
        }
        // The config matching deviceId goes into DataCache, and the JSON copy under key 100, which
        // loadFromLocalCache reads as a fallback, is dropped.
        config = app.access.AppConfig.findByAppId(response.getBody(), AppConfig.instance.deviceId);
        SessionState.getInstance().removeString(100);
        DataCache.getInstance().putAppConfig(config);
      }
      catch (Exception e)
      {
        // Any exception here, including a parse failure, ends in failLoad rather than in the cache
        // fallback.
        return failLoad();
      }
      state = new AppState(1);
      state.setCatalog(config);
      AppConfig appConfig = AppConfig.instance;
      App.getInstance().getApplicationContext();
      String version = appConfig.getAppVersion();
      // A version rejected by VersionCheck or not starting with versionPrefix yields status 100
      // with only the config attached, and nothing else is downloaded.
      if (!new VersionCheck(config).isBlocked(version) && version.startsWith(AppConfig.instance.versionPrefix))
      {
        String country = SessionState.getInstance().getCountry();
        if (!DataCache.getInstance().switchLanguage(country)) {
          DataCache.getInstance().load();
        }
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date iconsDate;
        try
        {
          iconsDate = format.parse(config.getRichmediaIconsModified());
        }
        catch (Exception e)
        {
          iconsDate = new Date(0L);
        }
        Date storedIconsDate;
        try
        {
          storedIconsDate = format.parse(SessionState.getInstance().getString(9));
        }
        catch (Exception e)
        {
          storedIconsDate = new Date(0L);
        }
        // The stored icons date under key 9 is advanced only after a successful unzip; any error
        // removes it so the next run downloads again.
        if (iconsDate.after(storedIconsDate)) {
          try
          {
            File file = new File(App.getInstance().getExternalCacheDir(), "rmicons.zip");
            HttpHelper.downloadToFile(file, config.getRichmediaIconsUrl());
            if (FileUtils.unzip(file, MediaRepository.getInstance().getDirectory())) {
              SessionState.getInstance().putString(9, config.getRichmediaIconsModified());
            }
          }
          catch (Throwable e)
          {
            SessionState.getInstance().removeString(9);
          }
        }
        Date catalogDate = config.getPdfPlacesDate();
        Date storedCatalogDate = DataCache.getInstance().getUpdateDate();
        ProductCatalog cachedCatalog = DataCache.getInstance().getPublicationData();
        // The cached catalog is reused only if the config URL is unchanged, the remote date is not
        // newer and DataCache holds a catalog; otherwise it is downloaded for the session country.
        if (!countryChanged && !catalogDate.after(storedCatalogDate) && cachedCatalog != null)
        {
          state.setAppSettings(cachedCatalog);
          App.getInstance().onStateLoaded(state);
        }
        else
        {
          app.access.AppConfig.CountryEntry entry = config.getCountryEntry(country);
          if (entry == null) {
            entry = config.getCountryEntry("de");
          }
          // If neither the session country nor "de" has an entry, the load fails.
          if (entry == null) {
            return failLoad();
          }
          try
          {
            HttpHelper.Result<String> response = HttpHelper.fetchTextDirect(entry.getPubPdfPlacesZip());
            if (!response.isSuccessful())
            {
              failedUrl = entry.getPubPdfPlacesZip();
              break fetch;
            }
            ProductCatalog catalog = ProductCatalog.fromJson(response.getBody(), country);
            state.setAppSettings(catalog);
            App.getInstance().onStateLoaded(state);
            // Once the catalog is in DataCache, key 101, which loadFromLocalCache reads as catalog
            // JSON, and key 2 are removed; the stored update date comes from getPdfPlacesModified,
            // while the comparison above uses getPdfPlacesDate.
            SessionState.getInstance().removeString(101);
            SessionState.getInstance().removeString(2);
            DataCache.getInstance().putPublicationData(catalog);
            DataCache.getInstance().setUpdateDate(config.getPdfPlacesModified());
          }
          catch (Exception e)
          {
            return failLoad();
          }
        }
        Date productListDate = config.getBundlesDate();
        Date storedProductListDate = DataCache.getInstance().getModifiedDate();
        ProductList productList = DataCache.getInstance().getProductList();
        // The product list is refreshed only on a country change or a newer remote date; an
        // unsuccessful or failing request silently keeps the cached list.
        if (countryChanged || productListDate.after(storedProductListDate)) {
          try
          {
            HttpHelper.Result<String> response = HttpHelper.fetchText(config.getBundlesUrl());
            if (response.isSuccessful())
            {
              ProductList loadedList = ProductList.parse(response.getBody());
              DataCache.getInstance().putProductList(loadedList);
              DataCache.getInstance().setModifiedDate(config.getBundlesModified());
              productList = loadedList;
            }
          }
          catch (Throwable e) {}
        }
        // With neither a cached nor a downloaded list, the stored modified date is cleared and the
        // state gets a null price list.
        if (productList == null) {
          DataCache.getInstance().setModifiedDate(null);
        }
        state.setPrices(productList);
        if (config.isInAppMsg())
        {
          String getUrl = ServerConfig.getInstance().getBaseUrl() + "/msg/inappmsg/get";
          String confirmUrl = ServerConfig.getInstance().getBaseUrl() + "/msg/inappmsg/confirm";
          InappMessageManager2.initialize(getUrl, 100, confirmUrl);
        }
        String imprintUrl = config.getImpressumUrl();
        Date imprintDate;
        try
        {
          imprintDate = format.parse(config.getImpressumModified());
        }
        catch (Exception e)
        {
          imprintDate = new Date(0L);
        }
        // Each page is fetched only if its URL is non-empty and the helper reports the stored copy
        // stale for that date; errors are ignored.
        if (imprintUrl != null && imprintUrl.length() > 0 && App.getInstance().getHelper().isStale("impressum.html", imprintDate)) {
          try
          {
            HttpHelper.Result<String> response = HttpHelper.fetchText(imprintUrl);
            if (response.isSuccessful()) {
              App.getInstance().getHelper().storeText("impressum.html", response.getBody(), imprintDate);
            }
          }
          catch (Throwable e) {}
        }
        String privacyUrl = config.getPrivacyUrl();
        Date privacyDate;
        try
        {
          privacyDate = format.parse(config.getPrivacyModified());
        }
        catch (Exception e)
        {
          privacyDate = new Date(0L);
        }
        if (privacyUrl != null && privacyUrl.length() > 0 && App.getInstance().getHelper().isStale("privacy.html", privacyDate)) {
          try
          {
            HttpHelper.Result<String> response = HttpHelper.fetchText(privacyUrl);
            if (response.isSuccessful()) {
              App.getInstance().getHelper().storeText("privacy.html", response.getBody(), privacyDate);
            }
          }
          catch (Throwable e) {}
        }
        // applyResult installs the state and may start syncing; the reset and save then run under
        // this task's monitor, the same lock failLoad and loadFromLocalCache take.
        applyResult(state);
        synchronized (this)
        {
          resetCachedData();
          DataCache.getInstance().save();
        }
      }
      else
      {
        state = new AppState(100);
        state.setCatalog(config);
      }
      return state;
    }
    // Reached only through break fetch: loadConfig gets the failed URL, then a status 2 state is
    // built from the local cache; if loadConfig throws, the load fails.
    try
    {
      SessionState.loadConfig(failedUrl);
      return loadFromLocalCache(false);
    }
    catch (Exception e) {}
    return failLoad();
  }
  
  /**
   * The state is set even when the task was cancelled, but reloadState runs only when it was not.
   */
  @Override
  protected final void onPostExecute(Object result)
  {
    AppState state = (AppState) result;
    super.onPostExecute(state);
    App.getInstance().setState(state);
    if (!isCancelled()) {
      App.getInstance().reloadState();
    }
  }
  
  /**
   * Removes the SessionState keys, including the config and catalog JSON fallbacks under 100 and
   * 101, then saves; called once the data lives in DataCache or the JSON proved unusable.
   */
  private static void resetCachedData()
  {
    SessionState.getInstance().removeString(100);
    SessionState.getInstance().removeString(101);
    SessionState.getInstance().removeString(2);
    SessionState.getInstance().removeString(103);
    SessionState.getInstance().removeString(7);
    SessionState.getInstance().removeString(102);
    SessionState.getInstance().removeString(6);
    SessionState.getInstance().removeString(104);
    SessionState.getInstance().removeString(10);
    SessionState.getInstance().save();
  }
  
  /**
   * Installs a loaded state and starts the dependent work: onReady, billing config, bundled prices
   * and stores for countryCode. Fresh states also start the product sync and upload threads. With
   * network, pending purchases are synced, then either the account, where a missing or inactive
   * account gives status 2 and a status 1 account needing sync gives status 3 and returns before
   * PostLoadThread, or, when no purchases are cached, the local state, before PostLoadThread
   * starts.
   */
  private void applyResult(AppState state)
  {
    try
    {
      if (state.getItem().getPublication().getPrintAbo().getPrintAboCountry().equalsIgnoreCase("ch"))
      {
        SessionState.getInstance();
        AppConfig.instance.httpUrlAlt.replace("https://", "http://");
      }
    }
    catch (Throwable e) {}
    App.getInstance().setState(state);
    System.currentTimeMillis();
    App.getInstance().onReady();
    PaymentProvider.applyConfig(state.getCatalog().getGoogleSubsConfig());
    App.getInstance().getHelper().loadFromAssets("prices.csv");
    System.currentTimeMillis();
    App.getInstance().initStores(countryCode);
    System.currentTimeMillis();
    if (!state.isRestored())
    {
      new ProductSyncThread(state.getAppSettings().getProducts()).start();
      new PendingUploadThread().start();
    }
    if ((!state.isRestored()) && (SessionState.isNetworkAvailable()))
    {
      App.getInstance().syncPendingPurchases(false);
      System.currentTimeMillis();
      if (AppConfig.isInitialized)
      {
        state.appConfig = App.getInstance().syncAccount(false);
        if ((state.appConfig == null) || (!state.appConfig.active)) {
          state.setStatusCode(2);
        }
        if ((state.appConfig != null) && (state.getStatusCode() == 1) && (state.appConfig.needsSync))
        {
          state.setStatusCode(3);
          return;
        }
      }
      else if (App.getInstance().getPurchaseCache().getPurchases().isEmpty())
      {
        App.getInstance().applyLocalState(state, App.getInstance().getPurchaseCache(), App.getInstance().getIssueStore(), false, (countryChanged) || (cacheValid));
      }
      new PostLoadThread().start();
    }
  }
  
  /**
   * Builds a state from DataCache: restored with status 1 when restored is true, otherwise status
   * 2. If DataCache lacks the config or catalog, it falls back to the JSON under SessionState keys
   * 100 and 101 and moves it into DataCache; it returns status -1 when neither source works. Both
   * success paths run applyResult.
   */
  private AppState loadFromLocalCache(boolean restored)
  {
    System.currentTimeMillis();
    String country = SessionState.getInstance().getCountry();
    AppState state;
    if (restored) {
      state = new AppState();
    } else {
      state = new AppState(2);
    }
    if (!DataCache.getInstance().switchLanguage(country)) {
      DataCache.getInstance().load();
    }
    // Checked again after load(); a missing config or catalog throws, so control falls through to
    // the JSON fallback.
    if (DataCache.getInstance().switchLanguage(country)) {
      try
      {
        System.currentTimeMillis();
        app.access.AppConfig config = DataCache.getInstance().getAppConfig();
        if (config == null) {
          throw new IllegalStateException();
        }
        System.currentTimeMillis();
        ProductCatalog catalog = DataCache.getInstance().getPublicationData();
        if (catalog == null) {
          throw new IllegalStateException();
        }
        state.setCatalog(config);
        state.setAppSettings(catalog);
        App.getInstance().onStateLoaded(state);
        state.setPrices(DataCache.getInstance().getProductList());
        applyResult(state);
        // Leftover JSON strings are cleared once DataCache has served the state.
        if (SessionState.getInstance().contains(100)) {
          resetCachedData();
        }
        return state;
      }
      catch (Throwable e) {}
    }
    if (SessionState.getInstance().contains(100) && SessionState.getInstance().contains(101))
    {
      String configJson = SessionState.getInstance().getString(100);
      String catalogJson = SessionState.getInstance().getString(101);
      SessionState.getInstance().getString(103);
      SessionState.getInstance().getString(102);
      SessionState.getInstance().getString(104);
      try
      {
        System.currentTimeMillis();
        app.access.AppConfig config = app.access.AppConfig.fromJson(configJson);
        DataCache.getInstance().putAppConfig(config);
        System.currentTimeMillis();
        ProductCatalog catalog = ProductCatalog.fromJson(catalogJson, SessionState.getInstance().getCountry());
        DataCache.getInstance().putPublicationData(catalog);
        state.setCatalog(config);
        state.setAppSettings(catalog);
        App.getInstance().onStateLoaded(state);
        synchronized (this)
        {
          // The JSON strings are cleared only if DataCache saved the moved data, and a parse
          // failure clears them so they are not tried again.
          if (DataCache.getInstance().save()) {
            resetCachedData();
          }
        }
        applyResult(state);
        return state;
      }
      catch (Throwable e)
      {
        resetCachedData();
      }
    }
    return new AppState(-1);
  }
  
  /**
   * Resets and saves SessionState, ignoring errors, and returns status -1000; it holds the same
   * monitor as the other SessionState writes in this task.
   */
  protected final synchronized AppState failLoad()
  {
    try
    {
      SessionState.getInstance().reset();
      SessionState.getInstance().save();
    }
    catch (Throwable e) {}
    return new AppState(-1000);
  }
  
  @Override
  protected final void onPreExecute()
  {
    super.onPreExecute();
  }
  
  /**
   * Refreshes subscriptions against App's current state, then re-runs each registered AccessCheck
   * that reports it needs a recheck.
   */
  static final class PostLoadThread
    extends Thread
  {
    @Override
    public final void run()
    {
      System.currentTimeMillis();
      App.getInstance().getPurchaseCache().refreshSubscriptions(App.getInstance().getState());
      System.currentTimeMillis();
      for (Object registered : AccessCheck.getRegistered()) {
        AccessCheck check = (AccessCheck) registered;
        if (check.needsRecheck()) {
          check.checkAccess();
        }
      }
    }
  }
}
