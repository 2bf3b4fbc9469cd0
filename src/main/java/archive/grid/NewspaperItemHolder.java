/*
 * Binds one merged issue to a newspaper cell. showIssue sets the content description, starts the
 * cover load, fills the title and date, checks whether a subgroup document matches the release
 * date, and derives a DownloadState from purchase access and the download task before calling
 * setState. The holder also listens to a running download's session and to the global
 * evDownloadFinished event. Session callbacks are posted to a main-looper Handler as
 * ProgressUpdateTask and ResetStateTask, which compare the session's zip with the download field
 * so that updates for an earlier binding are dropped.
 */
package archive.grid;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.access.MergedIssue;
import app.access.ProductGroup;
import app.download.DownloadSession;
import app.download.SessionListener;
import app.download.ZipDownload;
import app.issues.IssueInfoCache;
import images.ImageCache;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.util.FontUtils;

import listeners.EventListener;

import de.torremex.diezeit.epaper.android.ArchiveDetailsActivity;
import de.torremex.diezeit.epaper.android.R;
import de.torremex.diezeit.epaper.android.ZeitApplication;

public class NewspaperItemHolder extends NewspaperContentHolder implements SessionListener, EventListener {

    /**
     * Last issue passed to showIssue, null until the first bind; onEvent rebinds it.
     */
    public MergedIssue issue;
    /**
     * True when a subgroup of the publication holds a document for the release date; stays false
     * in the details view.
     */
    public boolean matchesFilter;
    /**
     * Last state given to setState; a bind that meets an unknown download code leaves it
     * unchanged.
     */
    public DownloadState state;
    /**
     * Download task created on each bind; the posted tasks compare session.getZip() against it by
     * identity to drop stale callbacks.
     */
    public ZipDownload download;

    private TextView subtitleView;
    /**
     * Prefix for the date label, read from resources only when the layout has a date view.
     */
    private String dayTemplate = null;
    private ArchiveActions actions;
    /**
     * Set only by the activity constructor; when true, showIssue skips the subgroup check.
     */
    private boolean inDetailsView;

    /**
     * Main-looper handler, so session callbacks touch views on the UI thread.
     */
    private Handler handler;

    /**
     * Hooks supplied by the screen. In both showIssue and ProgressUpdateTask, a true canDelete
     * beats every other finished-download state.
     */
    public interface ArchiveActions {
        boolean canDelete();
    }

    /**
     * The activity must implement ArchiveActions or the cast throws ClassCastException;
     * inDetailsView is set after the delegated constructor has finished.
     */
    public NewspaperItemHolder(View itemView, ItemClickListener clickListener, ArchiveDetailsActivity activity) {
        this(itemView, clickListener, (ArchiveActions) activity);
        inDetailsView = true;
    }

    public NewspaperItemHolder(final View itemView, final ItemClickListener clickListener, ArchiveActions actions) {
        super(itemView, clickListener);

        // Clicks are taken from the main container rather than from the whole item view.
        container.setOnClickListener(this);
        this.handler = new Handler(Looper.getMainLooper());
        this.actions = actions;

        subtitleView = itemView.findViewById(R.id.gridNewspaperSubTitle);
        if (subtitleView != null) {
            // Stays hidden until showIssue decides whether to show the PDF size.
            subtitleView.setVisibility(View.INVISIBLE);
        }

        View dateView = this.dateView;
        if (dateView != null) {
            this.dayTemplate = dateView.getContext().getString(R.string.archItemDayTemplate);
        }

        // Each new holder registers itself for the finished-download event, so it rebinds its
        // issue whenever that event fires.
        Events.register("evDownloadFinished", this);
    }

    /**
     * Package-level access to the private actions field, used by ProgressUpdateTask.
     */
    static ArchiveActions getActions(NewspaperItemHolder holder) {
        return holder.actions;
    }

