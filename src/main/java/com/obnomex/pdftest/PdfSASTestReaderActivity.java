/*
 * Reader activity that turns every page into an SAS ad fragment and, when page 3 comes into view,
 * inserts one extra page descriptor right after it.
 */
package com.obnomex.pdftest;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.SASPageFragment;
import com.obnomex.pdf.engine.PageDesc;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPageFragment;

public class PdfSASTestReaderActivity extends PdfReaderActivity {

    @Override
	protected final void onPageSelected(final PdfViewPageFragment pPrimaryItem,
            final int pIndex, final int[] pPageIdsBeforeCollision,
            final int[] pCurPageNums, final int[] pPagesAfterCollision) {
        /* When page 3 is shown, insert an extra page after it unless one is already there. */
        if (pCurPageNums[0] == 3 || (pCurPageNums.length == 2 && pCurPageNums[1] == 3)) {
            // Checking isExtraPage keeps repeated selections of page 3 from adding more inserts.
            PageDesc pOldNextPage = getPageDesc(pIndex + 1);
            if (pOldNextPage == null || !pOldNextPage.isExtraPage()) {
                // The inserted page reuses the last page number after the collision; for example,
                // {4, 5} gives {5}.
                addPageDesc(pIndex + 1, new PageDesc(pIndex + 1, new int[] { pPagesAfterCollision[pPagesAfterCollision.length - 1] }, null));
                notifyPagesChanged();
            }
        }
    }

    @Override
    protected final PageFragment createPageFragment(int pJumpPageIndex, PageDesc pPageDesc) {
        // The SASPageFragment constructor replaces both ids with its own fixed values.
        return new SASPageFragment(pJumpPageIndex, pPageDesc, 35176, "TestSasFragment", 12167);
    }
}
