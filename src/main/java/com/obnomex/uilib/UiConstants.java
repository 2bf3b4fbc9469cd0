package com.obnomex.uilib;

/** Debug level and view flags of the UI library; 0 switches both off. */
public final class UiConstants {

    /**
     * Final and 0: code that checks a DBG level stays off.
     */
    public static final int DBG = 0;
    /**
     * Not final, so the view flags can still be changed at run time.
     */
    public static int flags = 0;

    /**
     * Holds only constants, so it is never instantiated.
     */
    private UiConstants() {
    }
}
