package de.torremex.diezeit.epaper.android;

import static de.torremex.diezeit.epaper.android.AppStartTest.messageDialog;
import static de.torremex.diezeit.epaper.android.AppStartTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A publisher whose in-app messages hold a coupon message, as messages.json may. */
@RunWith(RobolectricTestRunner.class)
public class CouponMessageTest extends PublisherServerCase {

    /**
     * This startServer hides the one in PublisherServerCase, so JUnit runs only this one. The
     * class's server then serves a copy of the stub data that has its own messages.json.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Path source = new File("stubs/publisher/data").toPath();
        Path data = Files.createTempDirectory("publisher");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields a folder before its contents, so each folder is copied before its
            // files. The walk's root is skipped because the temporary folder already exists.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.equals(source)) {
                    Files.copy(file, data.resolve(source.relativize(file).toString()));
                }
            }
        }
        // writeString replaces the copied messages.json. The stub data that other test classes use
        // stays as it was.
        Files.writeString(data.resolve("messages.json"),
                "[{\"id\": 2, \"type\": \"COUPON\", \"format\": \"html\", \"page\": \"gutschein.html\", \"couponCode\": \"ZEIT-PROBE-4\"}]");
        startServer(data.toFile());
    }

    @Test
    public void theCouponMessageRedeemsItsCouponAfterTheLoadAndShowsItsPageFilledIn() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null);
        // Once its coupon is redeemed, its page, filled in with the coupon's 28 days from today,
        // shows in the message dialog.
        waitFor(() -> messageDialog(home, "pendingMessages") != null);
        String url = shadowOf((android.webkit.WebView) messageDialog(home, "pendingMessages").getView().findViewById(R.id.HelloMessageDialog_HelloWebView)).getLastLoadedUrl();
        assertTrue(Files.readString(new File(url.substring("file://".length())).toPath()).contains("28 Tage lesen"));
    }
}
