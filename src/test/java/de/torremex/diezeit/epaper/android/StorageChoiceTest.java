/*
 * Checks the storage choice end to end: a subscriber first opens the newest issue from the phone's
 * storage. The test then opens the menu's storage dialog with the memory card taken out and again
 * with it put back. It chooses the card, confirms the move and reopens the issue from the card.
 * The shadowed memory card supplies the second volume and its mount state. The steps must run in
 * order, since each one relies on the issue and the preferences the step before it left behind.
 */
package de.torremex.diezeit.epaper.android;

import static de.torremex.diezeit.epaper.android.AppStartTest.subscriberOpensTheNewestIssue;
import static de.torremex.diezeit.epaper.android.AppStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obnomex.p4p.App;
import com.obnomex.p4p.StorageManager;

import device.ShadowMemoryCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The menu's storage entry on a phone with a memory card, against a publisher server of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMemoryCard.class)
public class StorageChoiceTest extends PublisherServerCase {

    /**
     * Each test's app stands for a process of its own, so the storage manager, made once a
     * process, starts anew on this test's volumes.
     */
    @Before
    public void startTheStorageManagerAnew() throws Exception {
        startAnew(StorageManager.class, "instance");
    }

    /** The storage dialog the menu's entry opens: its volumes, one button each. */
    private static RadioGroup storageDialog(MainActivity home) {
        StorageManager.getInstance().showStorageOptions(home);
        // Idling the main looper lets the dialog that showStorageOptions posts appear, so
        // getLatestDialog finds it rather than an older or missing one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.p4pstorageDialogRadioGroup);
    }

    @Test
    public void theStorageEntryMovesTheDownloadedIssuesToTheMemoryCard() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = screen.get();
        PdfActivity reader = subscriberOpensTheNewestIssue(home);
        ReaderTest.close(reader);
        // The issue is kept so that, after the move, the test can ask for its download task's
        // state.
        app.access.Issue issue = home.mainIssueCover.issue;

        // A card taken out is listed, but can't be chosen.
        ShadowMemoryCard.setMounted(false);
        RadioGroup volumes = storageDialog(home);
        // Child 0 is the phone and child 1 the card, the order the later checks rely on too.
        assertTrue(((RadioButton) volumes.getChildAt(1)).getText().toString().endsWith("( NOT MOUNTED )"));
        assertFalse(volumes.getChildAt(1).isEnabled());
        // Dismissed so the next storageDialog call reads a new dialog, built with the card
        // mounted.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowMemoryCard.setMounted(true);

        // Both volumes with their sizes, the phone's the active one; apply waits for the card.
        volumes = storageDialog(home);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioButton phone = (RadioButton) volumes.getChildAt(0), card = (RadioButton) volumes.getChildAt(1);
        assertTrue(phone.getText().toString(), phone.isChecked() && phone.getText().toString().matches("Interner Speicher \\( .+ total / .+ free \\) - ACTIVE"));
        assertTrue(card.getText().toString(), card.getText().toString().matches("Speicherkarte 1 \\( .+ total / .+ free \\)"));
        // While the active phone volume is still the one checked, apply stays off, so only picking
        // another volume enables it.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        card.performClick();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Applied, it asks whether to move the issues; moved, the card is the primary volume.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The question about moving is shown only after the looper runs what the apply click
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Verschieben", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Leaving the app while it asks, and coming back, keeps the question.
        screen.pause().stop().restart().resume();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each radio button carries its StorageVolume as its tag, which gives the card's directory
        // for the checks below.
        String cardPath = ((StorageManager.StorageVolume) card.getTag()).getDirectory().getPath();
        // The test polls until the primary path preference names the card and the issue's download
        // task reports state 3, since the move completes only after the click returns.
        waitFor(() -> cardPath.equals(App.getPreferences().getString("prefP4PStoragePrimaryStoragePath", null))
                && App.getInstance().createDownloadTask(issue).getState() == 3);

        // The issue opens in the reader from its new place.
        PdfActivity moved = subscriberOpensTheNewestIssue(home);
        // A file path under the card's directory shows the reader opened the moved copy.
        assertTrue(moved.getFilePath(), moved.getFilePath().startsWith(cardPath));
        // Five pages show the moved file still opens as a whole document.
        assertEquals(5, com.obnomex.pdf.PdfReaderActivity.getDocument().getPageCount());
        ReaderTest.close(moved);
    }
}
