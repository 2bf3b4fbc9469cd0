/*
 * Turns incoming Firebase data messages into Android notifications, while subclasses supply the
 * target activity, title, fallback text, suppression rule and hooks. onMessageReceived takes the
 * text from "message", then from getFallbackMessage, then from the "alert" field of the "apps"
 * JSON. It builds a notification whose tap opens getTargetClass with every data pair as an extra.
 * With a "media-url" the notification waits for Glide to load or fail; otherwise it is posted at
 * once. The NotificationManager set in onCreate and the two lazily created channels are static and
 * shared by every instance.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.push.BaseFirebaseMessagingService;
import app.push.PushManager;

import de.torremex.diezeit.epaper.android.R;


import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;


public abstract class PushService extends BaseFirebaseMessagingService {
	public static final int FLAG_NONE = 0;
	public static final int notificationId = 124;
	/**
	 * Set in onCreate and read by showNotification, the direct notify call and both channel
	 * getters; while it is null, the getters return an id without registering a channel.
	 */
	protected static NotificationManager notificationManager;
	protected static NotificationChannel generalChannel;
	protected static NotificationChannel silentChannel;


	/**
	 * Returning true skips both building the notification and calling onMessageHandled for that
	 * message.
	 */
	public abstract boolean isSuppressed();

	/**
	 * Runs for every unsuppressed message, including one with no text; with a media URL the
	 * picture notification may appear only later.
	 */
	public abstract void onMessageHandled();

	public abstract Class<?> getTargetClass();
	public abstract String getAppTitle(App app);
	/**
	 * Consulted only when the "message" value is missing or empty; returning null lets the "apps"
	 * JSON supply the text.
	 */
	protected String getFallbackMessage() {
		return null;
	}
	public abstract void prepareNotification();

	private static Hashtable<String, Class<?>> handlerClasses = new Hashtable<String, Class<?>>();


	@Override
	public final void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public final void onNewToken(String token) {
		// When no PushManager instance exists, the new token is not passed anywhere.
		if (PushManager.getInstance() != null) {
			PushManager.getInstance().registerToken(token);
		}
	}

	static void showNotification(PushService manager, Notification notification, int notificationId) {
		notificationManager.notify(notificationId, notification);
	}

	@Override
	public final void onMessageReceived(RemoteMessage remoteMessage) {
		boolean isAppRunning = AppConfig.isInitialized;

		try {
			Class<?> handlerClass = handlerClasses.get(remoteMessage.getFrom());

			if (handlerClass != null) {
				Bundle bundle = new Bundle();
				Set<Map.Entry<String, String>> entries = remoteMessage.getData().entrySet();
				for (Map.Entry<String, String> entry : entries) {
					bundle.putString(entry.getKey(), entry.getValue());
				}

				bundle.putString("from", remoteMessage.getFrom());

				Intent intentMsg = new Intent();
				intentMsg.putExtras(bundle);
				intentMsg.setAction("com.google.android.c2dm.intent.RECEIVE");
				intentMsg.setComponent(new ComponentName(App.getInstance(), handlerClass));
			}


		} catch (Throwable e) {
			e.printStackTrace();
		}

		String message = remoteMessage.getData().get("message");
		int sound = 1;
		String mediaUrl;

		try {
			// A missing or non-numeric value makes parseInt throw and keeps the default 1; only 0
			// selects the silent channel and lights-only defaults.
			sound = Integer.parseInt(remoteMessage.getData().get("sound"));
		} catch (Throwable ignore) {
		}

		try {
			mediaUrl = remoteMessage.getData().get("media-url");
		} catch (Throwable ignore) {
			mediaUrl = null;
		}


		if (message == null || message.length() == 0) {
			message = getFallbackMessage();
		}

		// fall back to the JSON payload under "apps"
		if (message == null) {
			String text = remoteMessage.getData().get("apps");

			try {
				// optString returns an empty string when "alert" is absent, so a parsed payload
				// always gives a non-null message. A parse failure leaves it null, and no
				// notification is built.
				JSONObject os = new JSONObject(text);
				message = os.optString("alert");
				os.optInt("content-available", 0);
			} catch (Throwable ignore) {
			}
		}

		int i;
		JSONObject customData = null;

		try {
			customData = new JSONObject(remoteMessage.getData().get("acction"));
		} catch (Throwable e) {
			// keine custom data vorhanden  --> normal oeffnen
		}

		Map<String, String> data = remoteMessage.getData();

		i = AutoDownloadService.DEFAULT_FLAGS;

		if (isSuppressed()) {
			// suppressed: no notification is shown
		} else {
			if (message != null) {
				try {
					// Example: title "News" and message "Hi" give the ticker "News: Hi"; a null
					// title gives just "Hi".
					String appName = getAppTitle(App.getInstance());
					String title;

					if (appName != null) {
						title = appName + ": " + message;
					} else {
						title = message;
					}

					App app = App.getInstance();
					Intent intent = new Intent(app, getTargetClass());

					JSONObject customData1 = null;
					try {
						customData1 = new JSONObject(data.get("acction"));
					} catch (Throwable ignore) {
						// keine custom data vorhanden  --> normal oeffnen
					}

					// optString with a null fallback returns null for a missing key, so
					// ACTION_VIEW and the URI are set only when "deeplink" exists; the intent
					// still names getTargetClass explicitly.
					if (customData1 != null && customData1.optString("deeplink", null) != null) {
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(customData1.optString("deeplink")));
					}

					// Each data pair becomes a string extra; the three marker extras below are
					// written afterwards and so replace data values under the same keys.
					for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
						intent.putExtra(entry.getKey(), entry.getValue());
					}

					intent.putExtra("extraIsPushOriginatedIntent", true);
					intent.putExtra("extraNotificationDisplayedTitle", appName);
					intent.putExtra("extraNotificationDisplayedMessage", message);

					// Each of the two ids is reused, so a new message replaces the visible
					// notification with the same id; at most two from this path show at once.
					int notificationId = customData == null ? 124 : 123;
					// The request code follows the notification id and the PendingIntent is updated,
					// so each visible notification carries the extras of its latest message.
					PendingIntent contentIntent = PendingIntent.getActivity(App.getInstance(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

					String channelId = sound == 0 ? getSilentChannelId() : getGeneralChannelId();

					NotificationCompat.Builder nb = new NotificationCompat.Builder(App.getInstance(), channelId);
					nb.setWhen(System.currentTimeMillis());
					nb.setAutoCancel(true);

					// The silent path also passes a null sound, alongside the silent channel chosen
					// above.
					if (sound == 0) {
						nb.setDefaults(Notification.DEFAULT_LIGHTS);
						nb.setSound(null);
					} else {
						nb.setDefaults(Notification.DEFAULT_ALL);
					}


					nb.setTicker(title);
					nb.setContentTitle(appName);
					nb.setContentText(message);
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(message);
					nb.setStyle(bigTextStyle);
					nb.setContentIntent(contentIntent);


					// Called with no arguments after the text, style and tap intent are set and
					// before the small icon, so it has no access to this builder.
					this.prepareNotification();

					int smallDrawable = R.drawable.ic_push_white;
					nb.setSmallIcon(smallDrawable);

					final NotificationCompat.Builder builder = nb;

					// Without a media URL the notification is posted now; otherwise it is posted
					// from the Glide callback once the image loads or fails.
					if (mediaUrl == null || mediaUrl.length() <= 0) {
						Notification notification = nb.build();
						notificationManager.notify(notificationId, notification);
					} else {
						RequestBuilder<Bitmap> request = Glide.with(App.getInstance().getApplicationContext()).asBitmap();
						request = request.load(mediaUrl);
						// DiskCacheStrategy.NONE keeps the downloaded image out of Glide's disk
						// cache; the URL also serves as the request signature.
						RequestBuilder<Bitmap> requestBuilder = request.signature(new ObjectKey(mediaUrl)).diskCacheStrategy(DiskCacheStrategy.NONE);
						int id = notificationId;

						requestBuilder.into(new CustomTarget<Bitmap>() {
							@Override
							public final void onResourceReady(Bitmap obj, Transition<? super Bitmap> transition) {
								Bitmap bmp = (Bitmap) obj;
								NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
								bigPictureStyle.bigPicture(bmp);
								// Null hides the large icon in the expanded view, so the bitmap
								// shows as the big picture there and as the large icon when
								// collapsed.
								bigPictureStyle.bigLargeIcon(null);

								builder.setStyle(bigPictureStyle);
								builder.setLargeIcon(bmp);

								Notification notification = builder.build();
								PushService.showNotification(PushService.this, notification, id);
							}

							@Override
							public final void onLoadFailed(android.graphics.drawable.Drawable errorDrawable) {
								// A failed load still posts the notification, keeping the
								// BigTextStyle text set earlier.
								Notification notification = builder.build();
								PushService.showNotification(PushService.this, notification, id);
								return;
							}

							@Override
							public final void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
							}
						});
					}
				} catch (Exception e) {
					// A failure here drops only this notification; onMessageHandled below still
					// runs.
					Log.e("PushService", "Error showing push notification!", e);
				}
			}

			data = remoteMessage.getData();
			onMessageHandled();
		}
	}

	/**
	 * On API 26 and later, the first call after onCreate registers and caches the channel, while a
	 * call before then returns the id without registering it. Older versions get "miscellaneous".
	 */
	public static String getGeneralChannelId() {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager notificationManager = PushService.notificationManager;
			NotificationChannel channelObj = PushService.generalChannel;

			if (channelObj != null) {
				return channelObj.getId();
			} else if (notificationManager==null) {
				return "my_channel_01";
			} else {
				String id = "my_channel_01";
				String name = "General messages";
				String description = "Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application";

				// IMPORTANCE_HIGH permits heads-up display; once an id is registered, Android
				// ignores later changes to its sound and vibration made here.
				NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
				mChannel.setDescription(description);

				mChannel.enableLights(true);
				mChannel.enableVibration(true);

				PushService.generalChannel = mChannel;

				notificationManager.createNotificationChannel(mChannel);

				return PushService.generalChannel.getId();
			}
		} else {
			return "miscellaneous";
		}
	}

	public static String getSilentChannelId() {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channelObj = PushService.silentChannel;

			if (channelObj != null) {
				return channelObj.getId();
			} else if (notificationManager == null) {
				return "my_channel_02";
			} else {
				String id = "my_channel_02";
				String name = "Silent messages";
				String description = "Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application";

				NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.setDescription(description);
				mChannel.enableLights(true);

				// Clearing the channel sound and vibration is what keeps sound 0 messages quiet on
				// API 26 and later, where channel settings override the builder's sound.
				mChannel.setSound(null, null);
				mChannel.setShowBadge(false);
				mChannel.enableVibration(false);

				PushService.silentChannel = mChannel;

				notificationManager.createNotificationChannel(mChannel);

				return PushService.silentChannel.getId();

			}
		} else {
			return "miscellaneous";
		}
	}
}
