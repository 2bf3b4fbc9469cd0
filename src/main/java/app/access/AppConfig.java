/*
 * Turns the app's JSON configuration into a holder of endpoint URLs, modification stamps,
 * parameters and per-country entries, which DataCache keeps as its source text. fromJson parses a
 * single object, and findByAppId picks the first array element whose appId matches; both pass the
 * object to parseConfig. parseConfig fills the fields and also writes companyId and three URL
 * patterns into the other package's AppConfig singleton. Required keys are read with getString,
 * getInt or getJSONObject, so a missing one throws JSONException and no config is returned;
 * optional keys fall back to null, empty strings or zero. Dates use yyyy-MM-dd HH:mm:ss and become
 * epoch 0 when they are absent or malformed.
 */
package app.access;

import com.obnomex.p4p.App;

import java.io.DataOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The write method of this Storable is empty; DataCache.save stores the config through getSource
 * instead.
 */
public final class AppConfig implements DataCache.Storable{

	/**
	 * Holds the pubPdfPlacesJSONZIP value for one country key, and only parseConfig fills it.
	 */
	public final class CountryEntry{
		private String pubPdfPlacesZip;
		
		/**
		 * @return the pubPdfPlacesZip
		 */
		public final String getPubPdfPlacesZip() {
			return pubPdfPlacesZip;
		}
		
	}
	
	/**
	 * Each FileEntry is one member of the filesHTML object: its key, its url (null if absent) and
	 * its modified time, parsed with the outer config's dateFormat.
	 */
	public final class FileEntry{
		public final String key;
		public final String url;
		public final Date modified;

		public FileEntry(final String key, final JSONObject json) throws ParseException {
			String s;
			this.key = key;
			url = json.optString("url", null);
			
			s = json.optString("modified", null);
			// A missing or malformed modified value makes this throw, and parseConfig's catch then
			// stops adding entries while keeping those already added.
			modified = dateFormat.parse( s );
		}
	}
	
