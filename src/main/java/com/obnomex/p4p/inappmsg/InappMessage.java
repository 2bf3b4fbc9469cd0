/*
 * Holds one in-app message with its flags and the server JSON it came from. Both the Parcel form
 * and the DataOutputStream form write the JSON string in the text slot when JSON is present. Both
 * readers try to parse that slot back as JSON and take msg out of it. Identity rests on the
 * message id alone, and HTML messages map to a cached index.html in a per-id directory of
 * InappMessageManager2.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class InappMessage implements Parcelable {

 private String messageText;

 private JSONObject json;

 InappMessage(int id, String messgeText, String format, String type, JSONObject json) {
  this.messageId = id;
  this.messageText = messgeText;
  this.format = format;
  this.type = type;
  confirmed = false;
  synced = false;
  this.json = json;
 }

 public final String getMessageText() {
  return messageText;
 }

 /**
  * Reads resendAfterHours from the server JSON; -1 means the key is absent or there is no JSON.
  */
 public final int getResendAfterHours() {
  if (json == null) {
   return -1;
  }
  return json.optInt("resendAfterHours", -1);
 }

 public final String getCouponCode() {
  if (json == null) {
   return null;
  }
  return json.optString("couponCode", null);
 }

 private File cacheFile;

 /**
  * Returns a file URL when the page is cached. Otherwise it starts a background download for HTML
  * messages and returns null, so a later call may succeed. The path is built once: id 42 maps to
  * <manager dir>/42/index.html.
  */
 public final String getUrl() {
  if (cacheFile == null) {
   cacheFile = new File(InappMessageManager2.getInstance().getDirectory().getAbsolutePath() + "/" + messageId + "/index.html");
  }
  if (cacheFile.exists()) {
   return "file://" + cacheFile.getAbsolutePath();
  } else if (type.equals("HTML")) {
   new HtmlDownloadThread(this).start();
  }
  return null;
 }

 public final File getDirectory() {
  return new File(InappMessageManager2.getInstance().getDirectory().getAbsolutePath() + "/" + messageId + "/");
 }

 final void markAsHtml() {
  this.type = "HTML";
 }

 public final Integer getMessageId() {
  return messageId;
 }

 private int messageId;
 private String format;
 private String type;
 private boolean confirmed;
 private boolean synced;

 /**
  * Sets resend to false in the JSON so that shouldResend then returns false; with no JSON, nothing
  * changes.
  */
 public final void clearResend() {
  try {
   json.put("resend", false);
  } catch (Throwable _t) {
  }
 }

 public final boolean shouldResend() {
  return json != null && json.optBoolean("resend", false);
 }

 /**
  * Reads fields in the order writeToParcel wrote them. If the text slot parses as JSON, json is
  * kept and msg, when present, becomes the text; otherwise the raw string stays as the text.
  */
 InappMessage(Parcel in) {
  messageId = in.readInt();
  messageText = in.readString();
  try {
   json = new JSONObject(messageText);
   messageText = json.getString("msg");
  } catch (Throwable t) {
   //this is fine.
  }
  format = in.readString();
  type = in.readString();
  confirmed = in.readByte() == 1;
  synced = in.readByte() == 1;
 }

 /**
  * Same layout as write(), with the same JSON fallback as the Parcel form.
  */
 InappMessage(DataInputStream in) throws IOException {
  messageId = in.readInt();
  messageText = in.readUTF();
  try {
   json = new JSONObject(messageText);
   messageText = json.getString("msg");
  } catch (Throwable t) {
   //this is fine.
  }
  format = in.readUTF();
  type = in.readUTF();
  confirmed = in.readBoolean();
  synced = in.readBoolean();
 }


 public static final Creator<InappMessage> CREATOR = new Creator<InappMessage>() {
  @Override
  public InappMessage createFromParcel(Parcel in) {
   return new InappMessage(in);
  }

  @Override
  public InappMessage[] newArray(int size) {
   return new InappMessage[size];
  }
 };

 public final int describeContents() {
  return 0;
 }

 /**
  * Equality and hash use only messageId, so store lookups match a server copy to the stored one.
  */
 public final boolean equals(Object obj) {
  if (this == obj)
   return true;
  if (obj == null)
   return false;
  if (getClass() != obj.getClass())
   return false;
  InappMessage other = (InappMessage) obj;
  return messageId == other.messageId;
 }

 public final int hashCode() {
  final int prime = 31;
  int result = 1;
  result = prime * result + messageId;
  return result;
 }

 public final String getType() {
  return type;
 }

 public final boolean isConfirmed() {
  return confirmed;
 }

 public final boolean isSynced() {
  return synced;
 }

 final void write(DataOutputStream out) throws IOException {
  out.writeInt(messageId);
  // writeUTF accepts at most 65535 encoded bytes; longer JSON or text makes it throw
  // UTFDataFormatException.
  out.writeUTF(json != null ? json.toString() : messageText);
  out.writeUTF(format);
  out.writeUTF(type);
  out.writeBoolean(confirmed);
  out.writeBoolean(synced);
 }

 final void setConfirmed() {
  this.confirmed = true;
 }

 final void setSynced(boolean synced) {
  this.synced = synced;
 }

 public final String toString() {
  return "InappMessage [mId=" + messageId + ", mMessgeText=" + messageText + ", mFormat=" + format + ", mType=" + type + ", mConfirmed=" + confirmed + ", mSync=" + synced + "]";
 }

 public final void writeToParcel(Parcel dest, int flags) {
  dest.writeInt(messageId);
  dest.writeString(json != null ? json.toString() : messageText);
  dest.writeString(format);
  dest.writeString(type);
  dest.writeByte((byte) (confirmed ? 1 : 0));
  dest.writeByte((byte) (synced ? 1 : 0));
 }
}
