package com.obnomex.events;

import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.App;

import listeners.EventListener;

public final class Events {

   protected static final String broadcast_event = "com.obnomex.events.EVENT_RECEIVER";
   protected static final String broadcast_event_name_key = "broadcast_event_name_key";
   protected static final String broadcast_event_data_key = "broadcast_event_data_key";

   /**
    * Delivery is asynchronous through EvQueue.onReceive, so the data reaches listeners as a
    * String.
    */
   public static void broadcast(String name, String data) {
		try {
	    	Intent intent = new Intent();
	    	intent.setAction(broadcast_event);
	    	intent.putExtra(broadcast_event_name_key, name);
	    	if(data != null)
		    	intent.putExtra(broadcast_event_data_key, data);
	    	// Calling getInstance() first registers the receiver before the broadcast is sent.
	    	if(EvQueue.getInstance() == null)
	    		return;
	    	if(App.getInstance() != null) {
	    		// An explicit package limits delivery to this app.
	    		intent.setPackage(App.getInstance().getPackageName());
	    		App.getInstance().sendBroadcast(intent);
	    	}
		} catch (Throwable th) {
			Log.e("EV", "EV.post(..) error!", th);
		}
	}

	public static final void post(Object source, String name) {
		try {
			EvQueue.getInstance().dispatch(name, source, 0);
		} catch (Throwable th) {
			Log.e("EV", "EV.post(..) error!", th);
		}
	}

	/**
	 * Fixed 500 ms delay. Note the argument order is the reverse of post().
	 */
	public static final void postDelayed(String name, Object source) {
		try {
			EvQueue.getInstance().dispatch(name, source, 500);
		} catch (Throwable th) {
			Log.e("EV", "EV.post(..) error!", th);
		}
	}

	public static void register(String name, EventListener ev) {
		try {
			EvQueue.getInstance().addListener(name, ev);
		} catch (Exception e) {
			Log.e("EV", "EV.register(..) Exception!", e);
		}
	}
}
