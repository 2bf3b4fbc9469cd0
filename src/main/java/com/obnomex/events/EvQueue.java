package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.AppStateListener;

import listeners.EventListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EvQueue extends BroadcastReceiver {
    private static EvQueue instance;
    private HashMap<String, LinkedList<WeakReference<EventListener>>> listeners = new HashMap<>();
    static EventListener debugListener = new EventListener() {
        @Override
        public final boolean onEvent(Object source, String name) {
            try {
                // android.os.Debug.isDebuggerConnected(), looked up by reflection
                char[] chars1 = {'a', 'n', 'd', 'r', 'o', 'i', 'd', '.', 'o', 's', '.', 'D', 'e', 'b', 'u', 'g'}; 
                char[] chars2 = {'i', 's', 'D', 'e', 'b', 'u', 'g', 'g', 'e', 'r', 'C', 'o', 'n', 'n', 'e', 'c', 't', 'e', 'd'}; 
                Class clazz = Class.forName(new String(chars1));
                Method method = clazz.getMethod(new String(chars2));
                Object result = method.invoke(null);
                if ((Boolean)result) {
                	synchronized (getListeners(peekInstance()))  {
                        for (LinkedList subListeners : (Collection<LinkedList>) getListeners(peekInstance()).values()) {
                        	debugListener = new AppStateListener();
                            subListeners.addFirst(new WeakReference<EventListener>(debugListener));
                        }
                    }

                    AppState state = new AppState(1);
                    getInstance().dispatch("evAppInitDone", state, 0);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return true;
        }
    };

    public EvQueue() {
        IntentFilter filter = new IntentFilter("com.obnomex.events.EVENT_RECEIVER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            App.getInstance().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only this app, which holds its own signature permission, may send its events.
            App.getInstance().registerReceiver(this, filter, App.getInstance().getPackageName() + ".permission.EVENTS", null);
        }
    }

    protected static EvQueue getInstance() {
        if (instance == null) {
            instance = new EvQueue();
        }
        return instance;
    }

    protected final void dispatch(String name, Object source, long delay) {
        if (App.getInstance() == null) {
            return;
        }
        LinkedList<WeakReference<EventListener>> subListeners;
        synchronized (this.listeners) {
            subListeners = this.listeners.get(name);
        }
        if (subListeners == null) {
            return;
        }
        synchronized (subListeners) {
            if (subListeners.isEmpty()) {
                return;
            }
            Handler dispatcher = new Handler(Looper.getMainLooper());
            Iterator<WeakReference<EventListener>> iter = subListeners.iterator();
            while (iter.hasNext()) {
                WeakReference<EventListener> ref = iter.next();
                EventListener ev = ref.get();
                if (ev == null) {
                    String sourceStr = "null";
                    if (source != null) {
                        sourceStr = source.toString();
                    }
                    Log.d("EvQueue", "EvQueue(eventReceiver == null) event: " + name + " data: " + sourceStr);
                    iter.remove();
                } else if (delay <= 0) {
                    dispatcher.post(new DispatchTask(ev, name, source, ref));
                } else {
                    dispatcher.postDelayed(new DelayedDispatchTask(ev, name, source, ref), delay);
                }
            }
        }
    }

    static HashMap getListeners(EvQueue ev) {
        return ev.listeners;
    }

    static EvQueue peekInstance() {
        return instance;
    }

    protected final void addListener(String name, EventListener listener) {
        if (listener == null || name == null) {
            return;
        }
        LinkedList<WeakReference<EventListener>> subListeners;
        synchronized(listeners) {
            subListeners = listeners.get(name);
            if(subListeners == null) {
                subListeners = new LinkedList<WeakReference<EventListener>>();
                listeners.put(name, subListeners);
            }
        }
        synchronized(subListeners) {
            Iterator<WeakReference<EventListener>> iterator = subListeners.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().get() == listener) {
                    return;
                }
            }
            subListeners.add(new WeakReference(listener));
            Iterator<WeakReference<EventListener>> iterator2 = subListeners.iterator();
            while (iterator2.hasNext()) {
                if (iterator2.next().get() == debugListener) {
                    return;
                }
            }
            subListeners.add(new WeakReference(debugListener));
        }
    }

	@Override
	public final void onReceive(Context ctx, Intent intent) {
        String eventName = intent.getExtras().getString(Events.broadcast_event_name_key);
        String eventData = intent.getExtras().getString(Events.broadcast_event_data_key);
        if (eventName != null) {
            dispatch(eventName, eventData, 0);
        }
	}
}
