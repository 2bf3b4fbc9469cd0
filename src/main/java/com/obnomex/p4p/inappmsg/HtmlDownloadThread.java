/*
 * Downloads the page at the URL held in a message's text into index.html in that message's
 * directory, creating the directories when needed. FetchMessagesTask calls run inline, while
 * InappMessage.getUrl starts it as a separate thread.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class HtmlDownloadThread extends Thread {

 @Override
 public final void run() {
  InputStream inputStream = null;
  FileOutputStream output = null;
  File page = null;
  // complete is set only after the stream reaches end of input, and the finally block bases its
  // cleanup on it.
  boolean complete = false;
  try {
   File file = message.getDirectory();
   if (!file.isDirectory()) {
    file.mkdirs();
   }
   file = new File(file, "index.html");
   page = file;
   // The file is created and opened before the request; on a non-200 response or a failure it is
   // removed again so that getUrl does not report it as present.
   if (!file.exists()) {
    file.createNewFile();
   }

   output = new FileOutputStream(file);

   final OkHttpClient client = HttpHelper.createClient();
   final Request.Builder request = new Request.Builder();
   request.url(message.getMessageText());

   final Response response = client.newCall(request.build()).execute();

   if (response.code() != 200) {
    return;
   }

   inputStream = response.body().byteStream();
   // Copies in 10240-byte chunks until read returns -1 at the end of the stream.
   final byte[] buffer = new byte[10240];
   int read = 0;
   while ((read = inputStream.read(buffer, 0, 10240)) != -1)
    output.write(buffer, 0, read);
   complete = true;
  } catch (Throwable e) {
  } finally {
   // Each close is guarded on its own, so a failing or never-opened input stream does not prevent
   // the output from being closed.
   try {
    inputStream.close();
   } catch (Throwable t) {
   }
   try {
    output.close();
   } catch (Throwable t) {
   }
   if (!complete && page != null) {
    page.delete();
   }
  }
 }

 InappMessage message;

 public HtmlDownloadThread(InappMessage message) {
  this.message = message;
 }

}
