package app.access;

import static dates.DateUtil.startOfDay;

import com.obnomex.p4p.AppState;
import com.obnomex.p4p.SubscriptionApi;
import com.obnomex.util.PersistentStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The app's record of what was bought: single issues, timed passes over a publication, print
 * subscriptions and the store receipts not yet consumed. It decides whether an issue may be read:
 * a purchase of that issue, a pass whose days cover its release date, an active subscription of
 * its publication, or a registered access rule (AccessCheck). Entries that the server has not yet
 * confirmed stay unfinished until App.processPurchase hands them the server's answer.
 */
public final class PurchaseStore extends PersistentStore implements EntryFilter {

    /**
     * Block keys in the persistent store; changing them loses the stored data.
     */
    private static final int KEY_ENTRIES = 1;
    private static final int KEY_RECEIPTS = 2;
    /**
     * Milliseconds per day. daysBetween rounds, so a 23 or 25 hour day still counts as one.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Issue purchases and passes live here; subscriptions have their own list but share one
     * storage block.
     */
    private final Vector<PurchaseEntry> entries = new Vector<>();
    private final List<PurchaseEntry> subscriptions = new ArrayList<>();
    private final Vector<Receipt> receipts = new Vector<>();
    private final ArrayList<EntryFilter> rules = new ArrayList<>();
    private EntryFilter entryFilter;
    private boolean loaded;

    /** The first and last day a purchase opens. */
    public static final class AccessWindow {
        public final Date start;
        public final Date end;

        AccessWindow(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }

    /** One purchase record. Kind 1 is an issue, 2 a timed pass, 3 a subscription. */
    public static class PurchaseEntry {
        /**
         * Written first; on read it picks the subclass.
         */
        protected final int kind;
        protected String productKey;
        protected String transactionId;
        protected String purchaseToken;
        protected String originalProductId;
        protected String price;
        protected String currency;
        protected int groupId;
        /**
         * -1 means no issue.
         */
        protected int documentId = -1;
        protected Date date;
        protected Date endDate;
        protected boolean active = true;
        /**
         * Entries added here for the server to confirm set this to false until applyUpdate or
         * activate.
         */
        protected boolean finished = true;

        PurchaseEntry(int kind) {
            this.kind = kind;
        }

        public final String getProductKey() {
            return productKey;
        }

        public final String getTransactionId() {
            return transactionId;
        }

        public final String getPurchaseToken() {
            return purchaseToken;
        }

        public final String getOriginalProductId() {
            return originalProductId;
        }

        public final String getPrice() {
            return price;
        }

        public final String getCurrency() {
            return currency;
        }

        public final int getGroupId() {
            return groupId;
        }

        public final int getDocumentId() {
            return documentId;
        }

        public final Date getDate() {
            return date;
        }

        public final Date getEndDate() {
            return endDate;
        }

        public final boolean isActive() {
            return active;
        }

        /** The server has answered for this entry. */
        public final boolean isProcessed() {
            return finished;
        }

        /** Active, and its days (start included, end excluded) cover the day. */
        public final boolean isActiveOn(Date day) {
            // An entry with no start date is never active; day must not be null.
            return active && date != null && !day.before(date) && (endDate == null || day.before(endDate));
        }

        /** The server's answer to the access check: the dates it gives, and whether it grants. */
        public final void applyUpdate(SubscriptionApi.AccessState state) {
            // Dates are taken only when access is granted. The end date is taken only for passes
            // (kind 2), so an issue purchase keeps its consumption date.
            if (state.granted && state.startDate != null) {
                date = state.startDate;
                if (kind == 2 && state.endDate != null) {
                    endDate = state.endDate;
                }
            }
            // Recomputed on every answer, so a revoked grant closes the entry even though its
            // dates stay.
            active = state.granted && state.isActive();
            finished = true;
        }

