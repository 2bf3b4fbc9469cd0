/*
 * Cookie jar that keeps response cookies per request URL and, for cookies from one fixed domain,
 * reads the customer id out of the token payload for analytics.
 */
package de.torremex.diezeit.epaper.android;

import android.util.Base64;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.json.JSONObject;

final class PrintAboTokenStore implements CookieJar {
	private final HashMap tokens = new HashMap();

	@Override
	public final void saveFromResponse(HttpUrl endpoint, List<Cookie> tokenList) {
		// Stored by exact URL, replacing earlier cookies for it; loadForRequest returns them only
		// for an identical URL and an empty list otherwise.
		tokens.put(endpoint, tokenList);
		try {
			for(Cookie token : tokenList) {
				if(token == null || !token.domain().contains("publisher.example")) {
					continue;
				}
				// The value is split at dots and the second part is decoded as Base64 JSON holding
				// an id field; any parse error ends the loop and leaves the earlier id in place.
				String payloadBase64 = token.value().split(Pattern.quote("."))[1];
				String payloadJson = new String(Base64.decode(payloadBase64, Base64.NO_WRAP));
				String contactId = new JSONObject(payloadJson).getString("id");
				AnalyticsTracker.setCustomerId(contactId);
			}
		} catch (Exception e) {
			;
		}
	}

	@Override
	public final List<Cookie> loadForRequest(HttpUrl endpoint) {
		List cookies = (List) tokens.get(endpoint);
		if(cookies == null) {
			cookies = new ArrayList();
		}
		return cookies;
	}
}
