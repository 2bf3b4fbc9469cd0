/*
 * Waits up to ten seconds, polling once a second, for a network, and gives up without one or
 * without an app state and catalog. Each catalog file the helper reports stale for its modified
 * date is downloaded from its URL and stored under its key with that date; an error skips only
 * that file.
 */
package com.obnomex.p4p;

import java.util.Date;

import com.obnomex.util.HttpHelper;
import com.obnomex.util.UpdateableTextStore;

public final class PendingUploadThread extends Thread {

	@Override
	public final void run() {
		
		boolean initialized = AppConfig.isInitialized;
		
		int count2 = 10;
		while(count2>0){
			if(SessionState.isNetworkAvailable()){
				break;
			}
			else{
				try{Thread.sleep(1000);}catch(Throwable t){}
			}
			count2--;
		}
		
		if(!SessionState.isNetworkAvailable())
			return;
		
		if(App.getInstance().getState()==null)
			return;

		if(App.getInstance().getState().getCatalog() == null)
			return;
		
		for(app.access.AppConfig.FileEntry f : (java.util.ArrayList<app.access.AppConfig.FileEntry>) App.getInstance().getState().getCatalog().getFiles()){
			try{
				UpdateableTextStore store = App.getInstance().getHelper();
				String oldKey = f.key;
				Date date = f.modified;
				
				if (store.isStale(oldKey, date)) { 
		    		HttpHelper.Result<String> urlLoader = HttpHelper.fetchTextFixMacintosh( f.url );
		    		String event = urlLoader.getBody();
		    		App.getInstance().getHelper().storeText(f.key,event,date);
				}
			}
			catch(Throwable t){}
		}
		
	}
}
