/*
 * Connects one InappMessageStore to fetch and confirm requests. The constructor builds the store
 * from path, key and entry limit, and loads it first when asked. fetchMessages runs its task
 * directly on the calling thread, while confirm and resend start AsyncTasks.
 */
package com.obnomex.p4p.inappmsg;

import java.util.ArrayList;

final class InappMessageManager {

 private InappMessageStore service;
 private String fetchPath;
 private String confirmPath;

 final void fetchMessages(String applicationId, String udid) {
  new FetchMessagesTask(service, fetchPath).doInBackground(applicationId, udid);
 }

 InappMessageManager(String path, byte[] key, String fetchPath, String confirmPath, boolean loadOnStartup, int maxEntries) {
  service = new InappMessageStore(path, key, maxEntries);
  if (loadOnStartup) {
   service.load();
  }
  this.fetchPath = fetchPath;
  this.confirmPath = confirmPath;
 }

 final void confirmMessage(String applicationId, String udid, InappMessage message) {
  // Clearing resend first means a later resendAll sends this message without the resend flag.
  message.clearResend();
  new ConfirmMessageTask(service, message, confirmPath, false).execute(new String[]{applicationId, udid});
 }

 final ArrayList<InappMessage> getVisibleMessages() {
  final ArrayList<InappMessage> messages = service.getMessages();
  return messages;
 }

 final ArrayList<InappMessage> getHiddenMessages() {
  final ArrayList<InappMessage> messages = service.getPending();
  return messages;
 }

 final void resendAll(String applicationId, String udid) {
  final ArrayList<InappMessage> active = service.getActive();
  // Each active message gets its own task; resend is passed only where the message's JSON flag is
  // still set.
  for (final InappMessage m : active) {
   new ConfirmMessageTask(service, m, confirmPath, m.shouldResend()).execute(new String[]{applicationId,
    udid});
  }
 }

}
