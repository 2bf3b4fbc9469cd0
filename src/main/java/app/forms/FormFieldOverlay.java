/*
 * Places an invisible edit text over the selected crossword cell and turns its text changes into
 * cell edits. selectField makes a cell current, picks a direction, finds the cell to advance to,
 * moves the edit text over the cell and posts FocusAndShowKeyboard. onTextChanged then writes each
 * typed character into the current cell and advances, or on deletion clears the cell or steps
 * back. The current cell, pending cell, direction and selection mode are shared between these
 * methods, and reset clears them along with the manager's selection. Page-load events redraw the
 * container when the page is visible.
 */
package app.forms;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.Events;
import com.obnomex.pdf.PdfReaderActivity;

import crossword.PuzzleGrid;
import listeners.EventListener;

public final class FormFieldOverlay implements TextWatcher, EventListener
{
    private ViewGroup container;
    private FrameLayout.LayoutParams layoutParams;
    private InteractiveEditText editText;

    /**
     * Cell receiving typed input; null while nothing is selected, which makes onTextChanged ignore
     * edits.
     */
    private PuzzleGrid.Cell currentField;
    /**
     * Cell that selection moves to after a character is typed, found in selectField; null means
     * typing ends the word and resets.
     */
    private PuzzleGrid.Cell pendingField;
    /**
     * 1 walks right and uses the across cells, 2 walks down and uses the down cells, anything else
     * walks nowhere.
     */
    private int direction;
    /**
     * Set to 2 or 1 only for certain crossing cells, so that the next click on the cell below or
     * right switches direction instead of moving.
     */
    private int selectionMode = 0;
    /**
     * One or two page indexes; null lets every page's load event trigger a redraw.
     */
    private int[] visiblePages;

    /**
     * Added to the cell's pixel position when placing the edit text.
     */
    private float offsetX;
    private float offsetY;

