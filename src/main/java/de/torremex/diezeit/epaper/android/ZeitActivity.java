/*
 * Base screen for the app's activities. onCreate sets up a loading dialog, a dialog that asks
 * whether to update or open an issue, and analytics; each call to setContentView(int) then builds
 * a right-edge drawer menu from the new layout. The drawer's NavigationMenu turns fixed lists of
 * item ids into nested MenuAdapter lists and filters them against login, storage and message state
 * each time the drawer opens. A click on a row at any level goes through the one onGroupClick
 * switch, which launches activities, shows settings fragments or starts restore and download
 * tasks. A few fields carry state between calls: currentIssue links openPdf to onActivityResult,
 * pendingDocument links showUpdatePopup to the update dialog's choice, and currentSettingsFragment
 * links showSettingsFragment to its removal when the drawer closes.
 */
package de.torremex.diezeit.epaper.android;

import ui.ProgressListener;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.LoadIssuesTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.RestoreSubscriptTask;
import com.obnomex.p4p.SessionState;
import com.obnomex.p4p.StorageManager;
import com.obnomex.p4p.SubscriptionApi;
import com.obnomex.p4p.inappmsg.InappMessageManager2;
import com.obnomex.pdf.PdfReader;
import com.urbanairship.UAirship;

import app.access.AccessCheck;
import app.access.AppConfig;
import app.access.Issue;
import app.access.MergedIssue;
import app.access.MessageManager;
import app.issues.IssueInfoCache;
import app.articles.RatingPromptManager;
import listeners.EventListener;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.diezeit.epaper.android.view.CustomInAppMessageDialogFragment;

import thumbcache.EntryCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serves as callback for restore and issue-loading tasks, as an event listener whose onEvent
 * always returns false, and as a progress listener whose showProgress and hideProgress drive the
 * loading dialog built in onCreate.
 */
public class ZeitActivity extends P4PActivity implements RestoreSubscriptTask.RestoreCallback, LoadIssuesTask.IssueListCallback, EventListener, ProgressListener {
    /**
     * Set by openPdf and read again in onActivityResult, so the issue the reader returns from can
     * be passed to onBuyAfterPreview.
     */
    private Issue currentIssue;
    /**
     * Indeterminate loading dialog created in onCreate; showProgress and hideProgress do nothing
     * while it is still null.
     */
    private ProgressDialog progressDialog3;
    /**
     * Built once in onCreate and reused by showUpdatePopup, which will not show it a second time
     * while it is already visible.
     */
    private AlertDialog updateDialog;
    /**
     * Issue handed to showUpdatePopup; it stays here until the user picks an option in
     * updateDialog, whose handler passes it to updateIssue or openIssue.
     */
    private Object pendingDocument;
    /**
     * Fragment last shown by showSettingsFragment; onBackBtnSettingsClick removes it when the
     * drawer closes or the settings back button is pressed.
     */
    protected SettingsFragments$SettingBaseFragment currentSettingsFragment = null;

    /**
     * Assigned only in setContentView(int). onResume and onBackPressed use it without a null
     * check, so a subclass must set its layout through that method before either of them runs.
     */
    private NavigationMenu navigationMenu;

    public ZeitActivity() {
        new SimpleDateFormat("EEEE d.M.yyyy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait.
        if (isSmallScreen()) {
            // Requesting portrait first turns a phone that is held in landscape upright. The
            // NOSENSOR request after it makes the orientation independent of the rotation sensor
            // from then on.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // The loading dialog ignores touches outside it, but cancelling it, for example with the
        // back key, finishes the whole activity through closeActivity2.
        this.progressDialog3 = new ProgressDialog(this);
        this.progressDialog3.setMessage(getText(R.string.appLoading));
        this.progressDialog3.setIndeterminate(true);
        this.progressDialog3.setCanceledOnTouchOutside(false);
        this.progressDialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                closeActivity2();
            }
        });

