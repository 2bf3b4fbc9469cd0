/*
 * Combines an older and a newer copy of one issue, keeping the newer data and recording whether
 * anything differed until clearUpdated resets the flag.
 */
package app.access;

public final class MergedIssue extends Issue {

    protected boolean updated = false;

    public MergedIssue(Issue i) {
        this.copyFrom(i);
    }

    /**
     * The copy with the later pdfUpdate supplies every field; e.g. old 1000 and new 2000 give a
     * diff of -1000, so newIssue is copied. On a tie the old copy is kept unless it lacks release
     * date text. The two media timestamps are then compared separately, and a newer media update
     * also brings its mediaSize.
     */
    public MergedIssue(Issue oldIssue, Issue newIssue) {
        long pdfUpdateDiff = oldIssue.pdfUpdate.getTime()
                - newIssue.pdfUpdate.getTime();
        if (pdfUpdateDiff != 0) {
            updated = true;
            if (pdfUpdateDiff <= 0) {
                this.copyFrom(newIssue);
            } else {
                this.copyFrom(oldIssue);
            }
        } else {
            if (oldIssue.releaseDateText == null) { // issues read from the summary format carry no release date text
                this.copyFrom(newIssue);
            } else {
                this.copyFrom(oldIssue);
            }
        }

        long mediaJsonDiff = oldIssue.mediaJsonUpdate.getTime()
                - newIssue.mediaJsonUpdate.getTime();
        if (mediaJsonDiff != 0) {
            updated = true;
            mediaJsonUpdate = mediaJsonDiff > 0 ? oldIssue.mediaJsonUpdate : newIssue.mediaJsonUpdate;
        }
        long mediaUpdateDiff = oldIssue.mediaUpdate.getTime()
                - newIssue.mediaUpdate.getTime();
        if (mediaUpdateDiff != 0) {
            updated = true;
            if (mediaUpdateDiff > 0) {
                this.mediaUpdate = oldIssue.mediaUpdate;
                this.mediaSize = oldIssue.mediaSize;
            } else {
                this.mediaUpdate = newIssue.mediaUpdate;
                this.mediaSize = newIssue.mediaSize;
            }
        }
    }

    public final boolean isUpdated() {
        return updated;
    }

    public final void clearUpdated() {
        this.updated = false;
    }
}
