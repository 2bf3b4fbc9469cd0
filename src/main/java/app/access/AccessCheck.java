/*
 * Base for an entitlement check whose subclasses supply the remote query (fetchStatus), extra
 * persisted fields and the grant/loss callbacks. checkAccess calls fetchStatus up to three times;
 * on success it stamps lastChecked, puts itself into the static registry under its slot and adds
 * itself as a rule of the purchase store. hasAccess answers from those timestamps alone: a 24-hour
 * window after the last success, then one grace week counted from the first lapse. Both
 * timestamps, plus subclass extras, are saved in the purchase store under slot+10000, which
 * loadState reads back in the constructor.
 */
package app.access;

import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import analytics.EventTracker;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.SessionState;
import com.obnomex.util.HttpHelper;

import de.torremex.diezeit.epaper.android.PrintAboSubscription;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The Class AccessCheck.
 */
public abstract class AccessCheck implements EntryFilter {
    
    /**
     * The Enum AccessResult.
     */
    public enum AccessResult{
        
        /** The valid. */
        VALID, 
 /** The invalid. */
 INVALID,
        /* indicates the check could not be completed */
 /** The failed to check. */
 FAILED_TO_CHECK
    }
    
    /** The last checked. */
    private Date lastChecked= null;
    
    /** The last week checked. */
    private Date lastWeekChecked = null;
    
    /** The guest. */
    protected boolean guest;
    
    /** The slot. */
    private int slot=0;
    
    /** The registry. */
    public final static SparseArray<AccessCheck> registry= new SparseArray<AccessCheck>();
    
    
    
    /**
     * Current date.
     * 
     * @return the date
     */
    protected static Date currentDate(){
        // Every time window in this class is measured against the session's date, not the device
        // clock.
        return SessionState.getInstance().getDate();
        
    }
    
