/*
 * Downloads the in-app message list for an application id and udid and merges it into the shared
 * InappMessageStore. The reply is read as a JSON array whose first object has status "ok" and a
 * messages array. Each entry becomes an InappMessage that keeps its full JSON. Known ids are
 * refreshed and new ones added, the store is saved once, and only then are the pages of HTML
 * messages fetched, one after another on the calling thread.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.ServerConfig;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class FetchMessagesTask extends AsyncTask {
 final class MessageHolder {
  private List<InappMessage> messages;

  final void setMessages(ArrayList messages) {
   this.messages = messages;
  }
 }

 /**
  * Takes the application id and udid as the two varargs. The holder carries the parsed list, or no
  * list when the request, the status or the parsing fails.
  */
 protected final MessageHolder doInBackground(String... params) {
  final String[] i = (String[]) params;
  final MessageHolder holder = new MessageHolder();
  try {
   final HashMap<String, String> map = new HashMap<String, String>();
   map.put("applicationId", i[0]);
   map.put("udid", i[1]);
   final ServerConfig config = ServerConfig.current;
   final HttpHelper.Result<String> statusResult = HttpHelper.fetchWithHeaders(HttpHelper.getCachedClient(config.httpUser, config.httpPassword),
    path, map);
   if (statusResult.isSuccessful()) {
    final JSONArray array = new JSONArray(statusResult.getBody());
    final JSONObject object = array.getJSONObject(0);
    if (object.getString("status").equalsIgnoreCase("ok")) {
     final JSONArray messages = object.getJSONArray("messages");
     final ArrayList<InappMessage> list = new ArrayList<InappMessage>();
     for (int i2 = 0; i2 < messages.length(); i2++) {
      final JSONObject message = messages.getJSONObject(i2);
      final int id = message.getInt("id");
      final String messgeText = message.getString("msg");
      final String format = message.getString("format");
      final String type = message.getString("type");
      list.add(new InappMessage(id, messgeText, format, type, message));
     }
     holder.setMessages(list);
     for (final InappMessage message : list) {
      // contains matches by message id, because InappMessage.equals compares ids only, so an id
      // that is already stored is refreshed rather than added twice.
      if (service.contains(message)) {
       service.refresh(message);
      } else {
       service.addMessage(message);
      }
     }
     service.save();
     for (final InappMessage message : list) {
      // Pages are fetched after the save, so the list is already persisted before any download
      // starts.
      if (message.getType().equals("HTML")) {
       new HtmlDownloadThread(message).run();
      }
     }
    } else {
     final String error = object.getString("error");
    }
   }
  } catch (Exception e) {
  }

  return holder;
 }

 /**
  * Untyped AsyncTask entry point that delegates to the String overload above.
  */
 @Override
 protected final Object doInBackground(Object[] params) {
  return doInBackground((String[]) params);
 }

 private String path;

 @Override
 protected final void onPostExecute(Object result) {
  final MessageHolder holder = (MessageHolder) result;
 }

 private InappMessageStore service;

 FetchMessagesTask(InappMessageStore service, String path) {
  this.service = service;
  this.path = path;
 }

}