        /**
         * Field order must match read; reordering or adding fields makes stored files unreadable.
         */
        void write(DataOutputStream out) throws IOException {
            out.writeInt(kind);
            writeText(out, productKey);
            writeText(out, transactionId);
            writeText(out, purchaseToken);
            writeText(out, originalProductId);
            writeText(out, price);
            writeText(out, currency);
            out.writeInt(groupId);
            out.writeInt(documentId);
            // Long.MIN_VALUE marks a missing date; a real date at that instant would read back as
            // null.
            out.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
            out.writeLong(endDate == null ? Long.MIN_VALUE : endDate.getTime());
            out.writeBoolean(active);
            out.writeBoolean(finished);
        }

        static PurchaseEntry read(DataInputStream in) throws IOException {
            int kind = in.readInt();
            // Any kind other than 1 or 2 reads as a Subscription.
            PurchaseEntry entry = kind == 1 ? new IssuePurchase() : kind == 2 ? new TimedPass() : new Subscription();
            entry.productKey = readText(in);
            entry.transactionId = readText(in);
            entry.purchaseToken = readText(in);
            entry.originalProductId = readText(in);
            entry.price = readText(in);
            entry.currency = readText(in);
            entry.groupId = in.readInt();
            entry.documentId = in.readInt();
            long start = in.readLong();
            long end = in.readLong();
            entry.date = start == Long.MIN_VALUE ? null : new Date(start);
            entry.endDate = end == Long.MIN_VALUE ? null : new Date(end);
            entry.active = in.readBoolean();
            entry.finished = in.readBoolean();
            return entry;
        }
    }

    /** A single issue bought on its own. */
    public static final class IssuePurchase extends PurchaseEntry {
        IssuePurchase() {
            super(1);
        }
    }

    /** Access to a publication's issues released between its start and end date. */
    public static final class TimedPass extends PurchaseEntry {
        TimedPass() {
            super(2);
        }

        /**
         * Rounded whole days. Ends 30×24 h apart, or 29 days and 23 hours apart, both give 30.
         */
        public final int getDuration() {
            return daysBetween(date, endDate);
        }

        public final boolean isCoupon() {
            // The prefix check is case-sensitive.
            return productKey != null && productKey.startsWith("COUPON-");
        }

        /** Marks the pass as one that the server still has to confirm. */
        public final TimedPass persist() {
            // Unfinished passes appear in getUnfinishedEntries, and the clean-ups, which drop only
            // finished entries, keep them.
            finished = false;
            return this;
        }
    }

    /** A print subscription, open from its start until the server says otherwise. */
    public static final class Subscription extends PurchaseEntry {
        Subscription() {
            super(3);
        }

        /**
         * Grants access and marks the server's answer as received.
         */
        public final void activate() {
            active = true;
            finished = true;
        }
    }

