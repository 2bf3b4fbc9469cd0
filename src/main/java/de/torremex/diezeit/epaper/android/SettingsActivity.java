/*
 * An activity that adds nothing of its own to ZeitActivity.
 */
package de.torremex.diezeit.epaper.android;

public class SettingsActivity extends ZeitActivity {
}
