/*
 * Holds process-wide PDF reader settings and builds the intents that open the reader.
 * ReaderBuilder asks the package manager whether the reader, article-view, HTML5 and index
 * activities are declared in the package's ".pdfreader" process. When offline, it also checks that
 * the PPD service runs in the main process. build then replaces the static instance with the
 * chosen classes. newIntentBuilder needs that instance and packs a PDF path and reader options
 * into an Intent, which IntentBuilder starts directly or for a result. Static helpers give
 * template directories and the last page read for each document.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;

import java.io.File;

public final class PdfReader {


    
	public static int maxRenderSize = 512;

    /**
     * Created by getDefaultTemplateDir on its first call and reused after that; null until then.
     */
    private static File templateDir = null;

    /**
     * Per-language template directories, keyed by the lang code, filled lazily by getTemplateDir
     * and never cleared.
     */
    private static SparseArray<File> templateDirs = new SparseArray<File>();
	
	public static File getTemplateDir(final int lang) {
		// For lang 2 this is "avHtmlTemplate-2" under the external dir. Only the File object is
		// created and cached; nothing is made on disk.
		File f = templateDirs.get(lang);
		if (f == null) {
			f = new File(App.getInstance().getExternalDir(), "avHtmlTemplate-" + lang);
			templateDirs.put(lang, f);
		}
		return f;
	}

    public static File getDefaultTemplateDir() {
        if (templateDir == null) {
            templateDir = new File(App.getInstance().getExternalDir(), "avHtmlTemplate");
        }
        return templateDir;
    }

	public static int getLastReadPage(final int docId) {
		// MODE_MULTI_PROCESS lets this process see values written from another process, which
		// matters because the reader activity must run in its own process. Keys are the docId as a
		// decimal string, so docId 42 reads key "42". A document with no stored page gives 0.
		final SharedPreferences sharedPref = App.getInstance().getSharedPreferences("pdfReaderLastReadPagePrefs", App.MODE_MULTI_PROCESS);
		return sharedPref.getInt(Integer.toString(docId),0);
	}

    /**
     * Assigned by ReaderBuilder.build and null before it runs.
     */
    protected static PdfReader instance ;

    public static PdfReader getInstance() {
        return instance;
    }
	
	public static IntentBuilder newIntentBuilder(final Context context, final File pdfFile) {
		// Fails at once when build has not run, because the intent needs the configured reader
		// activity class.
		if (instance == null) {
			throw new IllegalStateException("PdfReader not initialized!");
		} else {
			return new IntentBuilder(instance, context, pdfFile);
		}
	}


    /**
     * Both flags are copied into every intent that IntentBuilder creates, and build resets them to
     * true.
     */
    protected boolean serverTextSearchEnabled = true;
    protected boolean localTextSearchEnabled = true;

    /**
     * Protected, so outside the package and its subclasses an instance comes from
     * ReaderBuilder.build.
     */
    protected PdfReader() {

	}
    
    /**
     * Set by build from the builder. The classes other than the reader class stay null unless
     * their builder setter ran.
     */
    protected Class<? extends PdfReaderActivity> readerActivityClass;
    protected Class<? extends PdfArticleViewActivity> articleViewActivityClass;
    protected Class<? extends PdfHTML5Activity> html5ActivityClass;
    protected Class<? extends PdfIndexActivity> indexActivityClass;


	public static final class IntentBuilder {
		
		/**
		 * The intent being assembled. Setters write extras straight into it, so call them before
		 * getIntent, startActivity or startForResult.
		 */
		Intent i;
        Context context;
		
		protected IntentBuilder(final PdfReader reader, final Context context, final File pdfFile) {
            this.context = context;
			// Targets the configured reader activity class, which is why newIntentBuilder requires
			// build to have run first.
			i = new Intent(context, reader.readerActivityClass);
			i.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
			i.putExtra("SERVER_TEXT_SEARCH_ENABLED", reader.serverTextSearchEnabled);
			i.putExtra("LOCAL_TEXT_SEARCH_ENABLED", reader.localTextSearchEnabled);
			// Reads the global AppConfig instance, so that must be set before any intent is built.
			i.putExtra("COMPANY_ID", AppConfig.instance.companyId);
		}

		public final Intent getIntent() {
			return i;
		}
		
		public final boolean startActivity() {
            // Any failure, such as no activity matching the intent, is caught and reported only as
            // a false return.
            try {
                context.startActivity(i);
                return true;
            } catch (Throwable t){
            }
            return false;
		}

		public final boolean startForResult(final Activity activity){
            try {
                // Request code 111 identifies this launch when the result comes back to the
                // calling activity.
                activity.startActivityForResult(i, 111);
                return true;
            } catch (Throwable t){ }
            return false;
		}

		public final void setStartLogicalPageIdx(final int startLogicalPageIdx) {
			i.putExtra("PDF_START_LOGICAL_PAGE_IDX", startLogicalPageIdx);
		}

		public final void setSendPageByEmail(final boolean sendPageByEmail) {
			i.putExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);
		}
		

        public final void setPreviewMaxPages(final int previewMaxPages) {
            i.putExtra("PDF_PREVIEW_MAX_PAGES", previewMaxPages);
        }
    
		public final void clearPreviewMaxPages() {
			// The limit is cleared by writing 0, not by removing the extra, so the key stays in
			// the intent.
			i.putExtra("PDF_PREVIEW_MAX_PAGES", 0);
		}
		
		public final void setPortrait50Zoom(final boolean pdfPortrait50zoom) {
			i.putExtra("pdfPortrait50zoom", pdfPortrait50zoom);
		}
		
		public final void setLandscape50Zoom(final boolean pdfLandscape50zoom) {
			i.putExtra("pdfLandscape50zoom", pdfLandscape50zoom);
		}

        public final void setHasMedia(final boolean hasMedia) {
            i.putExtra("PDF_HAS_MEDIA", hasMedia);
        }

        public final void setBookmarksPrefix(final String bookmarksPrefix) {
            if (bookmarksPrefix == null) {
                i.removeExtra("PDF_BOOKMARKS_PREFFIX");
            }
            i.putExtra("PDF_BOOKMARKS_PREFFIX", bookmarksPrefix);
        }

        public final void setTitle(final String title) {
            i.putExtra("PDF_TITLE", title);
        }
	}


    
    public static final class ReaderBuilder {
    	
    	/**
    	 * Only the application context is kept, so the builder never retains the activity or other
    	 * context passed in.
    	 */
    	protected Context context;

        /**
         * Each class stays null until its manifest check passes; build copies all of them as they
         * are.
         */
        protected Class<? extends PdfReaderActivity> readerActivityClass = null;
        protected Class<? extends PdfArticleViewActivity> articleViewActivityClass = null;
        protected Class<? extends PdfIndexActivity> indexActivityClass = null;
        protected Class<? extends PdfHTML5Activity> html5ActivityClass = null;

    	protected String packageName;
        
        public ReaderBuilder(final Context context, final Class<? extends PdfReaderActivity> readerActivityClass){
			this.context = context.getApplicationContext();
			packageName = this.context.getPackageName();
            ComponentName cmpName = new ComponentName(this.context, readerActivityClass);
            try {
                // The lookup throws when the component is not declared. The catch below turns that
                // into an IllegalArgumentException.
                final ActivityInfo activityInfo = this.context.getPackageManager().getActivityInfo(cmpName,PackageManager.GET_META_DATA);
                // For package a.b the required process name is a.b.pdfreader.
                final String correctProcessName = packageName + ".pdfreader";
                if (!activityInfo.processName.equals(correctProcessName)) {
                    throw new IllegalArgumentException("processName IS:" + activityInfo.processName + " SHOULD BE: " + correctProcessName);
                }
            } catch (final Throwable t) {
                throw new IllegalArgumentException("PdfReaderActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + t.getMessage());
            }
            this.readerActivityClass = readerActivityClass;
			
			// PPD service must run in the main app process
			if (AppConfig.isOffline) {
				cmpName = new ComponentName(this.context, PdfPPDService.class);
				try {
					final ServiceInfo serviceInfo = this.context.getPackageManager().getServiceInfo(cmpName, PackageManager.GET_META_DATA);
					if (!serviceInfo.processName.equals(packageName)) {
						throw new IllegalArgumentException("processName IS:" + serviceInfo.processName + " SHOULD BE: " + packageName);
					}
				} catch (final Throwable t) {
					throw new IllegalArgumentException("PdfPPDService not properly defined in Manifest!\nERRMSG: " + t.getMessage());
				}
			}
		}


        public final void setHtml5Activity() {
            // Each setter repeats the constructor's manifest check for its own component before
            // storing the class, so a misdeclared component throws during setup.
            packageName = context.getPackageName();
            ComponentName cmpName = new ComponentName(context, PdfHTML5Activity.class);
            try {
                final ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(cmpName,PackageManager.GET_META_DATA);
                final String correctProcessName = packageName + ".pdfreader";
                if (!activityInfo.processName.equals(correctProcessName)) {
                    throw new IllegalArgumentException("processName IS:" + activityInfo.processName + " SHOULD BE: " + correctProcessName);
                }
            } catch (Throwable t) {
                throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + t.getMessage());
            }
            // Always stores PdfHTML5Activity itself; this setter cannot choose a subclass.
            html5ActivityClass = PdfHTML5Activity.class;
        }

        public final void setArticleViewActivity(Class articleViewActivityClass) {
			packageName = context.getPackageName();
			ComponentName cmpName = new ComponentName(context, articleViewActivityClass);
			try {
				final ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(cmpName,PackageManager.GET_META_DATA);
				final String correctProcessName = packageName + ".pdfreader";
				if (!activityInfo.processName.equals(correctProcessName)) {
					throw new IllegalArgumentException("processName IS:" + activityInfo.processName + " SHOULD BE: " + correctProcessName);
				}
			} catch (Throwable t) {
				throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + t.getMessage());
			}
			// The raw Class argument is cast without a runtime type check.
			this.articleViewActivityClass = (Class<? extends PdfArticleViewActivity>) articleViewActivityClass;
		}

        public final void setIndexActivity() {
			packageName = context.getPackageName();
			ComponentName cmpName = new ComponentName(context, PdfIndexActivity.class);
			try {
				final ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(cmpName,PackageManager.GET_META_DATA);
				final String correctProcessName = packageName + ".pdfreader";
				if (!activityInfo.processName.equals(correctProcessName)) {
					throw new IllegalArgumentException("processName IS:" + activityInfo.processName + " SHOULD BE: " + correctProcessName);
				}
			} catch (Throwable t) {
				throw new IllegalArgumentException("PdfIndexActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + t.getMessage());
			}
            this.indexActivityClass = PdfIndexActivity.class;
		}

        public final void build(){
            // Replaces any earlier instance, so intents built after this use the new classes. The
            // search flags are always reset to true.
            instance = new PdfReader();
            instance.readerActivityClass = readerActivityClass;
            instance.articleViewActivityClass = articleViewActivityClass;
            instance.html5ActivityClass = html5ActivityClass;
            instance.indexActivityClass = indexActivityClass;
            instance.serverTextSearchEnabled = true;
            instance.localTextSearchEnabled = true;
        }
    }
}
