/*
 * Builds a crossword-like grid of cells, either from JSON or from detected cell bounds, links each
 * cell to its four neighbours, and serialises the grid back out. Layout and cell kinds travel
 * through getSpecData and the JSON constructor. The letters a user enters travel separately
 * through getExtras and applySpecData, which share a row-by-row cellsContent layout. Cells build
 * their across and down runs lazily from the neighbour links and cache them. They also choose a
 * typing direction, which is kept in one static field shared by every cell of every grid, and
 * cellAt maps a scaled pixel point back to a cell.
 */
package crossword;

import java.util.zip.CRC32;

import enums.ProductTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import puzzle.detect.BasePage;

public final class PuzzleGrid extends BasePage {

    protected int horizontalCount;
    protected int verticalCount;
    /**
     * Kind of grid; the bounds-based constructor picks SOLUTION_WORD only when there is a single
     * row.
     */
    protected GridType type2;
    /**
     * Indexed as [row][column]; null entries mark positions with no cell and are skipped by every
     * loop here.
     */
    protected Cell[][] cells;

    /**
     * When set, cellAt subtracts the scaled width from x before hit testing, so points given in a
     * space offset by one page width still land on cells.
     */
    private boolean shifted = false;

    /**
     * Linear hit test in scaled pixels that returns the first cell whose rectangle contains the
     * point, edges included, or null. Before the containment test, each cell checks whether y lies
     * more than one of its heights above its top or below its bottom; if so, the rest of that row
     * is skipped. Example: a cell with top 100, bottom 140 and height 40 gets y = 50, which is
     * under 60, so the row is abandoned.
     */
    public final Cell cellAt(float x, float y) {
        if (shifted) {
            x -= getScaledWidth();
        }

        for (int i = 0; i < verticalCount; ++i) {
            for(int j = 0; j < horizontalCount; ++j) {
                if (cells[i][j] == null) {
                    continue;
                }
                if (y < cells[i][j].getTopPx() - cells[i][j].getHeight()) {
                    break;
                }
                if (y > cells[i][j].getBottomPx() + cells[i][j].getHeight()) {
                    break;
                }
                if (
                        (y >= cells[i][j].getTopPx())
                        && (y <= cells[i][j].getBottomPx())
                        && (x >= cells[i][j].getLeftPx())
                        && (x <= cells[i][j].getRightPx())
                        ) {
                    return cells[i][j];
                }
            }
        }
        return null;
    }
    /**
     * Requires a specData object with type, verticalCellsCount, horizontalCellsCount and a cells
     * array of that many rows and columns; the getJSON and getInt calls throw JSONException when
     * keys are missing. An empty JSON object at a position leaves that slot null.
     */
    public PuzzleGrid(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        JSONObject specData = jsonObject.optJSONObject("specData");
        String type = specData.getString("type");
        type2 = type.equals("GENERIC") ? GridType.GENERIC : type.equals("SOLUTION_WORD") ? GridType.SOLUTION_WORD : type.equals("SUDOKU") ? GridType.SUDOKU : GridType.INVALID;
        verticalCount = specData.getInt("verticalCellsCount");
        horizontalCount = specData.getInt("horizontalCellsCount");
        JSONArray _cells = specData.getJSONArray("cells");
        cells = new Cell[verticalCount][horizontalCount];
        for (int i = 0; i < verticalCount; ++i) {
            JSONArray row = _cells.getJSONArray(i);
            for(int j = 0; j < horizontalCount; ++j) {
                JSONObject jsonCell = row.getJSONObject(j);
                if (jsonCell.length() <= 0) {
                    continue;
                }
                // Column j is the x index and row i the y index, matching the Cell constructor's
                // (column, row) order.
                Cell cell = new Cell(jsonCell, j, i);
                cell.grid = this;
                cells[i][j] = cell;
            }
        }

        // Neighbours are linked in a second pass because a cell's right and down neighbours do not
        // exist yet while the first pass is still creating cells.
        for (int i = 0; i < verticalCount; ++i) {
            for(int j = 0; j < horizontalCount; ++j) {
                Cell cell = cells[i][j];
                if (cell == null) {
                    continue;
                }
                // Cells on the edges keep null links on the outside, and links to empty slots are
                // null too.
                if (i > 0) {
                    cell.up = cells[i - 1][j];
                }
                if (i < verticalCount - 1) {
                    cell.down = cells[i + 1][j];
                }
                if (j > 0) {
                    cell.left = cells[i][j - 1];
                }
                if (j < horizontalCount - 1) {
                    cell.right = cells[i][j + 1];
                }
            }
        }
    }

