package app.access;

import com.obnomex.p4p.CacheManager;
import com.obnomex.util.PersistentStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Keeps the locally stored issues together with the ids of deleted and hidden issues.
 */
public final class ItemStore extends PersistentStore {
    /** The entries. */
    private Vector<Issue> entries = null;

    /** The entry ids. */
    private HashSet<Integer> entryIds = new HashSet<Integer>();

    /** The Constant STREAM_ISSUES. */
    private static final int STREAM_ISSUES = 1;

    /** The Constant STREAM_DELETED. */
    private static final int STREAM_DELETED = 2;

    /** The Constant STREAM_HIDDEN. */
    private static final int STREAM_HIDDEN = 3;

    /** The Constant STREAM_HIDDEN_TEMP. */
    private static final int STREAM_HIDDEN_TEMP = 4;

    /** The cache. */
    private Hashtable<Integer, List<MergedIssue>> cache = new Hashtable<Integer, List<MergedIssue>>();

    /** The deleted ids. */
    private HashSet<Integer> deletedIds = new HashSet<Integer>();

    /** The hidden ids. */
    private HashSet<Integer> hiddenIds = new HashSet<Integer>();

    /**
     * Sorts the entries and merges neighbouring editions of the same issue.
     * 
     * @param entries
     *            the entries
     * @return the vector
     */
    public static Vector mergeEntries(AbstractList entries) {
        // Sorting by id is what lets the loop below merge editions of the same issue, since it
        // only compares each edition with the one right after it.
        Collections.sort(entries, Issue.BY_ID);

        Vector ret = new Vector();

        Issue lastIssue = null;
        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            Issue AIssueEdition = (Issue)iter.next();
            // Only the first element reaches this branch; the inner while then drains the
            // iterator, so the outer loop never runs twice.
            if (lastIssue == null) {
                lastIssue = AIssueEdition;
                while (iter.hasNext()) {
                    AIssueEdition = (Issue)iter.next();
                    // Two neighbouring editions with equal issue ids become one merged issue; a
                    // third edition with the same id starts a new pair.
                    if (lastIssue.issueId == AIssueEdition.issueId) {// merge
                        ret.add(new MergedIssue(lastIssue, AIssueEdition));
                        lastIssue = null;
                        // After a merge the next edition becomes the pending one; when none is
                        // left, the code falls through to flush and return.
                        if (iter.hasNext()) {
                            AIssueEdition = (Issue)iter.next();
                            lastIssue = AIssueEdition;
                            continue;
                        }
                    } else {
                        // An edition with no same-id neighbour is added on its own, and the
                        // current edition becomes the pending one.
                        ret.add(new MergedIssue(lastIssue));
                        lastIssue = AIssueEdition;
                        continue;
                    }
                    if (lastIssue != null) {
                        ret.add(new MergedIssue(lastIssue));
                    }
                    return ret;
                }// while
                // Flushes the last pending edition when the inner loop ends on a non-matching
                // neighbour or the list held one element.
                if (lastIssue != null) {
                    ret.add(new MergedIssue(lastIssue));
                }
                return ret;
            }
        }// while
        // Reached only for an empty input, which yields an empty vector.
        return ret;
    }

    /**
     * Adds the entry.
     * 
     * @param entry
     *            the entry
     */
    public final synchronized void addEntry(Issue entry) {
        // Any change to the entries makes cached merged lists stale.
        clearCache();
        int i = 0;
        // An edition whose id is already stored replaces the old one in place, keeping its
        // position, and leaves the hidden set unchanged.
        if (entryIds.contains(entry.issueId)) {
            for (i = 0; i < entries.size(); i++) {
                if (((Issue)entries.get(i)).issueId == entry.issueId) {
                    entries.setElementAt(entry, i);
                    return;
                }
            }
        }

        // Entries are kept newest first: the new edition goes before the first entry that is not
        // later than it.
        for (; i < entries.size(); i++) {
            if (entry.releaseDate.before(entries.get(i).releaseDate)) {
                continue;
            } else {
                break;// position found
            }
        }
        entries.insertElementAt(entry, i);
        entryIds.add(entry.issueId);
        // Only newly inserted editions are unhidden here; in-place replacements return before this
        // line.
        hiddenIds.remove(entry.issueId);// new/updated items get unhidden
    }

    /**
     * Resolve.
     * 
     * @param issue
     *            the item
     * @return the merged issue
     */
    public final synchronized MergedIssue resolve(Issue issue) {
        if (issue == null)
            return null;
        // The edition passed in comes first in the merged issue and the local copy second.
        Issue local = findById(issue.issueId);
        if (local == null) {
            return new MergedIssue(issue);
        }
        return new MergedIssue(issue, local);
    }

    /**
     * Find by id.
     * 
     * @param id
     *            the id
     * @return the edition
     */
    public final synchronized Issue findById(int id) {
        // The id set avoids a linear scan of the entries for ids that are not stored.
        if (entryIds.contains(id)) {
            for (int i = 0; i < entries.size(); i++) {
                if (((Issue)entries.get(i)).issueId == id) {
                    return (Issue)entries.get(i);

                }
            }
        }
        return null;
    }

    /**
     * Rebuild for.
     * 
     * @param group
     *            the group
     * @param from
     *            the from
     * @return the list
     */
    public final synchronized List rebuildFor(ProductGroup group, ArrayList from) {
        // Local entries of the group come first and the passed editions after them; the merge
        // re-sorts them by id anyway.
        cache.remove(group.groupId);
        ArrayList from2 = new ArrayList();
        Issue item = null;
        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            item = (Issue)iter.next();
            if (item.groupId == group.groupId) {
                from2.add(item);
            }
        }
        for (Iterator iter = from.iterator(); iter.hasNext();) {
            item = (Issue)iter.next();
            if (item.groupId == group.groupId) {
                from2.add(item);
            }
        }
        Vector merged = mergeEntries(from2);
        cache.put(group.groupId, merged);
        return merged;
    }

    /**
     * Contains entry.
     * 
     * @param task
     *            the task
     * @return true, if successful
     */
    public final synchronized boolean containsEntry(Issue task) {
        if (task == null)
            return false;
        return entryIds.contains(task.issueId);
    }

    /**
     * Checks if is visible.
     * 
     * @param e
     *            the e
     * @return true, if is visible
     */
    public final boolean isVisible(Issue e) {
        // Reads the hidden set without the lock that the other accessors take.
        return !hiddenIds.contains(e.issueId);
    }

    /**
     * Removes the entry.
     * 
     * @param task
     *            the task
     */
    public final synchronized void removeEntry(Issue task) {
        if (!containsEntry(task))
            return;
        // The id is removed from the set before the vector scan, and the store is saved only when
        // a matching entry was found.
        clearCache();
        entryIds.remove(task.issueId);
        for (int i = 0; i < entries.size(); i++) {
            if (((Issue)entries.get(i)).issueId == task.issueId) {
                entries.removeElementAt(i);
                save();
                return;
            }
        }
    }

    /**
     * Removes the all.
     * 
     * @param sortedTasks
     *            the sorted tasks
     */
    public final synchronized void removeAll(Vector sortedTasks) {
        if (sortedTasks.isEmpty())
            return;

        clearCache();
        for (Iterator iter = sortedTasks.iterator(); iter.hasNext();) {
            Issue n = (Issue)iter.next();
            int id = n.issueId;
            entryIds.remove(id);
            // Only the first entry with each id is removed, which matches the one-entry-per-id
            // rule kept by addEntry.
            for (Iterator iter1 = entries.iterator(); iter1.hasNext();) {
                Issue t = (Issue)iter1.next();
                if (t.issueId == id) {
                    iter1.remove();
                    break;
                }
            }
        }
        save();
    }

    /**
     * Shows or hides the given editions.
     * 
     * @param sortedTasks
     *            the sorted tasks
     * @param visible
     *            true to unhide, false to hide
     */
    public final void setHidden(Vector sortedTasks, boolean visible) {
        // Only the in-memory hidden set changes here; nothing is written until the next save.
        for (Iterator iter = sortedTasks.iterator(); iter.hasNext();) {
            Issue n = (Issue)iter.next();
            if (visible) {
                hiddenIds.remove(n.issueId);
            } else {
                hiddenIds.add(n.issueId);
            }
        }
    }

    /**
     * Loads the stored issues, falling back to the archive cache.
     * 
     * @return true, if successful
     */
    @Override
    public final synchronized boolean load() {
        // When the primary data fails to load, the archive cache is tried; failure of both leaves
        // the current state untouched.
        boolean ret = super.load();
        if (!ret) {
            ret = loadFrom(CacheManager.getInstance().getArchCache());
            if (!ret)
                return false;
        }
        clearCache();
        // Entries and deleted ids are reset before reading, but hidden ids and the id set keep
        // what they held.
        entries.clear();
        deletedIds.clear();

        try {
            // A missing or broken deleted stream is ignored, which leaves the set empty or partly
            // filled.
            byte[] stream = getData(2);
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(stream));
            int total = d.readInt();
            for (int i = 0; i < total; i++) {
                int id = d.readInt();
                deletedIds.add(id);
            }
        } catch (Throwable t) {
        }

        try {
            byte[] stream = getData(STREAM_HIDDEN);
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(stream));
            int total = d.readInt();
            for (int i = 0; i < total; i++) {
                int id = d.readInt();
                hiddenIds.add(id);
            }
        } catch (Throwable t) {
        }

        byte[] stream = getData(STREAM_ISSUES);
        // Having no issue stream counts as a successful load with no entries.
        if (stream == null)
            return true;
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(stream));

        try {
            int total = d.readInt();
            for (int i = 0; i < total; i++) {
                Issue item = Issue.readFrom(d);
                entries.add(item);
                entryIds.add(item.issueId);
            }

        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * Instantiates a new item store.
     * 
     * @param id
     *            the id
     * @param encryptionKey
     *            the encryption key
     */
    public ItemStore(String id, byte[] encryptionKey) {
        super(id, encryptionKey);
    }

    /**
     * Clear cache.
     */
    public final synchronized void clearCache() {
        cache.clear();
    }

    /**
     * Gets the entries.
     * 
     * @return the entries
     */
    public final Vector getEntries() {
        return entries;
    }

    /**
     * Filter.
     * 
     * @param downloads2
     *            the downloads2
     * @param ef
     *            the store deciding which editions are accepted, or null for all
     * @return the list
     */
    public final synchronized List filter(Vector downloads2, PurchaseStore ef) {
        // The id -1 holds the list merged from all groups, so it must never be used as a group id.
        if (cache.contains(-1)) {
            return cache.get(-1);
        } else {
            Vector items = new Vector();
            // With no store given, every local and downloaded edition is merged without filtering.
            if (ef == null) {
                items.addAll(entries);
                items.addAll(downloads2);
            } else {
                for (Iterator iter = entries.iterator(); iter.hasNext();) {
                    Issue t = (Issue)iter.next();
                    if (ef != null) {
                        if (ef.accept(t))
                            items.add(t);
                    } else
                        items.add(t);
                }
                for (Iterator iter = downloads2.iterator(); iter.hasNext();) {
                    Issue t = (Issue)iter.next();
                    if (ef != null) {
                        if (ef.accept(t))
                            items.add(t);
                    } else
                        items.add(t);
                }

            }

            Vector merged = mergeEntries(items);
            cache.put(-1, merged);
        }
        return cache.get(-1);
    }

    /**
     * Contains id.
     * 
     * @param id
     *            the id
     * @return true, if successful
     */
    public final synchronized boolean containsId(int id) {
        return entryIds.contains(id);
    }

    /**
     * Ensure loaded.
     */
    public final synchronized void ensureLoaded() {
        // Loads only on first use; later calls do nothing even if that load failed.
        if (entries == null) {
            entries = new Vector();
            load();
        }
    }

    /**
     * Clear hidden.
     */
    public final void clearHidden() {
        boolean needStore = !hiddenIds.isEmpty();
        hiddenIds.clear();
        if (needStore)
            save();
    }

    /**
     * Writes the deleted ids, hidden ids and issues to their streams.
     * 
     * @return true, if successful
     */
    @Override
    public final synchronized boolean save() {

        // The temporary hidden stream is dropped before the permanent streams are written.
        if (needsCleanup()) {
            // drop the temporary hidden stream
            removeData(STREAM_HIDDEN_TEMP);
        }

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bos);
            // Each id stream is a count followed by that many ints, which is the layout load reads
            // back.
            d.writeInt(deletedIds.size());
            for (Iterator iter = deletedIds.iterator(); iter.hasNext();) {
                int id = (Integer)iter.next();
                d.writeInt(id);

            }
            putData(STREAM_DELETED, bos.toByteArray());
        } catch (Throwable t) {
        }

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bos);
            d.writeInt(hiddenIds.size());
            for (Iterator iter = hiddenIds.iterator(); iter.hasNext();) {
                int id = (Integer)iter.next();
                d.writeInt(id);

            }
            putData(STREAM_HIDDEN, bos.toByteArray());
        } catch (Throwable t) {
        }

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bos);
            d.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                ((Issue)entries.get(i)).writeSummary(d);
            }
            putData(STREAM_ISSUES, bos.toByteArray());
        } catch (Throwable e) {
            return false;
        }
        return super.save();
    }
}
