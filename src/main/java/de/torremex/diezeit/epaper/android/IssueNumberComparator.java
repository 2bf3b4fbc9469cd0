/*
 * Puts top-level merged issues (negative parent id) first, then orders by ascending id; e.g. ids 7
 * and 4, both top-level, give 3, so 4 comes first.
 */
package de.torremex.diezeit.epaper.android;

import app.access.Issue;
import app.access.MergedIssue;

import java.util.Comparator;

final class IssueNumberComparator implements Comparator {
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
            return issue0.getId() - issue1.getId();
        }

        return i;
    }
}
