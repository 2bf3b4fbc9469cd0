/*
 * Drives the app from its start screen on a 360 by 740 dp phone under Robolectric and checks every
 * screen it reaches: each control and text must have a size, lie inside its room, take a touch at
 * its centre and contrast with what is behind it. tap sends a down and an up through the root view
 * at a view's centre, and settle advances the main looper while drawing frames so slides and fades
 * finish. A screen that a touch starts is taken from the activity's queue of started intents and
 * built by start; each such tap must be followed by start or opened, which remove the intent,
 * before the next one. check records every view it tests in one line printed to standard output
 * and saves a screenshot of each activity screen.
 */
package de.torremex.diezeit.epaper.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The screens within reach of the start, on a phone of 360 by 740 dp, followed by touch: each
 * control and text they show has a size, lies on the screen and takes the touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp", shadows = device.ShadowSizedWebView.class)
public class PhoneScreensTest extends PublisherServerCase {

    @Test
    public void eachScreenWithinReachOfTheStartShowsItsControlsOnAPhone() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the cover has an issue and the app's state is no longer being restored, so
        // the home screen is checked in its settled form.
        AppStartTest.waitFor(() -> home.mainIssueCover.issue != null && !com.obnomex.p4p.App.getInstance().getState().isRestored());
        AppStartTest.waitFor(() -> AppStartTest.messageDialog(home, "helloMessageString") != null);
        // A dialog that is still showing is checked as its own window, its decor view, and then
        // dismissed with back so that it no longer covers the home screen checked next.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                check(dialog.getWindow().getDecorView(), "message");
                dialog.onBackPressed();
            }
        }
        check(home, "home");

        // The menu's entries, each from the drawer: settings pages open in it, the rest start a screen.
        String[][] entries = {{"Anmelden"}, {"Pinnwand"}, {"Archiv"}, {"Impressum"}, {"Einstellungen", "Käufe", "App-ID"},
                {"Einstellungen", "Käufe", "Meine Abonnements"}, {"Einstellungen", "Gutschein einlösen"},
                {"Einstellungen", "Datenschutz", "Nutzungsanalyse"}, {"Einstellungen", "Datenschutz", "Datenschutzhinweise"}};
        for (String[] path : entries) {
            // The menu button is tapped only while it is visible; otherwise the drawer is used as
            // it stands.
            if (home.findViewById(R.id.top_menu_button).getVisibility() == View.VISIBLE) {
                tap(home.findViewById(R.id.top_menu_button));
            }
            for (int i = 0; i < path.length; i++) {
                // A step is tapped only when the next step's entry is not already in the drawer,
                // and the last step always is. For example, with Einstellungen, Käufe, App-ID:
                // Einstellungen is skipped if Käufe already shows, Käufe is tapped unless App-ID
                // shows, and App-ID is tapped.
                if (i + 1 == path.length || AppStartTest.findButton(home.findViewById(R.id.right_drawer), path[i + 1]) == null) {
                    View entry = AppStartTest.findButton(home.findViewById(R.id.right_drawer), path[i]);
                    assertNotNull(path[i], entry);
                    // The drawer is checked before every tap, so each level it opens is checked as
                    // well.
                    check(home, "menu");
                    tap(entry);
                }
            }
            // For example, "Einstellungen-Käufe-App-ID", which also names the screenshot.
            String name = String.join("-", path);
            // If nothing was started, the entry opened a page inside the drawer: it is checked
            // there and closed with its back button, which must then be gone from the view tree.
            if (!opened(home, name)) {
                check(home, name);
                tap(home.findViewById(R.id.backBtn));
                assertTrue(name, home.findViewById(R.id.backBtn) == null);
            }
        }
        tap(home.findViewById(R.id.top_close_button));

        // The home screen's buttons: buy (and its print subscriber's login), all issues, the preview.
        tap(home.findViewById(R.id.homeBuyBtn));
        // start takes the intent that the buy tap queued, so this must come before any other tap
        // that starts a screen.
        BuyActivity buy = (BuyActivity) start(home, "buy");
        tap(AppStartTest.findButton(buy.getWindow().getDecorView(), buy.getString(R.string.printAboActiveDesc2)));
        check(buy, "buy-login");
        // The archive is opened from the home screen, which stays in the view tree while the buy
        // screen is built separately.
        tap(AppStartTest.findButton(home.getWindow().getDecorView(), home.getString(R.string.gridArchiveTitle)));
        start(home, "archive");
        tap(home.findViewById(R.id.homePreviewBtn));
        // The preview starts its reader later, so the test waits for the intent to appear.
        AppStartTest.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The reader's overlay lies over its page: its title and thumbnails, which a touch on the
        // title puts away and one on the bottom bar brings back. Its toolbar's buttons stay
        // invisible (the reader hides them while it sets the overlay up): the index button is clicked.
        Intent open = shadowOf(home).getNextStartedActivity();
        // The queue is emptied so that no leftover intent remains on the home screen.
        shadowOf(home).clearNextStartedActivities();
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, open).setup().get();
        AppStartTest.waitFor(() -> com.obnomex.pdf.PdfReaderActivity.getDocument() != null);
        check(reader.findViewById(R.id.pdfReaderOverlayViewContainer), "reader");
        tap(reader.findViewById(R.id.pdfOverlayTopBarTitleTextView));
        tap(reader.findViewById(R.id.pdfOverlayBottomBarTextView));
        assertTrue(reader.findViewById(R.id.pdfOverlayThumbsListView).isShown());
        check(reader.findViewById(R.id.pdfReaderOverlayViewContainer), "reader-thumbnails");
        AppStartTest.screenshot(reader, "phone-reader.png");
        // A touch would not reach the invisible button, so its click is called directly.
        reader.findViewById(R.id.pdfOverlayThumbGridBtn).performClick();
        start(reader, "index");
        // Page 2's article (as a tap on it hands it to the reader), then its resort menu.
        AppStartTest.waitFor(() -> com.obnomex.pdf.PdfReaderActivity.getMediaForPage(1) != null);
        // Page index 1 is page 2; a copy of its media list is handed to the reader.
        reader.onItemClicked(new java.util.ArrayList<>(com.obnomex.pdf.PdfReaderActivity.getMediaForPage(1)));
        Activity article = start(reader, "article");
        tap(article.findViewById(R.id.pdfArticleResortsBtn));
        check(article, "article-resorts");
    }

    /** Starts the screen the last touch asked for, if any, and checks it. */
    private static boolean opened(Activity from, String name) throws Exception {
        // Nothing is removed from the queue when no activity was started.
        if (shadowOf(from).peekNextStartedActivity() == null) {
            return false;
        }
        Intent next = shadowOf(from).getNextStartedActivity();
        // An intent without a component is removed from the queue but no screen is built for it.
        if (next.getComponent() != null) {
            start(next, name);
        }
        return true;
    }

    private static Activity start(Activity from, String name) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails, with the screen's name, when the last touch started nothing.
        assertNotNull(name, next);
        return start(next, name);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent, String name) throws Exception {
        Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        // Waits a real second, whereas settle only moves the main looper's clock.
        Thread.sleep(1000);
        check(screen, name);
        return screen;
    }

    /** A touch at the view's centre, then the frames that follow it (a drawer's slide, say). */
    static void tap(View view) {
        assertNotNull(view);
        // A control further down a scrolling screen is scrolled to first, as a finger would.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        settle(view.getRootView());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For example, a view at (20, 100) that is 80 by 40 px is touched at (60, 120).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // The touch goes through the root, so the hierarchy chooses its receiver as on a device: a
        // control drawn over the view takes it.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The 50 ms between down and up is well under the platform's long-press timeout, so the
        // touch counts as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(view.getRootView());
    }

    private static void settle(View root) {
        // The bitmap is the root's size; a root of zero width or height makes createBitmap throw.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // 40 frames of 16 ms each advance 640 ms of looper time, each one drawn so that animations
        // driven by drawing also advance.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private static void check(Activity screen, String name) throws Exception {
        check(screen.getWindow().getDecorView(), name);
        AppStartTest.screenshot(screen, "phone-" + name + ".png");
    }

    /**
     * Each shown control (a view that takes touches) and each shown text has a size, lies inside
     * the window (or a scrolling list's room), takes the touch at its centre, and reads apart from
     * the colour behind it.
     */
    private static void check(View root, String name) {
        // Settling first makes positions final before they are measured.
        settle(root);
        StringBuilder shown = new StringBuilder(name + ":");
        int[] at = new int[2];
        root.getLocationInWindow(at);
        Rect window = new Rect(at[0], at[1], at[0] + root.getWidth(), at[1] + root.getHeight());
        // The whole window is both the room and the shown area at the top of the tree.
        check(root, root, window, window, shown);
        System.out.println(shown);
    }

    private static void check(View root, View view, Rect room, Rect visible, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        // A scrolling view's content may reach past the screen (and a page laid over it may hide it).
        boolean scrolls = view instanceof android.widget.ScrollView || view instanceof android.widget.AdapterView
                || view instanceof androidx.recyclerview.widget.RecyclerView || view instanceof androidx.viewpager.widget.ViewPager;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Rect place = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        // Clickable views, views with non-empty text, and every WebView are checked; a WebView has
        // a size only because of the shadow named in @Config.
        if (view.isClickable() || text || view instanceof android.webkit.WebView) {
            String label = label(view);
            shown.append("\n  ").append(label).append(' ').append(place.toShortString());
            assertTrue(label + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
            assertTrue(label + " lies off the screen at " + place.toShortString(), room.contains(place));
            // Only a clickable view that does not scroll, and whose centre lies in the shown area,
            // must receive the touch; the message names the view that actually takes it there.
            assertTrue(label + " is covered by " + target(root, place.centerX(), place.centerY()), !view.isClickable() || scrolls || !visible.contains(place.centerX(), place.centerY())
                    || reaches(root, view, place.centerX(), place.centerY()));
            if (text) {
                Integer behind = background(view);
                // Luminance runs from 0 to 255 and must differ by more than 60. Black on white
                // differs by 255; #888888 (136) on white by 119, which passes; #CCCCCC (204) on
                // white by 51, which fails.
                assertTrue(label + " reads as its background",
                        behind == null || Math.abs(luminance(((TextView) view).getCurrentTextColor()) - luminance(behind)) > 60);
            }
        }
        if (view instanceof ViewGroup) {
            // It is touched where it shows.
            Rect inner = scrolls ? new Rect(Integer.MIN_VALUE / 2, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2) : room;
            Rect shows = new Rect(place);
            // A scroller narrows the shown area to where it overlaps the parent's; with no
            // overlap, or for a view that does not scroll, the parent's area is kept.
            shows = scrolls && shows.intersect(visible) ? shows : visible;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                check(root, ((ViewGroup) view).getChildAt(i), inner, shows, shown);
            }
        }
    }

    /** Whether a touch at the point goes to the view: no other control is drawn over it there. */
    private static boolean reaches(View root, View view, int x, int y) {
        View target = target(root, x, y);
        // True when the view is the receiver or one of its ancestors, so a clickable row whose
        // clickable icon sits at its centre still counts as reached; with no receiver, false.
        for (View v = target; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == view) {
                return true;
            }
        }
        return false;
    }

    private static View target(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A view that is not visible, or that does not contain the point, ends the search with its
        // children; right and bottom edges are exclusive.
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            // Children are searched last to first because later children are drawn on top.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = target(((ViewGroup) view).getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        // A view that is not clickable yields null, so its parent goes on to earlier siblings and
        // then to itself.
        return view.isClickable() ? view : null;
    }

    /** The colour behind the view: its own or an ancestor's, or the light theme's white; null behind a picture. */
    private static Integer background(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // A colour with alpha over 200 counts as opaque; more transparent colours are passed
            // over for an ancestor's.
            if (v.getBackground() instanceof ColorDrawable && Color.alpha(((ColorDrawable) v.getBackground()).getColor()) > 200) {
                return ((ColorDrawable) v.getBackground()).getColor();
            } else if (v.getBackground() != null && !(v.getBackground() instanceof ColorDrawable) && !(v instanceof android.widget.Button)) {
                return null;
            }
        }
        return Color.WHITE;
    }

    private static int luminance(int colour) {
        // Weights in thousandths; pure red gives 255 × 299 / 1000 = 76.
        return (Color.red(colour) * 299 + Color.green(colour) * 587 + Color.blue(colour) * 114) / 1000;
    }

    private static String label(View view) {
        // A positive id whose top byte is 0x7f is one of the app's resources, so its entry name is
        // used; any other view is named by its class.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        return view instanceof TextView ? id + " '" + ((TextView) view).getText() + "'" : id;
    }
}
