/*
 * Keeps, for the document open in the reader, the interactive objects found on each page, loading
 * them from stored JSON or detecting them on the page image, and saves each object's user state.
 * One instance serves the current document, and every load and save runs in order on its single
 * worker thread. getPageObjects or a repaint callback queues an InteractiveObjectsLoadTask. That
 * task fills the shared page maps under a lock, writes detection results, applies each object's
 * saved state and posts an event. Objects must be wrapped in a PageObjects, which sets the tag
 * objectFile reads, before their state can be saved or read.
 */
package app.forms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageImageLoader;
import com.obnomex.util.FontUtils;

import torlanex.CellDetector;
import crossword.PuzzleGrid;
import document.PdfPageSource;
import crossword.PuzzleGrid.Cell;
import puzzle.detect.BasePage;
import puzzle.detect.BasePage.PageType;
import puzzle.detect.DetectionPipeline;
import puzzle.detect.DetectionSettings;
import listeners.PageEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InteractiveObjectsManager implements PageEventListener {
    /**
     * objectsDir holds detection results per page and an index of them; stateDir holds one state
     * file per object.
     */
    protected File objectsDir, stateDir; 
    protected int pageCount;
    /**
     * Cache keyed by 0-based page index; every read and write synchronizes on this array, since
     * the worker thread fills it.
     */
    protected SparseArray<PageObjects> pageObjects;
    /**
     * The same object lists keyed by 1-based page number, used only to build the index file.
     */
    protected HashMap<Integer, List<BasePage>> pageObjectsByPage;
    protected InteractivePaints paints;
    protected DetectionPipeline parser;
    /**
     * When the selection moves to another grid or to null, the grid of this cell gets its state
     * saved.
     */
    protected Cell selectedCell;

    protected ExecutorService executor = null;

    /**
     * Read by InteractivePaints, where a missing key counts as disabled.
     */
    protected HashMap<PageType, Boolean> modeEnabled = new HashMap<>();

    private static InteractiveObjectsManager instance;
    private PdfPageSource document;
    
    /**
     * Name is hash-pageCount-pageNumber.json, e.g. hash "h1" on page index 2 of 40 gives
     * "h1-40-3.json". The page must already carry its PageObjects tag, or the cast fails.
     */
    static File objectFile(InteractiveObjectsManager mgr, BasePage page) {
        PageObjects po = (PageObjects) page.getTag();
        StringBuilder sb = new StringBuilder(page.getHash())
            .append('-').append(po.pageCount)
            .append('-').append(po.pageIndex + 1)
        .append(".json");
	// mkdirs also creates missing parent folders of the state folder.
	if (!mgr.stateDir.exists() || !mgr.stateDir.isDirectory()) { mgr.stateDir.mkdirs(); }
        return new File(mgr.stateDir, sb.toString());
    }
    
    /**
     * Replaces the instance only when the reader holds a document different from the current one;
     * while the reader has none, the old instance stays.
     */
    public static InteractiveObjectsManager getInstance() {
        // A document the reader opened anew gets its own objects, read from its own folder.
        if(instance == null || PdfReaderActivity.getDocument() != null && PdfReaderActivity.getDocument() != instance.document) {
            if (instance != null) {
                // The last document's queued saves still run; then its thread ends.
                instance.executor.shutdown();
            }
            instance = new InteractiveObjectsManager();
            instance.document = PdfReaderActivity.getDocument();
            instance.executor = Executors.newSingleThreadExecutor();
            
            File dir = PdfReaderActivity.getInstance().getFileDir();
            // pageCount is stored in each PageObjects and so becomes part of every state file
            // name.
            instance.pageCount = PdfReaderActivity.getDocumentPages().length;
            instance.objectsDir = new File(dir, "interactiveObjects");
            instance.stateDir = new File(App.getInstance().getExternalDir(), "interactiveObjectsState");
            // mkdir creates only the last folder, so the reader's file folder must already exist.
            if(!instance.objectsDir.exists()) instance.objectsDir.mkdir();
            
            DetectionSettings settings = DetectionSettings.createDefault();
            instance.parser = new DetectionPipeline(new CellDetector(settings));
            instance.pageObjects = new SparseArray<>();
            instance.pageObjectsByPage = new HashMap<>();
            
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3);
            
            p = new Paint();
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            instance.paints = new InteractivePaints(App.getInstance());
        }
        return instance;
    }
    
    /**
     * hintMode is passed on to the paints, which draw a right arrow for 1 and a down arrow for 2.
     */
    public final void setSelection(Cell newSelected, int hintMode) {
        if(selectedCell != null && (newSelected == null || selectedCell.getGrid() != newSelected.getGrid())) {
            PuzzleGrid grid = selectedCell.getGrid();
            // Queued on the worker, so the write follows any load already waiting and leaves the
            // UI thread free.
            executor.execute(new SaveObjectsTask(grid));
        }
        selectedCell = newSelected;
        paints.setSelection(selectedCell, hintMode);
    }
    
    /**
     * Returns [row][column] brightness as the plain average of red, green and blue, ignoring
     * alpha; e.g. (30, 60, 90) gives 60.
     */
    public static int[][] toGrayMatrix(final Bitmap bmp) {
        int[][] result = new int[bmp.getHeight()][bmp.getWidth()];
        for (int r = 0; r < result.length; r++) {
             for (int c = 0; c < result[r].length; c++) {
                  int px = bmp.getPixel(c, r);
                  result[r][c] = (Color.blue(px)+Color.green(px)+Color.red(px))/3 & 0xFF;
             }
        }
        return result;
    }

    /**
     * Pages are stored 1-based, so index 0 maps to "1.json".
     */
    protected final File pageFile(final int page) {
        return new File(objectsDir, (page + 1) + ".json");
    }

    /**
     * Returns null until the page is loaded; callers learn of a later load through the
     * "interactiveObjsLoadedForPage" event.
     */
    public final PageObjects getPageObjects(final int page) {
        PageObjects res;
        synchronized (pageObjects) { res = pageObjects.get(page); }
        final InteractiveObjectsLoadTask task = null == res ? new InteractiveObjectsLoadTask(page) : null;

        if (null != task) {
            // Detection runs on the page's image; one not drawn yet comes to onPageRepaintRequested.
            final PageImageLoader.ImageResult image = PdfReaderActivity.getInstance().getPageCache().getTile(page, this);
            if (null != image) { task.bitmap = image.getBitmap(); }
            // Queued even without a bitmap: a stored page file still loads, while detection waits
            // for a later repaint.
            executor.execute(task);
        }
        return res;
    }

    private static JSONArray toJsonArray(List<BasePage> pages) {
        JSONArray array = new JSONArray();
        for (BasePage page : pages) {
            array.put(page.toJson());
        }
        return array;
    }

    /** Writes one object's state (its extras, which applySpecData reads back), as JSON, to its file. */
    private static void writeObject(File file, BasePage page) throws java.io.IOException, org.json.JSONException {
        JSONObject state = page.getExtras();
        if (state == null) {
            return;
        }
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)))) {
            writer.print(state.toString());
        }
    }

    /**
     * Writes each given object's state; the try wraps the whole loop, so one failing object stops
     * the writes of those after it.
     */
    public final class SaveObjectsTask implements Runnable {
        protected BasePage[] objects;

        public SaveObjectsTask(BasePage... objects) { this.objects = objects; }

        @Override public final void run() {
            try {
                for (int i = 0; i < objects.length; ++i) {
                    final BasePage p = objects[i];
                    writeObject(InteractiveObjectsManager.objectFile(InteractiveObjectsManager.this, p), p);
                }
            } catch (final Throwable t) { t.printStackTrace(); }
        }
    }

    /**
     * Returns false, with nothing queued, when no cell is selected; otherwise the app exits once
     * the save task has run.
     */
    public final boolean saveCurrentPage() {
        if (null == selectedCell) { return false; }
        PageObjects po = (PageObjects) selectedCell.getGrid().getTag();

        executor.execute(new SavePageAndExitTask(po));
        return true;
    }

    public final class SavePageAndExitTask implements Runnable {
        protected PageObjects po;
        public SavePageAndExitTask(final PageObjects po) { this.po = po; }

        @Override public final void run() {
            try {
                for (int i = 0; i < po.objects.size(); ++i) {
                    final BasePage p = po.objects.get(i);
                    writeObject(InteractiveObjectsManager.objectFile(InteractiveObjectsManager.this, p), p);
                }
            } catch (final Throwable t) { t.printStackTrace(); }

            // Exits whether or not the writes above succeeded, after the queue's earlier tasks
            // have run.
            System.exit(0);
        }
    }

    /** A page's image is drawn: a page that has no objects yet loads them, detected on it if need be. */
    @Override public final void onPageRepaintRequested(final PageImageLoader.ImageResult result) {
        // The last document's manager, whose thread has ended, leaves its pages alone.
        if (instance != this) { return; }
        // A page already in the cache needs no second load.
        synchronized (pageObjects) { if (null != pageObjects.get(result.getPageIndex())) { return; } }
        final InteractiveObjectsLoadTask task = new InteractiveObjectsLoadTask(result.getPageIndex());
        task.bitmap = result.getBitmap();
        executor.execute(task);
    }

    public final class InteractiveObjectsLoadTask implements Runnable {
        protected int pageIndex;
        protected Bitmap bitmap = null;

        public InteractiveObjectsLoadTask(final int pageIndex) { this.pageIndex = pageIndex; }

        /**
         * Publishes the objects to both maps, writes them when they came from detection, then
         * restores each object's saved state.
         */
        private void storePageObjects(final ArrayList<BasePage> objects, final boolean save) {
            // The constructor tags each object with this PageObjects, which objectFile below
            // depends on.
            final PageObjects po = new PageObjects(pageCount, pageIndex, objects);
            synchronized (pageObjects) {
                pageObjects.put(pageIndex, po);
                pageObjectsByPage.put(pageIndex + 1, objects);
            }

            if (save) {
                final File f = pageFile(pageIndex);
                try {
                    JSONArray array = toJsonArray(objects);
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f)));
                    writer.print(array.toString());
                    writer.flush();
                    writer.close();
                }
                catch (final Throwable t) { t.printStackTrace(); }

                // index of all detected objects, keyed by page number
                final File indexFile = new File(objectsDir, "interactiveObjects.json");
                final HashMap<Integer, List<BasePage>> byPage = pageObjectsByPage;
                try {
                    ArrayList<Integer> pages = new ArrayList<>(byPage.keySet());
                    Collections.sort(pages);
                    JSONObject totalIndex = new JSONObject();
                    for (int i = 0; i < pages.size(); ++i) {
                        Integer page = pages.get(i);
                        totalIndex.put(page.toString(), toJsonArray(byPage.get(page)));
                    }
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(indexFile)));
                    writer.print(totalIndex.toString());
                    writer.flush();
                    writer.close();
                }
                catch (final Throwable t) { t.printStackTrace(); }
            }

            // Only objects with a readable state file are touched; a file that fails to parse
            // passes null to applySpecData.
            for (int i = 0; i < objects.size(); ++i) {
                BasePage next = objects.get(i);
                File specFile = InteractiveObjectsManager.objectFile(InteractiveObjectsManager.this, next);
                if (specFile.exists() && specFile.canRead()) {
                    JSONObject json = null;
                    try { json = new JSONObject(FontUtils.readText(specFile)); }
                    catch (final Throwable t) { t.printStackTrace(); }
                    next.applySpecData(json);
                }
            }
            // Drops the page image so it is not held once the objects are stored.
            bitmap = null;
            Events.post(po, "interactiveObjsLoadedForPage");
        }

        /**
         * Prefers the stored page file. An unparsable file is deleted so detection replaces it,
         * and without a bitmap the page stays unloaded until a later task brings one.
         */
        @Override public final void run() {
            try {
                final File f = pageFile(pageIndex);
                if (f.exists()) {
                    ArrayList<BasePage> objects = null;
                    try { objects = DetectionPipeline.parsePages(new JSONArray(FontUtils.readText(f))); }
                    catch (final Throwable t) { t.printStackTrace(); }
                    if (null != objects) {
                        storePageObjects(objects, false);
                        return;
                    } else {
                        f.delete();
                    }
                }
                // try detecting if not yet parsed
                if (null == bitmap)
                    return;

                final int[][] gray = toGrayMatrix(bitmap);
                // Only the gray matrix is needed from here on.
                bitmap = null;
                final ArrayList<BasePage> res = parser.detectAll(gray);

                storePageObjects(res, true);
            } catch (final Throwable t) { Log.e("Interactive", "InteractiveObjectsLoadTask.run()", t); }
        }
    }
    
    /**
     * Groups one page's objects with the page count and index that name their state files.
     */
    public final class PageObjects {
        public final int pageCount, pageIndex;
        public final List<BasePage> objects;

        protected PageObjects(final int pageCount, final int pageIndex, final ArrayList<BasePage> objects) {
            this.pageCount = pageCount; this.pageIndex = pageIndex;
            this.objects = objects;
            for (BasePage page : objects) page.setTag(this);
        }

        /**
         * Passes the offsets to each object's updateScale.
         */
        public final void offsetObjects(final int dx, final int dy) { for (BasePage page : objects) page.updateScale(dx, dy); }

        /**
         * Returns every crossword whose area contains the point; relative is passed through to
         * containsPoint.
         */
        public final ArrayList<BasePage> findCrosswordsAt(final float x, final float y, final boolean relative) {
            final ArrayList<BasePage> result = new ArrayList<>();
            for (BasePage page : objects) if (page.containsPoint(x, y, relative) && page.getType() == PageType.CROSSWORD) result.add(page);
            return result;
        }

        public final void draw(final Canvas canvas) {
            InteractiveObjectsManager.this.paints.drawObjectsList(canvas, objects);
        }
    }
}
