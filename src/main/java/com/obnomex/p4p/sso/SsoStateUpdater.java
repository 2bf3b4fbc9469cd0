/*
 * Runnable run on the app executor by the SSO web view: it stores the token as the user name and
 * the secret as the SSO id, re-applies the local app state from the app's state, purchase cache
 * and issue store, then posts evSsoStateChanged from the owning config. Unlike
 * SsoConfig.updateSession it posts on every run, even when the id is unchanged.
 */
package com.obnomex.p4p.sso;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.SessionState;

final class SsoStateUpdater implements Runnable {
	
	final String token;
	final String secret;
	final SsoConfig owner;
	
	SsoStateUpdater ( final SsoConfig owner, final String token, final String secret ) {
		this.owner = owner;
		this.token = token;
		this.secret = secret;
	}
	
	@Override
	public void run ( ) {
		SessionState.getInstance().setUserName( token );
		SessionState.getInstance().setSsoId( secret );
		App.getInstance().applyLocalState(
				App.getInstance().getState(),
				App.getInstance().getPurchaseCache(), 
				App.getInstance().getIssueStore(), false, true );
		// The event is posted only after the local state is re-applied, so listeners see the
		// updated state.
		Events.post( owner, "evSsoStateChanged" );
	}
}
