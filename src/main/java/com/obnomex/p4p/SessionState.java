/*
 * Keeps per-account settings in a PersistentStore under integer keys, held as one static instance,
 * beside static helpers for device identity, network state and locale. initSession builds that
 * instance and the DataCache from file names hashed with the account and ANDROID_ID. Wi-Fi address
 * lookup runs getWifiMac, then readMacAddress, then resolveMacCase, which picks the letter case
 * whose settings file exists, caching the answer statically. Identity values are MD5 hex strings
 * that getUserAgent joins.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.access.DataCache;
import app.access.ProductGroup;
import app.billing.PaymentProvider;
import com.obnomex.events.Events;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.PersistentStore;

public final class SessionState extends PersistentStore {

	private static SessionState instance;

	static final public int STATUS_OK = 0;

	private static String [] LANGUAGES = {"de", "en", "fr", "cs", "es", "pl", "tr"};

	/**
	 * Starts true; loadConfig sets it false and its retry policy sets it back once polling
	 * finishes.
	 */
	private static AtomicBoolean initReady = new AtomicBoolean(true);
	private String macHash;
	/**
	 * Shared by all instances; a null value makes the next readMacAddress call look again.
	 */
	private static String cachedMac = null;
	private String accountId;
	
	/**
	 * Shared diagnostics text; isNetworkAvailable clears it on each call, so it holds only the
	 * latest check.
	 */
	private static StringBuffer logBuffer = new StringBuffer();

	/**
	 * MD5 hex of base, the ANDROID_ID and key joined in that order.
	 */
	public static String hashWithDeviceId(String base, String key){
    	String deviceId = null;
    	deviceId = Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    	return md5(base + deviceId + key);
    }
	
	/**
	 * Tries the first 17 characters of the wlan0 address file, then the wlan0 interface, each
	 * through resolveMacCase; if neither case has a settings file, the raw address is returned
	 * upper-case on Samsung devices, lower-case elsewhere.
	 */
	private static String readMacAddress(WifiManager wm){
    	if(cachedMac !=null)return cachedMac;
    	
    	try
    	{

    		WifiInfo wifiInfo = wm.getConnectionInfo();
    		final String macAddress0 = wifiInfo.getMacAddress();
    		String macAddress = null;
    	    BufferedReader in = null;
			try
			{
				in = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
				macAddress = in.readLine();
				
				// A missing line or one shorter than 17 characters throws here; the outer catch
				// then returns null without trying the interface.
				macAddress = macAddress.substring( 0, 17 );
	
				in.close();
				in= null;

			}
			catch ( FileNotFoundException e )
			{
				e.printStackTrace();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
    		
    		String result = null;
    		
    		if(macAddress!=null){
    			cachedMac = resolveMacCase(macAddress);
    			result = cachedMac;
    		}
    		
    		if(result!=null)
    			return result;
    		
    		if(result==null)
    		{
    			String interfaceMac = readInterfaceMac();
    			
    			if(interfaceMac!=null){
    				macAddress = interfaceMac;
        			result = resolveMacCase(macAddress);
        		}
    		}
    		
    		if(result == null){
    			if(macAddress!=null){
    				// the hash is computed but not used; the case-adjusted address is returned
    				if(android.os.Build.MANUFACTURER!=null && android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")){
    					result = macAddress.toUpperCase();
    					md5(result.toLowerCase() + AppConfig.instance.deviceId);
    				}
    				else{
    					result = macAddress.toLowerCase();
    					md5(result.toUpperCase() + AppConfig.instance.deviceId);
    				}
    			}
    		}
    		
    		// May store null, in which case the next call repeats the whole lookup.
    		cachedMac = result;
    		
    		return result;
    	}
    	catch ( Exception e )
    	{
    		return null;
    	}
    }
	
	/**
	 * True only when an active network exists and is both connected and available.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) App.getInstance()
		    .getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		boolean netResult = false;
		
		logBuffer.setLength(0);
		log("NI: " + (networkInfo == null ? "NULL" : "OK"));
		if(networkInfo!=null){
			log("Available: " + networkInfo.isAvailable());
			log("isConnected: " + networkInfo.isConnected());
			log("isConnecting: " + networkInfo.isConnectedOrConnecting());
		}
		
		if(networkInfo!=null && networkInfo.isConnected() && networkInfo.isAvailable())
			netResult = true;
		
		log("netResult: " + netResult);
		
		return netResult;
	}
	
	/**
	 * Returns true when it built a new instance. An existing instance for the same account is
	 * kept, returning false, when the new address is null, the stored one is null, or they match.
	 */
	public static boolean initSession(Context strategy, String accountId) {
		String macHash = getWifiMac(strategy);
		
		// From SDK 30 a missing address becomes this fixed value, so the null test below never
		// applies there.
		if(android.os.Build.VERSION.SDK_INT>=30){
			if(macHash==null)
				macHash="02:00:00:00:00:00";
		}
		
		String deviceId = null;
    	deviceId = Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

		if (instance != null && instance.accountId.equals(accountId)) {
			if(macHash==null)
				return false;

			if(instance.macHash==null || instance.macHash.equals(macHash))
				return false;
		}

		AppConfig.instance.clearUserAgent();

		// Distinct keys give the settings file and the DataCache file different names for one
		// account; both get bytes derived from account plus ANDROID_ID.
		String settingsFileName = hashWithDeviceId(accountId, "settings");
		instance = new SessionState(settingsFileName, AppConfig.instance.deriveBytesC(accountId + deviceId));

		instance.accountId = accountId;
		instance.macHash = macHash;

		instance.putString(201, macHash);

		String dataCacheFileName = hashWithDeviceId(accountId, "p4pcache");
		DataCache.initialize(dataCacheFileName, AppConfig.instance.deriveBytesC(accountId + deviceId));

		return true;
	}
	
	/**
	 * Returns the hash stored at key 17 if any; otherwise hashes the Wi-Fi address plus the config
	 * deviceId and stores and saves it, except for 02:00:00:00:00:00, which yields null.
	 */
	public final String getMacHash() {
		App.getInstance().onReady();
		
		if (contains(17))
			return getString(17);

		String mac = SessionState.getWifiMac(App.getInstance().getApplicationContext());
		if(mac!=null){
			String hash = SessionState.md5(mac + AppConfig.instance.deviceId);
			if ( !mac.equalsIgnoreCase( "02:00:00:00:00:00" ) ){
    				putString( 17, hash );
					save();
					return hash; 
			}
		}
		
		return null;
	}
	
	public final Date getDate() {
    	Date d = new Date();
    	return d;
    }

	private String androidIdHash = null;
	/**
	 * Computed once per instance from ANDROID_ID plus the config deviceId, then reused.
	 */
	public final String getAndroidIdHash() {
		App.getInstance().onReady();
		
		if ( androidIdHash == null )
		{
			String androidId = Settings.Secure.getString(App.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			androidIdHash = md5( androidId + AppConfig.instance.deviceId );
		}

		return androidIdHash;
	}
	
	
	/**
	 * With a MAC hash the result looks like "<androidHash> ( <macHash>; <md5 of address> )",
	 * dropping the last part when no address can be read now; otherwise just the ANDROID_ID hash.
	 */
	public final String getUserAgent() {
		String userId = getAndroidIdHash();
    	
    	String macHash = getMacHash();
    	if(macHash!=null){
    		String mac = SessionState.getWifiMac(App.getInstance().getApplicationContext());
    		if(mac!=null)
    		{
    			return userId + " ( " + macHash + "; " +   SessionState.md5(mac ) + " )";
    		}
    		else
    		{
    			return userId + " ( " + macHash + " )";
    		}
    	}
    	
    	return getAndroidIdHash();
	}

	public final String getUserName() {
		return getStringOrDefault(11, null);
	}
	
	public final String getCountry() {
		return getStringOrDefault(1, "de");
	}
	
	/**
	 * Maps the country at key 1 (default de) to a locale tag, for example cz to cs_CZ; any
	 * unlisted country, such as fr, gives de_DE.
	 */
	public final String getLocaleTag() {
		
		String country = getCountry();
		
		if(country.equals("de"))
			return "de_DE";
		if(country.equals("ch"))
			return "de_CH";
		if(country.equals("at"))
			return "de_AT";
		
		if(country.equals("cz"))
			return "cs_CZ";
		if(country.equals("es"))
			return "es_ES";
		if(country.equals("pl"))
			return "pl_PL";
		if(country.equals("tr"))
			return "tr_TR";
			
		return "de_DE";
	}

	public final String getSsoId() {
		return getStringOrDefault(15, null);
	}
	
	/**
	 * Saves first, then posts evSsoIdChanged only when the id changed; null to null posts nothing,
	 * while "a" to null posts with a null id.
	 */
	public final void setSsoId(String appId) {
		String oldId = getSsoId();

		putString(15, appId);
		save();
		
		if ( (appId != null) || (oldId != null) )
			if ( ( appId == null ) || !appId.equals( oldId ) ){
				boolean initialized = AppConfig.isInitialized;
				Events.post( appId, "evSsoIdChanged" );
			}
		
	}

	/**
	 * Saves first, then notifies when a non-null name replaces null or a name differing ignoring
	 * case; clearing to null or changing only case notifies nobody.
	 */
	public final void setUserName(String username) {

		String oldUserName = getUserName();
		
		putString(11, username);
		save();

		if (  (username != null) && (oldUserName != null) ) {
			if ( !oldUserName.equalsIgnoreCase(username) ){
				App.notifyAppIdChanged(username);
			}
		}
		else if ( (username != null) && (oldUserName == null) ){
			App.notifyAppIdChanged(username);
		}

	}

	/**
	 * Opens the store on the given file and bytes; checkState then falls back to the settings
	 * cache if needed.
	 */
	private SessionState(String fileName, byte[] fileEncryptedObfuscator) {
		super( App.getInstance().getApplicationContext(), fileName, fileEncryptedObfuscator );
		
		String url = AppConfig.instance.httpUrl;
		Calendar.getInstance();
		long t2 = System.currentTimeMillis();
		
		checkState();
	}

	static AtomicBoolean getInitFlag() {
		return initReady;
	}


	/**
	 * Lower-case hex MD5 of the string's default-charset bytes, two digits per byte, so 32
	 * characters; byte 0x0A becomes "0a". Null if MD5 is unavailable.
	 */
	public static String md5(String s) {
	    try {
	        MessageDigest m = MessageDigest.getInstance("MD5");
	        m.update(s.getBytes());
	        byte[] bytes = m.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<bytes.length; i++) {
	            String b = Integer.toHexString(bytes[i] & 0xFF);
	            while (b.length() < 2)
	                b = "0" + b;
	            hexString.append(b);
	        }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
			boolean initialized = AppConfig.isInitialized;
	    }
	    return null;
	}

	private static String settingsFileName(String userId, String macAddress) {
		return md5(userId + macAddress + ".settings");
	}

	public static SessionState getInstance() {
		return instance;
	}
	
	/**
	 * The installed package's versionName, or an empty string if the package is not found.
	 */
	public static String getVersionName(App a){
        PackageManager manager = a.getPackageManager();
        PackageInfo info = null;
		try {
			info = manager.getPackageInfo(
			    a.getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
	    }
	    String appname = null;
	    if(info!=null){
	    	appname = info.versionName;
	    }
	    else{
	    	appname = "";
	    }
			
	    return appname;
   	 }
	
	/**
	 * Default-locale language limited to LANGUAGES: ca maps to es, empty or unlisted codes such as
	 * it give de.
	 */
	public static String getLanguage2() {
		String lang = Locale.getDefault().getLanguage();
		
	    if(lang==null || lang.length()==0)
	    	lang="de";
	    
	    if(lang.equals("ca"))
	    	lang="es";
	    
	    boolean supported=false;
	    for(int i=0;i<LANGUAGES.length;++i){
	    	if(LANGUAGES[i].equals(lang)){
	    		supported=true;
	    		break;
	    	}
	    }
	    if(!supported)
	    	lang="de";
	    
		return lang;
	}
	
	/**
	 * Both base URLs, the alternate first when the print subscription country is ch in any case.
	 */
	public static String [] getHostOrder ( ProductGroup pg ) {
		String country = pg.getPrintAbo().getPrintAboCountry();
		
		if(country!=null && country.equalsIgnoreCase("ch")){
			return new String [] { 
					AppConfig.instance.httpUrlAlt,
					AppConfig.instance.httpUrl
			};
		}
		else{
			return new String [] { 
					AppConfig.instance.httpUrl,
					AppConfig.instance.httpUrlAlt
			};
		}
	}

    /**
     * When no address is found and Wi-Fi can be switched on, polls up to 50 times 50 ms apart
     * (about 2.5 seconds), then restores the earlier Wi-Fi state; any throwable gives null.
     */
    public static String getWifiMac(Context context)
    {
    		try
    		{

                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                String macAddress = readMacAddress (wm);
                boolean initialWifiState = wm.isWifiEnabled();
                
                if ( macAddress == null && wm.setWifiEnabled( true ) )
                {
            		int count = 50;
            		do{
            			count--;
                		try
                        {
                			Thread.sleep ( 50 );
                    	}
                    	catch ( Exception u )
                    	{
                    	}
                    
                		macAddress = readMacAddress (wm);
            		
            		} while ( macAddress == null && count>0);
            		
            		wm.setWifiEnabled ( initialWifiState );
                }

                return macAddress;
    		}
    		catch(Throwable t){}

    		return null;
    }
	
	/**
	 * Formats the wlan0 hardware address as lower-case colon-separated hex, six bytes giving 17
	 * characters; no wlan0, no address or a shorter one gives null.
	 */
	public static String readInterfaceMac() {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {

				if(intf.getName().equalsIgnoreCase("wlan0")){

		        byte[] mac = intf.getHardwareAddress();
		        if (mac == null) return null;

		        StringBuilder buf = new StringBuilder();
		        for (byte aMac : mac) buf.append(String.format("%02X:",aMac));
		        if (buf.length()>0) buf.deleteCharAt(buf.length()-1);

		        return buf.toString().toLowerCase().substring(0, 17);
		        
				}
		    }
		} catch (Exception ex) { }
		return null;
	}
	
	public static void log(String data){
		logBuffer.append(data);
		logBuffer.append('\n');
	}

	/**
	 * Returns the address lower-case if a settings file exists for the account uid and that form,
	 * else upper-case if one exists for that form, else null; without a PaymentProvider the uid is
	 * NULL_ACCOUNT_UID.
	 */
	public static String resolveMacCase(String macAddress) {
		
		String userid = "NULL_ACCOUNT_UID";
		if(PaymentProvider.getInstance()!=null)
			userid = PaymentProvider.getInstance().getAccountUid();

		try{
			String macAddress3 = macAddress.toLowerCase();
			String fName = settingsFileName(userid, macAddress3);
			FileInputStream w = App.getInstance().openFileInput(fName);
			w.close();
			
			md5(macAddress3.toUpperCase() + AppConfig.instance.deviceId);
			
    		return macAddress3;
		}
		catch(Throwable t){
			
			try{
				String macAddress2 = macAddress.toUpperCase();
				String fName = settingsFileName(userid, macAddress2);
				
				FileInputStream w = App.getInstance().openFileInput(fName);
	    		w.close();
	    		
	    		md5(macAddress2.toLowerCase() + AppConfig.instance.deviceId);
				
	    		return macAddress2;
			}
			catch(Throwable u){
				return null;
			}
		}
	}

	/**
	 * Marks initialization not ready and starts polling the URL; the policy copies each attempt's
	 * finished flag into initReady and returns -1 once finished, else 10000 ms.
	 */
	public static void loadConfig(String url) {
		initReady.set(false);

		HttpHelper.startPolling(url, new HttpHelper.RetryPolicy() {
			@Override
			public final int nextDelay(boolean finished) {
				SessionState.getInitFlag().set(finished);
				return finished ? -1 : 10000;
			}
		});
	}
	
	/**
	 * Clears the store but keeps the user name at key 11 only when it is exactly 10 characters
	 * long.
	 */
	@Override
	public final synchronized void reset() {
		String username = getStringOrDefault(11, null);
		super.reset();
		if (username == null)
			return;
		if (username.length() == 10)
			putString(11, username);
	}

	/**
	 * If the base store's check fails, loading from the CacheManager settings cache decides the
	 * result.
	 */
	@Override
	public final synchronized boolean checkState() {
		if(!super.checkState()){
			return loadFrom(CacheManager.getInstance().getSettingsCache());
		}
		else
			return true;
	}

}
