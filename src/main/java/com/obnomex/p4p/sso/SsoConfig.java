/*
 * Reads SSO endpoints from the app state's catalog and tracks login transitions. The constructor
 * throws when baseUrl, login or logout is missing, so a config object exists only when all three
 * are present; updateSession stores the new id and posts evSsoStateChanged only when the id
 * switches between null and non-null.
 */
package com.obnomex.p4p.sso;

import com.obnomex.events.Events;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.SessionState;

public final class SsoConfig {
	
	protected final String baseUrl;
	protected final String loginUrl;
	
	public SsoConfig ( final AppState state ) throws Exception {
		this.baseUrl = state.getCatalog().getParameter( "baseUrl" );
		this.loginUrl = state.getCatalog().getParameter( "login" );
		String logoutUrl = state.getCatalog().getParameter( "logout" );
		if ( this.baseUrl == null || this.loginUrl == null || logoutUrl == null ) {
			throw new Exception( "SSO Not enabled" );
		}
		state.getCatalog().getParameter( "register" );
		state.getCatalog().getParameter( "lost-password" );
		state.getCatalog().getParameter( "loginEndpoint" );
	}
	
	
	public final void updateSession ( final String ssoId ) {
		final String oldValue = SessionState.getInstance().getSsoId(); 
		SessionState.getInstance().setSsoId( ssoId );			
		// Changing from one non-null id to another posts nothing: a to b stays silent, while null
		// to a posts.
		if ( ( ssoId != null && oldValue == null ) || ( ssoId == null && oldValue != null ) ) {
			Events.post( this, "evSsoStateChanged" );
		}
	}
	
}
