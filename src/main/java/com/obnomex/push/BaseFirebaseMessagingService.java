/*
 * Extends the Firebase messaging service with empty token and message callbacks, so subclasses
 * override only what they need.
 */
package com.obnomex.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public abstract class BaseFirebaseMessagingService extends FirebaseMessagingService {

	public BaseFirebaseMessagingService() {
		super();
	}

	@Override
	public void onNewToken(String s) {
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

}
