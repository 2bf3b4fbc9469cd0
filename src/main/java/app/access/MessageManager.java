package app.access;

import android.content.SharedPreferences;

import com.obnomex.p4p.App;

import org.json.JSONObject;

/**
 * The hello messages of the remote config ("helloMessages": a normal message, an update message
 * and a tutorial URL), while "messageActive" is set. Each message text is flagged for showing
 * until it is cleared, and a cleared text stays cleared across starts.
 */
public final class MessageManager {

    public static final int NO_FLAG = 0;

    private static MessageManager current;

    private final String normalMessage;
    private final String updateMessage;
    private final String tutorialUrl;

    private MessageManager(JSONObject json) {
        // Missing keys give null, which isPending treats as nothing to show.
        normalMessage = json.optString("normal", null);
        updateMessage = json.optString("update", null);
        tutorialUrl = json.optString("tutorialUrl", null);
    }

    /** The messages, or null when there are none or they are switched off. */
    public static MessageManager fromJson(JSONObject helloMessages, boolean active) {
        MessageManager manager = active && helloMessages != null ? new MessageManager(helloMessages) : null;
        // Replaced on every call, null included, so the static getters return null once the
        // messages are switched off.
        current = manager;
        return manager;
    }

    public static String getNormalMessage() {
        return current == null ? null : current.normalMessage;
    }

    public static String getUpdateMessage() {
        return current == null ? null : current.updateMessage;
    }

    public static String getTutorialUrl() {
        return current == null ? null : current.tutorialUrl;
    }

    private static boolean isPending(String kind, String text) {
        // The key holds the text's hash. A changed text is therefore pending again; for example, a
        // new normal text gets a new "helloShown.normal.<hash>" key.
        return text != null && !App.getPreferences().getBoolean("helloShown." + kind + "." + text.hashCode(), false);
    }

    private static void clear(String kind, String text) {
        if (text != null) {
            SharedPreferences.Editor editor = App.getPreferences().edit();
            // apply updates the in-memory preferences at once and writes the file in the
            // background.
            editor.putBoolean("helloShown." + kind + "." + text.hashCode(), true);
            editor.apply();
        }
    }

    /**
     * True while the message exists and has not been cleared.
     */
    public boolean isNormalMessageShown() {
        return isPending("normal", normalMessage);
    }

    public void clearNormalMessageShown() {
        clear("normal", normalMessage);
    }

    public boolean isUpdateShown() {
        return isPending("update", updateMessage);
    }

    public void clearUpdateShown() {
        clear("update", updateMessage);
    }

    public boolean isTutorialShown() {
        return isPending("tutorial", tutorialUrl);
    }

    public void clearTutorialShown() {
        clear("tutorial", tutorialUrl);
    }

    public boolean isEolShown() {
        // The EOL text comes from the app's texts, not the config, so it does not depend on
        // messageActive.
        return isPending("eol", App.getInstance().getHelper().getText("EOL_MESSAGE"));
    }

    public void clearEolShown() {
        clear("eol", App.getInstance().getHelper().getText("EOL_MESSAGE"));
    }
}
