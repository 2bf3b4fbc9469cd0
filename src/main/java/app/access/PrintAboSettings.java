/*
 * Wraps one group's print-subscription JSON object and reads flags, counts and ids from it, using
 * a default whenever a key is missing. Only the subscription id list is parsed once, in fromJson.
 * Every other getter queries the stored object on each call. toJson returns that same object as
 * text, so it can be cached and parsed again later.
 */
package app.access;

import com.obnomex.p4p.SessionState;

import org.json.JSONObject;

public final class PrintAboSettings {
    private JSONObject settings;
    private String[] printAboIds;

    /**
     * "printAboMultipleId" wins over "printAboId" when both exist. For example, "a;b;" yields
     * {"a","b"} because String.split drops trailing empty pieces. An empty value, or a missing
     * "printAboId" that makes getString throw, leaves an empty array, never null.
     */
    public static PrintAboSettings fromJson(JSONObject json) {
        PrintAboSettings settings = new PrintAboSettings();
        settings.settings = json;
        try
        {
            if (json.has("printAboMultipleId")){
                String tempPreset = json.getString("printAboMultipleId");
                if (tempPreset.length() > 0){
                    settings.printAboIds = tempPreset.split(";");
                }else{
                    settings.printAboIds = new String[]{

                    };
                }
            }else{
                String tempPreset = json.getString("printAboId");
                if (tempPreset.length() > 0){
                    settings.printAboIds = new String[]{ tempPreset   };
                }else{
                    settings.printAboIds = new String[]{

                    };
                }
            }
        }catch (Exception parser)
        {
            settings.printAboIds = new String[]{};
        }
        return settings;
    }

    public final String toJson() {
        return settings.toString();
    }

    public final void validate() {
        boolean hide = settings.optBoolean("hide", false);
    }

    public final boolean isPageByPageDownload() {
        return settings.optBoolean("pageByPageDownload", false);
    }

    public final boolean isPdfLandscape50Zoom() {
        return settings.optBoolean("pdfLandscape50zoom", false);
    }

    public final boolean isPdfPortrait50Zoom() {
        // Unlike the other flags, this one defaults to true when the key is absent.
        return settings.optBoolean("pdfPortrait50zoom", true);
    }

    public final boolean isSendPageViaEmail() {
        return settings.optBoolean("sendPageViaEmail", false);
    }

    public final int getPagesReview() {
        return settings.optInt("pagesreview", 0);
    }

    public final String getPrintAboCountry() {
        // Falls back to the session country both when the key is absent and when it is present but
        // empty.
        String vat = settings.optString("printAboCountry", SessionState.getInstance().getCountry());
        if (vat.length() == 0) vat = SessionState.getInstance().getCountry();
        return vat;
    }

    /**
     * Returns the array held by this object, so a caller that changes its elements changes this
     * object too.
     */
    public final String[] getPrintAboIds() {
        return this.printAboIds;
    }

    public final int getProbeAboDays() {
        return settings.optInt("probeaboDays", 0);
    }

    public final String getUniqueKey() {
        return settings.optString("uniqueKey", "");
    }
}
