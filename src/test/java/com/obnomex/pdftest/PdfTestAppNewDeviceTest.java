package com.obnomex.pdftest;

import static de.torremex.diezeit.epaper.android.AppStartTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.obnomex.p4p.ApiRequestParams;

import de.torremex.diezeit.epaper.android.PublisherServerCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reader's test app on a device that a publisher server of its own has never seen. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = "pdftest/AndroidManifest.xml", application = PdfTestAppTest.InstalledPdfTestApp.class)
public class PdfTestAppNewDeviceTest extends PublisherServerCase {

    @Test
    public void aNewDeviceGetsItsAppIdAtStartAndTheFirstStartPageAfterTheLoad() throws Exception {
        // An app id an earlier test's device took outlives it: this device has none yet.
        if (com.obnomex.p4p.SessionState.getInstance() != null) {
            com.obnomex.p4p.SessionState.getInstance().setUserName(null);
        }
        // setup takes the activity through create, start and resume before the waits below.
        PdfTestMainActivity main = Robolectric.buildActivity(PdfTestMainActivity.class).setup().get();
        // The server names the device new at its first sync: it takes the app id the server gives it.
        waitFor(() -> ApiRequestParams.getAppId() != null);
        // The app id the server hands out has ten characters.
        assertEquals(10, ApiRequestParams.getAppId().length());
        // After the load, the first-start page shows in place of the hello message (which the
        // state the app started from, an earlier test's, may have shown before it).
        waitFor(() -> firstStartPageShown(main));
    }

    private static boolean firstStartPageShown(PdfTestMainActivity main) {
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Fragments without arguments carry no hello message.
            String hello = fragment.getArguments() == null ? null : fragment.getArguments().getString("helloMessageString");
            // Only an added in-app message fragment with the first-start text counts.
            if (fragment instanceof com.obnomex.uilib.InAppMessageDialogFragment && fragment.isAdded()
                    && hello != null && hello.contains("Schön, dass Sie da sind")) {
                return true;
            }
        }
        return false;
    }
}
