/*
 * Builds and saves a coupon page for an in-app message. It looks up the message's coupon code and
 * applies the returned passes to the app. It then fetches the template at the URL in the message
 * text and fills its placeholders from purchase cache entries keyed COUPON- plus the code. The
 * page is written as UTF-8 to the message's index.html, and the message is switched to HTML. On
 * success the activity is asked to show new messages.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;
import com.obnomex.p4p.BaseAsyncTask;
import com.obnomex.p4p.SubscriptionApi;
import com.obnomex.util.HttpHelper;

import de.torremex.diezeit.epaper.android.R;

import app.access.Issue;
import app.access.PurchaseStore;
import app.access.ProductCatalog;
import app.access.ProductGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Vector;

public final class SaveHtmlTask extends BaseAsyncTask {

 @Override
 protected final Object doInBackground(Object[] params) {
  final InappMessage[] messages = (InappMessage[]) params;
  InappMessage message = null;
  boolean success = false;
  // the message is stored unless the coupon lookup failed or the page was written
  boolean store = true;
  FileOutputStream fOuts = null;
  try {
   message = messages[0];
   final String couponCode = message.getCouponCode();
   // With no coupon code the task returns false, and since store is still true, the finally block
   // saves the message unchanged.
   if (couponCode == null) {
    return false;
   }
   final SubscriptionApi.Result result = SubscriptionApi.fetchPdfDocuments(couponCode);
   if (!result.success) {
    store = false;
    return false;
   }
   final Object passes = result.value;
   // A null or empty pass list also returns false and still saves the message.
   if (passes == null || ((Vector) passes).isEmpty()) {
    return false;
   }

   App.getInstance().applyCoupons((Vector) result.value);

   final SimpleDateFormat dformat = new SimpleDateFormat(App.getInstance().getString(R.string.couponInappMsgDateFormat));
   final String fpldft = App.getInstance().getString(R.string.couponInappMsgFirstPdfPlaceFormat);
   final String pldft = App.getInstance().getString(R.string.couponInappMsgPdfPlaceFormat);
   final String fsidft = App.getInstance().getString(R.string.couponInappMsgFirstSingleIssueFormat);
   final String sidft = App.getInstance().getString(R.string.couponInappMsgSingleIssueFormat);
   final HttpHelper.Result<String> templateResult = HttpHelper.fetchText(message.getMessageText());
   final ProductCatalog catalog = App.getInstance().getState().getAppSettings();
   final StringBuilder singleIssuesBuffer = new StringBuilder();
   final StringBuilder pdfPlacesBuffer = new StringBuilder();

   String pdfPlaces = null;
   String couponDays = null;
   String couponAboStartDate = null;
   String couponAboEnddate = null;
   String couponSingleIssues = null;

   // Only entries whose product key equals COUPON-<code> count; code ABC matches COUPON-ABC.
   for (PurchaseStore.PurchaseEntry entry : App.getInstance().getPurchaseCache().getAllEntries()) {
    //ist im Couponn?
    final String name = entry.getProductKey();
    if (!name.equals("COUPON-" + couponCode)) {
     continue;
    }
    //entry definiert couponn?
    if (entry instanceof PurchaseStore.TimedPass) {
     //abo an einem Tag?
     final PurchaseStore.TimedPass tp = (PurchaseStore.TimedPass) entry;
     final ProductGroup group = catalog.getGroup(tp.getGroupId());
     if (pdfPlaces == null) {
      //all pdf places for coupon days. all ranges are the same.
      couponDays = Integer.toString(tp.getDuration());
      // A missing start or end date becomes an empty string instead of being formatted.
      if (tp.getDate() == null) {
       couponAboStartDate = "";
      } else {
       couponAboStartDate = dformat.format(tp.getDate());
      }
      if (tp.getEndDate() == null) {
       couponAboEnddate = "";
      } else {
       couponAboEnddate = dformat.format(tp.getEndDate());
      }
      //first string includes coupon data. others only display title
      pdfPlaces = String.format(fpldft, group.getName(), couponDays, couponAboStartDate, couponAboEnddate);
     }
     // Every timed pass, the first included, adds its group name to the plural places list.
     pdfPlacesBuffer.append(String.format(pldft, group.getName()));
    } else if (entry instanceof PurchaseStore.IssuePurchase) {
     //das ist eine single issue. Kauf nur an einem Tag ohne Abo Gültigkeitsraum möglich
     final PurchaseStore.IssuePurchase p = (PurchaseStore.IssuePurchase) entry;
     final Issue issue = catalog.getDocument(p.getDocumentId());
     if (couponSingleIssues == null) {
      //first string includes coupon data. others only display title
      couponSingleIssues = String.format(fsidft, issue.getTitle(), dformat.format(issue.getReleaseDate()));
     }
     // Every single issue, the first included, is appended with its title and release date.
     singleIssuesBuffer.append(String.format(sidft, issue.getTitle(), dformat.format(issue.getReleaseDate())));
    }
   }
   // Placeholders with no matching entry get empty strings, because String.replace throws on a
   // null replacement.
   if (couponDays == null) {
    couponDays = "";
   }
   if (couponAboStartDate == null) {
    couponAboStartDate = "";
   }
   if (couponAboEnddate == null) {
    couponAboEnddate = "";
   }
   if (pdfPlaces == null) {
    pdfPlaces = "";
   }
   if (couponSingleIssues == null) {
    couponSingleIssues = "";
   }

   String html = templateResult.getBody();

   // With one timed pass of 30 days, {{COUPON_DAYS}} becomes 30. The singular placeholders get the
   // first entry's text and the plural ones the concatenation of all entries; the singular keys
   // are not substrings of the plural ones, so the order of the replacements does not matter.
   html =
    html
     .replace("{{COUPON_DAYS}}", couponDays)
     .replace("{{COUPON_ABO_START_DATE}}", couponAboStartDate)
     .replace("{{COUPON_ABO_END_DATE}}", couponAboEnddate)
     .replace("{{COUPON_PDF_PLACE}}", pdfPlaces)
     .replace("{{COUPON_SINGLE_ISSUE}}", couponSingleIssues)
     .replace("{{COUPON_SINGLE_ISSUES}}", singleIssuesBuffer.toString())
     .replace("{{COUPON_PDF_PLACES}}", pdfPlacesBuffer.toString());

   File file = message.getDirectory();
   if (!file.isDirectory()) {
    file.mkdirs();
   }
   file = new File(file, "index.html");
   if (!file.exists()) {
    file.createNewFile();
   }

   fOuts = new FileOutputStream(file);

   final PrintWriter writer = new PrintWriter(new OutputStreamWriter(fOuts, "utf-8"));

   writer.print(html);
   writer.flush();
   writer.close();
   // markAsHtml makes getUrl and the HTML checks treat this message as a page.
   message.markAsHtml();
   success = true;
   store = false;
  } catch (Throwable t) {
  } finally {
   // Runs on every exit, the early returns included, so the store decision applies to them as
   // well.
   storeMessage(message, store);
   if (fOuts != null) {
    try {
     fOuts.close();
    } catch (Throwable t) {
    }
   }
  }
  return success;
 }

 /**
  * Saves through InappMessageManager2 only for a non-null message with store set; message stays
  * null when params is empty.
  */
 protected static void storeMessage(InappMessage message, boolean store) {
  if (message != null && store) {
   InappMessageManager2.getInstance().saveMessage(message);
  }
 }

 protected final void onPostExecute(Object result) {
  // The result is a Boolean; on true the activity refreshes its in-app message display, and any
  // failure there is ignored.
  final boolean success = (Boolean) result;
  if (success) {
   try {
    App.getInstance().getActivity().layoutShowNewInappMessages(null);
   } catch (Throwable t) {
   }
  }
 }

}
