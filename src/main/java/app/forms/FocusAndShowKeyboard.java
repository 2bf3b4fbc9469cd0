/*
 * Runnable, posted with a delay by FormFieldOverlay.selectField, that moves input focus to the
 * overlay's hidden edit text and opens the soft keyboard for it.
 */
package app.forms;

import com.obnomex.pdf.PdfReaderActivity;

final class FocusAndShowKeyboard implements Runnable
{
    final FormFieldOverlay overlay;

    FocusAndShowKeyboard(FormFieldOverlay overlay)
    {
        this.overlay = overlay;
    }

    @Override
    public final void run()
    {
        // The selection may have been reset during the delay, so nothing is focused then.
        if (FormFieldOverlay.getCurrentField(overlay) == null)
            return;

        if (PdfReaderActivity.getInstance().getCurrentFocus() != null)
            PdfReaderActivity.getInstance().getCurrentFocus().clearFocus();

        FormFieldOverlay.getEditText(overlay).requestFocus();
        FormFieldOverlay.getEditText(overlay).performClick();

        PdfReaderActivity.getInstance().showKeyboard(FormFieldOverlay.getEditText(overlay));
        PdfReaderActivity.getInstance().getClass();
    }
}
