/*
 * Reports the confirmation of one in-app message to the server on a background thread. The caller
 * passes the application id and udid. They are posted with the message id, an optional resend flag
 * and push parameters to path, using the current server credentials. After a response is handled,
 * the message is marked confirmed, synced records whether the HTTP call succeeded, and the store
 * gains the message if it is absent and is saved.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ServerConfig;
import com.obnomex.util.HttpHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConfirmMessageTask extends AsyncTask {
 final class Result {

 }


 @Override
 protected final Object doInBackground(Object[] params) {
  // Expects the application id at index 0 and the udid at index 1.
  final String[] i = (String[]) params;
  final Result result = new Result();
  try {
   final HashMap<String, String> map = new HashMap<String, String>();
   map.put("applicationId", i[0]);
   map.put("udid", i[1]);
   map.put("msgId", message.getMessageId() + "");
   // The resend key is sent as "1" only when the flag is true; otherwise it is left out.
   if (resend) {
    map.put("resend", "1");
   }
   App.getInstance().getPushHelper().fillParams(map);
   final ServerConfig config = ServerConfig.current;
   final HttpHelper.Result<String> statusResult = HttpHelper.fetchWithHeaders(HttpHelper.getCachedClient(config.httpUser, config.httpPassword), path,
    map);
   if (statusResult.isSuccessful()) {
    final JSONArray array = new JSONArray(statusResult.getBody());
    final JSONObject object = array.getJSONObject(0);
    // A successful HTTP reply counts as synced even when the body's status is not ok.
    message.setConfirmed();
    message.setSynced(true);
    if (!object.getString("status").equalsIgnoreCase("ok")) {
     final String error = object.getString("error");
    }
   } else {
    // A failed request still confirms the message locally but leaves synced false.
    message.setConfirmed();
    message.setSynced(false);
   }

   if (!service.contains(message)) {
    service.addMessage(message);
   }

   service.save();

  } catch (Exception e) {
  }

  return result;
 }

 private String path;
 private boolean resend;

 @Override
 protected final void onPostExecute(Object result) {
  final Result r = (Result) result;
 }

 private InappMessage message;
 private InappMessageStore service;

 ConfirmMessageTask(InappMessageStore service, InappMessage message, String path, boolean resend) {
  this.service = service;
  this.path = path;
  this.message = message;
  this.resend = resend;
 }

}
