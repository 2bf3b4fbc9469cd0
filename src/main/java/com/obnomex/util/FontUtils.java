package com.obnomex.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Text helpers: sizes and progress as the screens show them, files read as UTF-8 text, and the
 * custom typefaces from the app's assets, each loaded once.
 */
public final class FontUtils {

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();
    private static DecimalFormat sizeFormat;

    private FontUtils() {
    }

    /**
     * Creates the shared format once. The lock keeps two threads from each creating one.
     */
    public static synchronized void init() {
        if (sizeFormat == null) {
            // Groups thousands and keeps at most one decimal: 1536 bytes is 1.5 after one
            // division, so "1.5 KB".
            sizeFormat = new DecimalFormat("#,##0.#");
        }
    }

    public static String formatSize(long bytes) {
        init();
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        // Stops at TB, so larger sizes show as thousands of TB. Negative sizes stay in bytes.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // DecimalFormat is not thread-safe, so formatting holds the class lock.
        synchronized (FontUtils.class) {
            return sizeFormat.format(value) + " " + units[unit];
        }
    }

    public static String formatFileSize(long bytes) {
        return formatSize(bytes);
    }

    public static String formatProgress(int progress, int max) {
        // Multiplies as long so 100 * progress can't overflow int. A max of 0 or less gives 0%,
        // and 3 of 8 gives 37%.
        int percent = max <= 0 ? 0 : (int) (100L * progress / max);
        return percent + "%";
    }

    /** The file's text, or null when it can't be read. */
    public static String readFile(File file) {
        try {
            return readText(file);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The typeface fonts/<name> from the assets, or null when there is none. */
    public static synchronized Typeface loadTypeface(Context context, String name) {
        if (!typefaces.containsKey(name)) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            } catch (RuntimeException e) {
            }
            // A missing or broken font is stored as null too, so each asset is tried only once per
            // name.
            typefaces.put(name, typeface);
        }
        return typefaces.get(name);
    }
}