        // The array entries are matched by index: 0 updates pendingDocument and 1 opens it as it
        // is. Any further entry only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.updateIssuePopupOptions, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    updateIssue(pendingDocument);
                } else if (which == 1) {
                    openIssue(pendingDocument);
                }
            }
        });
        builder.setTitle(R.string.updateIssuePopupMessage);
        this.updateDialog = builder.create();

        // Every later AnalyticsTracker.logClick call in this class sits in its own try/catch, so a
        // tracking failure never stops the navigation step around it.
        AnalyticsTracker.initialize(this, FirebaseAnalytics.getInstance(this));
    }

    @Override
    public final void setContentView(int layoutResId) {
        // The menu is built after super so that its findViewById lookups see the views of the
        // layout just set. Each call discards the previous NavigationMenu and its listeners.
        super.setContentView(layoutResId);
        this.navigationMenu = new NavigationMenu();
    }

    /**
     * Re-runs the visibility filter and the login/logout title, for example after the login state
     * has changed. Before any layout has been set it does nothing.
     */
    public final void refreshNavigationMenu() {
        if (this.navigationMenu == null) {
            return;
        }
        this.navigationMenu.refreshMenu();
    }

    public final void openWebView(String url, String title) {
        // The target screen reads EXTRA_URL and EXTRA_TITLE. The incoming screen slides in, and
        // the 0 leaves the outgoing screen without an animation.
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        intent.putExtra("EXTRA_URL", url);
        intent.putExtra("EXTRA_TITLE", title);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, 0);
    }

    /**
     * Drives the drawer menu. It wires the top-bar buttons, keeps the close and menu buttons in
     * opposite visibility, moves the content with the drawer, and handles group clicks and
     * expansion for the top-level list and for every nested sub list.
     */
    final class NavigationMenu implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener {
        private DrawerLayout drawerLayout;
        private View contentFrame;
        private View menuButton;
        private ImageButton closeButton;
        private ImageButton backButton;

        private MenuAdapter menuAdapter;
        private ExpandableListView menuListView;

        /**
         * Index of the top-level group opened last. onGroupExpand collapses it when another group
         * opens, so at most one top-level group stays expanded at a time.
         */
        int lastExpandedGroup = -1;

        public NavigationMenu() {
            // Every view looked up here may be missing from a given layout. Each one is
            // null-checked, so a layout without a drawer simply gets fewer listeners.
            this.backButton = (ImageButton) findViewById(R.id.top_back_button);
            if (this.backButton != null) {
                this.backButton.setOnClickListener(this.backButtonListener);
            }

            this.menuButton = findViewById(R.id.top_menu_button);
            if (this.menuButton != null) {
                this.menuButton.setOnClickListener(this.menuButtonListener);
            }

            this.closeButton = (ImageButton) findViewById(R.id.top_close_button);
            if (this.closeButton != null) {
                this.closeButton.setOnClickListener(this.closeButtonListener);
            }

            this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            this.contentFrame = findViewById(R.id.content_frame);

            // The top-level list gets this object as both its group-click and its expand listener.
            // The adapter is attached only when the drawer first opens or starts sliding.
            this.menuListView = (ExpandableListView) findViewById(R.id.menuListViewiew);

            if (this.menuListView != null) {
                this.menuListView.setGroupIndicator(null);
                this.menuListView.setOnGroupClickListener(this);
                this.menuListView.setOnGroupExpandListener(this);

                // These ids fix the order of the top-level rows before filtering. Feedback,
                // payments, coupons, messages and privacy are reachable only through the settings
                // sub menu that SubMenuItem builds.
                final int[] mainMenuItemIds = new int[] {
                        MenuItem.MENU_ITEM_ID_SETTINGS,
                        MenuItem.MENU_ITEM_ID_BOOKMARKS,
                        MenuItem.MENU_ITEM_ID_ARCHIVE,
                        MenuItem.MENU_ITEM_ID_DEMO,
                        MenuItem.MENU_ITEM_ID_IMPRESSUM,
                        MenuItem.MENU_ITEM_ID_FAQ,
                        MenuItem.MENU_ITEM_ID_TUTORIAL,
                        MenuItem.MENU_ITEM_ID_LOGIN_LOGOUT
                };

                // Level 0 marks the top of the hierarchy. The constructor already runs filterItems
                // once, and the drawer callbacks filter again on each open.
                this.menuAdapter = new MenuAdapter(mainMenuItemIds, 0);
            }

            // Drawer callbacks are registered only when both the drawer and the content frame
            // exist, because onDrawerSlide moves the content frame.
            if ((drawerLayout != null) && (contentFrame != null)) {

                final View rightDrawer = findViewById(R.id.right_drawer);

                // Closing first gives a known starting state, in which the close button is hidden
                // and the menu button is shown.
                drawerLayout.closeDrawers();
                drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

                    @Override
                    public final void onDrawerClosed(View drawerView) {
                        // Drawer closed.
                        if (closeButton != null) {
                            closeButton.setVisibility(View.GONE);
                        }

                        if (menuButton != null) {
                            menuButton.setVisibility(View.VISIBLE);
                        }

                        // Runs when the drawer has fully closed. It restores the menu button,
                        // hides a keyboard that a settings form may have left open, and removes
                        // any settings fragment, so the next opening starts at the menu list.
                        ZeitActivity ac = getOuterActivity();
                        try {
                            AnalyticsTracker.logClick("#navigation", "app-menu", null, null, null, "close");
                        } catch (Exception ignore) {}
                        try {
                            ac.hideKeyboard(ac.getWindow().getDecorView());
                        } catch (Exception ignore) {}

                        onBackBtnSettingsClick(null);
                    }

                    @Override
                    public final void onDrawerOpened(View drawerView) {
                        // Drawer opened.

                        if (menuListView != null) {
                            // Attaching the adapter only now avoids inflating menu rows for
                            // screens where the drawer is never opened. filterItems then re-checks
                            // login and message state on every opening.
                            if (menuListView.getAdapter() == null) {
                                menuListView.setAdapter(menuAdapter);
                            }
                            menuAdapter.filterItems();
                        }

                        if (closeButton != null) {
                            closeButton.setVisibility(View.VISIBLE);
                        }

                        if (menuButton != null) {
                            menuButton.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public final void onDrawerSlide(View drawerView, float slideOffset) {
                        // Called when a drawer's position changes (slideOffset is a percentage from 0 to 1).
                        if (rightDrawer != null) {
                            // The content moves left by the drawer's width times the open
                            // fraction. For example, a 300 px wide drawer at offset 0.5 shifts the
                            // content frame by -150 px, so it follows a drawer that opens from the
                            // end edge.
                            float offset = rightDrawer.getWidth() * slideOffset;
                            offset = -offset;
                            contentFrame.setTranslationX(offset);
                        }

                        if (menuListView != null) {
                            // Sliding can start before onDrawerOpened has run, so the adapter is
                            // also attached here to have rows visible during the drag.
                            if (menuListView.getAdapter() == null) {
                                menuListView.setAdapter(menuAdapter);
                            }
                        }

                        // Any partial opening already counts as open for the top-bar buttons. Only
                        // an offset of exactly 0, meaning fully closed, brings back the menu
                        // button.
                        if (slideOffset > 0) {
                            if (closeButton != null) {
                                closeButton.setVisibility(View.VISIBLE);
                            }

                            if (menuButton != null) {
                                menuButton.setVisibility(View.GONE);
                            }
                        } else {
                            if (closeButton != null) {
                                closeButton.setVisibility(View.GONE);
                            }

                            if (menuButton != null) {
                                menuButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }

            onNavigationInitialized();

            if (this.backButton != null) {
                this.backButton.setVisibility(View.GONE);
            }
        }

        /**
         * Finishes the activity without an animation. The constructor hides this button at its
         * end, so it takes effect only once something makes the button visible again.
         */
        private View.OnClickListener backButtonListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                closeActivity2();
            }
        };

        /**
         * Calls the subclass hook onNavigationOpening before opening the drawer from the end edge,
         * then logs the opening.
         */
        private View.OnClickListener menuButtonListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (drawerLayout == null) {
                    return;
                }

                onNavigationOpening();

                drawerLayout.openDrawer(androidx.core.view.GravityCompat.END);
                try {
                    AnalyticsTracker.logClick("#navigation", "app-menu", null, null, null, "open");
                } catch (Exception ignore) {}
            }
        };

        /**
         * Closes through closeDrawer, so any open settings fragment is removed before the drawer
         * closes.
         */
        private View.OnClickListener closeButtonListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (drawerLayout == null) {
                    return;
                }
                closeDrawer();
            }
        };

        /**
         * Serves the top-level list and, through SubMenuController, every nested list. parent's
         * adapter is therefore always the MenuAdapter of the level that was clicked, and
         * groupPosition indexes that adapter's visible items.
         */
        @Override
        public final boolean onGroupClick(ExpandableListView parent, View v,
                                          int groupPosition, long id) {
            // Expand group or start new activity
            if ((parent == null) || (parent.getExpandableListAdapter() == null) || !(parent.getExpandableListAdapter() instanceof MenuAdapter)) {
                return false;
            }

            MenuAdapter adapter = (MenuAdapter) parent.getExpandableListAdapter();

            if (adapter == null) {
                return false;
            }

            // Looks the item up in the visible list, not the full list, so positions line up with
            // the rows that filterItems left on screen.
            MenuItem item = adapter.getGroup(groupPosition);

            // Only actions that leave the menu set this flag and close the drawer. Actions that
            // show a settings fragment or only expand a group leave the drawer open.
            boolean performAction = false;
            switch (item.getId()) {
                case MenuItem.MENU_ITEM_ID_BOOKMARKS: {
                    launchBookmarksActivity(v);
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "favoriten", null, null, "favoriten");
                    } catch (Exception ignore) {}
                    performAction = true;
                    break;
                }
                case MenuItem.MENU_ITEM_ID_ARCHIVE:
                    launchMeineAusgabenActivity(v);
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "meine_ausgaben", null, null, "meine_ausgaben");
                    } catch (Exception ignore) {}
                    performAction = true;
                    break;
                case MenuItem.MENU_ITEM_ID_IMPRESSUM:
                    launchInfoActivity(v);
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "impressum", null, null, "impressum");
                    } catch (Exception ignore) {}
                    performAction = true;
                    break;
                case MenuItem.MENU_ITEM_ID_TUTORIAL:
                    try {
                        // The tutorial dialog appears only when the app state is valid, its
                        // catalog has a hello message and a tutorial address exists. In every
                        // other case, including an exception, the click just closes the drawer.
                        AppState state = App.getInstance().getState();
                        if ((state != null) && state.isValid() && (state.getCatalog().getHelloMessage() != null)) {
                            String text = MessageManager.getTutorialUrl();
                            if (text != null) {
                                CustomInAppMessageDialogFragment dialogFragment = new CustomInAppMessageDialogFragment();
                                Bundle data = new Bundle();
                                data.putInt("dialogLayoutResId", R.layout.hello_message_dialog_fullscreen);
                                data.putString("helloMessageString", text);
                                data.putBoolean("shouldDialogBeFullScreen", true);
                                dialogFragment.setArguments(data);
                                dialogFragment.setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.CustomDialogStyle);
                                dialogFragment.show(getSupportFragmentManager(), "");
                            }
                        }
                    } catch (Exception ignore) {}
                    performAction = true;
                    break;
                case MenuItem.MENU_ITEM_ID_DEMO:
                    showDemoPdfView(v);
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "demoausgabe", null, null, "demoausgabe");
                    } catch (Exception ignore) {}
                    performAction = true;
                    break;
                case MenuItem.MENU_ITEM_ID_FAQ:
                    launchFAQActivity(v);
                    performAction = true;
                    break;
                // Settings only logs here. As a SubMenuItem it makes this method return false, so
                // the list expands it to show its children.
                case MenuItem.MENU_ITEM_ID_SETTINGS:
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", null, null, "einstellungen");
                    } catch (Exception ignore) {}
                    break;
                case MenuItem.MENU_ITEM_ID_FEEDBACK:
                    launchFeedback(v);
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "feedback", null, null, "feedback");
                    } catch (Exception ignore) {}
                    performAction = true;
                    break;
                case MenuItem.MENU_ITEM_ID_LOGIN_LOGOUT: {
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", null, null, "anmelden");
                    } catch (Exception ignore) {}
                    // An empty registered list means nobody is logged in, so the login form is
                    // shown. Otherwise a yes/no dialog asks before logging out, and the title of
                    // this row switches the next time filterItems runs.
                    if (AccessCheck.getRegistered().isEmpty()) {
                        {
                            // Any earlier fragment with the same tag is removed first, allowing
                            // state loss, so the replace that follows always shows a fresh
                            // instance. The same remove-then-show steps are repeated for each
                            // settings fragment below.
                            SettingsFragments$SettingPrintAbo fragment = (SettingsFragments$SettingPrintAbo) getSupportFragmentManager()
                                    .findFragmentByTag("SettingsFragments$SettingPrintAbo");
                            if (fragment != null) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.remove(fragment);
                                transaction.commitAllowingStateLoss();
                            }
                            showSettingsFragment(new SettingsFragments$SettingPrintAbo(), "SettingsFragments$SettingPrintAbo");
                        }

                    } else {
                        // The confirm listener receives this NavigationMenu, while the negative
                        // button gets a separate cancel listener.
                        new AlertDialog.Builder(ZeitActivity.this).setMessage(R.string.printAboLogoutConfirmText).setPositiveButton(R.string.yes, new LogoutConfirmListener(this)).setNegativeButton(R.string.no, new SignOffCancelListener()).create().show();
                    }
                    break;
                }
                // Payments only logs. Being a SubMenuItem, it expands to restore, app id and
                // subscription rows.
                case MenuItem.MENU_ITEM_ID_PAYMENTS: {
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "1",  null, "einkaufen");
                    } catch (Exception ignore) {}
                    break;
                }
                case MenuItem.MENU_ITEM_ID_PAYMENTS_RESTORE: {
                    // The activity is both the task's context and its RestoreCallback, so the
                    // result comes back to this class.
                    RestoreSubscriptTask task = new RestoreSubscriptTask(ZeitActivity.this, ZeitActivity.this);
                    task.execute(true);
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "1", "1", "einkaufe_wiederherstellen");
                    } catch (Exception ignore) {}
                    break;
                }
                case MenuItem.MENU_ITEM_ID_PAYMENTS_APPID: {
                    {
                        SettingsFragments$SettingAppId fragment = (SettingsFragments$SettingAppId) getSupportFragmentManager()
                                .findFragmentByTag("SettingsFragments$SettingAppId");
                        if (fragment != null) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.remove(fragment);
                            transaction.commitAllowingStateLoss();
                        }
                        showSettingsFragment(new SettingsFragments$SettingAppId(), "SettingsFragments$SettingAppId");
                    }
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "1", "2", "app-id_verwalten");
                    } catch (Exception ignore) {}
                    break;
                }
                case MenuItem.MENU_ITEM_ID_PAYMENTS_ALL_ABOS: {
                    {
                        SettingsFragments$SettingActiveAbos fragment = (SettingsFragments$SettingActiveAbos) getSupportFragmentManager()
                                .findFragmentByTag("SettingsFragments$SettingActiveAbos");
                        if (fragment != null) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.remove(fragment);
                            transaction.commitAllowingStateLoss();
                        }
                        showSettingsFragment(new SettingsFragments$SettingActiveAbos(), "SettingsFragments$SettingActiveAbos");
                    }
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "1",  "3", "meine_kaufe_anzeigen");
                    } catch (Exception ignore) {}
                    break;
                }
                case MenuItem.MENU_ITEM_ID_INTERN_COUPONS: {
                    {
                        SettingsFragments$SettingRedeemCoupon fragment = (SettingsFragments$SettingRedeemCoupon) getSupportFragmentManager()
                                .findFragmentByTag("SettingsFragments$SettingRedeemCoupon");
                        if (fragment != null) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.remove(fragment);
                            transaction.commitAllowingStateLoss();
                        }
                        showSettingsFragment(new SettingsFragments$SettingRedeemCoupon(), "SettingsFragments$SettingRedeemCoupon");
                    }
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "2", null, "aktivierungscode_einloesen");
                    } catch (Exception ignore) {}
                    break;
                }
                case MenuItem.MENU_ITEM_ID_INTERN_SD_CARD: {
                    // Hands the choice of storage location to StorageManager. This row exists only
                    // when SubMenuItem found more than one volume.
                    StorageManager.getInstance().showStorageOptions(ZeitActivity.this);
                    break;
                }
                case MenuItem.MENU_ITEM_ID_MESSAGES_PUSH: {
                    {
                        SettingsFragments$SettingPush fragment = (SettingsFragments$SettingPush) getSupportFragmentManager()
                                .findFragmentByTag("SettingsFragments$SettingPush");
                        if (fragment != null) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.remove(fragment);
                            transaction.commitAllowingStateLoss();
                        }
                        showSettingsFragment(new SettingsFragments$SettingPush(), "SettingsFragments$SettingPush");
                    }
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "3", "1", "push_nachrichten");
                    } catch (Exception ignore) {}
                    break;
                }
                case MenuItem.MENU_ITEM_ID_MESSAGES_HELLO: {
                    layoutShowAllHelloMessages(v);
                    try {
                        AnalyticsTracker.logClick("#navigation", "app-menu", "einstellungen", "3", "2", "willkommensnachrichten");
                    } catch (Exception ignore) {}
                    performAction = true;
                    break;
                }
                // This row is listed only while isInAppMessagesPresent() is true, so there is
                // something to show.
                case MenuItem.MENU_ITEM_ID_MESSAGES_INAPPS: {
                    layoutShowAllInappMessages(v);
                    performAction = true;
                    break;
                }
                // Does not set performAction, so the drawer stays open behind the web view.
                // onResume closes it through closeDrawerIfOpen when the user comes back.
                case MenuItem.MENU_ITEM_ID_PRIVACY_INFO: {
                    launchPrivacyActivity(v);
                    break;
                }
                case MenuItem.MENU_ITEM_ID_PRIVACY_SWITCH: {
                    {
                        SettingsFragments$SettingPrivacySwitch fragment = (SettingsFragments$SettingPrivacySwitch) getSupportFragmentManager()
                                .findFragmentByTag("SettingsFragments$SettingPrivacySwitch");
                        if (fragment != null) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.remove(fragment);
                            transaction.commitAllowingStateLoss();
                        }
                        showSettingsFragment(new SettingsFragments$SettingPrivacySwitch(), "SettingsFragments$SettingPrivacySwitch");
                    }
                    break;
                }
            }

            // closeDrawer dereferences drawerLayout, so the null check here is required.
            if (performAction && (drawerLayout != null)) {
                closeDrawer();
            }

            // Returning true consumes the click for plain items. Returning false for a SubMenuItem
            // lets the ExpandableListView expand or collapse it as usual.
            if (!(item instanceof SubMenuItem)) {
                return true;
            }

            return false;
        }

        @Override
        public final void onGroupExpand(int groupPosition) {
            if (groupPosition != this.lastExpandedGroup) {
                this.menuListView.collapseGroup(this.lastExpandedGroup);
            }
            this.lastExpandedGroup = groupPosition;
        }

        /**
         * Returns true when the back press was used to close an open drawer, so that onBackPressed
         * does not also finish the activity.
         */
        public final boolean handleBackPress() {
            if ((this.drawerLayout != null) && this.drawerLayout.isDrawerOpen(androidx.core.view.GravityCompat.END)) {
                closeDrawer();
                return true;
            }

            return false;
        }

        /**
         * Called from onResume, so a screen the user returns to after launching something from the
         * menu shows its content rather than the drawer.
         */
        public final void closeDrawerIfOpen() {
            if ((this.drawerLayout != null) && this.drawerLayout.isDrawerOpen(androidx.core.view.GravityCompat.END)) {
                closeDrawer();
            }
        }

        /**
         * Removes the settings fragment before closing so the drawer does not animate shut with a
         * form still inside it. Callers must make sure drawerLayout is not null.
         */
        private void closeDrawer() {
            onBackBtnSettingsClick(null);
            this.drawerLayout.closeDrawers();
        }

        public final void refreshMenu() {
            if (this.menuAdapter == null) {
                return;
            }
            this.menuAdapter.filterItems();
        }

        /**
         * One menu row. It holds the id, the resolved title, an optional leading icon and the
         * nesting level, where 0 is the top list, 1 a settings child and 2 a child of payments,
         * messages or privacy.
         */
        private class MenuItem {
            /**
             * These ids act as switch labels and are unrelated to row positions. Row order comes
             * from the id arrays given to MenuAdapter.
             */
            public static final int MENU_ITEM_ID_SETTINGS = 0;
            public static final int MENU_ITEM_ID_FEEDBACK = 14;
            public static final int MENU_ITEM_ID_PAYMENTS = 1;
            public static final int MENU_ITEM_ID_PAYMENTS_RESTORE = 2;
            public static final int MENU_ITEM_ID_PAYMENTS_APPID = 3;
            public static final int MENU_ITEM_ID_PAYMENTS_ALL_ABOS = 4;
            public static final int MENU_ITEM_ID_INTERN_COUPONS = 5;
            public static final int MENU_ITEM_ID_INTERN_SD_CARD = 6;
            public static final int MENU_ITEM_ID_MESSAGES = 7;
            public static final int MENU_ITEM_ID_PRIVACY = 8;
            public static final int MENU_ITEM_ID_PRIVACY_INFO = 9;
            public static final int MENU_ITEM_ID_PRIVACY_SWITCH = 10;
            public static final int MENU_ITEM_ID_MESSAGES_PUSH = 11;
            public static final int MENU_ITEM_ID_MESSAGES_HELLO = 12;

            public static final int MENU_ITEM_ID_MESSAGES_INAPPS = 13;
            public static final int MENU_ITEM_ID_BOOKMARKS = 15;
            public static final int MENU_ITEM_ID_ARCHIVE = 16;
            public static final int MENU_ITEM_ID_IMPRESSUM = 17;

            public static final int MENU_ITEM_ID_LOGIN_LOGOUT = 18;
            public static final int MENU_ITEM_ID_DEMO = 19;
            public static final int MENU_ITEM_ID_FAQ = 20;
            public static final int MENU_ITEM_ID_TUTORIAL = 21;

            private int itemId;
            private String title;
            private int iconRes;
            private int level;

            /**
             * Only the eight top-level ids get an icon. All other ids keep iconRes 0, which bind
             * turns into a left indent in place of the icon.
             */
            public MenuItem(int itemId, int level) {
                this.itemId = itemId;
                this.title = this.getItemTitle(itemId);

                switch (itemId) {
                    case MENU_ITEM_ID_BOOKMARKS:
                        this.iconRes = R.drawable.menu_pinnwand_icon;
                        break;
                    case MENU_ITEM_ID_ARCHIVE:
                        this.iconRes = R.drawable.menu_archive_icon;
                        break;
                    case MENU_ITEM_ID_IMPRESSUM:
                        this.iconRes = R.drawable.menu_info_icon;
                        break;
                    case MENU_ITEM_ID_LOGIN_LOGOUT:
                        this.iconRes = R.drawable.menu_login_icon;
                        break;
                    case MENU_ITEM_ID_SETTINGS:
                        this.iconRes = R.drawable.menu_settings_icon;
                        break;
                    case MENU_ITEM_ID_TUTORIAL:
                        this.iconRes = R.drawable.settings_item_show_tutorial_icon;
                        break;
                    case MENU_ITEM_ID_FAQ:
                        this.iconRes = R.drawable.menu_faq_icon;
                        break;
                    case MENU_ITEM_ID_DEMO:
                        this.iconRes = R.drawable.menu_demo_icon;
                        break;
                }

                this.level = level;
            }

            /**
             * Maps the id to a string resource and returns null for an id that is not listed. The
             * login/logout entry chooses between two strings depending on whether the registered
             * access list is empty.
             */
            private String getItemTitle(int itemId) {
                int stringResId = -1;

                switch (itemId) {
                    case MENU_ITEM_ID_BOOKMARKS:
                        stringResId = R.string.menu_pinnwand_item;
                        break;
                    case MENU_ITEM_ID_ARCHIVE:
                        stringResId = R.string.menu_archive_item;
                        break;
                    case MENU_ITEM_ID_IMPRESSUM:
                        stringResId = R.string.menu_impressum_item;
                        break;
                    case MENU_ITEM_ID_LOGIN_LOGOUT:
                        stringResId = AccessCheck.getRegistered().isEmpty() ? R.string.menu_login_button : R.string.menu_logout_button;
                        break;
                    case MENU_ITEM_ID_SETTINGS:
                        stringResId = R.string.menu_settings_item;
                        break;
                    case MENU_ITEM_ID_TUTORIAL:
                        stringResId = R.string.menu_tutorial_button;
                        break;
                    case MENU_ITEM_ID_FAQ:
                        stringResId = R.string.menu_faq_item;
                        break;
                    case MENU_ITEM_ID_DEMO:
                        stringResId = R.string.menu_demo_item;
                        break;
                    case MENU_ITEM_ID_PAYMENTS:
                        stringResId = R.string.menu_settings_payments;
                        break;
                    case MENU_ITEM_ID_PAYMENTS_RESTORE:
                        stringResId = R.string.menu_settings_payments_restore;
                        break;
                    case MENU_ITEM_ID_PAYMENTS_APPID:
                        stringResId = R.string.menu_settings_payments_appid;
                        break;
                    case MENU_ITEM_ID_PAYMENTS_ALL_ABOS:
                        stringResId = R.string.menu_settings_payments_all_abos;
                        break;
                    case MENU_ITEM_ID_INTERN_COUPONS:
                        stringResId = R.string.menu_settings_coupons;
                        break;
                    case MENU_ITEM_ID_INTERN_SD_CARD:
                        stringResId = R.string.menu_settings_sdcard;
                        break;
                    case MENU_ITEM_ID_MESSAGES:
                        stringResId = R.string.menu_settings_messages;
                        break;
                    case MENU_ITEM_ID_MESSAGES_PUSH:
                        stringResId = R.string.menu_settings_messages_push;
                        break;
                    case MENU_ITEM_ID_MESSAGES_HELLO:
                        stringResId = R.string.menu_settings_messages_hello;
                        break;
                    case MENU_ITEM_ID_MESSAGES_INAPPS:
                        stringResId = R.string.menu_settings_messages_inapp;
                        break;
                    case MENU_ITEM_ID_PRIVACY:
                        stringResId = R.string.menu_settings_privacy;
                        break;
                    case MENU_ITEM_ID_PRIVACY_INFO:
                        stringResId = R.string.menu_settings_privacy_info;
                        break;
                    case MENU_ITEM_ID_PRIVACY_SWITCH:
                        stringResId = R.string.menu_settings_privacy_switch;
                        break;
                    case MENU_ITEM_ID_FEEDBACK:
                        stringResId = R.string.menu_settings_feedback;
                        break;
                }

                return stringResId != -1 ? getOuterActivity().getString(stringResId) : null;
            }

            public final int getIconRes() {
                return this.iconRes;
            }

            public final int getLevel() {
                return this.level;
            }

            public final int getId() {
                return this.itemId;
            }

            public final String getTitle() {
                return this.title;
            }

            /**
             * Only the login/logout title depends on runtime state, so filterItems calls this on
             * every run to keep that label in step with the current registration.
             */
            public final void refreshTitle() {
                if (this.itemId == MENU_ITEM_ID_LOGIN_LOGOUT) {
                    this.title = this.getItemTitle(this.itemId);
                }
            }
        }

        /**
         * Caches the views of one inflated group row so that recycled rows are rebound without new
         * findViewById lookups.
         */
        private final class MenuItemViewHolder {
            private View itemView;
            private TextView titleView;
            private ImageView iconView;
            private View divider;

            public MenuItemViewHolder(View itemView) {
                super();
                this.itemView = itemView;

                this.divider = itemView.findViewById(R.id.menuDevider);
                this.titleView = (TextView) itemView.findViewById(R.id.menuTitleTextView);
                this.iconView = (ImageView) itemView.findViewById(R.id.menuExpandableIcon);
            }

            /**
             * A null item resets the row to the top-level colours with an empty title and no
             * arrow, so a recycled view shows no stale content.
             */
            public final void bind(MenuItem item, boolean isExpanded) {
                if (item == null) {
                    this.itemView.setBackgroundResource(R.color.menu_background_sm_level1);
                    this.divider.setBackgroundResource(R.color.menu_devider_sm_level1);

                    this.titleView.setText(null);
                    this.titleView.setEnabled(true);

                    this.iconView.setVisibility(View.GONE);
                    this.iconView.setEnabled(true);
                    return;
                }

                this.titleView.setText(item.getTitle());
                this.titleView.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
                // Sub-level titles are always enabled, while a top-level title is disabled while
                // its group is expanded. For example, expanded settings at level 0 shows a
                // disabled title, and its child payments at level 1 stays enabled even when
                // expanded.
                this.titleView.setEnabled(item.getLevel() > 0 || !isExpanded);
                this.iconView.setEnabled(titleView.isEnabled());

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
                // Rows without an icon get the indent dimension as left margin, so their text
                // lines up with rows that have an icon. The same params object is changed in place
                // and is not set on the view again here.
                layoutParams.setMargins((item.getIconRes() == 0) ? this.titleView.getResources().getDimensionPixelSize(R.dimen.menu_item_indent_icon) : 0, 0, 0, 0);
                // Only level 2 and deeper use the smaller sub-item height. Levels 0 and 1 use the
                // normal row height.
                layoutParams.height = (item.getLevel() > 1) ? this.titleView.getResources().getDimensionPixelSize(R.dimen.menu_sub_item_height)
                        : this.titleView.getResources().getDimensionPixelSize(R.dimen.menu_item_height);

                // Only expandable rows get an arrow, pointing up when expanded and down when
                // collapsed. Plain rows keep resource 0, and their icon view is hidden.
                int expandableIconRes = 0;
                if (item instanceof SubMenuItem) {
                    if (isExpanded) {
                        expandableIconRes = R.drawable.menu_arrow_button_up;
                    } else {
                        expandableIconRes = R.drawable.menu_arrow_button_down;
                    }
                }
                this.iconView.setImageResource(expandableIconRes);

                if (expandableIconRes != 0) {
                    this.iconView.setVisibility(View.VISIBLE);
                } else {
                    this.iconView.setVisibility(View.GONE);
                }

                // The colour resource names count from 1, so level 0 uses the level1 colours,
                // level 1 the level2 colours, and every deeper level the level3 colours.
                switch (item.getLevel()) {
                    case 0:
                        this.itemView.setBackgroundResource(R.color.menu_background_sm_level1);
                        this.divider.setBackgroundResource(R.color.menu_devider_sm_level1);
                        break;
                    case 1:
                        this.itemView.setBackgroundResource(R.color.menu_background_sm_level2);
                        this.divider.setBackgroundResource(R.color.menu_devider_sm_level2);
                        break;
                    default:
                        this.itemView.setBackgroundResource(R.color.menu_background_sm_level3);
                        this.divider.setBackgroundResource(R.color.menu_devider_sm_level3);
                        break;
                }
            }
        }

        /**
         * Child row of an expandable item. It holds a nested ExpandableListView with its own
         * one-open-group rule.
         */
        private final class SubMenuController implements ExpandableListView.OnGroupExpandListener {
            private ExpandableListView subListView;
            int lastExpandedGroup = -1;

            public SubMenuController(View itemView) {
                super();
                this.subListView = (ExpandableListView) itemView.findViewById(R.id.menuSubListView);
                // Group clicks in the nested list go to the outer NavigationMenu, so nested items
                // reach the same onGroupClick switch as the top-level ones.
                this.subListView.setOnGroupClickListener(NavigationMenu.this);
                this.subListView.setOnGroupExpandListener(this);
            }

            public final void setSubMenuAdapter(MenuAdapter adapter) {
                this.subListView.setAdapter(adapter);
            }

            @Override
            public final void onGroupExpand(int groupPosition) {
                if (groupPosition != this.lastExpandedGroup) {
                    this.subListView.collapseGroup(this.lastExpandedGroup);
                }
                this.lastExpandedGroup = groupPosition;
            }
        }

        /**
         * An expandable row. Its constructor builds a child MenuAdapter one level deeper, and that
         * adapter is what the single child row displays.
         */
        private final class SubMenuItem extends MenuItem {
            private MenuAdapter subMenuAdapter;

            public SubMenuItem(int itemId, int level) {
                super(itemId, level);
                boolean hasMultipleVolumes = false;
                int[] itemsIds;

                switch (itemId) {
                    case MENU_ITEM_ID_SETTINGS:
                        // The storage-location row is added only when more than one volume is
                        // listed. For example, two volumes give six settings children and one
                        // volume gives five.
                        hasMultipleVolumes = StorageManager.getInstance().listVolumes(false).length > 1;
                        if (hasMultipleVolumes) {
                            itemsIds = new int[]{MENU_ITEM_ID_PAYMENTS, MENU_ITEM_ID_INTERN_COUPONS, MENU_ITEM_ID_INTERN_SD_CARD, MENU_ITEM_ID_MESSAGES, MENU_ITEM_ID_PRIVACY, MENU_ITEM_ID_FEEDBACK};
                        } else {
                            itemsIds = new int[]{MENU_ITEM_ID_PAYMENTS, MENU_ITEM_ID_INTERN_COUPONS, MENU_ITEM_ID_MESSAGES, MENU_ITEM_ID_PRIVACY, MENU_ITEM_ID_FEEDBACK};
                        }
                        break;
                    case MENU_ITEM_ID_PAYMENTS:
                        itemsIds = new int[]{MENU_ITEM_ID_PAYMENTS_RESTORE, MENU_ITEM_ID_PAYMENTS_APPID, MENU_ITEM_ID_PAYMENTS_ALL_ABOS};
                        break;
                    case MENU_ITEM_ID_PRIVACY:
                        itemsIds = new int[]{MENU_ITEM_ID_PRIVACY_INFO, MENU_ITEM_ID_PRIVACY_SWITCH};
                        break;
                    case MENU_ITEM_ID_MESSAGES:
                        itemsIds = new int[]{MENU_ITEM_ID_MESSAGES_PUSH, MENU_ITEM_ID_MESSAGES_HELLO, MENU_ITEM_ID_MESSAGES_INAPPS};
                        break;
                    // Any other id gets an empty child list. filterItems then reports zero groups
                    // for it, and the row is hidden.
                    default:
                        itemsIds = new int[0];
                        break;
                }

                this.subMenuAdapter = new MenuAdapter(itemsIds, level + 1);
            }

            public final MenuAdapter getSubMenuAdapter() {
                return this.subMenuAdapter;
            }
        }

        /**
         * Expandable-list adapter for one menu level. allItems is fixed at construction, while
         * visibleItems is rebuilt by filterItems, and every position the list asks for refers to
         * visibleItems.
         */
        public final class MenuAdapter extends BaseExpandableListAdapter {
            private ArrayList allItems;
            private ArrayList visibleItems;

            public final void filterItems() {
                // Rebuilt from scratch each time, so an item that no longer passes its check drops
                // out, for example the hello-messages row once nothing is unread.
                this.visibleItems.clear();

                Iterator iterator = this.allItems.iterator();

                while (iterator.hasNext()) {
                    MenuItem item = (MenuItem) iterator.next();

                    // Any error while refreshing a title leaves that single item out of the list
                    // instead of breaking the whole menu.
                    try {
                        item.refreshTitle();
                    } catch (Throwable ignore) {
                        continue;
                    }

                    boolean appendItem = true;

                    try {
                        // Children are filtered first, recursively. A sub menu with no visible
                        // children is hidden too: if push, hello and in-app messages all fail
                        // their checks, the messages row disappears from settings.
                        if (item instanceof SubMenuItem) {
                            MenuAdapter subMenuAdapter = ((SubMenuItem) item).getSubMenuAdapter();
                            subMenuAdapter.filterItems();

                            if (subMenuAdapter.getGroupCount() <= 0) {
                                appendItem = false;
                            }
                        } else if (item.getId() == MenuItem.MENU_ITEM_ID_MESSAGES_HELLO) {
                            // Hello messages appear only while hasUnreadMessages() is true, in-app
                            // messages only while some exist, and push settings only when the
                            // application allows that row.
                            appendItem = getOuterActivity().hasUnreadMessages();
                        } else if (item.getId() == MenuItem.MENU_ITEM_ID_MESSAGES_INAPPS) {
                            appendItem = getOuterActivity().isInAppMessagesPresent();
                        } else if (item.getId() == MenuItem.MENU_ITEM_ID_MESSAGES_PUSH) {
                            appendItem = ZeitApplication.getInstance2().showPushMessageMenuItem();
                        }
                    } catch (Throwable ignore) {
                        continue;
                    }

                    try {
                        if (appendItem) {
                            this.visibleItems.add(item);
                            continue;
                        }
                    } catch (Throwable ignore) {
                        continue;
                    }
                }

                // Tells the list to redraw with the new visibleItems.
                this.notifyDataSetChanged();
            }

            // A sub menu is shown as a single child row holding its own list.
            @Override
            public final View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // Builds the single child row of an expandable item. That row holds a nested list
                // whose adapter is the item's sub menu.
                MenuItem item = (MenuItem) visibleItems.get(groupPosition);
                MenuAdapter subMenuAdapter = null;

                if (item instanceof SubMenuItem) {
                    subMenuAdapter = ((SubMenuItem) item).getSubMenuAdapter();
                }

                SubMenuController controller = null;

                // A recycled view is reused only when its tag is a SubMenuController. Any other
                // view is replaced by a freshly inflated child layout.
                if (convertView != null && convertView.getTag() instanceof SubMenuController) {
                    controller = (SubMenuController) convertView.getTag();
                }

                if (controller == null) {
                    convertView = LayoutInflater.from(getOuterActivity())
                            .inflate(R.layout.menu_child_item, parent, false);

                    controller = new SubMenuController(convertView);
                    convertView.setTag(controller);
                }

                // The adapter is set on every bind because a recycled child view may previously
                // have shown another group's sub menu.
                controller.setSubMenuAdapter(subMenuAdapter);
                return convertView;
            }

            // Row for a menu item of this level.
            @Override
            public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // Reuses a recycled row when its tag is a MenuItemViewHolder and otherwise
                // inflates menu_group_item. Binding then applies the title, icon, arrow, size and
                // level colours.
                MenuItem viewItem = getGroup(groupPosition);
                MenuItemViewHolder viewHolder = null;

                if (convertView != null && convertView.getTag() instanceof MenuItemViewHolder) {
                    viewHolder = (MenuItemViewHolder) convertView.getTag();
                }

                if (viewHolder == null) {
                    convertView = LayoutInflater.from(ZeitActivity.this)
                            .inflate(R.layout.menu_group_item, parent, false);
                    viewHolder = new MenuItemViewHolder(convertView);
                    convertView.setTag(viewHolder);
                }

                viewHolder.bind(viewItem, isExpanded);

                return convertView;
            }

            /**
             * The same level is given to every item created here. A SubMenuItem creates its own
             * adapter at level + 1, so the whole tree is built eagerly from this constructor.
             */
            public MenuAdapter(int[] items, int level) {
                this.allItems = new ArrayList();
                this.visibleItems = new ArrayList();

                for (int i = 0; i < items.length; i++) {
                    int itemId = items[i];
                    MenuItem item;
                    // These four ids are always expandable. Every other id becomes a plain row.
                    switch (itemId) {
                        case MenuItem.MENU_ITEM_ID_SETTINGS:
                        case MenuItem.MENU_ITEM_ID_MESSAGES:
                        case MenuItem.MENU_ITEM_ID_PAYMENTS:
                        case MenuItem.MENU_ITEM_ID_PRIVACY:
                            item = new SubMenuItem(itemId, level);
                            break;
                        default:
                            item = new MenuItem(itemId, level);
                            break;
                    }
                    this.allItems.add(item);
                }

                // Filters right away so that a new adapter already reports the correct group count
                // to a parent that is filtering.
                this.filterItems();
            }

            @Override
            public final MenuItem getGroup(int groupPosition) {
                return (MenuItem) this.visibleItems.get(groupPosition);
            }

            @Override
            public final int getGroupCount() {
                return this.visibleItems.size();
            }

            @Override
            public final long getGroupId(int groupPosition) {
                // Ids are the visible positions, so the same id can point to a different item
                // after filterItems.
                return groupPosition;
            }

            @Override
            public final Object getChild(int groupPosition, int childPosition) {
                MenuItem parentItem = (MenuItem) this.visibleItems.get(groupPosition);
                if (parentItem instanceof SubMenuItem) {
                    return ((SubMenuItem) parentItem).getSubMenuAdapter();
                }
                return null;
            }

            @Override
            public final long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @Override
            public final int getChildrenCount(int groupPosition) {
                MenuItem parentItem = (MenuItem) this.visibleItems.get(groupPosition);
                // An expandable item always has exactly one child row, the nested list; every
                // other item has none.
                return (parentItem instanceof SubMenuItem) ? 1 : 0;
            }

            @Override
            public final boolean hasStableIds() {
                return true;
            }

            @Override
            public final boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }
        }

        /**
         * Gives the nested helper classes a named way to reach the enclosing activity.
         */
        final ZeitActivity getOuterActivity() {
            return ZeitActivity.this;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the current one and tells the GCM service it is in the
        // foreground. It then cancels the notification posted under id 124, closes a drawer left
        // open and lets the rating prompt react to the resume.
        ZeitApplication.getInstance2().setCurrentActivity(this);
        GCMIntentService.setActivityResumed(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(124);

        this.navigationMenu.closeDrawerIfOpen();
        RatingPromptManager.INSTANCE.onApplicationResume(ZeitActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume, so the GCM service and the rating prompt know this screen is no longer
        // in the foreground.
        GCMIntentService.setActivityPaused(this);
        RatingPromptManager.INSTANCE.onApplicationPause(this);
    }

    protected final void openBuyScreen(Issue issue, boolean abosEnabled, boolean useBigCenterLayout) {
        final Intent intent = new Intent(this.getApplicationContext(), BuyActivity.class);

        // BuyActivity receives the issue id and the two layout and subscription flags as extras.
        // The following overridePendingTransition(0, 0) switches screens without animation.
        intent.putExtra("documentId", issue.getId());
        intent.putExtra("useBigCenterLayout", useBigCenterLayout);
        intent.putExtra("abosEnabled", abosEnabled);
        startActivity(intent);
        this.overridePendingTransition(0, 0);
    }

    public final void openArchiveDetails(Issue doc) {
        // A null issue is ignored. Otherwise only the issue id goes to the details screen, which
        // has to look the issue up again.
        if (doc == null) return;
        final Intent intent = new Intent(getApplicationContext(), ArchiveDetailsActivity.class);

        intent.putExtra("EXTRA_DOCUMENT_ID", doc.getId());
        startActivity(intent);
        this.overridePendingTransition(0, 0);
    }

    public void showDemoPdfView(View view) {
        final Intent intent = new Intent(getApplicationContext(), ArchiveDetailsActivity.class);

        // The details screen gets only the demo flag and no document id. The log call afterwards
        // reads the app state, and failing to read it is swallowed.
        intent.putExtra("EXTRA_DEMO_MODE", true);
        startActivity(intent);
        this.overridePendingTransition(0, 0);
        try {
            AppState appState =  App.getInstance().getState();
            AnalyticsTracker.logClick(AnalyticsTracker.getBaseUrl(appState.getItem()), "app-start", null, null, null, "demoausgabe_laden");
        } catch (Exception ignore) {}
    }

    public final void openArchive(boolean showAllItems) {
        Intent intent = new Intent(getApplicationContext(), ArchiveActivity.class);
        intent.putExtra("EXTRA_SHOW_ALL_ITEMS", showAllItems);
        startActivity(intent);
        // Every screen except MainActivity finishes itself, so the main screen stays as the single
        // base of the back stack.
        final boolean finish = !(this instanceof MainActivity);
        if (finish) finish();
        this.overridePendingTransition(0, 0);
    }

    public void finishFromLayout(View view) {
        closeActivity2();
    }

    public void launchBookmarksActivity(View view) {
        Intent intent = new Intent(getApplicationContext(), BookmarksActivity.class);
        startActivity(intent);
        final boolean finish = !(this instanceof MainActivity);
        if (finish) finish();
        overridePendingTransition(0, 0);
    }

    public void launchMeineAusgabenActivity(View view) {
        // Opens the archive with showAllItems set to false, and finishes the current screen unless
        // it is MainActivity.
        openArchive(false);
    }

    public void launchHomeActivity(View view) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        this.overridePendingTransition(0, 0);
    }

    public void launchRestore(View view) {
        // Same restore task as the menu entry, started with TRUE and with this activity as the
        // callback.
        new RestoreSubscriptTask(this, this).execute(new Boolean[]{Boolean.TRUE});
    }

    public void launchPrivacyActivity(View view) {
        final String textUrl =  App.getInstance().getState().getCatalog().getParameter("privacyUrl");
        // Uses the catalog's privacyUrl, or a built-in address when that parameter is null or
        // empty. A SettingsActivity finishes itself afterwards.
        openWebView((textUrl == null || textUrl.isEmpty()) ? "https://www.publisher.example/hilfe/datenschutz" : textUrl, "Datenschutz");
        if (this instanceof SettingsActivity) finish();
    }

    public void launchInfoActivity(View view) {

        // An imprintUrl from the catalog opens in the web view. Without one, the local
        // InfoActivity is shown instead.
        final String textUrl =  App.getInstance().getState().getCatalog().getParameter("imprintUrl");

        if (textUrl == null || textUrl.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
            startActivity(intent);
            if (this instanceof SettingsActivity) finish();
            overridePendingTransition(0, 0);
        } else {
            openWebView(textUrl, "Impressum");
            if (this instanceof SettingsActivity) finish();
        }
    }

    public void launchFAQActivity(View view) {

        // Without a faqUrl in the catalog this does nothing, so the click has no visible effect.
        final String textUrl =  App.getInstance().getState().getCatalog().getParameter("faqUrl");

        if (textUrl != null && !textUrl.isEmpty()) {
            openWebView(textUrl, "FAQ");
            if (this instanceof SettingsActivity) finish();
        }
    }

    public void resetPassword(View view) {
        // Opens a fixed address in the web view, titled with the remindPassword string.
        openWebView("https://meine.publisher.example/zuruecksetzen?wt_zmc=fix.int.zonpme.app.android.pw_zurueck.link.text.text&utm_medium=fix&utm_source=app_zonpme_int&utm_campaign=android&utm_content=pw_zurueck_link_text_text",
                this.getString(R.string.remindPassword));
    }

    public void launchFeedback(View view) {

        final ZeitApplication zeitApplication = ZeitApplication.getInstance2();
        
        // Applications other than StartZeitApplication use sendFeedbackEmail with the body
        // template. Only StartZeitApplication builds the mail itself below.
        if (!(zeitApplication instanceof StartZeitApplication)) {
            sendFeedbackEmail(R.string.feedbackMailBodyTemplate);
            return;
        }

        if (App.getInstance().getState() == null) return;
        AppConfig appConfig = App.getInstance().getState().getCatalog();

        if (appConfig != null) 	{
            // The recipient comes from the feedback-email map keyed by the session country,
            // falling back to the "de" entry and finally to an empty string. For example, a
            // country with no entry of its own gets the "de" address.
            String r_email = (String) appConfig.getFeedbackEmails().get(SessionState.getInstance().getCountry());

            if (r_email == null) {
                r_email = (String) appConfig.getFeedbackEmails().get("de");
            }

            if (r_email == null  || r_email.length() == 0) {
                r_email = "";
            }

            // The user line joins the user agent, the user name when AppConfig is initialized, and
            // the push channel id, separated by " / ".
            String user = SessionState.getInstance().getUserAgent() + (com.obnomex.p4p.AppConfig.isInitialized ? " / "+SessionState.getInstance().getUserName() : "") + " / " + UAirship.shared().getChannel().getId();

            String text = getResources().getText(R.string.feedbackMailBodyTemplate).toString();

            // The template's placeholders are filled in this order: app version, OS release,
            // device description, the user line, app name and an empty final value.
            text = String.format(text, App.getInstance().getVersionInfo(), Build.VERSION.RELEASE, com.obnomex.p4p.AppConfig.getDeviceDescription(),
                    user,
                    getString(R.string.app_name),
                    "");

            final Intent i = new Intent(Intent.ACTION_SENDTO);
            // SENDTO with a bare mailto: URI limits the choice to e-mail apps. Recipient, subject
            // and body go in as extras.
            i.setData(Uri.parse("mailto:"));
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{r_email});
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.feedbackMailSubject));
            i.putExtra(Intent.EXTRA_TEXT, text);

            // When no app can handle the intent, the exception is swallowed and nothing is shown
            // to the user.
            try {
                startActivity(i);
            } catch (ActivityNotFoundException ex) {

            }
        }
    }

    @Override
    public void onBackPressed() {

        // An open drawer takes the back press first. Only a back press on a closed drawer finishes
        // the activity.
        if (this.navigationMenu.handleBackPress()) {
            return;
        }

        closeActivity2();
    }

    protected void closeActivity2() {
        // Finishes without a closing animation. The back key, the back button, the loading
        // dialog's cancel and redirectOnSmallScreen all end the screen this way.
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Called at the end of the NavigationMenu constructor, after the drawer listener is registered
     * and just before the back button is hidden.
     */
    protected void onNavigationInitialized() {
    }

    /**
     * Called by the menu button right before the drawer opens.
     */
    protected void onNavigationOpening() {
    }

    protected void openIssue(Object doc) {
        // Null is ignored. Otherwise the issue opens at the last page PdfReader recorded for its
        // id, without waiting for a result.
        if (doc == null) {
            return;
        }
        Issue _doc = (Issue)doc;

        this.openPdf(_doc, PdfReader.getInstance().getLastReadPage(_doc.getId()), false);
    }

    public final void openPdf(Issue doc, int startPage, boolean forResult) {
        // Stored before the reader starts, so onActivityResult can tell which issue a
        // "buyAfterPreview" result refers to.
        this.currentIssue = doc;
        final PdfReader.IntentBuilder intentBuilder = this.createPdfIssueIntent(doc, startPage, forResult);

        IssueInfoCache issueCache = ZeitApplication.getInstance2().getIssueCache();
        // The reader's title is the edition label from the issue cache, not the issue's own title.
        String title = issueCache.getEditionLabel(doc);
        intentBuilder.setTitle(title);

        intentBuilder.getIntent().putExtra("extPdfId", doc.getId());

        try {
            // The publication name goes into analytics with spaces removed and in lower case, so
            // "Weekly Paper" becomes "weeklypaper". If the publication or its name is missing,
            // both analytics extras are skipped.
            intentBuilder.getIntent().putExtra("extAnalyticsIssueName", doc.getPublication().getName().replaceAll(" ", "").toLowerCase());
            intentBuilder.getIntent().putExtra("extAnalyticsIssueDate", doc.getTitle());
        } catch (Exception ignore) {}

        // With forResult the reader is started for a result from this activity, and its answer
        // arrives in onActivityResult.
        if (forResult) {
            intentBuilder.startForResult(this);
        } else {
            intentBuilder.startActivity();
        }
    }

    public final boolean isInAppMessagesPresent() {
        // The manager has to be initialized before getInstance is used, and the row counts as
        // present only when the message list is not empty.
        return InappMessageManager2.isInitialized() && !InappMessageManager2.getInstance().getMessages().isEmpty();
    }

    public final boolean isSmallScreen() {
        // Compares the screenSWdp integer resource with 530. A value of 411 counts as small, while
        // 600 does not.
        return (this.getResources().getInteger(R.integer.screenSWdp) < 530);
    }

    protected final boolean redirectOnSmallScreen(Class<?> destinationClass) {

        // Applies the same 530 limit as isSmallScreen. A screen that already is the destination
        // class is never redirected.
        if (this.getResources().getInteger(R.integer.screenSWdp) < 530) {
            if (!this.getClass().equals(destinationClass)) {
                // Finishes this screen first, then starts the destination with a copy of this
                // intent's extras. A return value of true tells the caller to stop its own setup.
                closeActivity2();
                Intent intent = new Intent(getBaseContext(), destinationClass);

                if ((this.getIntent() != null) && (this.getIntent().getExtras() != null)) {
                    intent.putExtras(this.getIntent().getExtras());
                }

                startActivity(intent);
                return true;
            }
        }

        return false;
    }

    public void sendRedeemCoupon(View v) {
        // Reads the code from the coupon field found through the view's root. Codes shorter than 8
        // characters, for example "ABC1234" with 7, are rejected before any network call.
        String rc = ((EditText) v.getRootView().findViewById(R.id.couponRedeemAboCodeEdit)).getText().toString();

        if (rc.length() < 8) {
            this.showAlertDialog(0, R.string.couponCodeToShort, 0, null);
            return;
        }
        // The task reports back through onIssuesLoaded, which this class implements.
        LoadIssuesTask ldt = new LoadIssuesTask(this, this);
        ldt.execute(new String[]{rc});
    }

    @Override
    public final void onIssuesLoaded(SubscriptionApi.Result<Vector<SubscriptionApi.PdfDocumentRef>> result) {
        // A failed request shows the network error. A successful request that returns no documents
        // means the code was not accepted, for example an unknown code giving an empty list.
        if (!result.success || result.value.size() <= 0) {
            this.showAlertDialog(0, result.success ? R.string.couponCodeFailed : R.string.networkErrorTryAgain, 0, null);
        } else {
            this.showAlertDialog(0, R.string.couponCodeSuccess, 0, new NoOpDialogClickListener());
        }
    }

    @Override
    public final void showProgress() {
        // Does nothing when the dialog was never created.
        if (progressDialog3 == null) return;

        this.progressDialog3.show();
    }

    @Override
    public final void hideProgress() {
        if (this.progressDialog3 == null) return;

        // Dismisses only when the dialog is showing, so calling this again while it is hidden does
        // nothing.
        if (this.progressDialog3.isShowing()) {
            progressDialog3.dismiss();
        }
    }

    @Override
    public boolean onEvent(Object source, String event) {
        return false;
    }

    @Override
    protected final void showMessageDialog(String message, final String link) {
        // The only button hands the link to UrlOrExitListener, and the dialog cannot be cancelled,
        // so the user has to press OK.
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(message);
        ad.setPositiveButton(R.string.ok, new UrlOrExitListener(this, link));
        ad.setCancelable(false);
        ad.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onBuyAfterPreview is called only for request code 111 with a "buyAfterPreview" action
        // and an issue recorded by openPdf. Every result is still passed on to super.
        if (requestCode == 111  && currentIssue != null && data != null && "buyAfterPreview".equals(data.getAction())) {
            this.onBuyAfterPreview(currentIssue);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty by default; subclasses decide how to buy the issue that was just previewed.
     */
    protected void onBuyAfterPreview(Issue issue) {

    }

    public final void showSettingsFragment(SettingsFragments$SettingBaseFragment fragment, String tag) {
        // Remembered so onBackBtnSettingsClick can remove it. replace swaps out whatever
        // menuFragmentContainer held before.
        this.currentSettingsFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.menuFragmentContainer, fragment, tag);
        transaction.commit();
    }

    public void onBackBtnSettingsClick(View view) {

        try {
            if (this.currentSettingsFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.remove(currentSettingsFragment);
                transaction.commit();
            }
        } catch (Exception ignore) {}
    }

    protected final void showUpdatePopup(final MergedIssue doc) {

        // A second request while the dialog is visible is ignored, so the first pending issue is
        // the one that gets handled.
        if ((this.updateDialog == null) || this.updateDialog.isShowing()) {
            return;
        }

        // Stored before the dialog is shown because the dialog's click handler reads
        // pendingDocument when the user chooses.
        this.pendingDocument = doc;
        this.updateDialog.show();
    }

    protected void updateIssue(Object doc) {
        if (doc == null) {
            return;
        }

        // Resolves the merged issue, records and saves it in the issue store, and starts a
        // download session for it. It then drops cached thumbnails under the issue id, opens it,
        // clears its updated flag and posts "evDocUpdated". An exception at any step skips the
        // remaining steps without a message.
        Issue currentDocument = (Issue) doc;

        try {
            MergedIssue md = App.getInstance().getIssueStore().resolve(currentDocument);

            App.getInstance().getIssueStore().addEntry(md);
            App.getInstance().getIssueStore().save();
            App.getInstance().createDownloadTask(md).openSession(true).start();

            if (EntryCache.getInstance() != null) {
                EntryCache.getInstance().deleteGroup(md.getId());
            }

            App.getInstance().openDocument(md);
            md.clearUpdated();

            Events.post(md, "evDocUpdated");

        } catch (Exception ex) {
        }
    }
}
