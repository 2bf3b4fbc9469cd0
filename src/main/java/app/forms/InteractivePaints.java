/*
 * Draws crossword grids and their selection state onto a page canvas for
 * InteractiveObjectsManager. The manager hands over the selected cell and hint mode through
 * setSelection. drawObjectsList then, for each crossword, fills the selected cell, puts an arrow
 * on its neighbour in the hint direction, shades the other cells of its run and draws letters. On
 * a grid that is not active, it also draws a centered box with the activation hint.
 */
package app.forms;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnomex.p4p.App;

import crossword.PuzzleGrid;
import crossword.PuzzleGrid.Cell;
import de.torremex.diezeit.epaper.android.R;
import puzzle.detect.BasePage;
import puzzle.detect.BasePage.PageType;
import enums.ProductTypes;

import java.util.List;

public final class InteractivePaints {
    /**
     * Colors are ARGB: fill is translucent cyan, highlight a faint gray, the box half-transparent
     * black, and the hint text white.
     */
    protected Paint fillPaint, highlightPaint, textPaint, arrowPaint, boxPaint, hintPaint;
    protected RectF tempRect = new RectF();

    protected Cell selectedCell; protected int hintMode;
    protected String hintText;

    public InteractivePaints(App app) {
        fillPaint = new Paint(); fillPaint.setStyle(Style.FILL_AND_STROKE); fillPaint.setColor(0x4d00ffff);
        highlightPaint = new Paint(); highlightPaint.setStyle(Style.FILL_AND_STROKE); highlightPaint.setColor(0x1a000000);
        textPaint = new Paint();
        textPaint.setColor(0xff000000);
        textPaint.setStyle(Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setAntiAlias(true);
        arrowPaint = new Paint();
        arrowPaint.setColor(0xff000000);
        arrowPaint.setStyle(Style.FILL_AND_STROKE);
        arrowPaint.setTextAlign(Align.CENTER);
        arrowPaint.setAntiAlias(true);
        arrowPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

        boxPaint = new Paint(); boxPaint.setStyle(Style.FILL_AND_STROKE); boxPaint.setColor(0x80000000); boxPaint.setAntiAlias(true);

        hintPaint = new Paint();
        hintPaint.setColor(0xffffffff);
        hintPaint.setStyle(Style.FILL_AND_STROKE);
        hintPaint.setTextAlign(Align.CENTER);
        hintPaint.setAntiAlias(true);


        // Read once from the app's resources; drawn inside each inactive grid's box.
        hintText = app.getText(R.string.interactiveObjectActivationHint).toString();
    }

    /**
     * Only stores the values; they take effect on the next drawObjectsList call.
     */
    public final void setSelection(final Cell selectedCell, final int hintMode) { this.selectedCell = selectedCell; this.hintMode = hintMode; }

    public final void drawObjectsList(final Canvas canvas, final List<BasePage> objects) {
        int minMaskW, minMaskH, countW, c;
        Cell next;
        float mx, my;
        int index = 0;
        for (BasePage obj : objects) {
            switch (obj.getType().ordinal()) {
                case 0:
                    Integer.toString(index);
                    index++;
                    break;
                case 1:
                    // Ordinal 1 must be the crossword type, since the object is cast to PuzzleGrid
                    // below.
                    if (obj.getType() != PageType.CROSSWORD) throw new IllegalArgumentException();
                    // When crossword mode is enabled, selection fill, arrows and run shading are
                    // all skipped.
                    boolean isActive = InteractiveObjectsManager.getInstance().modeEnabled.containsKey(PageType.CROSSWORD)
                            ? InteractiveObjectsManager.getInstance().modeEnabled.get(PageType.CROSSWORD)
                            : false;
                    PuzzleGrid grid = (PuzzleGrid) obj;
                    canvas.save();
                    Cell[][] cells = grid.getCells();
                    // Sum of widths and count of non-null cells, used for the hint box size.
                    countW = 0;
                    c = 0;
                    for (int i = 0; i < cells.length; ++i) {
                        for (int j = 0; j < cells[i].length; ++j) {
                            if ((next = cells[i][j]) == null) {
                                continue;
                            } else {
                                ++c;
                                countW += (next.getRightPx() - next.getLeftPx());
                            }

                            if (next == selectedCell && !isActive) {
                                canvas.drawRect(next.getLeftPx(), next.getTopPx(), next.getRightPx(), next.getBottomPx(), fillPaint);
                                float arrowX, arrowY;
                                // The arrow goes on the neighbouring cell at 0.8 of its height,
                                // its baseline pushed down by a share of the text size so the
                                // glyph sits near the cell's middle.
                                if(hintMode == 1 && next.getRight() != null) {
                                    arrowPaint.setTextSize(next.getRight().getHeight() * 0.8f);
                                    arrowX = (next.getRight().getLeftPx() + next.getRight().getRightPx()) >> 1;
                                    arrowY = arrowPaint.getTextSize() * 0.16f +  ((next.getRight().getTopPx() + next.getRight().getBottomPx()) >> 1);
                                    canvas.drawText("\u21e8", arrowX, arrowY, arrowPaint);
                                }
                                else if(hintMode == 2 && next.getDown() != null) {
                                    arrowPaint.setTextSize(next.getDown().getHeight() * 0.8f);
                                    arrowX = (next.getDown().getLeftPx() + next.getDown().getRightPx()) >> 1;
                                    arrowY = arrowPaint.getTextSize() * 0.3f + ((next.getDown().getTopPx() + next.getDown().getBottomPx()) >> 1);
                                    canvas.drawText("\u21e9", arrowX, arrowY, arrowPaint);
                                }
                            } else if (selectedCell != null && !isActive && !(selectedCell.indexInRun(next) < 0)) {
                                canvas.drawRect(next.getLeftPx(), next.getTopPx(), next.getRightPx(), next.getBottomPx(), highlightPaint);
                            }
                            // Only the third cell type draws its content; the first two only
                            // change the text color.
                            switch (ProductTypes.ordinal(next.getCellType())) {
                                case 0:
                                    textPaint.setColor(0x99ff0000);
                                    break;
                                case 1:
                                    textPaint.setColor(0x99ffff00);
                                    break;
                                case 2:
                                    textPaint.setColor(0xff000000);

                                    textPaint.setTextSize(next.getHeight() * 0.8f);
                                    // x is the integer midpoint, e.g. left 10 and right 31 give
                                    // 20; the baseline sits 0.4 of the text size below the
                                    // vertical middle.
                                    if(next.getContent() != null) canvas.drawText(next.getContent(), (next.getLeftPx() + next.getRightPx()) >> 1, next.getTopPx() + ((next.getBottomPx() - next.getTopPx()) >> 1) + textPaint.getTextSize()  * 0.4f, textPaint);
                                    break;
                            }
                        }
                    }
                    // activation hint box centered on the grid
                    if (!obj.isActive()) {
                        // E.g. a total width of 400 over 20 cells gives 20, so the box is 120 by
                        // 40 with corner radius 20.
                        countW = countW / c; // average cell width
                        minMaskW = countW * 6;
                        minMaskH = countW * 2;
                        mx = obj.centerX() - (minMaskW >> 1);
                        my = obj.centerY() - (minMaskH >> 1);
                        tempRect.set(mx, my, mx + minMaskW, my + minMaskH);

                        // Three quarters of the average cell width, e.g. 10 + 5 = 15 for a width
                        // of 20.
                        hintPaint.setTextSize((countW >> 1) + (countW >> 2));

                        canvas.drawRoundRect(tempRect, countW, countW, boxPaint);
                        canvas.drawText(hintText, obj.centerX(), obj.centerY() + hintPaint.getTextSize() * 0.4f, hintPaint);

                    }

                    canvas.restore();
                    break;
            }
        }
    }
}
