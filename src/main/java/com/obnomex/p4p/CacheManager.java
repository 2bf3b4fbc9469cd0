/*
 * Opens encrypted PersistentStore caches scoped to the current billing account and this device.
 * Each getter takes the account uid from PaymentProvider and derives a 16-byte key from it plus a
 * device key through one of AppConfig.instance's derive methods. It names the store by the MD5 of
 * the uid, an app key and a suffix. Both device values are read once, when the lazily created
 * singleton is first built. Each getter returns null when the store is not valid or anything
 * throws, so callers must check for null.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import com.obnomex.util.PersistentStore;

import app.billing.PaymentProvider;

public final class CacheManager
{
  private static CacheManager instance;
  private final String deviceKey;
  private final String appKey;
  
  /**
   * The first call builds the keys, so App must already be available.
   */
  public static CacheManager getInstance()
  {
    if (instance == null) {
      instance = new CacheManager();
    }
    return instance;
  }
  
  public PersistentStore getAmCache()
  {
    try
    {
      String str = PaymentProvider.getInstance().getAccountUid();
      
      // deviceKey feeds the key material and appKey feeds the store name.
      byte[] k = AppConfig.instance.deriveBytesA(str + this.deviceKey);
      StringBuilder b1 = new StringBuilder();
      str = b1.append(str).append(this.appKey).append(".am").toString();
      str = SessionState.md5(str);
      // The am, arch and push stores are files in the external directory; the p4p and settings
      // stores use the Context-based constructor instead.
      File f = new File(App.getInstance().getExternalDir(), str);
      PersistentStore store = new PersistentStore(f.getAbsolutePath(),k);
      if (!store.isValid()) {
    	  return null;
      }
      return store;
    }
    catch (Throwable e)
    {
      return null;
    }
  }
  
  public PersistentStore getArchCache()
  {
    try
    {
      String str = PaymentProvider.getInstance().getAccountUid();
      
      // This uses the same B key as getPushCache; only the .arch and .push suffixes keep the two
      // names apart.
      byte[] k = AppConfig.instance.deriveBytesB(str + this.deviceKey);
      StringBuilder localStringBuilder = new StringBuilder();
      str = localStringBuilder.append(str).append(this.appKey).append(".arch").toString();
      str = SessionState.md5(str);
      PersistentStore store = new PersistentStore(new File(App.getInstance().getExternalDir(), str).getAbsolutePath(),k);
      if (!store.isValid()) {
    	  return null;
      }
      return store;
    }
    catch (Throwable e)
    {
      return null;
    }
  }
  
  public PersistentStore getP4pCache(String str)
  {
    try
    {
      String aid = PaymentProvider.getInstance().getAccountUid();
      // str is joined after a dot, so each value gets its own store; str "2" gives the suffix
      // .p4pcache.2.
      String key = aid + this.appKey + ".p4pcache" + "." + str;
      key = SessionState.md5(key);
      // This shares the C key with getSettingsCache; only the name differs.
      byte[] k = AppConfig.instance.deriveBytesC(aid + this.deviceKey);
      PersistentStore store = new PersistentStore(App.getInstance().getApplicationContext(), key, k);
      if (store.isValid()) {
    	  return store;
      }
    }
    catch (Throwable e)
    {
      return null;
    }
  
      // Reached when the store opened but is not valid.
      return null;
  }
  
  public PersistentStore getPushCache()
  {
    try
    {
      String str = PaymentProvider.getInstance().getAccountUid();
      byte[] k = AppConfig.instance.deriveBytesB(str + this.deviceKey);
      str = SessionState.md5(str + this.appKey + ".push");
      PersistentStore store = new PersistentStore(new File(App.getInstance().getExternalDir(), str).getAbsolutePath(),k);
      if (!store.isValid()) {
        return null;
      }
      return store;
    }
    catch (Throwable e)
    {
      return null;
    }
  }
  
  public PersistentStore getSettingsCache()
  {
    try
    {
      String str = PaymentProvider.getInstance().getAccountUid();
      byte[] k = AppConfig.instance.deriveBytesC(str + this.deviceKey);
      str = SessionState.md5(str + this.appKey + ".settings");
      PersistentStore store = new PersistentStore(App.getInstance().getApplicationContext(), str,k);
      if (!store.isValid()) {
        return null;
      }
      return store;
    }
    catch (Throwable e)
    {
      return null;
    }
  }
  
  protected CacheManager()
  {
    StringBuilder b1 = new StringBuilder();
    Context context = App.getInstance().getApplicationContext();
    SessionState.getInstance();
    String str = Settings.Secure.getString(context.getContentResolver(), "android_id");
    
    b1.append(str);
    // the SD card id is appended when readable, otherwise "null"
    String cid = null;
    try
    {
      File f = new File("/sys/block/mmcblk0/device/cid");
      BufferedReader r = new BufferedReader(new FileReader(f));
      cid = r.readLine();
    }
    catch (Throwable localThrowable) {}
    // StringBuilder writes a null String as the text null, so a missing android id or cid still
    // produces a key string.
    this.deviceKey = (b1.append(cid).toString());
    // %s likewise turns a null MAC into the text null.
    this.appKey = String.format("%s", new Object[] { SessionState.getWifiMac(App.getInstance().getApplicationContext()) });
  }
}
