/*
 * Reports download, issue-opening, login and purchase events to the EventTracker singleton. The
 * constructor registers the instance for the zip-ready and zip-error events, which arrive through
 * onEvent. Call setDownloadState for an issue first, since it fills the pending set and the
 * per-issue timestamp that those events report; without a stored timestamp, the current time in
 * seconds is sent. Every event ends with an autologin flag read from shared preferences. The
 * tracking methods other than trackLogin swallow any exception, so a failure drops the event
 * silently.
 */
package tracking;

import analytics.EventTracker;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.util.NetworkMonitor;

import app.download.ZipDownload;

import listeners.EventListener;

import app.access.Issue;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import enums.ProductTypes;

public final class AnalyticsTracker implements EventListener {
    /**
     * Default used by isAnonymized when the preference is unset.
     */
    protected final boolean anonymized = false;
    /**
     * Issue ids marked by setDownloadState. A zip event reports pending only while its id is here,
     * and events for any part other than part one remove it.
     */
    protected HashSet<Integer> pendingIds;
    protected SharedPreferences prefs;
    /**
     * Per-issue timestamps keyed by issue id, sent with each download event for that id.
     */
    protected SparseArray<Long> timestamps;

    /**
     * Purchase extras that trackPurchase serializes to JSON text. The constructor sets is_restored
     * and is_renewal to "0", and a setter given a null argument leaves its key absent.
     */
    public static final class PurchaseParams extends JSONObject {
        public PurchaseParams(String transactionId) {
            try {
                put("transaction_id", transactionId);
                put("is_restored", "0");
                put("is_renewal", "0");
            } catch (Throwable ignored) {
            }
        }

        public final void setGpToken(String token) {
            if (token != null) {
                try {
                    put("gp_token", token);
                } catch (Throwable ignored) {
                }
            }
        }

        /** A purchase made now, not one restored from the store. */
        public final void setNewPurchase() {
            try {
                put("is_restored", "0");
            } catch (Throwable ignored) {
            }
        }

        /**
         * Flags a restored purchase; setNewPurchase sets the flag back to "0".
         */
        public final void markRestored() {
            try {
                put("is_restored", "1");
            } catch (Throwable ignored) {
            }
        }

