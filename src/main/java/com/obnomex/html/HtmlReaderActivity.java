package com.obnomex.html;

import adapters.PageAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.pdf.P4PPdfReaderBaseActivityBase;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.uilib.UiConstants;

import de.torremex.diezeit.epaper.android.R;

import app.access.Issue;
import app.access.ProductGroup;

import pages.PageFragment2;

import java.io.File;
import java.util.Date;
import java.util.Stack;

public abstract class HtmlReaderActivity extends P4PPdfReaderBaseActivityBase implements ViewPager.h_2, PdfPPDService.PageListener {
    protected int groupId;
    protected String indexFilePath;
    protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
    protected String ppdUrl = null;
    protected String ppdAkamaiUrl = null;
    protected boolean ppdSecureDownload = false;
    private int maxPreviewPages = -1;
    protected ViewPager pager;
    protected File indexFile;
    protected Issue issue;
    protected ProductGroup group;
    private InputMethodManager inputMethodManager;
    protected Date releaseDateTime;

    protected final class PageHistoryEntry {
    }

    protected long releaseDate;
    protected Stack<PageHistoryEntry> history = new Stack<PageHistoryEntry>();
    protected boolean markedRead = false;
    protected int issueId;

    /**
     * markedRead makes the open event log once per activity instance. It is logged whatever the
     * open result is.
     */
    final class OpenTask extends AsyncTask<Void, Void, Boolean> {
        OpenTask() {
        }

        private Boolean openInternal() {
            try {
                // opening is not implemented, so the task always reports failure
                throw new NullPointerException();
            } catch (Throwable th) {
                th.printStackTrace();
                return Boolean.FALSE;
            }
        }

        protected final Boolean doInBackground(Void... voids) {
            return openInternal();
        }

        protected final void onPostExecute(Boolean result) {
            try {
                if (!HtmlReaderActivity.this.markedRead) {
                    App.getInstance().getEventLogger().logOpen(HtmlReaderActivity.this.issueId, HtmlReaderActivity.this.groupId, 0, "html");
                    HtmlReaderActivity.this.markedRead = true;
                }
            } catch (Throwable th2) {
            }

        }
    }

    protected abstract PageAdapter createPagerAdapter();

    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       this.inputMethodManager = (InputMethodManager) getSystemService("input_method");
       getIntent().getStringExtra("HTML_TITLE");
        // Missing extras default to -1. A releaseDate of -1 becomes a Date one millisecond before
        // the epoch.
        this.groupId = getIntent().getIntExtra("HTML_GROUP_ID", -1);
        this.releaseDate = getIntent().getLongExtra("HTML_RELEASE_DATE", -1);
        this.issueId = getIntent().getIntExtra("HTML_ISSUE_ID", -1);

        // HTML_INDEX_FILE_PATH must be present, since new File(null) throws NullPointerException.
        indexFilePath = getIntent().getStringExtra("HTML_INDEX_FILE_PATH");
        indexFile = new File(indexFilePath);
        
        ppdUrl = getIntent().getStringExtra("ppdUrlTemplate");
        ppdAkamaiUrl = getIntent().getStringExtra("ppdAkamaiUrlTemplate");
        ppdSecureDownload = getIntent().getBooleanExtra("ppdSecureDownload", false);

        this.releaseDateTime = new Date(this.releaseDate);
        // Without the extra, the -1 set at field initialisation is kept.
        this.maxPreviewPages = getIntent().getIntExtra("HTML_PREVIEW_MAX_PAGES", this.maxPreviewPages);