    /**
     * Gets the active access.
     * 
     * @return the active access
     */
    public  static ArrayList getActiveAccess(){
        // Returns a snapshot, taken under the registry lock, of the registered checks that pass
        // hasAccess. That call can itself start a grace week and save state.
        ArrayList ret= new ArrayList();
        synchronized(AccessCheck.registry){
            for(int i=0;i<AccessCheck.registry.size();i++){
                AccessCheck check= AccessCheck.registry.get(AccessCheck.registry.keyAt(i));
                if(check.hasAccess()){
                    ret.add(check);
                }
            }
        }
        return ret;
    }
    
    
    /**
     * Checks for access.
     * 
     * @return true, if successful
     */
    public final boolean hasAccess(){
        // With no successful check this is false. Example: a success at noon gives true until just
        // before noon the next day. The first call after that stores now as lastWeekChecked and
        // returns true. Later calls return true for 7 days from that moment and false after it.
        if(lastChecked!=null ){
            long millis= currentDate().getTime()-lastChecked.getTime();
            // 86,400,000 ms is 24 hours; a negative difference (session date earlier than
            // lastChecked) also falls through to the grace path.
            if(millis>=0 && millis<(1000*60*60*24)){
                return true;
            } else {
                if(lastWeekChecked==null){
                    lastWeekChecked= currentDate();
                    saveState();
                    return true;
                } else{
                    millis= currentDate().getTime()-lastWeekChecked.getTime();
                    // 604,800,000 ms is 7 days; the product still fits in an int.
                    if(millis>0 && millis<(1000*60*60*24*7)){
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Check access.
     * 
     * @return the access result
     */
    public final AccessResult checkAccess(){
        AccessResult result= AccessResult.FAILED_TO_CHECK;
        
        int numCheck= 0;
        // Blocks the calling thread: up to three attempts with a 5-second sleep after each failed
        // one, including the last. An interrupted sleep is swallowed.
        while(numCheck<3){
            result= fetchStatus();
            if(result!=AccessResult.FAILED_TO_CHECK){
                break;
            } else{
                try{
                    Thread.sleep(1000*5);
                } catch(Throwable e){
                    
                }
            }
            numCheck++;
            Log.e("ExtAbo", "check retry "+numCheck);
        }
        switch (result) {
        case VALID:
            // A success restarts the 24-hour window and ends any running grace week.
            lastChecked= currentDate();
            lastWeekChecked= null;
            // Only one check can hold a slot, so a different check found there is replaced and its
            // rule is taken out of the purchase store.
            synchronized(registry){
                AccessCheck check= registry.get(slot);
                
                if(check==null){
                    registry.put(slot, this);
                } else if(check!=this){
                    registry.remove(slot);
                    registry.put(slot, this);
                    App.getInstance().getPurchaseCache().removeRule(check);
                }
                
                App.getInstance().getPurchaseCache().addRule(this); 
            }
            // Saves after registration so the stored timestamps match the new state.
            saveState();
            Events.post(null, "evDocAccessUpdated");
                
            // The condition does not depend on the group. If this is a PrintAboSubscription,
            // hasAccess is true right after the stamp above, so every group id is added. Otherwise
            // the cast throws on the first group, the catch swallows it and the array stays empty.
            JSONArray array= new JSONArray();
            try {
                for(ProductGroup g : App.getInstance().getState().getAppSettings().getGroups()){
                    Issue e= g.latestDocument;
                    if(((PrintAboSubscription)this).hasAccess()){
                        array.put(g.groupId);
                    }
                }
            } catch(Throwable t){
                
            }
            // Both callbacks run, in this order, on every VALID result. The login is tracked with
            // the old guest flag, which is then cleared, so a later INVALID result tracks a
            // logout.
            onAccessGranted();
            onAccessLost();
            App.getInstance().getEventLogger().trackLogin(guest, array, null, null);
            guest= false;
            break;
        case INVALID:
            // Removes the slot's registry entry, its rule and its stored record; a logout event is
            // sent only for non-guest checks.
            unregister();
            Events.post(null, "evDocAccessUpdated");
            
            if(! guest)
                EventTracker.getInstance().trackEvent("logout", 0);
            break;
        case FAILED_TO_CHECK:
            // A failed check starts the grace week only if a success was recorded and no grace
            // week is already running, so repeated failures never extend it.
            if(lastChecked!=null){
                if(lastWeekChecked==null){
                    lastWeekChecked=currentDate();
                    saveState();
                }
            }
            break;
        }
        return result;
    }

    /**
     * Need recheck.
     * 
     * @return true, if successful
     */
    public final boolean needsRecheck(){
        
        // False only when the last success is no more than 24 hours old (inclusive) and no grace
        // week has started; any other state, including a future lastChecked, asks for a recheck.
        if(lastChecked!=null && lastWeekChecked==null){
            long millis= currentDate().getTime()-lastChecked.getTime();
            if(millis>=0 && millis<=(1000*60*60*24)){
                return false;
            } 
        } 
        return true;
    }

    /**
     * Save state.
     * 
     * @return true, if successful
     */
    public synchronized final boolean saveState(){
        // Record layout is two longs, with 0 standing for null, followed by the subclass extras;
        // loadState must read them in the same order. Any exception, including one from
        // writeExtra, yields false.
        try{
            PurchaseStore store= App.getInstance().getPurchaseCache();
            int slot2= slot+10000;

            ByteArrayOutputStream d= new ByteArrayOutputStream();
            DataOutputStream out= new DataOutputStream(d);

            out.writeLong(lastChecked==null ? 0L: lastChecked.getTime());
            out.writeLong(lastWeekChecked==null ? 0L:  lastWeekChecked.getTime());
            writeExtra(out);
            store.putData(slot2, d.toByteArray());
            return store.save();
        } catch(Throwable thr){
            
        }
        return false;
    }
    
    /**
     * Load state.
     * 
     * @return true, if successful
     */
    public synchronized final boolean loadState(){
        // Returns false when no record is stored under slot+10000 or reading fails; the result of
        // readExtra is ignored.
        try{
            PurchaseStore store= App.getInstance().getPurchaseCache();
            int slot2= slot+10000;

            byte[] bytes= store.getData(slot2);
            if(bytes!=null){
                DataInputStream de= new DataInputStream(new ByteArrayInputStream(bytes));

                long timestamp= de.readLong();
                if(timestamp==0){
                    lastChecked=null;
                } else{
                    lastChecked= new Date(timestamp);
                }

                timestamp= de.readLong();
                if(timestamp==0){
                    lastWeekChecked=null;
                } else {
                    lastWeekChecked= new Date(timestamp);
                }
                readExtra(de);
                return true;
            }
        } catch(Throwable thr){
            
        }
        return false;
    }
    
    /**
     * Write extra.
     * 
     * @param out
     *            the out
     * @return true, if successful
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    protected abstract boolean writeExtra(DataOutputStream out) throws IOException;
    
    /**
     * Read extra.
     * 
     * @param in
     *            the in
     * @return true, if successful
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    protected abstract boolean readExtra(DataInputStream in) throws IOException;

    /**
     * Creates the check; a non-guest check restores its saved state and
     * registers itself as a rule of the purchase store.
     */
    public AccessCheck(boolean guest) {
        // This runs before the subclass's field initializers and constructor body, so anything
        // readExtra restores can be overwritten by them. Guest checks neither load nor register.
        this.guest= guest;
        
        if(!guest){
            if(loadState()){
                synchronized (registry) {
                    // Registers only when saved state was found; it uses the same slot-replacement
                    // rule as checkAccess, but adds the rule only when the slot changes hands.
                    AccessCheck check= registry.get(slot);
                    
                    if(check==null){
                        registry.put(slot, this);
                        App.getInstance().getPurchaseCache().addRule(this);
                    } else if(check!=this){
                        registry.remove(slot);
                        registry.put(slot, this);
                        App.getInstance().getPurchaseCache().removeRule(check);
                        App.getInstance().getPurchaseCache().addRule(this);
                    }
                        
                }
            }
        }
    }
    
    /**
     * Fetch status.
     * 
     * @return the access result
     */
    protected abstract AccessResult fetchStatus();
    
    /**
     * Rule state changed.
     */
    protected abstract void onAccessLost();
    
    /**
     * Rule state changed.
     */
    protected abstract void onAccessGranted();
    
    /**
     * Gets the label of this check; none by default.
     * 
     * @return the label
     */
    public String getLabel(){
        // Subclasses may override this; the base class has no label.
        return null;
    }
    
    /**
     * Gets the registered.
     * 
     * @return the registered
     */
    public static ArrayList getRegistered(){
        // Unlike getActiveAccess, this includes every registered check, whatever its access state.
        ArrayList ret= new ArrayList();
        synchronized(registry){
            for(int i=0;i<registry.size();i++){
                AccessCheck check= registry.get(registry.keyAt(i));
                ret.add(check);
            }
        }
        return ret;
    }
    
    /**
     * Removes whatever check holds this slot, even if it is another instance, and deletes the
     * slot's stored record before saving the store.
     */
    public void unregister(){
        synchronized(registry){
            AccessCheck check= registry.get(slot);
            registry.remove(slot);
            if(check!=null){
                App.getInstance().getPurchaseCache().removeRule(check);
            }
            PurchaseStore store= App.getInstance().getPurchaseCache();
            if(store!=null){
                store.removeData(slot+10000);
                store.save();
            }
        }
    }

    /**
     * Posts the device, app and user details with the place ids and a valid flag to the catalog's
     * status URL. Any exception is printed and swallowed.
     */
    public static void sendPlaceStatus(int[] pdfPlaceIds, boolean valid) {
        try {

            String idhash= SessionState.getInstance().getAndroidIdHash();
            String username= SessionState.getInstance().getUserName();

            String app= AppConfig.instance.version;
            App.getInstance().getConfig();
            String os=  Build.VERSION.RELEASE;
            String device= Build.MODEL;
            String manu= Build.MANUFACTURER ;

            // Example: release "14" gives "Android-14" (10 characters), which is kept whole;
            // longer values are cut to 16 characters.
            os= "Android-"+os;
            if(os.length()>16){
                os= os.substring(0,16);
            }
            // The device field is capped at 32 characters. Example with a 6-character screen part:
            // max is 26. Model "ABC-12" becomes 12 characters, leaving idx 20, so manufacturer
            // "Maker" (5 < 20) gives "Maker;ABC-12" plus the screen part.
            String scr= ";"+ AppConfig.getScreenBucket();
            int max= 32-scr.length();
            int idx;
            if(device.length()<max){
                device= device+scr;
                idx = 32-device.length();
                if(idx>manu.length()){
                    device= manu+";"+device;
                } else if(idx>3){
                    // A manufacturer that is too long is cut to idx-1 characters, so that with ";"
                    // the result is exactly 32. When idx is 3 or less, no manufacturer is added.
                    device= manu.substring(0,idx-1)+";"+device;
                }

            } else {
                // A model too long to fit is cut to max characters, so the model plus the screen
                // part is exactly 32.
                device= device.substring(0,max)+scr;
            }
            
            String lang= Locale.getDefault().toString();
            String country= SessionState.getInstance().getCountry();
            
            String appId= AppConfig.instance.getUdid();
            HashMap params= new HashMap();
            params.put("udid", idhash);
            params.put("country", country);
            params.put("language", lang);
            params.put("device", device);
            params.put("os", os);
            params.put("app",app);
            params.put("application_id",appId);
            
            App.getInstance().getConfig();
            params.put("sys","android");
            if(username!=null){
                params.put("appid",username);
            }
            // The ids are sent as one JSON text such as [12,34].
            JSONArray array = new JSONArray();
            for(int i=0; i < pdfPlaceIds.length; i++)
            {
                array.put(pdfPlaceIds[i]);
            }
            params.put("pdf_place_id",array.toString());
            
            params.put("abotype","DieZeitAbo");
            params.put("status",(valid ? "1": "0"));
            
            String baseUrl= App.getInstance().getState().getCatalog().getAboStatusUrl();
            HttpHelper.fetchTextWithHeaders(baseUrl, params);
        } catch(Throwable thr){
            thr.printStackTrace();
        }
    }
}