        public final void setOriginalStoreProduct(String product) {
            if (product != null) {
                try {
                    put("original_store_product", product);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Returns true for every event, whether handled or not, and even when handling throws.
     */
    @Override // eventbus.EventListener
    public final boolean onEvent(Object source, String eventName) {
        try {
            if (eventName.equalsIgnoreCase("evZipDirReady")) {
                ZipDownload zipDownload = (ZipDownload) source;
                Issue issue = App.getInstance().getIssueStore().findById(zipDownload.parseId());
                boolean isZipPartOne = Issue.isZipPartOne(zipDownload.getTitle());
                String remotePdfUrl = issue.getRemotePdfUrl();
                // A download counts as complete when its title equals the issue's remote PDF url,
                // or when the Akamai case below holds.
                boolean equals = zipDownload.getTitle().equals(remotePdfUrl);
                // Akamai case: the issue is Akamai, the download is locked and its title lacks the
                // failure marker.
                boolean akamaiDownload = issue.isAkamai() && zipDownload.isLocked() && !zipDownload.getTitle().contains("&AKAMAIFAILED=1");
                boolean complete = equals || akamaiDownload;
                // Pending is reported only if the id was marked and GlobalAppMonitor reports no
                // active components.
                boolean pending = this.pendingIds.contains(Integer.valueOf(issue.getId())) && !GlobalAppMonitor.hasActiveComponents();
                // Part one keeps the id so that a later part still reports pending; any other part
                // removes it.
                if (!isZipPartOne) {
                    this.pendingIds.remove(issue.getId());
                }
                App.getInstance().getClass();
                String[] fileNames = App.getFileNames(issue);
                JSONArray fileNamesJson = new JSONArray();
                for (int i = 0; i < fileNames.length; i++) {
                    fileNamesJson.put(fileNames[i]);
                }
                // An issue with no file names is reported as ["free"].
                if (fileNamesJson.length() == 0) {
                    fileNamesJson.put("free");
                }
                // Without a stored timestamp for the id, the current time in whole seconds is
                // sent.
                EventTracker.getInstance().trackEvent("download", Integer.valueOf(pending ? 1 : 0), issue.getId(), issue.getGroupId(), Integer.valueOf(complete ? 1 : 0), Integer.valueOf(isZipPartOne ? 1 : 0), fileNamesJson, Integer.valueOf(zipDownload.isPreview() ? 1 : 0), this.timestamps.get(zipDownload.parseId(), Long.valueOf(System.currentTimeMillis() / 1000)), getAutologinFlag());
            } else if (eventName.equals("evZipDirDlError")) {
                ZipDownload failedDownload = (ZipDownload) source;
                Issue failedIssue = App.getInstance().getIssueStore().findById(failedDownload.parseId());
                boolean isFailedZipPartOne = Issue.isZipPartOne(failedDownload.getTitle());
                boolean pending = this.pendingIds.contains(Integer.valueOf(failedIssue.getId())) && !GlobalAppMonitor.hasActiveComponents();
                if (!isFailedZipPartOne) {
                    this.pendingIds.remove(failedIssue.getId());
                }
                String label = failedDownload.getLabel();
                NetworkMonitor.NetworkType networkType = NetworkMonitor.currentStatus();
                // WIFI maps to "WIFI" and MOBILE to "3G"; anything else, null included, maps to
                // "UNKNOWN".
                String networkName = NetworkMonitor.NetworkType.WIFI == networkType ? "WIFI" : NetworkMonitor.NetworkType.MOBILE == networkType ? "3G" : "UNKNOWN";
                EventTracker tracker = EventTracker.getInstance();
                // Order: pending, issue id, group id, part-one flag, label, network, preview flag,
                // timestamp, autologin flag.
                Object[] params = new Object[9];
                params[0] = Integer.valueOf(pending ? 1 : 0);
                params[1] = failedIssue.getId();
                params[2] = failedIssue.getGroupId();
                params[3] = Integer.valueOf(isFailedZipPartOne ? 1 : 0);
                params[4] = label;
                params[5] = networkName;
                params[6] = Integer.valueOf(failedDownload.isPreview() ? 1 : 0);
                params[7] = this.timestamps.get(failedDownload.parseId(), Long.valueOf(System.currentTimeMillis() / 1000));
                params[8] = getAutologinFlag();
                tracker.trackEvent("download_fail", params);
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * The format flag is 1 only for exactly "html". A null format throws, and nothing is sent.
     */
    public final void trackOpenIssue(int issueId, int groupId, int page, String format) {
        try {
            EventTracker.getInstance().trackEvent("open_issue", "", Integer.valueOf(issueId), Integer.valueOf(groupId), Integer.valueOf(page), Integer.valueOf(format.equals("html") ? 1 : 0), getAutologinFlag());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sent as the string "1" or "0" at the end of every event this class sends.
     */
    protected final String getAutologinFlag() {
        if (this.prefs.getBoolean("p4pTrackingAutologin", false)) {
            return "1";
        }
        return "0";
    }

    public final boolean isAnonymized() {
        return this.prefs.getBoolean("p4pTrackingAnonymized", anonymized);
    }

    /**
     * The timestamp is stored in both cases and replaces any earlier value for the id.
     */
    public final void setDownloadState(int issueId, long timestamp, boolean pending) {
        if (pending) {
            this.pendingIds.add(Integer.valueOf(issueId));
        } else {
            this.pendingIds.remove(Integer.valueOf(issueId));
        }
        this.timestamps.put(issueId, Long.valueOf(timestamp));
    }

    /**
     * Not wrapped in a try, so a null products array throws to the caller. A null date sends 0,
     * and a null userId sends an empty string.
     */
    public final void trackLogin(boolean success, JSONArray products, Date date, String userId) {
        EventTracker tracker = EventTracker.getInstance();
        Integer successValue = Integer.valueOf(success ? 1 : 0);
        String productsJson = products.toString();
        long seconds = 0;
        if (date != null) {
            seconds = date.getTime() / 1000;
        }
        Long secondsValue = Long.valueOf(seconds);
        if (userId == null) {
            userId = "";
        }
        tracker.trackEvent("login", successValue, productsJson, secondsValue, userId, getAutologinFlag());
    }

    public final void trackPurchase(String productId, int type, int groupId, int issueId, Date startDate, Date endDate, PurchaseParams purchaseParams) {
        try {
            if (type == 0) {
                // Derive the type from the product id prefix, else from the period length (36 hours)
                long duration = endDate.getTime() - startDate.getTime();
                // Examples: "Coupon-7" gives 4. An unprefixed id over 24 hours (86,400,000 ms)
                // gives 8, and one over 48 hours gives 1. Exactly 36 hours, or a non-positive
                // span, stays 0.
                type = productId.startsWith("freeIssue.") ? 5 : productId.startsWith("probeAbo.") ? 7 : productId.startsWith("Coupon-") ? 4 : productId.startsWith("PrintAbo.") ? 6 : duration > 0 && duration < 129600000 ? 8 : duration > 129600000 ? 1 : 0;
            }
            // Null dates throw here or above, and the purchase is not sent.
            long startSeconds = startDate.getTime() / 1000;
            long endSeconds = endDate.getTime() / 1000;
            EventTracker tracker = EventTracker.getInstance();
            Object[] params = new Object[9];
            params[0] = productId;
            params[1] = Integer.valueOf(groupId);
            int ordinal = ProductTypes.ordinal(type);
            // Ordinals 0 to 7 map to ABO, AUTORENEWAL, BUNDLE, COUPON, FREEISSUE, PRINTABO,
            // PROBEABO and SINGLE; any other value sends an empty string.
            params[2] = ordinal != 0 ? ordinal != 1 ? ordinal != 2 ? ordinal != 3 ? ordinal != 4 ? ordinal != 5 ? ordinal != 6 ? ordinal != 7 ? "" : "SINGLE" : "PROBEABO" : "PRINTABO" : "FREEISSUE" : "COUPON" : "BUNDLE" : "AUTORENEWAL" : "ABO";
            params[3] = "android";
            params[4] = Integer.valueOf(issueId);
            params[5] = Long.valueOf(startSeconds);
            params[6] = Long.valueOf(endSeconds);
            params[7] = purchaseParams.toString();
            params[8] = getAutologinFlag();
            tracker.trackEvent("purchase", params);
        } catch (Throwable ignored) {
        }
    }

    public final void trackDownloadFail(int errorCode, File file, String message) {
        try {
            // The file name must be the numeric issue id, for example "1234". Otherwise parsing
            // throws, and nothing is sent.
            int issueId = Integer.parseInt(file.getName());
            Issue issue = App.getInstance().getIssueStore().findById(issueId);
            NetworkMonitor.NetworkType networkType = NetworkMonitor.currentStatus();
            String networkName = NetworkMonitor.NetworkType.WIFI == networkType ? "WIFI" : NetworkMonitor.NetworkType.MOBILE == networkType ? "3G" : "UNKNOWN";
            // Unlike the zip-error path, this leaves the id in pendingIds and sends no preview
            // flag or timestamp.
            boolean pending = this.pendingIds.contains(Integer.valueOf(issue.getId())) && !GlobalAppMonitor.hasActiveComponents();
            EventTracker tracker = EventTracker.getInstance();
            Object[] params = new Object[7];
            params[0] = Integer.valueOf(pending ? 1 : 0);
            params[1] = Integer.valueOf(issueId);
            params[2] = issue.getGroupId();
            params[3] = Integer.valueOf(errorCode);
            params[4] = message;
            params[5] = networkName;
            params[6] = getAutologinFlag();
            tracker.trackEvent("download_fail", params);
        } catch (Throwable ignored) {
        }
    }

    public AnalyticsTracker() {
        // Both collections are created before registering, so an event delivered right after
        // registration finds them set.
        this.pendingIds = new HashSet<>();
        this.timestamps = new SparseArray<>();
        this.prefs = App.getPreferences();
        Events.register("evZipDirReady", this);
        Events.register("evZipDirDlError", this);
    }
}