        boolean initialized = AppConfig.isInitialized;
        // Lookup order: group by id, then document by id, then document by release date, then the
        // issue store by id.
        if (!(App.getInstance() == null || App.getInstance().getState() == null || App.getInstance().getState().getAppSettings() == null)) {
            this.group = App.getInstance().getState().getAppSettings().groupById(this.groupId);
            if (this.group != null) {
                this.issue = this.group.documentById(this.issueId);
                if (this.issue == null) {
                    this.issue = this.group.findDocument(this.releaseDateTime);
                }
            }
            if (this.issue == null && App.getInstance().getIssueStore() != null) {
                this.issue = App.getInstance().getIssueStore().issueById(this.issueId);
            }
        }
        // Finishing here returns before setContentView, so pager stays null for this instance.
        if (this.issue == null) {
            finish();
            return;
        }
        setContentView(R.layout.html_reader_activity);
        this.pager = (ViewPager) findViewById(R.id.htmlViewPager);
        if (this.pager == null) {
            finish();
        } else {
            // The pager does not save or restore its own state when the activity is recreated.
            this.pager.setSaveEnabled(false);
            this.pager.c(this);
            createPagerAdapter();
            new OpenTask().execute(new Void[]{null});
        }
    }

    protected final void onStart() {
    	super.onStart();
    	GlobalAppMonitor.notifyComponentStart(this);
    	// Pages are downloaded only when at least one URL template was passed.
    	boolean download = ppdUrl != null || ppdAkamaiUrl != null;
        if(download) {
        	// The receiver is registered before openPdf so that no page-available callback is
        	// missed.
        	ppdReceiver = PdfPPDService.registerPageReceiver(this, indexFile, this);
        	PdfPPDService.openPdf(this, indexFile, ppdAkamaiUrl, ppdUrl, ppdSecureDownload, true);        	
        }
    }
    
	@Override
    protected final void onStop() {
		super.onStop();
		GlobalAppMonitor.notifyComponentStop(this);
		
        // Nulling the field lets onStart register again and keeps a second onStop from
        // unregistering twice, which would throw IllegalArgumentException.
        PdfPPDService.PPDBroadcastReceiver rcvr = ppdReceiver;
        if (rcvr != null) {
            unregisterReceiver(rcvr);
            ppdReceiver = null;
        }
    }
    

	@Override
	public final void E(int pageId) {
    	PageFragment2 p2 = (PageFragment2)pager.i();		
		if(p2 != null) {
			int page = p2.getCurrentPage();
			// Requests the current page and the next one; for example, page 4 requests {4, 5}.
			PdfPPDService.requestPages(this, indexFile, ppdAkamaiUrl, ppdUrl, ppdSecureDownload, new int[] {page, page+1});
		}
	}

	@Override
	public final void onPagesAvailable(int firstPage, int lastPage, boolean[] validPages) {
		// Errors while forwarding the page update are printed and swallowed.
		try {
			PageFragment2 p2 = (PageFragment2)pager.i();		
			if(p2 != null) {
				p2.onPagesAvailable(firstPage, lastPage, validPages);
			}
		} catch(Throwable th) {
			th.printStackTrace();
		}
	}

	@Override
	public final void C(int position) {
	}

	@Override
	public final void J(int position, float positionOffset) {
	}



	public final void finish() {
        super.finish();
    }

	public void layoutCloseReader(View v) {
        finish();
    }

    public void layoutOverlayBack(View v) {
        onBackPressed();
    }

    /**
     * inputMethodManager is set in onCreate, so these helpers must not run before it.
     */
    public void hideKeyboard(View view) {
        this.inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        this.inputMethodManager.showSoftInput(view, 0);
    }

    protected final void onPause() {
        super.onPause();
        int flags = UiConstants.flags;
    }

    protected final void onResume() {
        super.onResume();
        int flags = UiConstants.flags;
    }

    public final void onBackPressed() {

        // With an empty history, back always closes the reader.
        if (history != null && !history.isEmpty()) {
        	PageFragment2 pageFragment = pager.i() instanceof PageFragment2 ? (PageFragment2) pager.i() : null;
            pageFragment.onLeave();
            history.pop();
            // restoring a history entry is not supported
            throw new NullPointerException();
        }
        finish();
    }

    protected final void onDestroy() {
        super.onDestroy();
        if (this.history != null) {
            for (int i = 0; i < this.history.size(); i++) {
                try {
                    PageHistoryEntry entry = (PageHistoryEntry) this.history.get(i);
                } catch (Throwable th) {
                }
            }
        }
    }

}
