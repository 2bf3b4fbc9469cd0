/*
 * Puts top-level merged issues (negative parent id) before sub-issues, then orders by publication
 * order when both issues have a publication and the orders differ, and otherwise by group id.
 * ByRelease orders plain issues with the newest release first and breaks ties by id, then by
 * title.
 */
package de.torremex.diezeit.epaper.android;

import app.access.Issue;
import app.access.MergedIssue;

import java.util.Comparator;

final class IssueOrderComparator implements Comparator {
    IssueOrderComparator() {
        super();
    }

    @Override
    public final int compare(Object first, Object second) {
        Issue issue0 = (MergedIssue)first;
        Issue issue1 = (MergedIssue)second;
        int i = 0;
        if(issue0.getParentId() < 0 && issue1.getParentId() >= 0) {
            i = -1;
        } else if(issue1.getParentId() < 0 && issue0.getParentId() >= 0) {
            i = 1;
        } else {
            // E.g. orders 2 and 5 give -3, so the issue with order 2 comes first; equal orders or
            // a missing publication fall back to the group id.
            if(issue0.getPublication() != null && issue1.getPublication() != null && issue0.getPublication().getOrder() != issue1.getPublication().getOrder()) {
                return issue0.getPublication().getOrder() - issue1.getPublication().getOrder();
            }

            return issue0.getGroupId() - issue1.getGroupId();
        }

        return i;
    }

    static final class ByRelease implements Comparator {

        @Override
        public final int compare(final Object p, final Object q) {
            int sortValue;
            final Issue left = (Issue) p;
            final Issue right = (Issue) q;
            sortValue = Issue.BY_RELEASE_DESC.compare(left, right);
            if (sortValue == 0) {
                sortValue = left.getId() - right.getId();
            }
            if (sortValue == 0) {
                sortValue = left.getTitle().compareTo(right.getTitle());
            }
            return sortValue;
        }

    }
}