    public PurchaseStore(String path, byte[] key) {
        super(path, key);
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        // The flag lets null survive the round trip. writeUTF throws when the encoded text exceeds
        // 65535 bytes.
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** Whole days from the one date to the other; 0 when either is missing. */
    public static int daysBetween(Date from, Date to) {
        if (from == null || to == null) {
            return 0;
        }
        // Rounds half up: 36 h gives 2 and 12 h gives 1. Negative when to comes before from.
        return (int) Math.round((to.getTime() - from.getTime()) / (double) DAY);
    }

    /**
     * The days a product opens from a date: a subscription its period (months and years as
     * calendar periods, see DateRange), starting no later than the issue's release; a single issue
     * that one day.
     */
    public static AccessWindow computeRange(IssueProduct product, Date date, Issue issue) {
        Date start = startOfDay(date);
        // An issue released earlier moves the start back to its release day, so a late purchase
        // still covers that issue.
        if (issue != null && issue.getReleaseDate() != null && issue.getReleaseDate().before(start)) {
            start = startOfDay(issue.getReleaseDate());
        }
        // A zero or negative period counts as one.
        int period = Math.max(1, product.getSubscriptionPeriod());
        ArrayList ranges = DateRange.periodsBetween(start, start, period);
        // Only the first period's end is used as the window's end.
        return new AccessWindow(start, ((DateRange) ranges.get(0)).end);
    }

    // ---- storage ----

    @Override
    public synchronized boolean load() {
        // The lists are cleared even when the base load fails, so no earlier entries survive a
        // reload.
        boolean ok = super.load();
        entries.clear();
        subscriptions.clear();
        receipts.clear();
        try {
            byte[] data = getData(KEY_ENTRIES);
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = in.readInt(); i > 0; i--) {
                    PurchaseEntry entry = PurchaseEntry.read(in);
                    (entry instanceof Subscription ? subscriptions : entries).add(entry);
                }
            }
            data = getData(KEY_RECEIPTS);
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = in.readInt(); i > 0; i--) {
                    receipts.add(Receipt.read(in));
                }
            }
        } catch (IOException e) {
            // The lists may be partly filled at this point.
            return false;
        }
        return ok;
    }

    @Override
    public synchronized boolean save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // One count for both lists, entries first; load splits them again by type.
            out.writeInt(entries.size() + subscriptions.size());
            for (PurchaseEntry entry : entries) {
                entry.write(out);
            }
            for (PurchaseEntry entry : subscriptions) {
                entry.write(out);
            }
            putData(KEY_ENTRIES, bytes.toByteArray());
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeInt(receipts.size());
            for (Receipt receipt : receipts) {
                receipt.write(out);
            }
            putData(KEY_RECEIPTS, bytes.toByteArray());
        } catch (IOException e) {
            return false;
        }
        // The base store is saved only after both blocks are in place. A serialization error
        // returns false without writing.
        return super.save();
    }

    // ---- access ----

    private static boolean sameGroupOrParent(ProductGroup publication, int groupId) {
        // Walks up the parents, so an entry for a parent group opens issues of its child
        // publications. A null publication never matches.
        for (ProductGroup group = publication; group != null; group = group.getParent()) {
            if (group.getGroupId() == groupId) {
                return true;
            }
        }
        return false;
    }

    /** An issue opens when it was bought, a pass covers its release day or a rule accepts it. */
    public synchronized boolean hasAccess(Issue issue) {
        if (issue == null) {
            return false;
        }
        // Order: issue purchases by id, passes by the release day, subscriptions, registered
        // rules, then the entry filter.
        for (PurchaseEntry entry : entries) {
            if (!entry.active) {
                continue;
            }
            if (entry instanceof IssuePurchase && entry.documentId == issue.getId()) {
                return true;
            }
            if (entry instanceof TimedPass && sameGroupOrParent(issue.getPublication(), entry.groupId)
                    && entry.isActiveOn(startOfDay(issue.getReleaseDate()))) {
                return true;
            }
        }
        // A subscription opens every issue released on or after its start; no end is checked.
        if (hasSubscriptionFor(issue.getPublication(), issue.getReleaseDate())) {
            return true;
        }
        for (EntryFilter rule : rules) {
            if (rule.accept(issue)) {
                return true;
            }
        }
        return entryFilter != null && entryFilter.accept(issue);
    }

    @Override
    public boolean accept(Issue issue) {
        // Lets the store itself serve as a filter for other checks.
        return hasAccess(issue);
    }

    /** The product keys of the entries that open the issue. */
    @Override
    public synchronized String[] getLabels(Issue issue) {
        ArrayList<String> labels = new ArrayList<>();
        for (PurchaseEntry entry : getAllEntries()) {
            // Issue purchases match by id alone. Others match by group and release day, and a
            // subscription's null end date leaves it open-ended.
            boolean opens = entry instanceof IssuePurchase ? entry.documentId == issue.getId()
                    : sameGroupOrParent(issue.getPublication(), entry.groupId) && entry.isActiveOn(startOfDay(issue.getReleaseDate()));
            if (opens && entry.active && entry.productKey != null) {
                labels.add(entry.productKey);
            }
        }
        return labels.toArray(new String[0]);
    }

    public synchronized boolean hasSubscriptionFor(ProductGroup publication, Date date) {
        for (PurchaseEntry entry : subscriptions) {
            // date must not be null.
            if (entry.active && sameGroupOrParent(publication, entry.groupId) && entry.date != null && !date.before(entry.date)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasTimedPassFor(ProductGroup group, IssueProduct product, Date start, Date end) {
        for (PurchaseEntry entry : entries) {
            // Exact group only, no parents. The product key is compared without case, and the pass
            // must span the whole start to end range.
            if (entry instanceof TimedPass && entry.groupId == group.getGroupId()
                    && product.getProductId().equalsIgnoreCase(entry.productKey)
                    && entry.date != null && !entry.date.after(start) && entry.endDate != null && !entry.endDate.before(end)) {
                return true;
            }
        }
        return false;
    }

    /** A pass of the group, not bound to a product of the catalog, that is open on the day. */
    public synchronized TimedPass findExtraPass(ProductGroup group, Date day) {
        for (PurchaseEntry entry : entries) {
            // A pass whose key the group's catalog does not know; the first match wins.
            if (entry instanceof TimedPass && group != null && entry.groupId == group.getGroupId()
                    && group.getProduct(entry.productKey) == null && entry.isActiveOn(day)) {
                return (TimedPass) entry;
            }
        }
        return null;
    }

    public synchronized boolean isKnownId(String productKey) {
        return getEntry(productKey) != null;
    }

    // ---- reads ----

    public synchronized Vector<PurchaseEntry> getAllEntries() {
        // A new vector, entries before subscriptions, so callers can iterate without the lock.
        Vector<PurchaseEntry> all = new Vector<>(entries);
        all.addAll(subscriptions);
        return all;
    }

    public synchronized Vector<PurchaseEntry> getEntriesValidOn(Date day) {
        Vector<PurchaseEntry> valid = new Vector<>();
        for (PurchaseEntry entry : getAllEntries()) {
            if (entry instanceof IssuePurchase ? entry.active : entry.isActiveOn(day)) {
                valid.add(entry);
            }
        }
        return valid;
    }

    public synchronized PurchaseEntry getEntry(String productKey) {
        // Case-insensitive; first match in getAllEntries order.
        return findInList(productKey, getAllEntries());
    }

    /**
     * Not synchronized; the caller owns the list. A null key never matches.
     */
    public PurchaseEntry findInList(String productKey, List<PurchaseEntry> list) {
        for (PurchaseEntry entry : list) {
            if (entry.productKey != null && entry.productKey.equalsIgnoreCase(productKey)) {
                return entry;
            }
        }
        return null;
    }

    public synchronized PurchaseEntry findByTransactionId(String transactionId) {
        for (PurchaseEntry entry : getAllEntries()) {
            // A null id finds nothing.
            if (transactionId != null && transactionId.equals(entry.transactionId)) {
                return entry;
            }
        }
        return null;
    }

    public synchronized PurchaseEntry findByNameAndDate(String productKey, Date date) {
        for (PurchaseEntry entry : getAllEntries()) {
            if (entry.productKey != null && entry.productKey.equalsIgnoreCase(productKey)
                    && entry.date != null && date != null && daysBetween(startOfDay(entry.date), startOfDay(date)) == 0) {
                return entry;
            }
        }
        return null;
    }

    public synchronized Vector<IssuePurchase> getPurchases() {
        Vector<IssuePurchase> purchases = new Vector<>();
        for (PurchaseEntry entry : entries) {
            if (entry instanceof IssuePurchase) {
                purchases.add((IssuePurchase) entry);
            }
        }
        return purchases;
    }

    /** The active single issues bought in the group. */
    public synchronized Vector<IssuePurchase> getAvailablePurchases(ProductGroup group) {
        Vector<IssuePurchase> purchases = new Vector<>();
        for (IssuePurchase purchase : getPurchases()) {
            // A null group gives an empty result.
            if (purchase.active && group != null && purchase.groupId == group.getGroupId()) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    public synchronized List<PurchaseEntry> getSubscriptions() {
        // The store's own list; changes through it change the store, outside its lock.
        return subscriptions;
    }

    public synchronized Vector<Receipt> getReceipts() {
        // The store's own list, as with getSubscriptions.
        return receipts;
    }

    public synchronized Vector<PurchaseEntry> getUnfinishedEntries() {
        Vector<PurchaseEntry> unfinished = new Vector<>();
        for (PurchaseEntry entry : getAllEntries()) {
            if (!entry.finished) {
                unfinished.add(entry);
            }
        }
        return unfinished;
    }

    // ---- writes ----

    private PurchaseEntry fill(PurchaseEntry entry, int groupId, String productKey, Date start, Date end,
            String transactionId, String token, String originalProductId) {
        entry.groupId = groupId;
        entry.productKey = productKey;
        entry.date = start;
        entry.endDate = end;
        entry.transactionId = transactionId;
        entry.purchaseToken = token;
        entry.originalProductId = originalProductId;
        return entry;
    }

    /**
     * The writes change memory only; the caller has to call save.
     */
    private synchronized IssuePurchase addIssuePurchase(Issue issue, String productKey, String transactionId,
            String token, String originalProductId, boolean finished) {
        // Starts on the release day with no end; markConsumed sets the end later.
        IssuePurchase purchase = (IssuePurchase) fill(new IssuePurchase(), issue.getGroupId(), productKey,
                issue.getReleaseDate(), null, transactionId, token, originalProductId);
        purchase.documentId = issue.getId();
        purchase.finished = finished;
        entries.add(purchase);
        return purchase;
    }

    /** A purchase the server reported. */
    public void recordPurchase(Issue issue, String productKey, String transactionId, String token, String originalProductId) {
        addIssuePurchase(issue, productKey, transactionId, token, originalProductId, true);
    }

    public void recordPurchaseWithProduct(Issue issue, IssueProduct product, String transactionId, String token, String originalProductId) {
        addIssuePurchase(issue, product.getProductId(), transactionId, token, originalProductId, true);
    }

    /** A purchase made in the store here, which the server still has to confirm. */
    public void putPurchase(Issue issue, IssueProduct product, String transactionId, String token,
            String originalProductId, String receiptData, String signature) {
        addIssuePurchase(issue, product.getProductId(), transactionId, token, originalProductId, false);
    }

    /** An offer bought here whose access check could not be made; it waits for the server. */
    public synchronized void putPurchaseFrom(Product offer, String transactionId, String token,
            String originalProductId, String price, String currency) {
        Issue issue = offer.getDocument();
        ProductGroup group = offer.getPlace();
        PurchaseEntry entry = fill(new IssuePurchase(), group == null ? -1 : group.getGroupId(), offer.getProductId(),
                issue == null ? new Date() : issue.getReleaseDate(), null, transactionId, token, originalProductId);
        entry.documentId = issue == null ? -1 : issue.getId();
        entry.price = price;
        entry.currency = currency;
        entry.finished = false;
        entries.add(entry);
    }

    /** A pass the server reported. */
    public synchronized TimedPass createTimedPass(ProductGroup group, IssueProduct product, Date start, Date end,
            String transactionId, String token, String originalProductId) {
        TimedPass pass = (TimedPass) fill(new TimedPass(), group.getGroupId(), product.getProductId(), start, end,
                transactionId, token, originalProductId);
        entries.add(pass);
        return pass;
    }

    public synchronized void addTimedPassRecord(ProductGroup group, String productKey, int type, Date start, Date end,
            String transactionId, String token, String originalProductId) {
        entries.add(fill(new TimedPass(), group.getGroupId(), productKey, start, end, transactionId, token, originalProductId));
    }

    /** A pass bought or granted here, which the server still has to confirm. */
    public synchronized void addTimedPass(ProductGroup group, IssueProduct product, Date start, Date end, String transactionId,
            String token, String originalProductId, String receiptData, String signature) {
        // createTimedPass adds the pass as finished and persist flips it. Both run under this
        // lock, so no reader sees it finished.
        createTimedPass(group, product, start, end, transactionId, token, originalProductId).persist();
    }

    /** A print subscription: its code's customer and order, open from the date on. */
    public synchronized void addSubscription(ProductGroup group, String customer, String order, Date start) {
        Subscription subscription = (Subscription) fill(new Subscription(), group.getGroupId(),
                "PrintAbo." + customer + "." + order, start, null, order, null, null);
        subscription.active = false;
        subscription.finished = false;
        subscriptions.add(subscription);
    }

    /** Drops the subscriptions whose publication the catalog no longer has. */
    public synchronized void refreshSubscriptions(AppState state) {
        // Without settings nothing is dropped, so a catalog not yet loaded keeps every
        // subscription.
        if (state == null || state.getAppSettings() == null) {
            return;
        }
        for (Iterator<PurchaseEntry> it = subscriptions.iterator(); it.hasNext();) {
            if (state.getAppSettings().getGroup(it.next().groupId) == null) {
                it.remove();
            }
        }
    }

    /** Opening an issue that a purchase covers records it as read: its purchase is used. */
    public synchronized void markConsumed(Issue issue) {
        for (PurchaseEntry entry : entries) {
            // Only the first opening sets the end. The end does not limit access, because
            // hasAccess matches issue purchases by id.
            if (entry instanceof IssuePurchase && entry.documentId == issue.getId() && entry.endDate == null) {
                entry.endDate = new Date();
            }
        }
    }

    public synchronized void addRule(EntryFilter rule) {
        // Duplicates are detected by equals.
        if (!rules.contains(rule)) {
            rules.add(rule);
        }
    }

    public synchronized void removeRule(EntryFilter rule) {
        rules.remove(rule);
    }

    public synchronized void setEntryFilter(EntryFilter filter) {
        entryFilter = filter;
    }

    public synchronized void addReceipt(Receipt receipt) {
        if (!receipts.contains(receipt)) {
            receipts.add(receipt);
        }
    }

    public synchronized void removeReceipt(Receipt receipt) {
        receipts.remove(receipt);
    }

    // ---- clean-up ----

    /** Drops the issue purchases the server turned down. */
    public synchronized void removeExpiredPurchases() {
        for (Iterator<PurchaseEntry> it = entries.iterator(); it.hasNext();) {
            PurchaseEntry entry = it.next();
            // Entries still waiting for the server are kept.
            if (entry instanceof IssuePurchase && entry.finished && !entry.active) {
                it.remove();
            }
        }
    }

    /** Drops the passes that ended before today or that the server turned down. */
    public synchronized void removeExpiredTimedPasses() {
        Date today = startOfDay(new Date());
        for (Iterator<PurchaseEntry> it = entries.iterator(); it.hasNext();) {
            PurchaseEntry entry = it.next();
            if (entry instanceof TimedPass && entry.finished
                    && (!entry.active || (entry.endDate != null && entry.endDate.before(today)))) {
                it.remove();
            }
        }
    }

    /** Forgets the server-reported entries, which the next payment list brings again. */
    public synchronized void clearBlockedDates() {
        for (Iterator<PurchaseEntry> it = entries.iterator(); it.hasNext();) {
            // Unfinished entries stay so purchases awaiting confirmation are not lost.
            // Subscriptions are not touched.
            if (it.next().finished) {
                it.remove();
            }
        }
    }

    public synchronized void clearReceipts() {
        for (Iterator<Receipt> it = receipts.iterator(); it.hasNext();) {
            // Keeps pending receipts; clearPendingReceipts drops only those.
            if (!it.next().isPending()) {
                it.remove();
            }
        }
    }

    public synchronized void clearPendingReceipts() {
        for (Iterator<Receipt> it = receipts.iterator(); it.hasNext();) {
            if (it.next().isPending()) {
                it.remove();
            }
        }
    }

    public synchronized void clearRules() {
        rules.clear();
    }

    public synchronized void clearExtraPasses() {
        // Drops every subscription, answered or not.
        subscriptions.clear();
    }

    /** Drops the single-issue purchases of the deleted issues. */
    public synchronized void removeIssues(List<Issue> issues) {
        for (Issue issue : issues) {
            for (Iterator<PurchaseEntry> it = entries.iterator(); it.hasNext();) {
                PurchaseEntry entry = it.next();
                // Only inactive purchases go; active ones of deleted issues stay.
                if (entry instanceof IssuePurchase && entry.documentId == issue.getId() && !entry.active) {
                    it.remove();
                }
            }
        }
    }
}
