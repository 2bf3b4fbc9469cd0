/*
 * Holds one snapshot of loaded application data, namely the remote config, product catalog,
 * product list and issues, with a status code, the creation time, the default locale and the
 * SessionState country captured at construction. The no-argument constructor marks it restored,
 * and valid can only be cleared.
 */
package com.obnomex.p4p;

import java.util.Locale;
import java.util.Vector;

import app.access.Issue;
import app.access.ProductCatalog;
import app.access.ProductList;

public final class AppState {
   private app.access.AppConfig catalog;
   private ProductCatalog appSettings;
   private ProductList mPrices;
   private Vector<Issue> items;
   private Issue item;
   /**
    * Account status returned by App.syncAccount, written directly by AppLoadTask; it stays null
    * when no account sync ran.
    */
   SubscriptionApi.AccountStatus appConfig;
   private boolean restored;
   private boolean valid = true;
   private int statusCode;
   private long timestamp;
   private String localeCode;
   private String initCountryCode;

   /**
    * Records the creation time used by getAge and the default locale; initCountryCode stays null
    * if SessionState has no instance yet.
    */
   public AppState(int statusCode) {
      this.restored = false;
      this.statusCode = statusCode;
      this.timestamp = System.currentTimeMillis();
      this.localeCode = Locale.getDefault().toString();
      if(SessionState.getInstance() != null) {
         this.initCountryCode = SessionState.getInstance().getCountry();
      }

   }

   /**
    * Status 1 with restored set, as used for the state rebuilt from cache before a network load.
    */
   public AppState() {
      this(1);
      this.restored = true;
   }

   public ProductList getPrices() {
      return this.mPrices;
   }

   public String getInitCountryCode() {
      return this.initCountryCode;
   }

   public String getLocaleCode() {
      return this.localeCode;
   }

   public app.access.AppConfig getCatalog() {
      return this.catalog;
   }

   public ProductCatalog getAppSettings() {
      return this.appSettings;
   }

   public Vector<Issue> getItems() {
      return this.items;
   }

   public Issue getItem() {
      return this.item;
   }

   public int getStatusCode() {
      return this.statusCode;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   /**
    * One-way: nothing in this class sets valid back to true, so AppLoadTask no longer reuses this
    * state.
    */
   public void invalidate() {
      this.valid = false;
   }

   public boolean isRestored() {
      return this.restored;
   }

   public boolean isValid() {
      return this.valid;
   }

   public void setCatalog(app.access.AppConfig catalog) {
      this.catalog = catalog;
   }

   public void setPrices(ProductList prices) {
      this.mPrices = prices;
   }

   public void setAppSettings(ProductCatalog appSettings) {
      this.appSettings = appSettings;
   }

   public void setItems(Vector<Issue> items) {
      this.items = items;
   }

   public void setItem(Issue item) {
      this.item = item;
   }

   public void setStatusCode(int statusCode) {
      this.statusCode = statusCode;
   }

   public boolean isFresh() {
      return !this.restored;
   }

   /**
    * Milliseconds since construction; AppLoadTask compares it with timeoutMillis.
    */
   public long getAge() {
      return System.currentTimeMillis() - this.timestamp;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("AppState{");
      sb.append("mTimestamp=").append(this.timestamp);
      sb.append(", mLocaleCode='").append(this.localeCode).append('\'');
      sb.append(", mStatusCode=").append(this.statusCode);
      sb.append(", mInitCountryCode='").append(this.initCountryCode).append('\'');
      sb.append(", mValid=").append(this.valid);
      sb.append(", mIsRestoredState=").append(this.restored);
      sb.append('}');
      return sb.toString();
   }
}
