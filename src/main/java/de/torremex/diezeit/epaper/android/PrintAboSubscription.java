/*
 * Access check for a print subscription that sends a user name and password by HTTP basic auth to
 * a fixed URL. fetchStatus maps the reply to an access result. On success and on unregister it
 * posts an AboEvent and, from the main thread, starts a TokenSaveTask that reports the new state
 * in the background. The credentials are saved through writeExtra and read back by readExtra, and
 * the cookie store collects tokens from each response.
 */
package de.torremex.diezeit.epaper.android;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.util.HttpHelper;

import app.access.AccessCheck;
import app.access.Issue;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class PrintAboSubscription extends AccessCheck {
	/**
	 * Shared by every status request of this instance, so cookies set by one check are sent with
	 * the next request to the same URL.
	 */
	private final CookieJar tokenStore;
	private String subscriptionName;
	private String checkUrl;
	private String userName;
	private String password;

	public PrintAboSubscription() {
		super(false);
		this.subscriptionName = "DieZeitAbo";
		this.tokenStore = new PrintAboTokenStore();
		this.checkUrl = ZeitApplication.Constants.productId;
	}

	public PrintAboSubscription(String userName, String password) {
		super(true);
		this.subscriptionName = "DieZeitAbo";
		this.tokenStore = new PrintAboTokenStore();
		this.checkUrl = ZeitApplication.Constants.productId;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public boolean accept(Issue edition) {
		// The edition is ignored; the result is the base class's current access state.
		return this.hasAccess();
	}

	@Override
	public String[] getLabels(Issue edition) {
		return new String[]{this.subscriptionName};
	}

	@Override
	protected boolean readExtra(DataInputStream inputStream) throws IOException {
		this.userName = inputStream.readUTF();
		this.password = inputStream.readUTF();
		// Returns true only when both strings read are non-empty.
		return this.userName != null && this.userName.length() != 0 && this.password != null && this.password.length() != 0;
	}

	@Override
	public String getLabel() {
		return App.getInstance().getString(R.string.printAboActiveDesc2);
	}

	@Override
	protected void onAccessGranted() {
	}

	@Override
	protected void onAccessLost() {
	}

	@Override
	protected AccessResult fetchStatus() {
		try {
			int statusCode;
			OkHttpClient.Builder httpClient = HttpHelper.getBasicAuthClient(this.userName, this.password).newBuilder();
			httpClient.cookieJar(this.tokenStore);
			OkHttpClient client = httpClient.build();
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(this.checkUrl);
			Request request = requestBuilder.build();
			Call call = client.newCall(request);
			Response response = call.execute();
			statusCode = response.code();

			// Only HTTP 200 grants access; the event and task are best effort, so a failure there
			// is ignored and VALID is still returned.
			if(statusCode == 200) {
				try {
					Events.post(new AboEvent(0), "p$d");
					(new Handler(Looper.getMainLooper())).post(new Runnable() {
						@Override
						public final void run() {
							(new PrintAboSubscription.TokenSaveTask()).execute(new Boolean[]{Boolean.TRUE});
						}
					});
				} catch (Exception e1) {
					;
				}
				return AccessResult.VALID;
			}

			// 401 and 403 mean the credentials were rejected; every other status, or any thrown
			// error such as a timeout, falls through to FAILED_TO_CHECK.
			if(statusCode == 403 || statusCode == 401) {
				return AccessResult.INVALID;
			}
		} catch (Throwable e1) {
			;
		}

		return AccessResult.FAILED_TO_CHECK;
	}


	@Override
	public void unregister() {
		super.unregister();

		try {
			Events.post(new AboEvent(0), "p$d");
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				public final void run() {
					(new PrintAboSubscription.TokenSaveTask()).execute(new Boolean[]{Boolean.FALSE});
				}
			});
		} catch (Exception e) {
			;
		}

		// Clears the analytics customer id that PrintAboTokenStore set from the login token.
		AnalyticsTracker.setCustomerId("");
	}

	@Override
	protected boolean writeExtra(DataOutputStream outputStream) throws IOException {
		// Writes both strings in the same order readExtra reads them; when either is null, writes
		// nothing and returns false.
		if(this.userName != null && this.password != null) {
			outputStream.writeUTF(this.userName);
			outputStream.writeUTF(this.password);
			return true;
		}

		return false;
	}

	public static final class AboEvent {
		public static final int DEFAULT_EVENT = 0;

		public AboEvent(int defaultEv) {
		}
	}

	final class TokenSaveTask extends AsyncTask {
		protected Object doInBackground(Object[] objects) {
			Boolean[] params = (Boolean[]) objects;

			try {
				// The boolean given to execute, TRUE after a successful check and FALSE on
				// unregister, is forwarded as the status; failures are swallowed.
				AccessCheck.sendPlaceStatus(new int[]{613}, params[0].booleanValue());
			} catch (Throwable throwable) {
				;
			}

			return Boolean.FALSE;
		}

		protected void onPostExecute(Object result) {
			Boolean boolResult = (Boolean)result;
		}
	}
}
