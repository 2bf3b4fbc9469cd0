/*
 * Static client for a subscription and payment backend. Each fetch method builds a URL, either by
 * filling "%@" placeholders or by appending query parameters. It then fetches text through
 * HttpHelper and reads the first object of the returned JSON array, whose "status" field must
 * equal "ok" (ignoring case). Transport failures set Result.success to false. In most methods,
 * parse errors are swallowed, so the caller gets success true with default or partial values.
 * parsePayments, shared by three methods, turns payment arrays into ProductPurchases with
 * duplicate purchases dropped. AccountStatus parses a login response and saves the server time in
 * shared preferences.
 */
package com.obnomex.p4p;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionApi {
	/**
	 * Parses server "currentDate" timestamps in the default time zone, unlike the GMT parse in
	 * AccountStatus.
	 */
	private static final SimpleDateFormat dateTimeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Day-only format, used for purchase dates and access start dates.
	 */
	public static final SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
	
	public final static class GrantFlag {
		public boolean granted;

		public GrantFlag() {
			granted = false;
		}
	}

	public final static class CheckFlag {
		public boolean granted;

		public CheckFlag() {
			granted = false;
		}
	}

	public final static class AccessFlag {
		public boolean granted;

		public AccessFlag() {
			granted = false;
		}
	}

	public static final class AccessState {
		public final boolean isActive() {
			// Both the active and the grace status count as active.
			return Constants.C.ACCESS_ACTIVE.equals(status) || Constants.C.ACCESS_GRACE.equals(status);
		}

		public int days, groupId, documentId;
		/**
		 * Stays 1 unless the access response carries a "mode" value.
		 */
		public int mode = 1;
		public boolean granted;
		public Date startDate, endDate, currentDate;
		public String status;
		public boolean temporaryError;
		public Vector<ProductPurchases> purchases;

		public AccessState() {
			granted = false;
		}
	}

	public static final class PdfInfo {
		public Date startDate;
		public String productKey;
	}

	public static final class AccountStatus {
		public boolean isNew, isReset, isNewUser, needsSync, active;
		public boolean loggedIn, needsLogin, cancelled;

		public String appId, ssoId;

		public AccountStatus() {
			isNew = false;
			appId = null;
			ssoId = null;
			isReset = false;
			isNewUser = false;
			needsSync = false;
			active = false;
		}

		/**
		 * getString and getInt throw JSONException when "appId", "new", "reset" or "status" is
		 * missing. Example: status "ok", new and reset both 0, session user "Alice" and appId
		 * "alice" match ignoring case, so needsSync is false, isNew true and loggedIn true. With a
		 * different or null session user, needsSync and cancelled are true and loggedIn is false.
		 */
		public AccountStatus(String txt) throws ParseException, JSONException {
			isNew = false;
			appId = null;
			ssoId = null;
			isReset = false;
			isNewUser = false;
			needsSync = false;
			JSONArray result = new JSONArray(txt);
			JSONObject config = result.getJSONObject(0);
			appId = config.getString("appId");
			isNewUser = (config.getInt("new") == 1);
			isReset = (config.getInt("reset") == 1);
			active = (config.getString("status").equalsIgnoreCase("ok"));
			ssoId = config.optString("sso_id", null);
			ssoId = config.optString("p4pssoId", null);
			if (active) {
				if (isReset || isNewUser) {
					isNew = true;
					needsSync = false;
				} else {
					String currentUser = SessionState.getInstance().getUserName();
					needsSync = currentUser == null || !currentUser.equalsIgnoreCase(appId);
					isNew = !needsSync;
				}
			}
			// A reset or new user must log in again, which also makes loggedIn false.
			needsLogin = active && (isReset || isNewUser);
			loggedIn = active && !needsLogin && !needsSync;
			cancelled = needsSync;
			// remember the server time:
			String newCurrentDate = config.optString("currentDate");
			// optString returns an empty string for a missing key, so no server time is stored in
			// that case.
			if (!newCurrentDate.isEmpty()) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("GMT"));

				Date d = format.parse(newCurrentDate);
				if (d != null) {
					SharedPreferences prefs = App.getPreferences();
					Editor du = prefs.edit();
					// Stored as epoch milliseconds parsed in GMT under "currServerTime"; apply
					// writes in the background.
					du.putLong("currServerTime", d.getTime());
					du.apply();
				}
			}

		}

	}

	public final static class PdfDocumentRef {
		public String key;

		public PdfDocumentRef() {
			key = null;
		}
	}

	public final static class PurchaseResult {
		public boolean success;

		public PurchaseResult() {
			success = false;
		}
	}

	public final static class AppInfo {
		public boolean ok;
		public String appId;
		public Vector<ProductPurchases> payments;

		public AppInfo() {
			ok = false;
			appId = null;
			payments = null;
		}
	}

	public final static class Result<T> {
		public T value;
		public boolean success;

		public Result() {
			super();
			// Starts as success; methods set it to false only on the failure paths they detect.
			success = true;
		}
	}

	public final static class Purchase {
		public String dateText;
		public Date date;
		public String transactionId;
		public String purchaseToken;
		public String productId;
		
		public int days;

		public Purchase(int days, String date, String transactionId, String gpToken, String originalStoreProductId) {
			super();
			this.dateText = date;
			this.days = days;
			this.purchaseToken = gpToken;
			this.transactionId = transactionId;
			this.productId = originalStoreProductId;

			try {
				// On a parse failure date stays null while dateText keeps the raw text.
				this.date = dateFormat.parse(date);
			} catch (Throwable e) {

			}
		}

		/**
		 * Compares only days, dateText and date. Two entries with the same day and length but
		 * different transaction IDs, tokens or product IDs are equal, so parsePayments keeps only
		 * the first.
		 */
		@Override
		public final boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Purchase other = (Purchase) obj;
			if (days != other.days)
				return false;
			if (dateText == null) {
				if (other.dateText != null)
					return false;
			} else if (!dateText.equals(other.dateText))
				return false;
			if (date == null) {
				if (other.date != null)
					return false;
			} else if (!date.equals(other.date))
				return false;
			return true;
		}

		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + days;
			result = prime * result + ((dateText == null) ? 0 : dateText.hashCode());
			result = prime * result + ((date == null) ? 0 : date.hashCode());
			return result;
		}

	}

	public final static class ProductPurchases {
		public Vector<Purchase> purchases;
		public int type;
		public int groupId;
		/**
		 * -1 means the payment had no "issueID".
		 */
		public int documentId = -1;

		public String productKey;

		public ProductPurchases() {

		}
	}

	/**
	 * Example: "PrintAbo.12.34" drops its 9-character prefix, giving "12.34", which splits into
	 * ["12", "34"]. Four dot-separated parts, a missing prefix or null input all return null.
	 */
	public static String[] parseAboCode(String code) {
		if (code != null && code.startsWith("PrintAbo.")) {
			code = code.substring(9);
			String[] parts = code.split("\\.");
			if (parts.length != 2 && parts.length != 3)
				return null;
			return parts;
		}
		return null;
	}

	/**
	 * Each payment must carry a "product" with "subscriptionPeriod" and "productId", plus
	 * "groupID" and "purchases". Any of them missing throws JSONException out to the caller, and
	 * entries built so far are lost.
	 */
	private static Vector<ProductPurchases> parsePayments(JSONArray payments) throws JSONException {
		Vector<ProductPurchases> result = new Vector<SubscriptionApi.ProductPurchases>();
		for (int pCount = 0; pCount < payments.length(); pCount++) {
			JSONObject payment = payments.getJSONObject(pCount);
			JSONObject product = payment.getJSONObject("product");
			ProductPurchases p = new ProductPurchases();
			p.type = product.getInt("subscriptionPeriod");
			p.productKey = product.getString("productId");
			p.groupId = payment.getInt("groupID");
			if (payment.has("issueID")) // group can be an issue group, for single
										// issue purchases
				p.documentId = payment.getInt("issueID");

			// collect the distinct purchases
			JSONArray purchases = payment.getJSONArray("purchases");
			p.purchases = new Vector<SubscriptionApi.Purchase>();
			for (int i = 0; i < purchases.length(); i++) {
				JSONObject val = purchases.getJSONObject(i);
				String date = val.getString("date");
				int days = val.getInt("days");
				String tID = val.optString("transactionId", null);
				String gpToken = val.optString("gpToken", null);
				String originalStoreProductId = val.optString("originalStoreProductId", null);
				Purchase newPurch = new Purchase(days, date, tID, gpToken, originalStoreProductId);

				// contains relies on Purchase.equals, so repeated day and length pairs are
				// collapsed.
				if (!p.purchases.contains(newPurch))
					p.purchases.add(newPurch);
			}
			result.add(p);
		}
		return result;
	}

	/**
	 * Every "%@" in the pattern becomes the device UDID. A non-ok status or a parse error returns
	 * an empty vector with success still true.
	 */
	public static Result<Vector<ProductPurchases>> fetchPayments(String urlPattern) {
		final Result<Vector<ProductPurchases>> rv = new Result<Vector<ProductPurchases>>();
		rv.value = new Vector<SubscriptionApi.ProductPurchases>();

		App.getInstance().getDocumentCache().getClass();
		String checkUrl = urlPattern.replace("%@", ApiRequestParams.getUdid());
		String resultTxt;
		try {
			com.obnomex.util.HttpHelper.Result<String> response = com.obnomex.util.HttpHelper.fetchTextNoCache(checkUrl);
			if (!response.isSuccessful()) {
				rv.success = false;
				return rv;
			}
			resultTxt = response.getBody();
		} catch (Exception e) {
			rv.success = false;
			return rv;

		}
		try {
			JSONArray result = new JSONArray(resultTxt);
			JSONObject res = result.getJSONObject(0);
			if (res.getString("status").equalsIgnoreCase("ok")) {
				JSONArray payments = res.getJSONArray("payments");
				rv.value = parsePayments(payments);
			}
		} catch (Exception e) {

		}
		return rv;
	}

	public static Result<Vector<PdfDocumentRef>> fetchPdfDocuments(String groupId) {
		// check any existing subscriptions:
		App.getInstance().getDocumentCache().getClass();
		String udid = ApiRequestParams.getUdid();
		// The first "%@" becomes the UDID and every later one becomes the group ID.
		String checkUrl = App.getInstance().getState().getCatalog().getCouponCheck()
				.replaceFirst("%@", udid).replace("%@", groupId);
		final Result<Vector<PdfDocumentRef>> rv = new Result<Vector<PdfDocumentRef>>();
		rv.value = new Vector<SubscriptionApi.PdfDocumentRef>();
		int pdfDocument = -1;
		int pdfPlace = -1;
		String resultTxt;
		try {
			com.obnomex.util.HttpHelper.Result<String> response = com.obnomex.util.HttpHelper.fetchTextNoCache(checkUrl);
			if (!response.isSuccessful()) {
				rv.success = false;
				return rv;
			}
			resultTxt = response.getBody();
		} catch (Exception e) {
			rv.success = false;
			return rv;

		}
		try {
			JSONArray result = new JSONArray(resultTxt);
			JSONObject res = result.getJSONObject(0);
			if (res.getString("status").equalsIgnoreCase("ok")) {

				String dateTxt = res.getString("currentDate");
				// A ParseException here is caught below and the method returns an empty list with
				// success true.
				Date currentDate = dateTimeFormat.parse(dateTxt);
				int durationDays = 0;
				if (res.has("multiplePdfDocuments")) {
					// can be multiple id
					JSONArray docs = res.getJSONArray("multiplePdfDocuments");
					for (int i = 0; i < docs.length(); i++) {
						JSONObject ele = docs.getJSONObject(i);
						PdfDocumentRef ref = new PdfDocumentRef();
						pdfDocument = ele.getInt("pdfDocument");
						durationDays = ele.getInt("days");
						String orderid = ele.optString("orderId", null);
						// This reads "pdfPlace" from the top-level object; if it is absent, getInt
						// throws and only the refs added so far are returned.
						pdfPlace = res.getInt("pdfPlace");
						ref.key = groupId;
						// Every ref carries the group ID as its key, one ref per array entry.
						rv.value.add(ref);
					}
				}
				else if (res.has("multiplePdfPlaces")) {
					// can be multiple id
					JSONArray docs = res.getJSONArray("multiplePdfPlaces");
					for (int i = 0; i < docs.length(); i++) {
						PdfDocumentRef ref = new PdfDocumentRef();
						JSONObject ele = docs.getJSONObject(i);
						durationDays = ele.getInt("days");
						pdfPlace = ele.getInt("pdfPlace");
						String orderid = ele.optString("orderId", null);
						ref.key = groupId;
						rv.value.add(ref);
					}

				}
				else {
					// only a single id:
					PdfDocumentRef ref = new PdfDocumentRef();
					pdfDocument = res.optInt("pdfDocument", -1);
					durationDays = res.optInt("days", -1);
					pdfPlace = res.optInt("pdfPlace", -1);

					ref.key = groupId;
					// optInt gives -1 when "pdfPlace" is missing, so no ref is added and the list
					// stays empty.
					if (pdfPlace >= 0)
						rv.value.add(ref);
				}
			}
		} catch (Exception e) {

		}

		return rv;
	}

	public static Result<PdfInfo> fetchPdfInfo(int placeId, String productId) {
		// The product ID fills %s and the place ID fills %d in the appended query.
		String url = String.format(
				App.getInstance().getState().getCatalog().getPaymentsProbeAbo()
						+ "?product_id=%s&pdf_place_id=%d",
				productId, placeId);
		final Result<PdfInfo> rv = new Result<PdfInfo>();
		rv.value = new PdfInfo();

		String resultTxt;
		try {
			com.obnomex.util.HttpHelper.Result<String> response = com.obnomex.util.HttpHelper.fetchTextNoCache(url);
			if (!response.isSuccessful()) {
				rv.success = false;
				return rv;
			}
			resultTxt = response.getBody();
		} catch (Exception e) {
			rv.success = false;
			return rv;
		}
		try {
			JSONArray result = new JSONArray(resultTxt);
			JSONObject res = result.getJSONObject(0);
			// productKey is set before the status check, so it is filled even when status is not
			// "ok"; startDate is only set on "ok".
			rv.value.productKey = productId;

			if (res.getString("status").equalsIgnoreCase("ok")) {
				rv.value.startDate = dateTimeFormat.parse(res.getString("currentDate"));
			}
		} catch (JSONException e) {

		} catch (Throwable t) {

		}

		return rv;
	}

	public static Result submitRequest(String code, String access, String os,
			String url) {
		final Result<PurchaseResult> rv = new Result<PurchaseResult>();
		rv.value = new PurchaseResult();

		// The three "%@" placeholders are filled in order: code, access, os. replaceFirst treats
		// "$" and "\" in the replacement text specially.
		String checkUrl = url.replaceFirst("%@", code);
		checkUrl = checkUrl.replaceFirst("%@", access);
		checkUrl = checkUrl.replaceFirst("%@", os);

		com.obnomex.util.HttpHelper.Result result;
		try {
			result = com.obnomex.util.HttpHelper.fetchResponse(checkUrl);
			if (!result.isSuccessful()) {
				rv.success = false;
				return rv;
			}
			String content = (String) result.getBody();

			// Any body containing either marker counts as success. Otherwise value.success stays
			// false while rv.success stays true.
			if (content.contains("Alles o.k.") || content.contains("ok")) {
				rv.value.success = true;
				rv.value.getClass();

			}

		} catch (Throwable e) {
			rv.success = false;
			return rv;
		}
		return rv;
	}

	/**
	 * Unlike the other fetches, this uses the cached fetch. Any exception, including a JSON error,
	 * sets success to false.
	 */
	public static Result fetchAppInfo(String baseUrl, String appId) {
		final Result<AppInfo> rv = new Result<AppInfo>();
		try {
			rv.value = new AppInfo();
			rv.value.appId = appId;
			// check subscription status for the appId
			String url = baseUrl + "?appid=" + appId;
			com.obnomex.util.HttpHelper.Result<String> response = com.obnomex.util.HttpHelper.fetchText(url);
			if (!response.isSuccessful()) {
				rv.success = false;
				return rv;
			}
			String resultTxt = response.getBody();
			JSONArray json = new JSONArray(resultTxt);
			JSONObject jsonObj = json.getJSONObject(0);
			// A non-ok status still returns success true, with ok false and payments null.
			rv.value.ok = jsonObj.getString("status").equalsIgnoreCase("ok");
			if (rv.value.ok) {
				JSONArray payments = jsonObj.getJSONArray("payments");
				rv.value.payments = parsePayments(payments);
			}
			else {
				jsonObj.optString("error", "error");
				rv.value.getClass();
			}
			rv.success = true;
		} catch (Throwable t) {
			rv.success = false;
		}
		return rv;
	}

	/**
	 * Builds a query such as "?product_id=p1&days=30&pdf_place_id=5&pdf_document_id=7&date=..."
	 * and appends optional parameters. Only the date and currency values are URL-encoded.
	 */
	public static Result<AccessState> checkAccess(String productId, int days,
			int folderId, int pdfDocumentId, Date purchaseDate, String tId, String baseUrl, String gpToken,
			String originalStoreProductId, String amount, String currency) {
		final Result<AccessState> result = new Result<AccessState>();
		result.value = new AccessState();
		result.value.documentId = pdfDocumentId;
		result.value.groupId = folderId;

		String purchaseDateTxt = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		try {
			// On any exception the date parameter is left out of the URL.
			purchaseDateTxt = "&date=" + URLEncoder.encode(format.format(purchaseDate), "utf-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String checkUrl = baseUrl + String.format("?product_id=%s&days=%d&pdf_place_id=%d&pdf_document_id=%d%s",
				productId, days, folderId, pdfDocumentId, purchaseDateTxt);
		if (tId != null && tId.length() > 0) {
			checkUrl += ("&transactionId=" + tId);
		}
		if (gpToken != null && gpToken.length() > 0) {
			checkUrl += ("&gpToken=" + gpToken);
		}
		
		if (originalStoreProductId != null && originalStoreProductId.length()>0) {
			checkUrl += ("&originalStoreProduct=" + originalStoreProductId);
		}

		if (amount != null) {
			checkUrl += ("&amount=" + amount);
		}
		if (currency != null) {
			try {
				checkUrl += ("&currency=" + URLEncoder.encode(currency, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String resultTxt;
		try {
			com.obnomex.util.HttpHelper.Result<String> response = com.obnomex.util.HttpHelper.fetchTextNoCache(checkUrl);
			if (!response.isSuccessful()) {
				result.success = false;

				return result;
			}
			resultTxt = response.getBody();
		} catch (Exception e) {
			result.success = false;
			return result;

		}
		// Once a body arrives the call counts as successful, even if parsing below fails; granted
		// then stays false.
		result.success = true;

		result.value.granted = false;

		try {
			JSONArray json = new JSONArray(resultTxt);
			JSONObject jsonObj = json.getJSONObject(0);

			if (jsonObj.has(Constants.C.KEY_ACCESS_STATUS))
				result.value.status = jsonObj
						.getString(Constants.C.KEY_ACCESS_STATUS);

			result.value.temporaryError = jsonObj.optString("tryAgain", "").equals("1");

			// "tryAgain" may arrive as the string "1" or as a boolean; optBoolean keeps the
			// earlier value when the key is absent or not boolean-like.
			result.value.temporaryError = jsonObj.optBoolean("tryAgain", result.value.temporaryError);
			result.value.mode = jsonObj.optInt("mode", result.value.mode);
			// A non-ok status returns with granted false, but status, mode and temporaryError are
			// already filled.
			if (!jsonObj.getString("status").equalsIgnoreCase("ok")) {

				return result;
			}

			Calendar calendar = Calendar.getInstance();

			result.value.currentDate = dateTimeFormat.parse(jsonObj.getString("currentDate"));
			if (jsonObj.has("startDate")) {
				result.value.startDate = dateFormat.parse(jsonObj
						.getString("startDate"));
			}
			else {
				// Without "startDate" the access period starts at the server's current time.
				result.value.startDate = result.value.currentDate;
			}
			result.value.days = jsonObj.optInt("days", 0);

			calendar.setTime(result.value.startDate);
			// endDate is startDate plus "days"; with no "days" value it equals startDate.
			calendar.add(Calendar.DAY_OF_YEAR, result.value.days);
			result.value.endDate = calendar.getTime();

			if (jsonObj.has("orderId")) {
				// the order id is read but not kept
				jsonObj.getString("orderId");
			}

			if (result.value.status == null) {
				// A missing access status becomes "no", which isActive treats as inactive even
				// though granted is set true below.
				result.value.status = "no";
			}
			result.value.granted = true;

			if (jsonObj.has("payments")) {
				// store the payments
				try {
					// A malformed payments array is ignored and purchases stays null.
					result.value.purchases = parsePayments(jsonObj.getJSONArray("payments"));
				} catch (Throwable t) {

				}
			}

		} catch (Exception e) {

		}
		return result;
	}
}
