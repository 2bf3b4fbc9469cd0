/*
 * A per-language persistent cache on PersistentStore, named by an MD5 of appName and language,
 * that keeps parsed objects in a SparseArray by integer slot next to the stored strings and bytes.
 * The getters return the in-memory object first; otherwise they parse the stored string or stream
 * and keep the result. When that parse fails they remove the stored data. save converts in-memory
 * entries back into strings or bytes and then calls PersistentStore.save. load restores the base
 * store, falls back to the CacheManager copy, and re-reads the stored date stamps.
 */
package app.access;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.CacheManager;
import com.obnomex.p4p.SessionState;
import com.obnomex.util.PersistentStore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DataCache extends PersistentStore{
	public final static IllegalArgumentException oldVersionException = new IllegalArgumentException("cached data in older version");
	/**
	 * save calls write only for entry types it does not already persist as text.
	 */
	public interface Storable{
		void write(final DataOutputStream out) throws IOException;
	}
	
	private static DataCache instance = null;
	
	public static DataCache getInstance(){
		return instance;
	}
	
	/**
	 * Must run before getInstance, which otherwise returns null; the language always starts as de.
	 */
	public static void initialize(final String appName,final byte[] key){
		DataCache.instance = new DataCache(appName,key, "de");
	}
	
	private SparseArray<Storable> entries = new SparseArray<Storable>();
	private Date updateDate;
	private Date modifiedDate;
	
	private boolean loaded = false;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String language;
	
	private String appName;
	/**
	 * Keeps the key so that switchLanguage can open a store for another language with the same
	 * key.
	 */
	private byte[] data;
	
	protected DataCache(final String appName,final byte[] key,final String language) {
		// The store name is the MD5 of text such as myApp.de, so each language gets its own store
		// name.
		super( App.getInstance().getApplicationContext(), SessionState.md5(appName + "." + language), key );

		this.appName = appName;
		this.data = key;
		this.language = language;
	}
	
	/**
	 * @return the appConfig
	 */
	public final  AppConfig getAppConfig() {
		AppConfig config;
		
		/*
		 * cached array
		 */
		if( (config = (AppConfig)entries.get( 14 ) ) != null){
			return config;
		}
		
		System.currentTimeMillis();
		try{
			final String s;
			
			// Returns null without caching anything, so the next call reads the store again.
			if( (s = getString(14) ) == null) return null;
			
			entries.put( 14, config = AppConfig.fromJson(s) );
			
			return config;
		}catch(final Throwable t){
			// A string that fails to parse is removed from the store, so later calls return null
			// instead of failing again.
			removeString(14);
			return null;
		}
	}
	
	public final  ProductList getProductList() {
		ProductList  productList;
		final String s;
		
		/*
		 * cached array
		 */
		if( (productList = (ProductList)entries.get( 15 ) ) != null){
			return productList;
		}
		
		System.currentTimeMillis();
		try{
			if( (s = getString(15) ) == null) return null;
			
			// A null result is not cached, so the store is read again on the next call.
			if( (productList= ProductList.parse(s) ) != null){
				entries.put( 15, productList );
			}
			return productList;
		}catch(final Throwable t){
			removeString(15);
			// Passing null makes the date parse throw, which resets modifiedDate to epoch 0 and
			// removes slot 16.
			setModifiedDate( null );
			return null;
		}
		
	}

	public final Date getModifiedDate() {
		return modifiedDate;
	}
	public final  ProductCatalog getPublicationData() {
		ProductCatalog data;
		final DataInputStream in;
		
		/*
		 * cached array
		 */
		if( (data = (ProductCatalog)entries.get(2) ) != null){
			return data;
		}
		
		
		System.currentTimeMillis();
		try{
			// A null stream leaves data null and caches nothing.
			if( (in = getDataStream( 2 ) ) != null){
				data = new ProductCatalog();
				data.read(in);
				entries.put( 2, data );
			}
			return data;
		}catch(final Throwable t){
			removeData(2);
			setUpdateDate( null );
			return null;
		}
	}
	
	public final Date getUpdateDate() {
		return updateDate;
	}
	/**
	 * For a different non-null language, the static instance is replaced by a fresh, unloaded
	 * cache and false is returned; references already held still point to the old cache. Otherwise
	 * the method returns whether this cache has loaded.
	 */
	public final boolean switchLanguage(final String newLanguage) {
		if ((newLanguage!=null)&&(!newLanguage.equals(this.language))){
		instance = new DataCache(appName,data,newLanguage);
		return false;
		}
		return (loaded);
	}
	// ------ put methods ------
	public final void putAppConfig(final AppConfig appConfig) {
		// Only valid configs are kept in memory, and nothing reaches the store until save.
		if ( appConfig.isValid() ) {
			entries.put( 14, appConfig );
		}
	}

	public final void putProductList(final ProductList data) {
		entries.put( 15, data );
	}

	public final void putPublicationData(final ProductCatalog data) {
		entries.put( 2, data );
	}

	/**
	 * Stores the raw string in slot 16 only when it parses; null or malformed input resets the
	 * date to epoch 0 and removes the slot.
	 */
	public final void setModifiedDate(final String modified) {
		try{
			modifiedDate = dateFormat.parse(modified);
			putString(16,modified);
		}catch(final Exception ex) {
			modifiedDate = new Date(0);
			removeString(16);
		}
	}

	public final void setUpdateDate(final String modified) {
		try{
			updateDate = dateFormat.parse(modified);
			putString(6,modified);
		}catch(final Exception ex) {
			updateDate = new Date(0);
			removeString(6);
		}
	}

	// ---- store data ----
	@Override
	public final synchronized boolean save() {
		try{
			System.currentTimeMillis();
			// AppConfig and ProductList are saved as their source JSON in fixed slots, and any
			// other entry goes through write under its own key.
			for(int x = 0;x<entries.size();x++){
				final Storable entry = (Storable)entries.valueAt(x);
				
				if(entry instanceof TextEntry){
					putString(3,((TextEntry)entry).getText() );
				}else if(entry instanceof NoOpWriter){
					((NoOpWriter)entry).getClass();
					putString(5,null);
				}else if(entry instanceof AppConfig){
					putString(14,((AppConfig)entry).getSource());
				}else if(entry instanceof ProductList){
					putString(15,((ProductList)entry).source);
				
				}else{
					final int keyx = entries.keyAt(x);
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					entry.write( new DataOutputStream( out ) );
					putBytes(keyx,out.toByteArray());
				}
			}
			// Any failure, including one inside super.save, makes this return false.
			return super.save();
		}catch(final Throwable t){
		}
		return false;
	}
	
	// ---- load data ----
	@Override
	public final synchronized boolean load() {
		System.currentTimeMillis();
		boolean success = super.load(); 
		if(!success) {
		// When the local store cannot be loaded, the CacheManager copy for the current language is
		// used.
		success = loadFrom(CacheManager.getInstance().getP4pCache(language));
		}
		try {
			updateDate = dateFormat.parse( getString(6) );
		}catch(final Throwable t) {
			updateDate = new Date(0);
		}
		try {
			dateFormat.parse( getString(8) );
		}catch(final Throwable t) {
			new Date(0);
		}
		try {
			dateFormat.parse( getString(13) );
		}catch(final Throwable t) {
			new Date(0);
		}
		try {
			dateFormat.parse( getString(11) );
		}catch(final Throwable t) {
			new Date(0);
		}
		try {
			dateFormat.parse( getString(7) );
		}catch(final Throwable t) {
			new Date(0);
		}
		try {
			dateFormat.parse( getString(9) );
		}catch(final Throwable t) {
			new Date(0);
		}
		try {
			modifiedDate = dateFormat.parse( getString(16) );
		}catch(final Throwable t) {
			modifiedDate = new Date(0);
		}
		// loaded becomes true even when both loads failed, and switchLanguage reports this flag.
		loaded = true;
		return success;
	}

}
