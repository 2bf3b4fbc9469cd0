/*
 * Confirms receipt of one push message, identified by its trackId, to the push server. isReady
 * gathers the base URL, application id and hashed device id into fields and checks network and app
 * state; sendConfirm then sends those fields, so it relies on isReady having run first. Returning
 * true from either method marks the task as finished, including when tracking is opted out.
 */
package app.push2;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.SessionState;
import com.obnomex.util.HttpHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import analytics.TrackingManager;

public final class ConfirmTask extends PushTask {
  protected String baseUrl;
  
  protected String appId;
  
  protected String udid;
  
  protected String trackId;
  
  public ConfirmTask(String paramString) {
    this.trackId = paramString;
  }
  
  /**
   * Tasks are equal when their trackIds are equal, two null trackIds included, which matches
   * hashCode.
   */
  @Override
  public final boolean equals(Object paramObject) {
    boolean bool = true;
    if (this == paramObject)
      return true; 
    if (paramObject == null || getClass() != paramObject.getClass())
      return false; 
    ConfirmTask other = (ConfirmTask) paramObject;
    String str1 = this.trackId, str2 = other.trackId;
    if (str1 != null) {
      bool = str1.equals(str2);
    } else if (str2 != null) {
      bool = false;
    } 
    return bool;
  }
  
  @Override
  public final int hashCode() {
    String str = this.trackId;
    return (str != null) ? str.hashCode() : 0;
  }
  
  @Override
  public final boolean isReady() {
    // With tracking opted out the task is treated as ready and done.
    if (TrackingManager.getInstance().isTrackingOptedOut())
      return true; 
    // Not ready when the app state is missing or restored, the network is down, or any gathered
    // value is null or empty; any exception also counts as not ready.
    try {
      PushConfirmManager.getInstance();
      this.baseUrl = PushConfirmManager.getBaseUrl();
      this.appId = App.getInstance().getState().getCatalog().getAppId();
      this.udid = SessionState.getInstance().getAndroidIdHash();
      AppState appState = App.getInstance().getState();
      return (SessionState.isNetworkAvailable() && appState != null && !appState.isRestored() && !TextUtils.isEmpty(this.baseUrl) && !TextUtils.isEmpty(this.appId) && !TextUtils.isEmpty(this.udid));
    } catch (final Throwable e) {
      e.printStackTrace();
      return false;
    } 
  }
  
  @Override
  public final boolean sendConfirm() {
    if (TrackingManager.getInstance().isTrackingOptedOut())
      return true; 
    try {
      HashMap<Object, Object> hashMap = new HashMap<>();
      hashMap.put("applicationId", this.appId);
      hashMap.put("udid", this.udid);
      hashMap.put("trackId", this.trackId);
      HttpHelper.Result<String> result = HttpHelper.fetchTextWithHeaders(this.baseUrl + "/msg/pushmsg/confirm", (HashMap)hashMap);
      // The body is read as a JSON array whose first object holds status; a failed request,
      // another status or any exception returns false so the manager may retry.
      if (result.isSuccessful()) {
        String str = result.getBody();
        JSONArray jSONArray = new JSONArray(str);
        str = jSONArray.getJSONObject(0).getString("status");
        if (str.equalsIgnoreCase("OK"))
          return true; 
        // An ERROR answer is final as well, so it is not retried.
        if (str.equalsIgnoreCase("ERROR"))
          return true; 
      } 
    } catch (final Throwable e) {
      e.printStackTrace();
    } 
    return false;
  }
}
