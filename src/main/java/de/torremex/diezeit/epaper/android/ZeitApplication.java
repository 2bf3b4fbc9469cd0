/*
 * Application base that turns the loaded catalog into the home screen's issue list, tracks the
 * demo product group and answers purchase questions for the UI. onStateLoaded picks the demo group
 * and the main group and keeps the main group's newest issues. The demo group then feeds
 * DemoProductFilter, which applyLocalState and applyPurchases install on the purchase store, and
 * it also feeds hasAnyPurchase. onCreate must run before openDocument, because it creates the
 * issue info cache that opening and download tracking rely on.
 */
package de.torremex.diezeit.epaper.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.FetchAppDataTask;
import com.obnomex.p4p.SessionState;
import com.obnomex.p4p.SubscriptionApi;
import com.obnomex.pdf.PdfPPDService;

import de.torremex.diezeit.epaper.android.view.PageByPageDownloadDialog;

import app.access.EntryFilter;
import app.access.Issue;
import app.access.ItemStore;
import app.access.MergedIssue;
import app.access.IssueProduct;
import app.access.ProductGroup;
import app.access.PurchaseStore;
import app.billing.PaymentProvider;
import thumbcache.EntryCache;
import androidx.multidex.MultiDex;
import app.download.DownloadSession;
import app.download.ZipDownload;
import app.issues.IssueInfoCache;
import app.push.PushManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public abstract class ZeitApplication extends App
{
    /**
     * Holds the product id that the subclass copies in while building the configuration; it stays
     * null until then.
     */
    public static final class Constants
    {
        public static String productId;
    }

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy_MM_dd");
    /**
     * Created and loaded in onCreate; used for download tracking in openDocument and reset when
     * the state is invalidated.
     */
    private IssueInfoCache issueCache;
    /**
     * Set by activities through setCurrentActivity; while it is null, openDocument never shows the
     * page-by-page dialog.
     */
    private AppCompatActivity currentActivity;
    /**
     * Created lazily on the first openDocument call and reused afterwards.
     */
    private PageByPageDownloadDialog pageByPageDialog;

    /**
     * Null until isMonthlyType first reads the resource.
     */
    private Boolean monthlyTypeCache = null;

    @Override
    protected final void onInitFinished()
    {
        // Without a push manager there is nothing to notify, so no permission is requested.
        if(PushManager.getInstance() == null)
            return;

        // Asks only when notifications are off for the app and an activity is in the foreground,
        // because the request needs an Activity; 0 is PackageManager.PERMISSION_GRANTED.
        if(!NotificationManagerCompat.from(App.getInstance()).areNotificationsEnabled())
        {
            final Activity currentForeground = getActivity();
            // ask for the notification permission on Android 13 and later
            if(currentForeground != null && Build.VERSION.SDK_INT >= 33
                    && androidx.core.content.ContextCompat.checkSelfPermission(currentForeground, "android.permission.POST_NOTIFICATIONS") != 0)
            {
                // 192837 is only the request code that the activity gets back with the permission
                // result.
                currentForeground.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 192837);
            }
        }
    }

    @Override
    public final void onStateLoaded(final AppState state)
    {
        // Example: groups demo (id 5), a child with parent id 5 and news (id 9) give demoIssue =
        // demo and main = news, the first group that neither is nor hangs under the demo group.
        ProductGroup main = null;
        // With no groups, main stays null and the list is cleared below.
        if(state.getAppSettings().getGroups().size() > 0)
        {
            for(final ProductGroup pg : state.getAppSettings().getGroups())
            {
                // search demo-issue
                if("demo".equalsIgnoreCase(pg.getName()))
                {
                    // The first group named demo, in any letter case, wins; any later one is
                    // ignored.
                    demoIssue = pg;
                    break;
                }
            }

            for(final ProductGroup pg : state.getAppSettings().getGroups())
            {
                // When no demo group exists, the very first group becomes main.
                if
                (
                    demoIssue == null ||
                    (
                    demoIssue.getGroupId() != pg.getGroupId() &&
                    demoIssue.getGroupId() != pg.getParentId()
                    )
                )
                {
                    main = pg;
                    break;
                }
            }

            if(main != null)
            {
                final Vector<Issue> items = new Vector<Issue>(main.getDocuments());
                // Sorted newest release first, so index 0 is the latest issue and trimming keeps
                // the newest ones.
                Collections.sort(items, Issue.BY_RELEASE_DESC);

                Issue item = null;
                if(items.size() > 0)
                {
                    item = items.get(0);
                }
                // The current item is chosen from the full list before trimming; it is null when
                // main has no documents.
                state.setItem(item);

                // The default of 7 applies when the parameter is missing or not a number, and any
                // value is capped at 10, so "12" gives 10 and "4" gives 4.
                int size = 7;
                final app.access.AppConfig catalog = state.getCatalog();
                try
                {
                    size = (int)Integer.parseInt(catalog.getParameter("homeIssuesLimit"));
                }
                catch(final Throwable t)
                {
                }
                if(size > 10)
                    size = 10;
                // setSize drops the older issues beyond the limit.
                if(items.size() > size)
                    items.setSize(size);

                state.setItems(items);
                // Asks the issue cache to refresh its info for the main group's latest document.
                issueCache.requestUpdate(main.getLatestDocument());
            }
        }
        // Also reached when groups exist but every one of them is the demo group or a child of it.
        if(main == null)
            state.setItems(new Vector<Issue>()); // clear entries

        // The entry cache is reloaded after every state load, whether or not a main group was
        // found.
        EntryCache.getInstance().reload();
    }

    /**
     * True only when the group's parent is named "magazin=" followed by this group's id, for
     * example parent "magazin=42" with group id 42; a non-numeric suffix throws, is caught and
     * gives false.
     */
    public static boolean isMagazineIssue(final ProductGroup pg)
    {
        try
        {
            if(pg != null)
            {
                if(pg.getParent() != null)
                {
                    final ProductGroup parent = pg.getParent();
                    if(parent.getName() != null)
                    {
                        final String path = parent.getName();
                        if(path.startsWith("magazin="))
                        {
                            int mag = Integer.parseInt(path.substring("magazin=".length()));
                            if(pg.getGroupId() == mag)
                                return true;
                        }
                    }
                }
            }
        }
        catch(final Throwable t) { }
        return false;
    }

    /**
     * Returns a new list of the strings lowercased with German rules, except that an empty input
     * is returned as the same object; every element must be a String, or the cast throws.
     */
    public static List toLowerCaseList(final Vector vec)
    {
        if(vec.size() == 0)
            return vec;
        App.getInstance().checkConfiguration();
        final List lcVec = new ArrayList(vec.size());
        for(final Iterator it = vec.iterator(); it.hasNext();)
            lcVec.add(((String)it.next()).toLowerCase(Locale.GERMAN));

        return lcVec;
    }

    /**
     * Found by name in onStateLoaded; null until a state is loaded, or when no demo group exists.
     */
    private ProductGroup demoIssue;

    /**
     * Static accessor that the inner filter uses to read the field.
     */
    static ProductGroup demoIssueOf(final ZeitApplication app)
    {
        return app.demoIssue;
    }

    /**
     * Accepts issues of the demo group, or issues whose publication is a child of it; every issue
     * gets the same demo product labels.
     */
    final class DemoProductFilter implements EntryFilter
    {
        @Override
        public boolean accept(final Issue toCheck)
        {
            // Without a demo group, or for a null issue, nothing is accepted.
            if(demoIssueOf(ZeitApplication.this) != null && toCheck != null)
                return
                    toCheck.getGroupId() == demoIssueOf(ZeitApplication.this).getGroupId() ||
                        toCheck.getPublication().getParentId() == demoIssueOf(ZeitApplication.this).getGroupId();
            return false;
        }

        @Override
        public String[] getLabels(final Issue toCheck)
        {
            // Returns the shared array itself, so a caller that changes it changes it for all
            // callers.
            return getDemoProductIds();
        }
    }

    private static final String[] demoProductIds =
    {
        "free-demo-product"
    };

    static String[] getDemoProductIds()
    {
        return demoProductIds;
    }

    public final ProductGroup getDemoIssue()
    {
        return demoIssue;
    }

    /**
     * Asks the issue's download task for its state and treats states 3 and 1 as owned; a null
     * issue or a missing download task gives false.
     */
    private boolean hasActiveSubscription(final MergedIssue issue)
    {
        boolean result = false;
        if(issue == null)
            return result;

        final ZipDownload download = createDownloadTask(issue);
        if(download == null)
            return false;

        final int state = download.getState();
        result = state == 3 || state == 1;
        return result;
    }

    /**
     * Casts the base singleton, so it throws ClassCastException when the running App is not a
     * ZeitApplication.
     */
    public static ZeitApplication getInstance2()
    {
        return (ZeitApplication)getInstance();
    }

    /**
     * The push settings item shows once this device has a push token registered.
     */
    public final boolean showPushMessageMenuItem()
    {
        return PushManager.getInstance() != null && PushManager.getInstance().hasPushToken();
    }

    /**
     * Scans the demo group's documents and then those of its direct subgroups, merging each list
     * through the issue store, and stops at the first issue with an active subscription; deeper
     * subgroups are not searched.
     */
    public final boolean hasAnyPurchase()
    {
        if(demoIssue != null && demoIssue.getDocuments() != null && demoIssue.getDocuments().size() != 0)
        {
            for(final MergedIssue issue : (Vector<MergedIssue>)getIssueStore().mergeEntries(demoIssue.getDocuments()))
            {
                if(hasActiveSubscription(issue))
                    return true;
            }

            if(demoIssue.getSubgroups() != null && demoIssue.getSubgroups().size() != 0)
            {
                for(final ProductGroup pg : demoIssue.getSubgroups())
                {
                    if(pg.getDocuments() != null && pg.getDocuments().size() != 0)
                    {
                        for(final MergedIssue issue : (Vector<MergedIssue>)getIssueStore().mergeEntries(pg.getDocuments()))
                        {
                            if(hasActiveSubscription(issue))
                                return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Searches the issue's publication subgroups for a replacement. A magazine subgroup is tried
     * by exact release date, then by nearest date, then by latest document, and its first hit ends
     * the search. Other subgroups only offer their latest document while nothing has been found
     * yet.
     */
    public static final Issue findFallbackIssue(final Issue issue)
    {
        Issue result = null;

        if(issue != null && issue.getPublication() != null)
        {
            final ProductGroup mag = issue.getPublication();
            if(mag.getSubgroups() == null || mag.getSubgroups().size() <= 0)
                return null;

            for(final ProductGroup issueGroup : mag.getSubgroups())
            {
                if(ZeitApplication.isMagazineIssue(issueGroup))
                {
                    result = issueGroup.findDocument(issue.getReleaseDate());
                    if(result != null)
                        break;
                    result = issueGroup.nearestDocument(issue.getReleaseDate());
                    if(result != null)
                        break;
                    result = issueGroup.getLatestDocument();
                    if(result != null)
                        break;
                }
                else if(result == null)
                    result = issueGroup.getLatestDocument();
            }

        }
        return result;
    }

    /**
     * Checks the current state item first and then the fallback issue derived from it; with no
     * state, the answer is false.
     */
    public final boolean isCurrentIssuePurchased()
    {
        if(getState() == null)
            return false;

        MergedIssue current = getIssueStore().resolve(getState().getItem());
        if(current != null && hasActiveSubscription(current))
            return true;

        // The fallback is looked up from the resolved issue, not from the raw state item.
        current = getIssueStore().resolve(findFallbackIssue(current));
        return current != null && hasActiveSubscription(current);
    }

    public ZeitApplication()
    {
        new SimpleDateFormat("dd.MM.yy");
    }

    /**
     * Reads the monthly_type boolean resource once and returns the cached value on later calls.
     */
    public final boolean isMonthlyType()
    {
        if(monthlyTypeCache == null)
            monthlyTypeCache = getApplicationContext().getResources().getBoolean(R.bool.monthly_type);
        return monthlyTypeCache;
    }

    /**
     * openDocument uses this activity's fragment manager to show the page-by-page dialog.
     */
    public final void setCurrentActivity(AppCompatActivity activity)
    {
        this.currentActivity = activity;
    }

    @Override
    protected final void onBeforeInit()
    {
        // A store that could not be reached leaves the app with a provider that sells nothing.
        if(PaymentProvider.getInstance() == null)
            PaymentProvider.initializeDefault(this);
    }

    @Override
    protected final void onAfterInit()
    {
    }

    /**
     * Drops the cached issue info together with the state; the null check covers a call made
     * before the cache exists.
     */
    @Override
    protected final void onStateInvalidated()
    {
        super.onStateInvalidated();
        if(issueCache != null)
            issueCache.reset();
    }

    /**
     * Wraps the previous default handler and forwards every crash except the filtered ones; when
     * there is no previous handler, every crash is dropped.
     */
    private final class FilteringUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        Thread.UncaughtExceptionHandler delegate;

        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            if(delegate == null)
                return;

            // drop crashes whose top frame is inside Google Play services
            final boolean playExceptions = e != null && e.getStackTrace() != null && e.getStackTrace().length > 0
                    && e.getStackTrace()[0].toString().contains("com.google.android.gms");

            if(!playExceptions)
                delegate.uncaughtException(t, e);
        }

        public FilteringUncaughtExceptionHandler(Thread.UncaughtExceptionHandler delegate)
        {
            this.delegate = delegate;
        }
    }

    /**
     * Synchronized with applyPurchases on the application instance, so the two never interleave
     * their filter updates; purchases are consumed only when listeners are to be notified.
     */
    @Override
    public final synchronized boolean applyLocalState(final AppState toApply, final PurchaseStore localStore, final ItemStore itemStore, final boolean notifyListener, final boolean reloadItems)
    {
        boolean result = false;
        result = super.applyLocalState(toApply, localStore, itemStore, notifyListener, reloadItems);
        localStore.setEntryFilter(new DemoProductFilter());
        if(!notifyListener)
            return result;
        PaymentProvider.getInstance().consumePurchases(null);

        return result;
    }

    /**
     * Passes the purchase on to recordPurchase; the email is not forwarded.
     */
    @Override
    public final void onPurchaseUpdated(final String purchaseToken, final String email, final String packageName, final String productId, final String purchasedOn)
    {
        recordPurchase(purchaseToken, packageName, productId, purchasedOn);
    }

    /**
     * Follows the same pattern as applyLocalState: a fresh demo filter replaces the old one after
     * the base class has applied the purchases.
     */
    @Override
    public final synchronized boolean applyPurchases(final List<SubscriptionApi.ProductPurchases> purchases, final AppState state, final PurchaseStore localStore, final ItemStore localIssueStore, final boolean forceUpdate, final boolean write)
    {
        boolean result = super.applyPurchases(purchases, state, localStore, localIssueStore, forceUpdate, write);
        localStore.setEntryFilter(new DemoProductFilter());

        return result;
    }

    @Override
    protected final void attachBaseContext(final Context base)
    {
        // MultiDex is installed here, right after the base context is attached and before the rest
        // of startup loads further classes.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public final void onTransactionRecorded(final String email, final String token, final Date start, final Date end, final String issueId, final String packageName)
    {
        recordRenewals(email, token, start, end, issueId, packageName);
    }

    @Override
    public final void onResult(boolean toCheck)
    {
        // Hides the progress when the foreground activity is a ZeitActivity; status 3 is reset to 1
        // and the state reloaded.
        final Activity activity = getActivity();
        if(activity instanceof ZeitActivity)
            ((ZeitActivity)activity).hideProgress();
        if(getState().getStatusCode() == 3)
        {
            getState().setStatusCode(1);
            reloadState();
        }
    }

    /**
     * Empty, so callers such as the payment failure path and toLowerCaseList trigger no
     * configuration check here.
     */
    @Override
    public final void checkConfiguration()
    {
    }

    @Override
    public final synchronized void runRequest(final String value)
    {
        try
        {
            // Starts the fetch task for the value; an exception while starting is swallowed, so
            // callers receive no error.
            new FetchAppDataTask(value, this).execute(new Void[]{null});
        }
        catch(final Exception e)
        {
        }
    }

    @Override
    public final boolean openDocument(final Issue issue)
    {
        if(issue == null)
            return false;
        // Created on first use with the application context and kept for later calls.
        if(pageByPageDialog == null)
            pageByPageDialog = PageByPageDownloadDialog.createForContext(getApplicationContext());
        // The dialog is shown only for page-by-page issues, when a current activity is known and
        // the dialog itself says it should be shown; opening continues in every case.
        if(currentActivity != null && issue.isPageByPage() && pageByPageDialog.shouldShowDialog())
        {
            final FragmentManager manager = currentActivity.getSupportFragmentManager();
            final DialogFragment fragment = pageByPageDialog;
            final int style = PageByPageDownloadDialog.DEFAULT_CODE;
            fragment.show(manager, "PageByPageDownloadDialog");
        }
        final boolean opened = super.openDocument(issue);
        final ZipDownload download = createDownloadTask(issue);
        final IssueInfoCache.IssueDownloadTracker tracker = issueCache.getDownloadTracker(issue);
        // If the base class could not open a page-by-page issue, the page-by-page service opens it
        // from the download's directory and remote zip; otherwise the tracker observes the current
        // download session, if one is running.
        if(!opened && issue.isPageByPage())
        {
            PdfPPDService.openPdf(App.getInstance(), download.getDirectory(), issue.getRemoteZipUrl(), issue.getZipFileName(), isSecureDownload(), false);
        }
        else
        {
            final DownloadSession session = download.currentSession();
            if(session != null)
                session.addObserver(tracker);
        }
        // Runs on both paths: the tracker receives the download with -1 as progress and is then
        // reset.
        tracker.updateDocument(download, -1);
        tracker.reset();
        return opened;
    }

    public abstract String getAppKey();

    public final IssueInfoCache getIssueCache()
    {
        return issueCache;
    }

    @Override
    public final IssueProduct.ProductStrings getProductLabels()
    {
        return new IssueProduct.ProductStrings
        (
            getText(R.string.product_singlepurchase),
            getText(R.string.product_probeabo_day),
            getText(R.string.product_probeabo_days),
            getText(R.string.product_abo_xdays),
            getText(R.string.product_abo_month),
            getText(R.string.product_abo_xmonths),
            getText(R.string.product_abo_year)
        );
    }

    public abstract String getAppSecret();

    @Override
    protected final String getMainProcessName()
    {
        return "de.torremex.diezeit.epaper.android";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The cache file is named by the MD5 of ".info" inside the external dir and opened with a
        // key derived from the same string; it is loaded before any other use.
        final String infoFile = SessionState.md5(".info");
        final File cache = new File(getExternalDir(), infoFile);
        issueCache = new IssueInfoCache(this, cache.getAbsolutePath(), AppConfig.instance.deriveBytesC(".info"));
        issueCache.load();

        // The filter wraps whatever handler was installed before, so crashes that are not filtered
        // still reach that handler.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new FilteringUncaughtExceptionHandler(previous));
    }

    public abstract String getAppToken();
}
