/*
 * Holds shared diagnostic settings: a static log level starting at LEVEL_NONE, a millisecond
 * timestamp format and a private string map.
 */
package com.obnomex.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public final class Diagnostics {

    public static final int LEVEL_NONE = 0;

    public static int logLevel = LEVEL_NONE;

    public static final DateFormat TIME_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");

    private static HashMap<String, String> lastDiagnose = new HashMap<>();

}