    /**
     * Builds a grid from cells whose bounds are page coordinates within width by height. cells
     * must have at least one row, and the column count is taken from the first row. Besides
     * linking neighbours and setting each cell's grid, the loop takes the union of all cell
     * bounds, which setBounds turns into the grid box. Example: cells spanning 10..40 and 40..70
     * across, both 20..50 down, give the box 10,20 to 70,50.
     */
    public PuzzleGrid(int width, int height, Cell[][] cells) {

        horizontalCount = cells[0].length;
        verticalCount   = cells.length;
        type2           = (verticalCount == 1) ? GridType.SOLUTION_WORD : GridType.GENERIC;
        this.cells      = cells;

        // setting grid property to cells
        // and finding minimal cell coordinates to determine crossword boundaries
        int minX = width;
        // Starting the minima at the page size and the maxima at zero lets the first non-null cell
        // set all four values; with no cells at all they keep these start values.
        int minY = height;
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < cells.length; ++i) {
            for(int j = 0; j< cells[i].length; ++j) {
                Cell cell = cells[i][j];

                if (cell == null) {
                    continue;
                }

                cell.grid = this;
                if (cell.leftBound < minX) {
                    minX = cell.leftBound;
                }
                if (cell.topBound < minY) {
                    minY = cell.topBound;
                }
                if (cell.rightBound > maxX) {
                    maxX = cell.rightBound;
                }
                if (cell.bottomBound > maxY) {
                    maxY = cell.bottomBound;
                }

                if (i > 0) {
                    cell.up = this.cells[i - 1][j];
                }
                if (i < verticalCount - 1) {
                    cell.down = this.cells[i + 1][j];
                }
                if (j > 0) {
                    cell.left = this.cells[i][j-1];
                }
                if (j < horizontalCount - 1) {
                    cell.right = this.cells[i][j+1];
                }
            }
        }

