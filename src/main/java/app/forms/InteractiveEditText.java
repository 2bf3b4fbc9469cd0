package app.forms;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An invisible edit text that only receives keyboard input; it draws nothing and ignores touches
 * so taps reach the views underneath.
 */
final class InteractiveEditText extends AppCompatEditText
{
    public InteractiveEditText(Context context)
    {
        super(context, null);
        // Fully transparent background, so no box shows over the page.
        setBackgroundColor(0x00000000);

        // no extracted fullscreen editor
        setImeOptions(0x10000000);
    }

    @Override
    protected final void onDraw(Canvas canvas)
    {
        // intentionally draws nothing, the edit text is used for input only
    }

    @Override
    public final void onDrawForeground(Canvas canvas)
    {
        // intentionally draws nothing, the edit text is used for input only
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        // Returning false leaves touch handling to the views below.
        return false;
    }
}
