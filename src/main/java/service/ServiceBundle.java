/*
 * Holds the five services assembled by ServiceBuilder in final fields. Each getter returns the
 * exact reference given to the constructor, which is null if the builder's matching setter was
 * never called.
 */
package service;

import app.validation.Client;

import cache.Cache;
import cache.SessionCache;

import page.Page;

import settings.Settings;

import token.TokenStore;

public final class ServiceBundle {

    private final SessionCache sessionCache;
    private final TokenStore tokenStore;
    private final Settings settings;
    private final Cache<Page> pageCache;
    private final Client client;

    /**
     * Parameter order differs from field order, so callers must pass client, settings, token
     * store, page cache and session cache in that sequence.
     */
    public ServiceBundle(Client client, Settings settings, TokenStore tokenStore, Cache<Page> pageCache, SessionCache sessionCache) {
        this.client = client;
        this.settings = settings;
        this.tokenStore = tokenStore;
        this.pageCache = pageCache;
        this.sessionCache = sessionCache;
    }

    public final SessionCache getSessionCache() { return this.sessionCache; }

    public final TokenStore getTokenStore() {
        return this.tokenStore;
    }

    public final Settings getSettings() {
        return this.settings;
    }

    public final Cache<Page> getPageCache() { return pageCache; }

    public final Client getClient() {
        return this.client;
    }
}
