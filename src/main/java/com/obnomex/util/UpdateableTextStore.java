/*
 * Caches named texts in a private SharedPreferences file, keeping a text, a timestamp and a
 * language for each id under keys prefixed TEXT_, DATE_ and LANG_. Reading an id that has no
 * stored text first seeds it from the bundled asset, with its date set to the epoch and no
 * language. A later date passed to needsUpdate or isStale therefore reports it as needing
 * replacement. Callers then write newer content through saveText or storeText, each of which
 * commits synchronously.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public final class UpdateableTextStore {
	/**
	 * Time zero serves as the date written for asset-seeded texts and as the fallback when no date
	 * is stored, so any later date counts as newer.
	 */
	private static final Date epoch= new Date(0L);
	
	private SharedPreferences prefs;
	private Context context;
	
	public UpdateableTextStore(Context context){
		this.context= context;
		
		this.prefs= context.getSharedPreferences("UpdateableTextAssetsStore", Context.MODE_PRIVATE);
	}
	
	public final String getText(String id){
		String textKey= "TEXT_".concat(id);
		
		if(!prefs.contains(textKey)){
			loadFromAssets(id);
		}
		// Returns null when neither the store nor the asset supplies any text.
		return prefs.getString(textKey, null);
	}

	/**
	 * True when the given date is strictly after the stored date or the stored language differs;
	 * equal dates with the same language return false.
	 */
	public final boolean needsUpdate(String id, String language, Date date){
		String textKey= "TEXT_".concat(id);
		String dateKey= "DATE_".concat(id);
		String langKey= "LANG_".concat(id);
		
		if(!prefs.contains(textKey)){
			loadFromAssets(id);
		}
		
		Date storedDate= new Date(prefs.getLong(dateKey, epoch.getTime()));
		// A missing language falls back to the requested one, so asset-seeded text is judged by
		// date alone; e.g. seeded text dated 0 checked against any later date returns true.
		String storedLanguage= prefs.getString(langKey, language);
		
		if(date.after(storedDate) || !storedLanguage.equals(language)) return true;
		return false;
	}
	
	/**
	 * Same date test as needsUpdate but ignores language, so a language change alone never makes a
	 * text stale.
	 */
	public final boolean isStale(String id, Date date){
		String textKey= "TEXT_" + id;
		String dateKey= "DATE_" + id;
		
		if(!prefs.contains(textKey)){
			loadFromAssets(id);
		}
		Date storedDate= new Date(prefs.getLong(dateKey, epoch.getTime()));
		
		return date.after(storedDate);
	}
	
	/**
	 * Overwrites text, date and language together in one synchronous commit.
	 */
	public final void saveText(String id, String text, Date date, String language){
		String textKey= "TEXT_".concat(id);
		String dateKey= "DATE_".concat(id);
		String langKey= "LANG_".concat(id);
		
		Editor editor= prefs.edit();
		editor.putString(textKey, text);
		editor.putLong(dateKey, date.getTime());
		editor.putString(langKey, language);
		editor.commit();
	}

	// Resets the stored text to the bundled asset of the same name, dated at the epoch.
	public final void loadFromAssets(String id){
		String assetName= id;
		String textKey= "TEXT_" + id;
		String dateKey= "DATE_" + id;
		String langKey= "LANG_" + id;
		
		String textContent= null;
		
		InputStream in= null;
		try{
			// The asset file name is the id itself.
			in= context.getAssets().open(assetName);
			BufferedReader r= new BufferedReader(new InputStreamReader(in, "utf-8"));
			StringBuilder total= new StringBuilder();
			String line;
			// readLine drops line endings and each line gets '\n' appended, so "a\r\nb" is stored
			// as "a\nb\n".
			while ((line = r.readLine()) != null) {
				total.append(line).append('\n');
			}
			textContent= total.toString();
		}catch(Throwable t){
		}finally{
		    try{
		    	in.close();
		    }catch(Throwable t){
		    }
		}
		
		Editor editor= prefs.edit();
		editor.putString(textKey, textContent);
		editor.putLong(dateKey, epoch.getTime());
		// Removing the language makes needsUpdate fall back to whatever language it is asked
		// about.
		editor.remove(langKey);
		editor.commit();
	}
	
	/**
	 * Updates text and date but leaves any stored language untouched.
	 */
	public final void storeText(String id, String text, Date createdAt){
		String textKey= "TEXT_" + id;
		String dateKey= "DATE_" + id;
		
		Editor editor= prefs.edit();
		editor.putString(textKey, text);
		editor.putLong(dateKey, createdAt.getTime());
		editor.commit();
	}
}
