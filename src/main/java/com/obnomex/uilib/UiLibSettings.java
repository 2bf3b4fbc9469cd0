package com.obnomex.uilib;

/**
 * Settings of the UI library; no flag is set in this app.
 */
public final class UiLibSettings {
    /**
     * Not final; it starts with no flag and can be set at run time.
     */
    public static int flags = 0;
}