        setBounds(width, height, minX, minY, maxX, maxY);
    }

    /**
     * Produces the layout the JSON constructor reads: type, the two counts, and rows of cells.
     * Each cell holds a type code under t, optional content under c and bounds [left, top, right,
     * bottom] under b. Missing cells become empty objects, which the constructor reads back as
     * null. If building a cell throws, a null is put in the row in place of that cell.
     */
    @Override
    protected final JSONObject getSpecData() throws JSONException {
        JSONObject retval = new JSONObject();
        retval.put("type", type2);
        retval.put("horizontalCellsCount", horizontalCount);
        retval.put("verticalCellsCount", verticalCount);
        JSONArray _cells = new JSONArray();
        for (int i = 0; i < cells.length; ++i) {
            JSONArray row = new JSONArray();
            for(int j = 0; j < cells[i].length; ++j) {
                if (cells[i][j] == null) {
                    row.put(new JSONObject());
                    continue;
                }
                JSONObject cell = null;
                try {
                    cell = new JSONObject();

                    // type
                    switch (ProductTypes.ordinal(cells[i][j].cellType)) {
                        case 1:
                            cell.put("t", "n");
                            break;
                        case 2:
                            cell.put("t", "e");
                            break;
                        default:
                            cell.put("t", "");
                            break;
                    }

                    if (cells[i][j].content != null) {
                        cell.put("c", cells[i][j].content);
                    }

                    // bounds
                    JSONArray cb = new JSONArray();
                    cb.put(cells[i][j].leftBound);
                    cb.put(cells[i][j].topBound);
                    cb.put(cells[i][j].rightBound);
                    cb.put(cells[i][j].bottomBound);
                    cell.put("b", cb);

                } catch (Throwable t) {
                    cell = null;
                }
                row.put(cell);
            }
            _cells.put(row);
        }
        retval.put("cells", _cells);
        return retval;
    }

    @Override
    public final String computeHash() {
        // The key combines the grid kind, the cell counts and the box edges shifted right by five
        // bits, so edges within the same 32-pixel bucket give the same text. Example: left edges
        // 70 and 95 both give 2. A hex CRC32 over the cell pattern is appended.
        final StringBuilder h = new StringBuilder("io").append('_');
        final int p = getType().ordinal();
        // Only ordinal 1 of getType() is labelled CROSSWORD; every other type gets BOX.
        h.append(p == 1 ? "CROSSWORD" : "BOX").append('_');
        h.append(horizontalCount).append('_');
        h.append(verticalCount).append('_');
        h.append(getBoxLeft() >> 5).append('_');
        h.append(getBoxTop() >> 5).append('_');
        h.append(getBoxRight() >> 5).append('_');
        h.append(getBoxBottom() >> 5);
        final CRC32 crc = new CRC32();
        // i collects one bit per cell, set when the cell is type 3, and is shifted left after each
        // cell. Every eight cells the running value goes to CRC32.update(int), which uses only its
        // low eight bits. n counts bits since the last update.
        int i = 0, n = 0;
        for (int y = 0; y < cells.length; ++y) {
            for (int x = 0; x < cells[y].length; ++x) {
                if (n == 8) {
                    crc.update(i);
                    n = 0;
                }
                if (cells[y][x] != null && cells[y][x].cellType == 3) {
                    i |= 1;
                }
                i <<= 1;
                n++;
            }
        }
        // After the loop n is between 1 and 8 whenever any cell exists, so the last group, full or
        // partial, is always fed here.
        if (n > 0) {
            crc.update(i);
        }
        final long a = crc.getValue();
        h.append('_').append(Long.toHexString(a));
        return h.toString();
    }
    /**
     * Restores entered letters from the cellsContent layout written by getExtras. Each present
     * cell takes the string under c, or null when c is absent, so missing entries clear content.
     * Null input does nothing. Any failure, such as a short row, is printed and stops the update,
     * leaving earlier cells changed and later ones untouched.
     */
    @Override
    public final void applySpecData(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            JSONArray cellsContent = jsonObject.getJSONArray("cellsContent");
            for (int i = 0; i < cells.length; ++i) {
                JSONArray rowContent = cellsContent.getJSONArray(i);
                for(int j = 0; j< cells[i].length; ++j) {
                    if (cells[i][j] != null) {
                        cells[i][j].content = rowContent.getJSONObject(j).optString("c", null);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Captures the current letters as cellsContent rows matching the grid shape, with an empty
     * object for missing cells and for cells without content, plus ts, the current time in whole
     * seconds.
     */
    @Override
    public final JSONObject getExtras() throws JSONException {
        JSONObject extras = new JSONObject();
        extras.put("ts", System.currentTimeMillis() / 1000L);

        JSONArray rows = new JSONArray();
        for (int i = 0; i < cells.length; ++i) {
            JSONArray row = new JSONArray();
            for(int j = 0; j< cells[i].length; ++j) {
                Cell cell = cells[i][j];
                JSONObject c = new JSONObject();
                String v = (cell == null) ? null : cell.content;
                if (v != null) {
                    c.put("c", v);
                }
                row.put(c);
            }
            rows.put(row);
        }

        extras.put("cellsContent", rows);

        return extras;
    }

    /**
     * The JSON constructor maps the strings GENERIC, SOLUTION_WORD and SUDOKU to the matching
     * constant and any other string to INVALID.
     */
    public enum GridType {INVALID, GENERIC, SOLUTION_WORD, SUDOKU}

    /**
     * One grid position with bounds in page units, optional entered content, links to its
     * neighbours, and lazily cached across and down runs. The JSON constructor maps t "n" to type
     * 2, "e" to type 3 and anything else to type 1. Type 3 is the kind that runs, the hash and the
     * neighbour checks count.
     */
    public static final class Cell {

        protected int cellType;
        protected int column;
        protected int row;

        protected int leftBound;
        protected int topBound;
        protected int rightBound;
        protected int bottomBound;
        protected String content;

        protected PuzzleGrid grid;

        protected Cell up;
        protected Cell down;
        protected Cell left;
        protected Cell right;

        protected Cell[] acrossCells;
        protected Cell[] downCells;

        /**
         * Static, so the direction set by computeStartKind or computeEndKind on any cell is seen
         * through every cell and grid; the flag getters and setters and indexInRun all use this
         * one value.
         */
        protected static int lastResult = 0;

        /** The direction of the word being filled: 1 across, 2 down, 0 none. */
        public final int getWordBeginFlag() {
            return lastResult;
        }

        public final void setWordBeginFlag(int direction) {
            lastResult = direction;
        }
        /**
         * Compares by identity and returns -1 for a null array or for a cell not in it.
         */
        public static int indexOf(Cell cell, Cell[] cells) {
            if (cells == null) {
                return -1;
            }
            for (int i = 0; i < cells.length; ++i) {
                if (cells[i] == cell) {
                    return i;
                }
            }
            return -1;

        }
        /**
         * Uses the current shared direction to pick this cell's across or down run, so the result
         * depends on the last direction set anywhere; with direction 0 it returns -1.
         */
        public final int indexInRun(Cell cell) {
            return indexOf(
                    cell,
                    (lastResult == 1 ? getAcrossCells() : (lastResult == 2 ? getDownCells() : null))
            );
        }
        /**
         * t and b are required, and b must hold four integers; a missing c leaves content null.
         */
        public Cell(JSONObject jsonCell, int column, int row) throws JSONException {
            String t = jsonCell.getString("t");
            cellType = "n".equals(t) ? 2 : ("e".equals(t) ? 3 : 1);
            this.column = column;
            this.row = row;

            content = jsonCell.optString("c", null);

            // bounds
            JSONArray b = jsonCell.getJSONArray("b");
            leftBound   = b.getInt(0);
            topBound    = b.getInt(1);
            rightBound  = b.getInt(2);
            bottomBound = b.getInt(3);
        }

        public Cell(int cellType, int column, int row, int leftBound, int topBound, int rightBound, int bottomBound) {
            this.cellType = cellType;
            this.column = column;
            this.row = row;
            this.leftBound = leftBound;
            this.topBound = topBound;
            this.rightBound = rightBound;
            this.bottomBound = bottomBound;
        }

        public final Cell getDown() {
            return down;
        }

        /**
         * Each is*Empty check is true only when the neighbour exists and has type 3, whatever its
         * content.
         */
        public final boolean isDownEmpty() {
            return down != null && down.cellType == 3;
        }

        public final Cell getLeft() {
            return left;
        }

        public final boolean isLeftEmpty() {
            return left != null && left.cellType == 3;
        }

        public final Cell getRight() {
            return right;
        }

        public final boolean isRightEmpty() {
            return right != null && right.cellType == 3;
        }

        public final Cell getUp() {
            return up;
        }

        public final boolean isUpEmpty() {
            return up != null && up.cellType == 3;
        }

        /**
         * Finds the across run of type-3 cells around this cell and caches it on this cell. It
         * walks left over type-3 neighbours to the run start, then right to count, reusing any
         * cached array met on the way. Example: A, B and C in a row, all type 3; a call on B walks
         * to A, counts 3 and stores [A, B, C] on B. A later call on C finds B's array while
         * walking left and shares it.
         */
        public final Cell[] getAcrossCells() {
            if (acrossCells != null) {
                return acrossCells;
            }
            Cell first = this;
            while(first.left != null && first.left.cellType == 3) {
                if (first.left.acrossCells != null) {
                    acrossCells = first.left.acrossCells;
                    return acrossCells;
                }
                first = first.left;
            }
            int count = 1;
            Cell last = first;
            while(last.right != null && last.right.cellType == 3) {
                ++count;
                last = last.right;
                if (last.acrossCells != null) {
                    acrossCells = last.acrossCells;
                    return acrossCells;
                }
            }
            acrossCells = new Cell[count];

            for (int i = 0; i < acrossCells.length; ++i) {
                acrossCells[i] = first;
                first = first.right;
            }
            return acrossCells;
        }

        /**
         * Same walk as getAcrossCells, but up and down, caching into downCells.
         */
        public final Cell[] getDownCells() {
            if (downCells != null) {
                return downCells;
            }
            Cell first = this;
            while(first.up != null && first.up.cellType == 3) {
                if (first.up.downCells != null) {
                    downCells = first.up.downCells;
                    return downCells;
                }
                first = first.up;
            }
            int count = 1;
            Cell last = first;
            while(last.down != null && last.down.cellType == 3) {
                ++count;
                last = last.down;
                if (last.downCells != null) {
                    downCells = last.downCells;
                    return downCells;
                }
            }
            downCells = new Cell[count];

            for (int i = 0; i < downCells.length; ++i) {
                downCells[i] = first;
                first = first.down;
            }
            return downCells;
        }

        /**
         * Chooses a typing direction of 1 or 2, stores it in the shared lastResult and returns it.
         * The first matching rule wins, so order matters. The first two rules favour the long run
         * when the other has at most two cells and the cell lies on an outer edge; for example,
         * across length 1, down length 5 and row 0 give 2. Neighbour fill checks run only after
         * the matching is*Empty check has shown the neighbour exists. grid must be set.
         */
        public final int computeStartKind() {
            Cell[] across = getAcrossCells();
            Cell[] down   = getDownCells();

            if (across.length <= 2 && down.length > 2 && (row == 0 || row == grid.verticalCount - 1)) {
                lastResult = 2;
                return lastResult;
            }
            if (across.length > 2 && down.length <= 2 && (down[0].column == 0 || down[down.length - 1].row == grid.verticalCount - 1)) {
                lastResult = 1;
                return lastResult;
            }

            if (!isRightEmpty() && isLeftEmpty() && left.isFilled() && isDownEmpty() && this.down.isFilled()) {
                lastResult = 1;
                return lastResult;
            }
            if (isDownEmpty() && this.down.isBlank() && isUpEmpty() && up.isFilled() && isRightEmpty() && right.isFilled()) {
                lastResult = 2;
                return lastResult;
            }
            if (isDownEmpty() && this.down.isBlank() && isUpEmpty() && up.isBlank() && isLeftEmpty() && left.isFilled() && isRightEmpty() ) {
                lastResult = 1;
                return lastResult;
            }
            if (isRightEmpty() && right.isBlank() && isLeftEmpty() && left.isBlank() && isUpEmpty() && up.isFilled() && isDownEmpty() ) {
                lastResult = 2;
                return lastResult;
            }
            if (isDownEmpty() && this.down.isFilled() && isUpEmpty() && isLeftEmpty() && left.isFilled() && isRightEmpty() ) {
                lastResult = 1;
                return lastResult;
            }
            if (isRightEmpty() && right.isBlank() && !isLeftEmpty() && isUpEmpty() && up.isFilled() && isDownEmpty() ) {
                lastResult = 2;
                return lastResult;
            }
            if (row == 0 && column == 0 && isRightEmpty() ) {
                lastResult = 1;
                return lastResult;
            }
            if (row == 0 && isDownEmpty() ) {
                lastResult = 2;
                return lastResult;
            }
            if (column == 0 && isRightEmpty() ) {
                lastResult = 1;
                return lastResult;
            }
            if (!isLeftEmpty() && isRightEmpty() ) {
                lastResult = 1;
                return lastResult;
            }
            if (!isUpEmpty() && isDownEmpty() ) {
                lastResult = 2;
                return lastResult;
            }
            if (!isDownEmpty() && isRightEmpty() ) {
                lastResult = 1;
                return lastResult;
            }
            if (!isRightEmpty() && isDownEmpty() ) {
                lastResult = 2;
                return lastResult;
            }
            if (!isRightEmpty() && !isDownEmpty() && isLeftEmpty() && !isUpEmpty() ) {
                lastResult = 1;
                return lastResult;
            }
            if (!isRightEmpty() && !isDownEmpty() && !isLeftEmpty() && isUpEmpty() ) {
                lastResult = 2;
                return lastResult;
            }
            if (!isRightEmpty() && !isDownEmpty() && isUpEmpty() && up.isBlank() && isLeftEmpty() && left.isFilled() ) {
                lastResult = 1;
                return lastResult;
            }
            if (!isRightEmpty() && !isDownEmpty() && isUpEmpty() && up.isFilled() && isLeftEmpty() && left.isBlank() ) {
                lastResult = 2;
                return lastResult;
            }
            if (!isRightEmpty() && !isDownEmpty() && isUpEmpty() && up.isFilled() && isLeftEmpty() && left.isFilled() ) {
                lastResult = 1;
                return lastResult;
            }
            if (isRightEmpty() || !isDownEmpty() ) {
                lastResult = 1;
                return lastResult;
            }
            lastResult = 2;
            return lastResult;
        }
        /**
         * Picks a direction for leaving this cell, or 0 when no rule fits, and stores the result
         * in lastResult either way. Ending the across run with a filled left cell gives 1, and the
         * same test upward gives 2. Otherwise it follows the run whose previous cell is filled
         * while the other run starts here or has a blank previous cell. Example: a = 2, across[1]
         * filled and d = 0 give 1.
         */
        public final int computeEndKind() {
            Cell[] across = getAcrossCells();
            Cell[] down   = getDownCells();
            int retval = 0;
            int a = Cell.indexOf(this, across);
            int d = Cell.indexOf(this, down);
            if (across[across.length - 1] == this && isLeftEmpty() && left.isFilled()) {
                retval = 1;
            } else if (down[down.length - 1] == this && isUpEmpty() && up.isFilled()) {
                retval = 2;
            } else if (a > 0 && across[a - 1].isFilled() && (d == 0 || down[d - 1].isBlank())) {
                retval = 1;
            } else if (d > 0 && down[d - 1].isFilled() && ((a == 0) || (across[a - 1].isBlank()))) {
                retval = 2;
            }
            lastResult = retval;
            return lastResult;
        }

        public final int getCellType() {
            return cellType;
        }

        /**
         * Filled only means content is not null, so an empty string counts as filled.
         */
        public final boolean isFilled() {
            return content != null;
        }

        public final boolean isBlank() {
            return content == null;
        }

        /**
         * Converts the stored bound to pixels with the grid's horizontal scale, rounded to
         * nearest; grid must be set. Example: scaleX 1.5 and leftBound 11 give 16.5, which rounds
         * to 17.
         */
        public final int getLeftPx() {
            return (int) Math.round(grid.scaleX * leftBound);
        }

        public final int getTopPx() {
            return (int) Math.round(grid.scaleY * topBound);
        }

        public final int getRightPx() {
            return (int) Math.round(grid.scaleX * rightBound);
        }

        public final int getBottomPx() {
            return (int) Math.round(grid.scaleY * bottomBound);
        }

        /**
         * Height in scaled pixels; cellAt uses it as its one-height margin.
         */
        public final int getHeight() {
            return getBottomPx() - getTopPx();
        }

        public final void setContent(String content) {
            this.content = content;
        }

        public final String getContent() {
            return content;
        }

        public final PuzzleGrid getGrid() {
            return grid;
        }

        /**
         * Static counterpart of setWordBeginFlag; both write the same shared field.
         */
        public static void setLastResult(int lastResult) {
            Cell.lastResult = lastResult;
        }

        public static int getLastResult() {
            return lastResult;
        }
    }

    /**
     * Returns the live array, so changes made through it affect this grid directly.
     */
    public final Cell[][] getCells() {
        return cells;
    }

    public final void setShifted(boolean shifted) {
        this.shifted = shifted;
    }
}