    public FormFieldOverlay(ViewGroup container)
    {
        this.container = container;
        // The initial size and margins are placeholders; selectField sets the real ones for each
        // cell.
        layoutParams = new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.LEFT);
        editText = new InteractiveEditText(container.getContext());
        editText.setGravity(Gravity.BOTTOM);
        editText.setInputType(528528);
        editText.setLayoutParams(layoutParams);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);

        container.addView(editText);
        editText.addTextChangedListener(this);

        Events.register("interactiveObjsLoadedForPage", this);
    }

    static PuzzleGrid.Cell getCurrentField(FormFieldOverlay overlay)
    {
        return overlay.currentField;
    }

    static InteractiveEditText getEditText(FormFieldOverlay overlay)
    {
        return overlay.editText;
    }

    @Override
    public final boolean onEvent(Object viewerObject, String event)
    {
        if (event.equals("interactiveObjsLoadedForPage"))
        {
            // This event carries the loaded page's objects.
            InteractiveObjectsManager.PageObjects loadedObjects = (InteractiveObjectsManager.PageObjects) viewerObject;

            // only redraw for pages that are currently visible
            if (visiblePages != null &&
                loadedObjects.pageIndex != visiblePages[0] &&
                (visiblePages.length == 1 || loadedObjects.pageIndex != visiblePages[1]))
            {
                return true;
            }

            container.postInvalidate();
            return true;
        }

        return false;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int lengthBefore, int lengthAfter)
    {
        // intentionally empty as we use only onTextChanged
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int lengthBefore, int lengthAfter)
    {
        if (currentField == null)
            return;

        // Inserted text: only the last character of the whole buffer is used, upper-cased, so
        // typing "a" stores "A" in the cell.
        if (lengthAfter > 0)
        {
            String addedContent = String.valueOf(s.charAt(s.length() - 1)).toUpperCase();
            currentField.setContent(addedContent);

            if (pendingField == null)
            {
                reset();
            }
            else
            {
                selectField(pendingField, false, 0);
            }

            container.postInvalidate();
        }
        else if (currentField.isBlank())
        {
            PuzzleGrid.Cell previousField = null;

            if (currentField.getWordBeginFlag() == 1)
                previousField = currentField.getLeft();
            else if (currentField.getWordBeginFlag() == 2)
                previousField = currentField.getUp();

            if (previousField == null)
            {
                // Without a neighbour, the lookup is retried after computeStartKind; if there is
                // still none, or it returns 0, the selection ends.
                if (currentField.computeStartKind() != 0)
                {
                    if (currentField.getWordBeginFlag() == 1)
                        previousField = currentField.getLeft();
                    else if (currentField.getWordBeginFlag() == 2)
                        previousField = currentField.getUp();

                    if (previousField != null)
                    {
                        previousField.setContent(null);
                        selectField(previousField, false, 0);
                    }
                    else
                    {
                        reset();
                    }
                }
                else
                {
                    reset();
                }
            }
            else
            {
                previousField.setContent(null);
                selectField(previousField, false, 0);
            }
        }
        else
        {
            // Deleting on a filled cell just clears it and keeps it selected.
            currentField.computeStartKind();
            currentField.setContent(null);
        }

        container.postInvalidate();
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        // intentionally empty as we use only onTextChanged
    }

    /**
     * Hides the keyboard, drops all selection state and tells the manager that nothing is
     * selected.
     */
    public final void reset()
    {
        PdfReaderActivity.getInstance().hideKeyboard(editText);
        currentField = null;
        direction = 0;
        pendingField = null;
        InteractiveObjectsManager.getInstance().setSelection(null, 0);
    }

    public final void setOffset(float offsetX, float offsetY)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void setVisiblePages(int[] visiblePages)
    {
        this.visiblePages = visiblePages;
    }

    /**
     * isClick marks a user tap; a direction of 0 lets the cell choose one through
     * computeStartKind.
     */
    public final void selectField(PuzzleGrid.Cell cell, boolean isClick, int direction)
    {
        // A click on the cell below while mode 2 is set re-selects the current cell going down
        // instead of moving to the clicked cell.
        if (isClick && currentField != null && cell == currentField.getDown() && selectionMode == 2)
        {
            // reselect the current cell with direction 2
            selectField(currentField, isClick, 2);
            return;
        }
        else if (isClick && currentField != null && cell == currentField.getRight() && selectionMode == 1)
        {
            // reselect the current cell with direction 1
            selectField(currentField, isClick, 1);
            return;
        }
        else
        {
            currentField = cell;
            // Local mode starts at 0 for every selection and is only stored in the field at the
            // end.
            int selectionMode = 0;

            if (isClick)
            {
                // For example, a tap with direction 0 on a cell whose computeStartKind returns 2
                // selects it going down.
                this.direction = direction == 0 ? cell.computeStartKind() : direction;

                if (this.direction == 1)
                {
                    currentField.getAcrossCells();
                    currentField.setWordBeginFlag(this.direction);
                }
                else if (this.direction == 2)
                {
                    currentField.getDownCells();
                    currentField.setWordBeginFlag(this.direction);
                }
                else
                {
                    currentField.setWordBeginFlag(0);
                }

                // Tests the four neighbours and requires both words through the cell to be longer
                // than 2 cells.
                if ((!currentField.isUpEmpty() && !currentField.isLeftEmpty() ||
                        currentField.isLeftEmpty() && currentField.getLeft().isBlank() &&
                                currentField.isUpEmpty() && currentField.getUp().isBlank() ||
                        currentField.isLeftEmpty() && currentField.getLeft().isFilled() &&
                                currentField.isUpEmpty() && currentField.getUp().isFilled()) &&
                        currentField.isRightEmpty() && currentField.getRight().isBlank() &&
                        currentField.isDownEmpty() && currentField.getDown().isBlank() &&
                        currentField.getAcrossCells().length > 2 &&
                        currentField.getDownCells().length > 2)
                {
                    // The mode names the other direction, so a second tap can switch to it.
                    if (this.direction == 1)
                    {
                        selectionMode = 2;
                    }
                    else if (this.direction == 2)
                    {
                        selectionMode = 1;
                    }
                }
            }

            // find the cell that follows the filled cells in the current direction
            PuzzleGrid.Cell next = null;

            if (currentField != null)
            {
                // Walks right past filled type-3 cells. With the current cell in column 0, columns
                // 1 and 2 filled and column 3 blank, pendingField ends as column 3; at the grid
                // edge it is null.
                if (this.direction == 1)
                {
                    next = currentField;

                    while (true)
                    {
                        pendingField = next.isRightEmpty() ? next.getRight() : null;

                        if (pendingField == null || pendingField.getCellType() != 3 || !pendingField.isFilled())
                            break;

                        next = pendingField;
                    }
                }
                else if (this.direction == 2)
                {
                    next = currentField;

                    while (true)
                    {
                        pendingField = next.isDownEmpty() ? next.getDown() : null;

                        if (pendingField == null || pendingField.getCellType() != 3 || !pendingField.isFilled())
                            break;

                        next = pendingField;
                    }
                }
            }
    
            this.selectionMode = selectionMode;
            InteractiveObjectsManager.getInstance().setSelection(currentField, selectionMode);
        }
        
        // Detached so that loading the cell's existing content does not reach onTextChanged, which
        // would write it back and advance.
        editText.removeTextChangedListener(this);

        if (cell.getContent() != null)
            editText.append(cell.getContent());

        editText.addTextChangedListener(this);

        // The cell's pixel position plus the offsets gives the margins. The height is twice the
        // cell's height, capped by the space left below: cell height 40, container 1000 and top
        // 980 give min(80, 20) = 20.
        layoutParams.setMargins(Math.round(cell.getLeftPx() + offsetX), Math.round(cell.getTopPx() + offsetY), 0, 0);
        layoutParams.width = cell.getRightPx() - cell.getLeftPx();
        layoutParams.height = Math.min(cell.getHeight() * 2, container.getHeight() - layoutParams.topMargin);

        editText.setLayoutParams(layoutParams);
        // Focusing waits 200 ms, after the new layout parameters are set.
        editText.postDelayed(new FocusAndShowKeyboard(this), 200);
    }
}
