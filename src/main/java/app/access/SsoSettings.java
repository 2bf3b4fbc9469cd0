/*
 * Wraps the settings JSON and looks up SSO values, checking the Android section before the shared
 * forAll section. In each section the SSO object is used, or default when SSO is absent, and an
 * empty or missing value counts as not found.
 */
package app.access;

import com.obnomex.p4p.App;

import org.json.JSONObject;

public final class SsoSettings {
	
	public static SsoSettings parse(final String s){
		try{
			final SsoSettings settings = new SsoSettings();
			
			App.getInstance().onReady();
			App.getInstance().getClass();
			settings.platform = "Android";
			// Text that is not a JSON object makes parse print the error and return null.
			settings.config = new JSONObject( s );
			
			return settings;
		}catch(final Throwable t){
			t.printStackTrace();
			return null;
		}
	}
	
	private JSONObject config;
	private String platform;
	
	
	// the platform section wins over the shared "forAll" section
	public final String getValue(final String name){
		String s;
		
		if((s = findValue( config.optJSONObject( platform ), name ) ) != null){
			return s;
		}
		if((s = findValue( config.optJSONObject( "forAll" ), name ) ) != null){
			return s;
		}

		return null;
	}

	private static String findValue(final JSONObject node,final String name) {
		JSONObject sso;
		final String s;
		
		if(node == null) return null;

		if( (sso = node.optJSONObject( "SSO" ) ) == null){
			sso = node.optJSONObject( "default" );
		}
		if( sso == null) return null;
		
		
		return (!( s = sso.optString(name) ).isEmpty() ) ? s : null;
	}
}
