/*
 * Holds only a log tag set to the class's simple name.
 */
package de.torremex.diezeit.epaper.android;

public class SettingsFragments {

    public static final String TAG = SettingsFragments.class.getSimpleName();
}