    /**
     * Rebinds the stored issue at the stored position. Before the first bind, issue is null and
     * showIssue returns at once.
     */
    @Override public final boolean onEvent(Object sender, String event) {
        if (event != null && event.equals("evDownloadFinished")) {
            showIssue(issue, position);
        }
        return true;
    }

    @Override
    public final void onSessionFinished(DownloadSession session) {
        handler.post(new ResetStateTask(this, session));
    }

    @Override
    public final void onSessionProgress(DownloadSession session, int progress) {
        handler.post(new ProgressUpdateTask(this, session, progress));
    }

    @Override
    public final void onClick(View v) {
        if (clickListener != null) {
            clickListener.onItemClick(this);
        }
    }

    /**
     * Shows or hides seven views per state: overlay, progress bar, progress text, not-downloaded
     * icon, downloaded mark, update label and delete button. Each change is guarded, so
     * setVisibility runs only when the visibility differs. Hidden views use INVISIBLE, which keeps
     * their layout space. The state must be non-null, because a switch on a null enum throws
     * NullPointerException.
     */
    public void setState(final DownloadState state) {
        this.state = state;
        switch (state) {
            // Only the overlay shows.
            case TO_BUY:
                if (overlay.getVisibility() != View.VISIBLE) {
                    overlay.setVisibility(View.VISIBLE);
                }

                if (progressBar.getVisibility() != View.INVISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                if (progressText.getVisibility() != View.INVISIBLE) {
                    progressText.setVisibility(View.INVISIBLE);
                }

                if (notDownloadedIcon.getVisibility() != View.INVISIBLE) {
                    notDownloadedIcon.setVisibility(View.INVISIBLE);
                }

                if (downloadedIcon.getVisibility() != View.INVISIBLE) {
                    downloadedIcon.setVisibility(View.INVISIBLE);
                }

                if (updateIcon.getVisibility() != View.INVISIBLE) {
                    updateIcon.setVisibility(View.INVISIBLE);
                }

                if (deleteButton.getVisibility() != View.INVISIBLE) {
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                break;

            // Overlay plus the not-downloaded icon.
            case TO_DOWNLOAD:
                if (overlay.getVisibility() != View.VISIBLE) {
                    overlay.setVisibility(View.VISIBLE);
                }

                if (progressBar.getVisibility() != View.INVISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                if (progressText.getVisibility() != View.INVISIBLE) {
                    progressText.setVisibility(View.INVISIBLE);
                }

                if (notDownloadedIcon.getVisibility() != View.VISIBLE) {
                    notDownloadedIcon.setVisibility(View.VISIBLE);
                }

                if (downloadedIcon.getVisibility() != View.INVISIBLE) {
                    downloadedIcon.setVisibility(View.INVISIBLE);
                }

                if (updateIcon.getVisibility() != View.INVISIBLE) {
                    updateIcon.setVisibility(View.INVISIBLE);
                }

                if (deleteButton.getVisibility() != View.INVISIBLE) {
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                break;

            // Overlay with progress bar and progress text; ProgressUpdateTask fills in their
            // values.
            case DOWNLOADING:
                if (overlay.getVisibility() != View.VISIBLE) {
                    overlay.setVisibility(View.VISIBLE);
                }

                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                if (progressText.getVisibility() != View.VISIBLE) {
                    progressText.setVisibility(View.VISIBLE);
                }

                if (notDownloadedIcon.getVisibility() != View.INVISIBLE) {
                    notDownloadedIcon.setVisibility(View.INVISIBLE);
                }

                if (downloadedIcon.getVisibility() != View.INVISIBLE) {
                    downloadedIcon.setVisibility(View.INVISIBLE);
                }

                if (updateIcon.getVisibility() != View.INVISIBLE) {
                    updateIcon.setVisibility(View.INVISIBLE);
                }


                if (deleteButton.getVisibility() != View.INVISIBLE) {
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                break;

            // All seven views are hidden.
            case DOWNLOADED:
                if (overlay.getVisibility() != View.INVISIBLE) {
                    overlay.setVisibility(View.INVISIBLE);
                }

                if (progressBar.getVisibility() != View.INVISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                if (progressText.getVisibility() != View.INVISIBLE) {
                    progressText.setVisibility(View.INVISIBLE);
                }

                if (notDownloadedIcon.getVisibility() != View.INVISIBLE) {
                    notDownloadedIcon.setVisibility(View.INVISIBLE);
                }

                if (downloadedIcon.getVisibility() != View.INVISIBLE) {
                    downloadedIcon.setVisibility(View.INVISIBLE);
                }

                if (updateIcon.getVisibility() != View.INVISIBLE) {
                    updateIcon.setVisibility(View.INVISIBLE);
                }

                if (deleteButton.getVisibility() != View.INVISIBLE) {
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                break;

            // Only the update label shows; the overlay is hidden.
            case TO_UPDATE:
                if (overlay.getVisibility() != View.INVISIBLE) {
                    overlay.setVisibility(View.INVISIBLE);
                }

                if (progressBar.getVisibility() != View.INVISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                if (progressText.getVisibility() != View.INVISIBLE) {
                    progressText.setVisibility(View.INVISIBLE);
                }

                if (notDownloadedIcon.getVisibility() != View.INVISIBLE) {
                    notDownloadedIcon.setVisibility(View.INVISIBLE);
                }

                if (downloadedIcon.getVisibility() != View.INVISIBLE) {
                    downloadedIcon.setVisibility(View.INVISIBLE);
                }

                if (updateIcon.getVisibility() != View.VISIBLE) {
                    updateIcon.setVisibility(View.VISIBLE);
                }

                if (deleteButton.getVisibility() != View.INVISIBLE) {
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                break;

            // Overlay plus the delete button.
            case TO_DELETE:
                if (overlay.getVisibility() != View.VISIBLE) {
                    overlay.setVisibility(View.VISIBLE);
                }

                if (progressBar.getVisibility() != View.INVISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                if (progressText.getVisibility() != View.INVISIBLE) {
                    progressText.setVisibility(View.INVISIBLE);
                }

                if (notDownloadedIcon.getVisibility() != View.INVISIBLE) {
                    notDownloadedIcon.setVisibility(View.INVISIBLE);
                }

                if (downloadedIcon.getVisibility() != View.INVISIBLE) {
                    downloadedIcon.setVisibility(View.INVISIBLE);
                }

                if (updateIcon.getVisibility() != View.INVISIBLE) {
                    updateIcon.setVisibility(View.INVISIBLE);
                }

                if (deleteButton.getVisibility() != View.VISIBLE) {
                    deleteButton.setVisibility(View.VISIBLE);
                }
                break;

            // Only the downloaded mark shows.
            case FULLY_DOWNLOADED:
                if (overlay.getVisibility() != View.INVISIBLE) {
                    overlay.setVisibility(View.INVISIBLE);
                }

                if (progressBar.getVisibility() != View.INVISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                if (progressText.getVisibility() != View.INVISIBLE) {
                    progressText.setVisibility(View.INVISIBLE);
                }

                if (notDownloadedIcon.getVisibility() != View.INVISIBLE) {
                    notDownloadedIcon.setVisibility(View.INVISIBLE);
                }

                if (downloadedIcon.getVisibility() != View.VISIBLE) {
                    downloadedIcon.setVisibility(View.VISIBLE);
                }

                if (updateIcon.getVisibility() != View.INVISIBLE) {
                    updateIcon.setVisibility(View.INVISIBLE);
                }

                if (deleteButton.getVisibility() != View.INVISIBLE) {
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * A null issue returns before any field changes, so the cell keeps its previous binding.
     */
    public final void showIssue(MergedIssue issue, int position) {
        if (issue == null) {
            return;
        }

        this.issue = issue;
        // Stored so that onEvent can rebind at the same position.
        this.position = position;

        // set up content description
        IssueInfoCache cache = ZeitApplication.getInstance2().getIssueCache();
        String displayName = cache.getDisplayName(this.issue);
        itemView.setContentDescription(displayName);

        // load cover image
        ImageCache imageCache = ImageCache.getInstance();
        String coverUrl = issue.getCoverUrl(false);
        // The cache id is the PDF update time as a decimal string, so a newer PDF update yields a
        // different key from the older cover's.
        String cacheId  = Long.toString(issue.getPdfUpdate().getTime());
        // coverRequest is replaced before any callback arrives, so CoverViewHolder ignores loads
        // started for an earlier binding.
        coverRequest = imageCache.load(coverUrl, cacheId, this);
        Bitmap cover = coverRequest.getBitmap();

        // A bitmap already in the cache shows at once; otherwise the image is cleared, so a
        // recycled cell doesn't show the previous cover until onImageLoaded supplies the new one.
        if (cover == null) {
            coverView.setImageBitmap(null);
        } else {
            coverView.setImageBitmap(cover);
        }

        // bind title and subtitle to view
        if (this.dateView == null) {
            // Layouts without a date view show only the edition label, in the title.
            titleView.setText(cache.getEditionLabel(this.issue));
        } else {
            // Otherwise the title is the publication name, and the date reads dayTemplate, a
            // space, then the edition date label.
            titleView.setText(issue.getPublication().getName());
            dateView.setText(dayTemplate + " " + cache.getEditionDateLabel(this.issue));
        }

        // check whether a subgroup holds a document for this release date
        matchesFilter = false;
        // Skipped in the details view and when the publication or its subgroups are null; the loop
        // stops at the first subgroup that has a document for the release date.
        if (!inDetailsView && issue.getPublication() != null && issue.getPublication().getSubgroups() != null) {
            for (ProductGroup pg : issue.getPublication().getSubgroups()) {
                if (pg.findDocument(issue.getReleaseDate()) != null) {
                    matchesFilter = true;
                    break;
                }
            }
        }

        // The subtitle shows the formatted PDF size only when no subgroup matched.
        if (subtitleView != null) {
            if (matchesFilter) {
                subtitleView.setVisibility(View.INVISIBLE);
            } else {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(FontUtils.formatFileSize(this.issue.getPdfSize()));
            }
        }

        // check current download state and update UI
        download = App.getInstance().createDownloadTask(issue);
        // Without purchase access the cell stays TO_BUY whatever the download code is. The task
        // created just above on every bind is the reference the posted tasks compare against.
        DownloadState state = DownloadState.TO_BUY;

        if (App.getInstance().getPurchaseCache().hasAccess(issue)) {
            // Download code 0 maps to TO_DOWNLOAD, codes 1 and 2 to DOWNLOADING, and code 3 to one
            // of the finished states.
            switch (download.getState()) {
                case 0:
                    state = DownloadState.TO_DOWNLOAD;
                    break;

                case 1:
                case 2:
                    // listen to the running download for progress updates
                    DownloadSession session = download.openSession(true);
                    // Registering this holder routes the session's progress and finish callbacks
                    // to onSessionProgress and onSessionFinished.
                    session.addListener(this);
                    state = DownloadState.DOWNLOADING;
                    break;

                case 3:
                    // Order matters: canDelete wins, then an updated issue, then a fully
                    // downloaded tracker, else DOWNLOADED. For example, an updated issue on a
                    // screen that can delete shows TO_DELETE.
                    if (actions.canDelete()) {
                        state = DownloadState.TO_DELETE;
                    } else if (issue.isUpdated()) {
                        state = DownloadState.TO_UPDATE;
                    } else if (ZeitApplication.getInstance2().getIssueCache().getDownloadTracker(this.issue).isFullyDownloaded()) {
                        state = DownloadState.FULLY_DOWNLOADED;
                    } else {
                        state = DownloadState.DOWNLOADED;
                    }
                    break;

                default:
                    // unknown download state, leave the view as it is
                    return;
            }
        }

        this.setState(state);
    }
}
