/*
 * Collects a client, settings, token store, page cache and session cache. build then packs them
 * into a ServiceBundle and passes it, with the Context, to the Initializer. The setters should run
 * before build, because any value never set reaches the bundle as null.
 */
package service;

import android.content.Context;

import app.validation.Client;

import auth.AuthTokenStore;

import cache.Cache;
import cache.SessionCache;

import page.Page;

import pagecache.PageCache;

import settings.Settings;

import token.TokenStore;

public final class ServiceBuilder {

    private final Client client;
    private SessionCache sessionCache;
    private Settings settings;
    private Cache<Page> pageCache;
    private TokenStore tokenStore;
    private final Initializer initializer;

    public ServiceBuilder(Client client, Initializer initializer) {
        this.client = client;
        this.initializer = initializer;
    }

    public final void setSessionCache(SessionCache sessionCache) { this.sessionCache = sessionCache; }
    /**
     * Takes only an AuthTokenStore but stores it under the wider TokenStore type that
     * ServiceBundle expects.
     */
    public final void setTokenStore(AuthTokenStore tokenStore) {
        this.tokenStore = tokenStore;
    }
    public final void setSettings(Settings settings) { this.settings = settings; }
    public final void setPageCache(PageCache pageCache) {
        this.pageCache = pageCache;
    }

    public final void build(Context context) {

        // Fields are read when build runs, so setter calls made afterwards do not change a bundle
        // already handed out.
        ServiceBundle serviceBundle = new ServiceBundle(this.client, this.settings, this.tokenStore, this.pageCache, this.sessionCache);
        this.initializer.initialize(context, serviceBundle);
    }

    public interface Initializer {
        void initialize(Context context, ServiceBundle serviceBundle);
    }
}