	/**
	 * Keeps json verbatim as source so that DataCache.save can store it again and toString can
	 * return it.
	 */
	private static AppConfig parseConfig(final String json,final JSONObject obj) throws JSONException{
		final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final AppConfig config = new AppConfig();
		
		config.source = json;
		
		final JSONObject myobj;
		
		String s;
		
		// The map is created before any required key is read, so every config this method returns
		// has a non-null countryEntries.
		config.countryEntries = new HashMap<String, AppConfig.CountryEntry>();
		myobj = obj;
		
		
		myobj.getString("advertisementsJSON");
		s = myobj.getString("advertisementsJSONUpdate");
		
		try{
			format.parse(s);
		}catch(Throwable t){
			new Date(0);
		}

		config.appId = myobj.getString("appId");
		s = myobj.optString("categoriesJSON");
		s = myobj.optString("categoriesJSONUpdate");
		try{
			format.parse(s);
		}catch(Throwable t){
			new Date(0);
		}

		s = myobj.getString("pdfCategoriesJSON");
		s = myobj.getString("pdfCategoriesJSONUpdate");
		try{
			format.parse(s);
		}catch(Throwable t){
			new Date(0);
		}
		
		
		s = myobj.optString("avCategoriesJSONUpdate");
		try{
			format.parse(s);
		}catch(Throwable t){
			new Date(0);
		}
		
		
		config.companyId = myobj.getInt("companyId");
		
		// Writes into the shared com.obnomex.p4p.AppConfig singleton as a side effect, so parsing a config changes
		// the global URL patterns even if it is not kept afterwards.
		final com.obnomex.p4p.AppConfig p4pConfig = com.obnomex.p4p.AppConfig.instance;
		p4pConfig.companyId = config.companyId;
		// baseUrl comes from the singleton, not from this JSON.
		final String baseUrl = p4pConfig.baseUrl;
		
		// URL patterns for the covers and files of this company's publications
		p4pConfig.coverBigUrlPattern = baseUrl + "/pdf/published/company/" + p4pConfig.companyId + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg";
		
		// With baseUrl B and companyId 7, filling the placeholders with 3, 12, 12 gives
		// B/pdf/published/company/7/pdfplace/3/pages/12/pdf-12-page-0-cover.jpg.
		p4pConfig.coverUrlPattern = baseUrl + "/pdf/published/company/" + p4pConfig.companyId + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg";
		// The final %s takes a file name after the two numeric ids.
		p4pConfig.fileUrlPattern = baseUrl + "/pdf/published/company/" + p4pConfig.companyId + "/pdfplace/%d/files/%d/%s";
		
		myobj.getString("companyName");
		config.couponCheck = myobj.getString("couponCheck");
		myobj.getString("crashreportURL");
		config.getAppIdUrl = myobj.getString("getAppIdUrl");
		myobj.getString("minVersion");
		config.paymentsBuyV2 = myobj.getString("paymentsBuyV2");
		config.paymentsList = myobj.getString("paymentsList");
		config.paymentsProbeAbo = myobj.getString("paymentsProbeAbo");

		// pdfPlacesModified keeps the raw string, and pdfPlacesDate becomes new Date(0) for any
		// text not in yyyy-MM-dd HH:mm:ss form.
		config.pdfPlacesModified = myobj.getString("pdfPlacesJSONUpdate");
		try{
			config.pdfPlacesDate = format.parse(config.pdfPlacesModified);
		}catch(Throwable t){
			config.pdfPlacesDate = new Date(0);
		}
		
		
		s = myobj.getString("productsJSON");
		s = myobj.getString("productsJSONUpdate");


		try{
			format.parse(s);
		}catch(Throwable t){
			new Date(0);
		}

		// optString returns an empty string for a missing key, so a missing bundlesJSONModified
		// fails to parse and bundlesDate falls back to epoch 0.
		config.bundlesUrl = myobj.optString("bundlesJSONUrl");
		config.bundlesModified = myobj.optString("bundlesJSONModified");
		
		try{
			config.bundlesDate = format.parse(config.bundlesModified);
		}catch(final Throwable t){
			config.bundlesDate = new Date(0);
		}

		s = myobj.getString("pubPdfPlacesJSON");
		s = myobj.getString("pubPdfPlacesJSONZIP");
		config.pushServerUrl = myobj.getString("pushServerUrl");

		myobj.optBoolean("ratePopup", false);
		config.registerDeviceUrl = myobj.getString("registerDeviceUrl");
		myobj.getInt("renderTimeout");
		myobj.getInt("topTitleLimit");
		config.unregisterDeviceUrl = myobj.getString("unregisterDeviceUrl");
		config.updateText = myobj.getString("updateText");
		// The has() checks make these fields null, not empty, when the key is absent.
		config.impressumUrl = (myobj.has("impressumUrl")?myobj.getString("impressumUrl"):null);
		config.impressumModified = (myobj.has("impressumModified")?myobj.getString("impressumModified"):null);

		config.privacyUrl = (myobj.has("privacyUrl")?myobj.getString("privacyUrl"):null);
		config.privacyModified = (myobj.has("privacyModified")?myobj.getString("privacyModified"):null);
		// A missing filesHTML makes optJSONObject return null; keys() then throws inside the try,
		// so files stays an empty list.
		config.filesHtml = myobj.optJSONObject("filesHTML");
		try{
			config.files = new ArrayList();
			final Iterator<String> it = config.filesHtml.keys();
			for(String fkey = null; it.hasNext();){
				fkey = it.next();
				config.files.add(config.new FileEntry(fkey, config.filesHtml.getJSONObject( fkey )));
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
		config.setResetFlagUrl = myobj.getString("setResetFlagUrl");
		config.resetAppIdUrl = myobj.getString("resetAppIdUrl");
		if (myobj.has("jtsvAboServerUrl")) myobj.getString("jtsvAboServerUrl");

		config.inAppMsgEnabled = myobj.optBoolean("inAppMsg",false);			
		
		config.p4plifeApiUrl = myobj.optString("p4plifeApiUrl",null);
			
		// parameters is always created, so getParameter and the gp getters return null for unknown
		// names instead of failing.
		config.parameters = new HashMap<String, String>();
		if (myobj.has("parameters")){
			final JSONObject params = myobj.getJSONObject("parameters");
			final Iterator<String> it;
			for(it = params.keys();it.hasNext();){
				final String params_name = it.next();
				final String params_value = params.getString(params_name);
				config.parameters.put(params_name, params_value);
			}
		}
		
		{
			// An empty or missing minAndroidAppVersion is replaced by the running app's version
			// from the singleton.
			config.minAndroidAppVersion = myobj.optString("minAndroidAppVersion", null);
			if ( config.minAndroidAppVersion == null || config.minAndroidAppVersion.length() <= 0 ){
				App.getInstance().getApplicationContext();
				config.minAndroidAppVersion = com.obnomex.p4p.AppConfig.instance.getAppVersion();
			}
			
			s = myobj.optString("minKindleAppVersion", null);
			if ( s == null || s.length() <= 0 ){
				App.getInstance().getApplicationContext();
				com.obnomex.p4p.AppConfig.instance.getAppVersion();
			}
			s = myobj.optString("minBlackberryAppVersion",null);
			if ( s == null || s.length() <= 0 ){
				App.getInstance().getApplicationContext();
				com.obnomex.p4p.AppConfig.instance.getAppVersion();
			}
			// settings keeps the raw text and settingsConfig its parsed form; SsoSettings.parse
			// returns null when the text is not a JSON object, including when the key is absent.
			config.settingsConfig = SsoSettings.parse( config.settings = myobj.optString("settings") );
			
			myobj.optString("appStoreLink", "");
			
			// Defaults to an empty string when the key is absent.
			config.androidStoreLink = myobj.optString("androidStoreLink", "");
			
			myobj.optString("kindleStoreLink", "");
			myobj.optString("blackberryStoreLink", "");
			if (myobj.has("androidPricesCsvModified")) s = myobj.getString("androidPricesCsvModified");
			if (myobj.has("androidPricesCsvUrl")) s=   myobj.getString("androidPricesCsvUrl");
			
			config.externalAbo = myobj.optString("externalAbo",null);
			myobj.optString("downloadsReportUrl",null);
			com.obnomex.p4p.AppConfig.instance.getClass();
			// The flag passed on is true only when messageActive is a positive number;
			// helloMessages itself may be null.
			config.helloMessage = MessageManager.fromJson( myobj.optJSONObject( "helloMessages" ), myobj.optInt( "messageActive", 0 ) > 0 );
		}
		
		
		// countryPdfPlaceJSON is required, so its absence aborts the whole parse with
		// JSONException.
		final JSONObject countryPdfPlaceJSON = myobj
				.getJSONObject("countryPdfPlaceJSON");
		//Key der Map, normalerweise Ländercodes
		String countrycode0;
		
		// Each country key gets one CountryEntry, and an empty array leaves that country out of
		// the map.
		for (Iterator<String> it = countryPdfPlaceJSON.keys(); it.hasNext();) {
			AppConfig.CountryEntry cEntry = config.new CountryEntry();
			
			countrycode0 = it.next();
			final JSONArray pdfArray = countryPdfPlaceJSON.getJSONArray(countrycode0);
			for (int i=0; i<pdfArray.length();i++){
				final JSONObject o = pdfArray.getJSONObject(i);
				// Every array element overwrites the same entry, so with two elements the second
				// element's zip wins; every element must also carry the four required strings
				// below, or the parse fails.
				cEntry.pubPdfPlacesZip = o.getString("pubPdfPlacesJSONZIP");
				s = o.getString("advertisementsJSON");
				s = o.getString("pubPdfPlacesJSON");
				s = o.getString("categoriesJSON");
				s = o.getString("pdfCategoriesJSON");
				s = o.optString("avCategoriesJSON");
				
				config.countryEntries.put(countrycode0,cEntry);
			}
		}

		{
			App.getInstance().onReady();
			App.getInstance().getClass();
			final JSONObject catmap;
			// feedbackEmailAndroid takes precedence over feedbackEmail, and s holds the key that
			// was chosen.
			if (myobj.has( s = "feedbackEmailAndroid" )){
				catmap = myobj.getJSONObject(s);
			}else if (myobj.has( s = "feedbackEmail" )){
				catmap = myobj.getJSONObject(s);
			}else{
				catmap = null;
			}
			// The map is created even when neither key exists, so getFeedbackEmails then returns
			// an empty map.
			config.feedbackEmails = new HashMap<String, String>();
			if (catmap != null){
				for(Iterator<String> it = catmap.keys();it.hasNext();){
					s = it.next();
					config.feedbackEmails.put( s, catmap.getString(s) );
				}
			}
		}
		
		// Both values are set together: if either key is missing, both end up null.
		try{
			config.richmediaIconsModified = myobj.getString("richmediaIconsZipModified");
			config.richmediaIconsUrl = myobj.getString("richmediaIconsZipUrl");
		}catch(Throwable t){
			config.richmediaIconsModified = null;
			config.richmediaIconsUrl = null;
		}
		
		// avTemplateZipModified holds epoch milliseconds; a missing key passes null to parse and
		// leaves 0.
		s = myobj.optString("avTemplateZipModified",null);
		
		try{
			config.avTemplateZipModified = format.parse(s).getTime();
		}catch(Throwable t){
			config.avTemplateZipModified = 0;
		}
		config.avTemplateAndroidUrl = myobj.optString("avTemplateZipAndroidUrl",null);
		
		App.getInstance().onReady();
		// Falls back to the generic avTemplateZipUrl when no Android-specific URL is given; if
		// both are absent the value stays null.
		if ( config.avTemplateAndroidUrl == null ){
			config.avTemplateAndroidUrl = myobj.optString("avTemplateZipUrl", null);
		}
				
		
		config.akamaiUrl = myobj.optString("akamaiUrl");
		// Account and access endpoints, and the texts of a blocking update message.
		config.syncUrl = myobj.optString("syncUrl", null);
		config.confirmUrl = myobj.optString("confirmUrl", null);
		config.appDataUrl = myobj.optString("appDataUrl", null);
		config.validateUrl = myobj.optString("validateUrl", null);
		config.aboStatusUrl = myobj.optString("aboStatusUrl", null);
		config.acceptedKeys = myobj.optString("acceptedKeys", null);
		config.skuPrefix = myobj.optString("skuPrefix", null);
		// title is read from the updateTitle key.
		config.title = myobj.optString("updateTitle", null);
		myobj.optString("probeAboOncePerApp", "0").equals("1");
		
		s = myobj.optString("openIssueCollectorUrl", null);
		
		
		return config;
	}


	/**
	 * Throws JSONException for text that is not a JSON object or that lacks a required key;
	 * DataCache.getAppConfig catches this and removes the stored string.
	 */
	public static AppConfig fromJson(final String json) throws JSONException{
		return parseConfig(json,new JSONObject(json));
	}
	
	
	/**
	 * Parses the first array element whose appId equals appId and returns null when none matches,
	 * so a null appId never matches. The matched element's own text becomes source, not the whole
	 * array.
	 */
	public static AppConfig findByAppId(final String json,String appId) throws JSONException{
		final JSONArray arr;
		
		arr = new JSONArray(json);
		
		for (int i=0;i<arr.length();i++){
			final JSONObject obj = arr.getJSONObject(i);
			if (obj.has("appId") && obj.getString("appId").equals(appId)) return parseConfig(obj.toString(), obj);
		}
		
		return null;
	}
	
	/**
	 * Used by FileEntry; parseConfig formats dates with its own local instance.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private String impressumUrl = null;
	private String impressumModified = null;
	private String privacyUrl = null;
	private String privacyModified = null;
	
	private HashMap<String, String> parameters = null;
	
	private boolean inAppMsgEnabled;
	private MessageManager helloMessage;
	
	private String externalAbo = null;
	
	private int companyId;
	private long avTemplateZipModified = 0;
	private String avTemplateAndroidUrl;
	private String appId;
	private String akamaiUrl;
	/**
	 * Nothing in this class sets valid to false, so putAppConfig caches every config parsed here.
	 */
	private boolean valid = true; 
	private String couponCheck;
	private HashMap<String, String> feedbackEmails;
	private HashMap<String, CountryEntry> countryEntries;
	private String richmediaIconsUrl;
	private String richmediaIconsModified;
	private String registerDeviceUrl;
	/**
	 * Holds FileEntry objects built from filesHTML.
	 */
	private ArrayList files;
	private JSONObject filesHtml;
	private String p4plifeApiUrl;
	private String setResetFlagUrl;
	private String resetAppIdUrl;

	private String getAppIdUrl;
	private String paymentsBuyV2;
	private String paymentsList;
	private String paymentsProbeAbo;
	private String pdfPlacesModified;
	private Date pdfPlacesDate;
	private String pushServerUrl;
	private String unregisterDeviceUrl;
	private String updateText;
	private String minAndroidAppVersion;
	private String androidStoreLink;
	private SsoSettings settingsConfig;
	private String settings;
	private String bundlesUrl;
	private String bundlesModified;
	private Date bundlesDate;
	
	private String source;
	private String syncUrl;
	private String confirmUrl;
	private String appDataUrl;
	private String validateUrl;
	private String aboStatusUrl;
	private String acceptedKeys;
	private String skuPrefix;
	private String title;

	public String getSyncUrl() {
		return syncUrl;
	}

	public String getConfirmUrl() {
		return confirmUrl;
	}

	public String getAppDataUrl() {
		return appDataUrl;
	}

	public String getValidateUrl() {
		return validateUrl;
	}

	public String getAboStatusUrl() {
		return aboStatusUrl;
	}

	public String getAcceptedKeys() {
		return acceptedKeys;
	}

	public String getSkuPrefix() {
		return skuPrefix;
	}

	public String getTitle() {
		return title;
	}

	public String getAkamaiUrl() {
		return akamaiUrl;
	}

	public String getAndroidStoreLink() {
		return androidStoreLink;
	}

	public String getAppId() {
		return appId;
	}	
	/**
	 * @return the settingsConfig
	 */
	public final SsoSettings getSettingsConfig() {
		return settingsConfig;
	}
	/**
	 * @return the settings
	 */
	public final String getSettings() {
		return settings;
	}

	public long getAvTemplateZipModified() {
		return avTemplateZipModified;
	}
	
	public String getAvTemplateZipUrl() {
		return avTemplateAndroidUrl;
	}

	/**
	 * @return the bundlesModified
	 */
	public final String getBundlesModified() {
		return bundlesModified;
	}
	
	/**
	 * @return the bundlesDate
	 */
	public final Date getBundlesDate() {
		return bundlesDate;
	}

	/**
	 * @return the bundlesUrl
	 */
	public final String getBundlesUrl() {
		return bundlesUrl;
	}
	
	public int getCompanyId() {
		return companyId;
	}

	
	/**
	 * Returns null for a country missing from countryPdfPlaceJSON or whose array was empty.
	 */
	public CountryEntry getCountryEntry(String key){
		return  countryEntries.get(key); 
	}
	
	public String getCouponCheck(){
		return couponCheck;
	}

	public String getPrivacyModified(){
		return privacyModified;
	}

	public String getPrivacyUrl(){
		return privacyUrl;
	}

	public String getExternalAbo(){
		return externalAbo;
	}

	public HashMap<String, String> getFeedbackEmails() {
		return feedbackEmails;
	}

	public ArrayList getFiles() {
		return files;
	}

	/**
	 * @return the getAppIdUrl
	 */
	public final String getAppIdUrl() {
		return getAppIdUrl;
	}
	
	/**
	 * @return the gpIgnoredProds parameter
	 */
	public final String getGpIgnoredProds() {
		// null unless the parameters object contained this name.
		return parameters.get("gpIgnoredProds");
	}
	/**
	 * @return the gpProductMapping parameter
	 */
	public final String getGpProductMapping() {
		return parameters.get("gpProductMapping");
	}
	/**
	 * @return the googleSubsConfig parameter
	 */
	public final String getGoogleSubsConfig() {
		return parameters.get("googleSubsConfig");
	}
	
	/**
	 * @return the helloMessage
	 */
	public final MessageManager getHelloMessage() {
		return helloMessage;
	}
	
	public String getImpressumUrl(){
		return impressumUrl;
	}

	public String getImpressumModified(){
		return impressumModified;
	}
	
	/**
	 * @return the inAppMsg
	 */
	public final boolean isInAppMsg() {
		return inAppMsgEnabled;
	}

	/**
	 * @return the minAndroidAppVersion
	 */
	public final String getMinAndroidAppVersion() {
		return minAndroidAppVersion;
	}
	
	/**
	 * @return the p4plifeApiUrl
	 */
	public final String getP4plifeApiUrl() {
		return p4plifeApiUrl;
	}

	/**
	 * @return the parameter with the given name
	 */
	public final String getParameter(String aParamName) {
		return parameters.get(aParamName);
	}

	public final String getPaymentsBuyV2() {
		return paymentsBuyV2;
	}
	/**
	 * @return the paymentsList
	 */
	public final String getPaymentsList() {
		return paymentsList;
	}
	/**
	 * @return the paymentsProbeAbo
	 */
	public final String getPaymentsProbeAbo() {
		return paymentsProbeAbo;
	}
	public String getPdfPlacesModified() {
		return pdfPlacesModified;
	}
	/**
	 * @return the pdfPlacesDate
	 */
	public final Date getPdfPlacesDate() {
		return pdfPlacesDate;
	}
	/**
	 * @return the pushServerUrl
	 */
	public final String getPushServerUrl() {
		return pushServerUrl;
	}
	
	/**
	 * @return the registerDeviceUrl
	 */
	public final String getRegisterDeviceUrl() {
		return registerDeviceUrl;
	}
	
	/**
	 * @return the resetAppIdUrl
	 */
	public final String getResetAppIdUrl() {
		return resetAppIdUrl;
	}
	
	/**
	 * @return the richmediaIconsModified
	 */
	public final String getRichmediaIconsModified() {
		return richmediaIconsModified;
	}
	/**
	 * @return the richmediaIconsUrl
	 */
	public final String getRichmediaIconsUrl() {
		return richmediaIconsUrl;
	}

	/**
	 * @return the setResetFlagUrl
	 */
	public final String getSetResetFlagUrl() {
		return setResetFlagUrl;
	}
	
	/**
	 * @return the source
	 */
	public final String getSource() {
		return source;
	}
	
	/**
	 * @return the unregisterDeviceUrl
	 */
	public final String getUnregisterDeviceUrl() {
		return unregisterDeviceUrl;
	}
	
	/**
	 * @return the updateText
	 */
	public final String getUpdateText() {
		return updateText;
	}
	
	public boolean isValid() {
		return valid;
	}

	/**
	 * DataCache.save persists this config through getSource, not through write.
	 */
	@Override
	public final void write(DataOutputStream out) {
		// ignore
	}
	
	@Override
	public final String toString() {
		// Returns the stored JSON text, or noData when source is null.
		return source != null ? source : "noData";
	}
}
