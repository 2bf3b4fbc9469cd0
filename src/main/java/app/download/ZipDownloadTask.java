/*
 * Downloads a zip package over HTTP into a local file and then extracts it, including any zip
 * files nested inside it, into the package's directory, running as an AsyncTask. doInBackground
 * resumes a partial file with Range requests, tries each candidate URL in turn, and reconnects
 * after read failures; it then unpacks the archive. Progress runs on a 0–1000 scale: the download
 * covers 0–900 and extraction covers 900–1000. The worker publishes that value, and
 * onProgressUpdate and onPostExecute pass it to listeners on the UI thread. Network status arrives
 * through onEvent, which sets a shared flag and wakes the worker when it is blocked in
 * blockOnNetworkConditions. The integer result of doInBackground chooses between the success and
 * error paths in onPostExecute.
 */
package app.download;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import listeners.EventListener;

import com.obnomex.events.Events;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.SessionState;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileUtils;
import com.obnomex.util.FontUtils;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serves as the DownloadSession for a single ZipDownload, which the DownloadManager starts through
 * start(). It also listens for network-monitor events.
 */
public final class ZipDownloadTask extends AsyncTask implements DownloadSession, EventListener
{
  private DownloadManager manager;
  private SessionListener listener;
  /**
   * Listeners are weak keys, so adding one does not keep it alive; notifiers copy the key set
   * before calling out, because the map can change while it is being iterated.
   */
  private WeakHashMap<SessionListener, Void> progressListeners;
  /**
   * Observers told when the session completes successfully; the value chosen in addObserver
   * decides whether the entry can be dropped by garbage collection.
   */
  private WeakHashMap<SessionObserver, Object> completionListeners;
  private ZipDownload task;
  /**
   * Set only by abort(); the read loop checks it together with isCancelled().
   */
  private boolean abortRequested=false;
  private boolean parallel = true;
  /**
   * Becomes true once doInBackground reaches the unzip phase, after which stop() has no effect.
   */
  private AtomicBoolean extracting = new AtomicBoolean(false);
  /**
   * Written by onEvent on the event thread and read by the worker thread, hence atomic;
   * blockOnNetworkConditions waits while it is false.
   */
  private AtomicBoolean networkAvailable = new AtomicBoolean(false);
  /**
   * The last value pushed to listeners; starting at -1 guarantees that the first onProgressUpdate
   * notifies.
   */
  protected int progress=-1;//int value 0-1000
  private long startTimeMillis;
  /**
   * Length of the partial file before this run, used both as the resume offset and to compute the
   * bytes transferred in this run.
   */
  private long startBytes;
  private long downloadedBytes;
  /**
   * The current computed progress, written by the worker and read on the UI thread.
   */
  private int progressPercent;//int value 0-1000


  /**
   * Package-private, so sessions are created from within the download package; the listener maps
   * must exist before any add call.
   */
  ZipDownloadTask(DownloadManager man, ZipDownload task, boolean parallel)
  {
    progressListeners = new WeakHashMap<SessionListener, Void>();
    completionListeners = new WeakHashMap<SessionObserver, Object>();
    manager = man;
    this.task = task;
    this.parallel = parallel;
    //update initial progress, in case it has already been started.
    progressPercent = task.scaleProgress(900);
  }

  /**
   * Marks the abort so that a read in progress fails at its next chunk, and then cancels the
   * AsyncTask with interruption.
   */
  public void abort()
  {
    abortRequested=true;
    cancel(true);
  }

  public boolean isAborted()
  {
    return abortRequested;
  }

  /**
   * Runs on the UI thread before the worker; it registers for network events and seeds
   * networkAvailable, so the worker's first block only waits when the device is offline.
   */
  @Override
  protected void onPreExecute()
  {
    Events.register("evNetworkMonitorStatusUpdate", this);
    networkAvailable.set(NetworkMonitor.getInstance().isOnline());
    //update progr to current state of zip
    if(listener!=null)listener.onSessionProgress(this, progressPercent);
    // Iterates over a copy so a listener can add or remove listeners during the callback.
    synchronized (progressListeners)
    {
      ArrayList<SessionListener> cloned = new ArrayList<SessionListener>();
      for(SessionListener l:progressListeners.keySet())
        cloned.add(l);
      for(SessionListener l:cloned)
        l.onSessionProgress(this, progressPercent);
    }
  }

  /**
   * Ignores its values and reads progressPercent instead, and notifies only when that value
   * differs from the last one delivered.
   */
  @Override
  protected void onProgressUpdate(Object[] values)
  {
    synchronized (this)
    {
      if (progressPercent != this.progress)
      {
        this.progress = progressPercent;
        if (listener != null) listener.onSessionProgress(this, progressPercent);
        synchronized (progressListeners)
        {
          ArrayList<SessionListener> cloned = new ArrayList<SessionListener>();
          for (SessionListener l : progressListeners.keySet()) cloned.add(l);
          for (SessionListener l : cloned) l.onSessionProgress(this, progressPercent);
        }
        //post percentage progr for this file
        Events.post(task, task.eventName());
      }
    }
  }

  /**
   * Returns 3 after a complete extraction, 1 after cancellation or an incomplete run, -1 for a
   * general failure when the network is up, -2 when it is down, and -3 when external storage is
   * not mounted.
   */
  @Override
  protected Object doInBackground(Object[] params)
  {
    // Waits until the network flag is true before any work starts, including the case where the
    // file is already fully downloaded.
    blockOnNetworkConditions();
    // A 128 KiB buffer shared by the download and the unzip loops.
    byte[] buf=new byte[128*1024];
    int read=0;
    InputStream i=null;
    FileOutputStream fo=null;
    //we first download this local file....
    File localCopy = task.getPackFile();
    // A non-empty pack file left by an earlier run becomes the Range offset for resuming.
    startBytes = localCopy.length();
    startTimeMillis = System.currentTimeMillis();

    long size = task.getRevision();//server might not specify size, unable to get % then
    long progr=startBytes;
    // With an unknown size (0) nothing can be resumed, so the download starts from byte 0 and the
    // file is overwritten.
    if(size==0)progr=0;
    //publish progress after every prc per mille of the size
    int prc =5;
    // With a size of 1,000,000 bytes, lim is 1,000,000*5/1000 = 5000 bytes written between
    // progress publications.
    long lim= size*prc/1000;
    long sinceLast=0;
    long lastProg=System.currentTimeMillis();
    // Stays as the label if any path returns early; the success path later clears it.
    task.setLabel("DOWNLOAD FAILED");//error default
    // Downloading is skipped when the local copy already reaches the expected size; the code then
    // goes straight to extraction.
    if(progr<size||size==0)
    {
      // When the zip offers no list of alternative URLs, its single entry name is the only
      // candidate.
      String urls[] = task.getEntryNames();
      if (urls==null)
      {
        urls=new String[]{task.getEntryName()};
      }
      boolean akamai=false;
      try
      {
        int index = 0;
        String url = task.getEntryName();
        // Tries the candidate URLs in order until one yields a body stream; any exception inside
        // moves on to the next index.
        do
        {
          try
          {
            task.selectEntry(index);
            url = task.getEntryName();
            task.writeInfo();
            if (!localCopy.exists())
            {
              localCopy.createNewFile();
            }
            // Locked packages are requested over https with device and user identifiers added as
            // query parameters, inserting '?' or '&' as the existing URL needs.
            if (task.isLocked())
            {
              url = url.replace("http://", "https://");

              String s = AppConfig.instance.getUdid();

              String appid = SessionState.getInstance().getUserName();
              String ssoid = SessionState.getInstance().getSsoId();

              if (!url.contains("?"))
              {
                url += "?UDID=" + s;
              } else
              {
                if (url.endsWith("?") || url.endsWith("&"))
                {
                  url += "UDID=" + s;
                } else
                {
                  url += "&UDID=" + s;
                }
              }
              url += "&APPID=" + appid;
              url += "&SSOID=";
              url += (ssoid != null ? ssoid : "");
              // Added only on the second attempt for a URL that failed with an HTTP error.
              if (akamai)
              {
                url += "&AKAMAIFAILED=1";
              }
            }
            task.setTitle(url);
            Request.Builder rb=new Request.Builder().url(url).header("User-Agent", AppConfig.instance.getUserAgent());
            // Asks the server to send only the bytes after what is already on disk.
            if(progr>0)
            {
              rb.header("Range", "bytes="+progr+"-");
            }
            Request r = rb.build();
            AppConfig apc = AppConfig.instance;
            OkHttpClient hc = HttpHelper.getCachedClient(apc.serviceUrl, apc.dataUrl);
            blockOnNetworkConditions();
            Response hr = hc.newCall(r).execute();
            int rc = hr.code();
            // A 204 on a locked package ends the search: setting index to urls.length makes the
            // loop condition false, so i stays null and the method returns -1 or -2.
            if(task.isLocked()&&rc==HttpURLConnection.HTTP_NO_CONTENT)
            {
              index=urls.length;
              continue;
            }

            // The thrown exception is swallowed by the inner catch; the index-- below cancels out
            // the index++ after that catch, so the same entry is retried once with the retry flag.
            if(rc>=400)
            {
              // retry the same url once, flagged as failed
              if(!akamai&&task.isLocked())
              {
                akamai=true;
                index--;
              }
              hr.body().close();
              throw new Exception("Bad HTTP response-" + rc + " " + hr.message());
            }
            // Keeps the final URL after any redirects so that reconnections go straight to it.
            url = hr.request().url().toString();
            // A server that ignores the range sends the whole file, which replaces the local part.
            if(rc==HttpURLConnection.HTTP_OK)progr=0;

            // Only fills in a size that was unknown; a content length of -1 is replaced by an
            // assumed 10 MiB, so the percentage stays bounded.
            if (size == 0) size = hr.body().contentLength();
            if(size<0)size=10*1024*1024;
            i=hr.body().byteStream();
          }
          catch (Throwable thz){}//alt url may throw Exc
          index++;//next url
        }
        while(i==null&&index<urls.length);
        // No candidate produced a stream: return -1 if the manager reports a network, otherwise
        // -2.
        if(i==null)
        {
          return manager.isNetworkAvailable()?-1:-2;
        }
        // For example, with progr 450,000 of 1,000,000 bytes this publishes 450000*900/1000000 =
        // 405.
        publishProgress(progressPercent= calcDownloadProgress(progr, size, 0, 1, false));
        lastProg = System.currentTimeMillis();
        Events.post(task, task.eventName());
        // Appends when resuming from a non-zero offset, otherwise truncates, which matches the
        // reset of progr after a 200 response.
        fo = new FileOutputStream(localCopy, progr > 0);
        sinceLast = 0;
        // Counts reconnections in a row that each gained no more than 128 KiB; the limit is 3.
        int consecFails=0;
        while (true)
        {
          long chunkStart = progr;
          boolean reconnect;
          try
          {
            // The first read of each stream uses read(); later reads use FileUtils.readFully, and
            // a count of 0 or less ends the inner loop as end of stream.
            int t = i.read(buf);
            while (t > 0)
            {
              fo.write(buf, 0, t);
              progr += t;
              sinceLast += t;
              // Publishes at most every 333 ms, and only after lim bytes or at the exact end, so
              // the UI thread is not flooded.
              if(sinceLast>lim||progr==size)
              {
                if(System.currentTimeMillis()-lastProg>333)
                {
                  lastProg = System.currentTimeMillis();
                  publishProgress(progressPercent= calcDownloadProgress(progr, size, 0, 1, false));
                  sinceLast = 0;
                }
              }
              try
              {
                // A 5 ms pause per chunk slows the transfer and gives cancellation and network
                // checks a chance to run.
                Thread.sleep(5);
              }
              catch (Exception ignored)
              {
              }
              // Throwing here sends control to the catch below; the network case can lead to a
              // reconnect, while cancel and abort are rethrown there.
              if (isCancelled() || abortRequested || (!networkAvailable.get()))
              {
                if (!networkAvailable.get())
                {
                  throw new IOException("break on network conditions");
                } else
                {
                  throw new Exception();
                }
              }
              t = FileUtils.readFully(i, buf);
            }
            // Reached only when the stream ended normally, which is the download's successful
            // exit.
            reconnect = false;
          }
          catch (Throwable th)
          {
            // Cancellation is never retried; the exception goes to the outer catch, which returns
            // 1.
            if (isCancelled() || abortRequested)
            {
              throw new Exception();
            }
            // reconnect if this chunk made progress, else allow a few consecutive failures
            reconnect = (progr-chunkStart > 128*1024);
            // A chunk that wrote more than 128 KiB resets the failure count; otherwise up to 3
            // consecutive fruitless attempts are allowed before the original error is rethrown.
            if (reconnect)
            {
              consecFails = 0;
            }
            else if (consecFails < 3)
            {
              consecFails++;
              reconnect = true;
            }
            try
            {
              i.close();
            }
            catch (Exception est)
            {
            }
            i = null;
            // Out of retries: the original throwable reaches the outer catch, which releases the
            // session and maps the cause to a result code.
            if (!reconnect) throw th;
          }
          // End of stream: close both streams and leave the loop to record downloadedBytes and
          // begin extraction.
          if (!reconnect)
          {
            try
            {
              fo.close();
            }
            catch (Exception ignored)
            {
            }
            try
            {
              i.close();
            }
            catch (Exception ignored)
            {
            }
            break;
          }
          boolean connected = NetworkMonitor.getInstance().hasConnection();
          long lastread = System.currentTimeMillis();

          // Polls connectivity every 2 s for up to 120 s after the failure, then pauses another 2
          // s before requesting again.
          while (!connected && System.currentTimeMillis() - lastread < 120000)
          {
            try
            {
              Thread.sleep(2 * 1000);
            }
            catch (Throwable ignored)
            {
            }
            connected = NetworkMonitor.getInstance().hasConnection();
          }
          try
          {
            Thread.sleep(2 * 1000);
          }
          catch (Throwable ignored)
          {
          }
          Response hr = null;
          int rc = 0;
          // Repeats the Range request every 2 s after an exception, until some HTTP status arrives
          // or two minutes have passed since the failure.
          do
          {
            // Blocks while networkAvailable is false; once that wait ends, cancellation is checked
            // before each attempt.
            blockOnNetworkConditions();
            if (isCancelled())
            {
              throw new IOException("cancelled");
            }
            try
            {
              Request.Builder rb = new Request.Builder().url(url).header("User-Agent", AppConfig.instance.getUserAgent());
              rb.header("Range", "bytes=" + progr + "-");
              Request r = rb.build();
              AppConfig apc = AppConfig.instance;
              hr = HttpHelper.getCachedClient(apc.serviceUrl, apc.dataUrl).newCall(r).execute();
              rc = hr.code();
            } catch (Throwable th)
            {
              try
              {
                Thread.sleep(2 * 1000);
              }
              catch (Throwable ignored)
              {
              }
            }
            if (rc >= 100) break;
          }
          while (System.currentTimeMillis() - lastread < 2 * 60 * 1000);
          if (rc < HttpURLConnection.HTTP_BAD_REQUEST)
          {
            // A 200 to a Range request means the server sent the whole file, so the partial file
            // is truncated and the offset reset to match.
            if (rc == HttpURLConnection.HTTP_OK && progr > 0)
            {
              fo.getChannel().truncate(0);
              progr = 0;
            }
            i = hr.body().byteStream();
          }
          else
          {
            throw new Exception("Bad HTTP response-" + rc + " " + hr.message());
          }
        }
      }
      catch (Throwable thz)
      {
        // Any download failure that escapes ends here; the partial file stays on disk for a later
        // resume.
        task.releaseSession();
        if(fo !=null)
        try
        {
          fo.close();
        }
        catch (Exception ignored)
        {
        }
        if(i!=null)
        try
        {
          i.close();
        }
        catch (Exception ignored)
        {
        }
        // Cancellation gives 1, unmounted storage gives -3, otherwise -1 or -2 according to the
        // manager's network state.
        return isCancelled()?1:
                Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? (manager.isNetworkAvailable() ? -1 : -2) : -3;
      }
      // Recorded only after a download in this run, for the byte count logged in onPostExecute.
      downloadedBytes = progr;
    }
    // From here stop() is ignored, because extracting is set to true.
    task.setLabel("OPEN ZIP FILE");
    extracting.set(true);
    Vector<String> subZips = new Vector<String>(5);
    try
    {
      ZipFile f=new ZipFile(localCopy);
      Enumeration<? extends ZipEntry>e=f.entries();
      //count size for progress
      long size1=0,pr=0;
      task.setLabel("UNZIP FILE");
      // The first pass over the entries creates directories, collects nested .zip names and sums
      // uncompressed sizes, giving the total for the extraction percentage.
      while(e.hasMoreElements())
      {
        ZipEntry ze=e.nextElement();
        if(ze.isDirectory())
        {
          File dir=new File(task.directory, ze.getName());
          // Canonical paths reject entries that would resolve outside task.directory; the
          // SecurityException goes to the catch, which deletes the pack's parent directory.
          if(!dir.getCanonicalPath().startsWith(task.directory.getCanonicalPath())){throw new SecurityException("zt");}
          if(!dir.isDirectory())dir.mkdirs();
        }
        else
        {
          if(ze.getName().endsWith(".zip"))
          {
            subZips.add(ze.getName());
          }
          size1+=ze.getSize();
        }
      }
      // Resetting to 0 makes the first 100 ms check pass, so extraction progress is published
      // straight away.
      lastProg = 0;
      // The second pass writes every file entry and stops early on cancellation, which leads to
      // the return of 1 below.
      for(Enumeration<? extends ZipEntry>e1= f.entries();e1.hasMoreElements()&&!isCancelled();)
      {
        ZipEntry ze = e1.nextElement();
        if(!ze.isDirectory())
        {
          File fe=new File(task.directory, ze.getName());
          // Files must resolve strictly below the target directory, so the separator is appended
          // before the prefix test.
          if(!fe.getCanonicalPath().startsWith(task.directory.getCanonicalPath() + File.separator)){throw new SecurityException("zt");}
          if(!fe.getParentFile().isDirectory())fe.getParentFile().mkdirs();
          fo=new FileOutputStream(fe);
          i=f.getInputStream(ze);
          read=i.read(buf);
          while(read>0&&!isCancelled())
          {
            fo.write(buf, 0, read);
            pr+=read;
            // Without nested zips, extraction fills 900–1000; for example, 500 of 1000 bytes gives
            // 500*100/1000+900 = 950. With nested zips it fills only 900–950.
            progressPercent = calcDownloadProgress(1, 1, pr, size1, !subZips.isEmpty());
            if(System.currentTimeMillis()-lastProg>100)
            {
              publishProgress(progressPercent);
              lastProg = System.currentTimeMillis();
            }
            read=i.read(buf);
          }
          fo.close();
        }
      }
      f.close();
      // With no nested archives, a complete unzip deletes the downloaded pack and reports 3.
      if(subZips.isEmpty())
      {
        if(!isCancelled())
        {
          localCopy.delete();
          task.setLabel(null);
          return 3;
        }
        return 1;
      }

      // Nested archives were extracted above as ordinary files; each is now reopened so its
      // directories can be created and its sizes totalled first.
      Vector<ZipFile> innerZips = new Vector<ZipFile>(5);
      size1=0;
      pr=0;
      for(Object n:subZips)
      {
        f = new ZipFile(new File(task.directory, (String) n));
        innerZips.add(f);
        for(Enumeration<? extends ZipEntry>e1= f.entries();e1.hasMoreElements();)
        {
          ZipEntry ze = e1.nextElement();
          if(ze.isDirectory())
          {
            File fe=new File(task.directory,ze.getName());
            if(!fe.getCanonicalPath().startsWith(task.directory.getCanonicalPath())){throw new SecurityException("zt");}
            if(!fe.isDirectory())fe.mkdirs();
          }
          else
          {
            size1+=ze.getSize();
          }
        }
      }

      // Extracts every nested archive; calcExtractProgress maps this phase to 950–1000, continuing
      // on from the first pass.
      for(Iterator it=innerZips.iterator(); it.hasNext();)
      {
        f=(ZipFile)it.next();
        for(Enumeration<? extends ZipEntry>e1= f.entries();
            e1.hasMoreElements()&&!isCancelled();)
        {
          ZipEntry ze = e1.nextElement();
          if(!ze.isDirectory())
          {
            File fe=new File(task.directory,ze.getName());
            if(!fe.getCanonicalPath().startsWith(task.directory.getCanonicalPath())){throw new SecurityException("zt");}
            if(!fe.getParentFile().isDirectory())fe.getParentFile().mkdirs();
            fo=new FileOutputStream(fe);
            i=f.getInputStream(ze);
            read=i.read(buf);
            while(read>0&&!isCancelled())
            {
              fo.write(buf, 0, read);
              pr+=read;
              progressPercent = calcExtractProgress(pr, size1);
              if(System.currentTimeMillis()-lastProg>100)
              {
                publishProgress(progressPercent);
                lastProg = System.currentTimeMillis();
              }
              read=i.read(buf);
            }
            fo.close();
            // Zips inside nested zips are unpacked one level further into a directory named after
            // the file with every '.' replaced by '_', so "a.zip" goes to "a_zip".
            if(fe.getName().endsWith(".zip"))
            {
              FileUtils.unzip(fe, new File(task.directory, fe.getName().replace('.', '_')));
            }
          }
        }
        f.close();
      }
      // Deletes the nested archive files once their contents have been written out.
      for(Object s: subZips)
      {
        File fi=new File(task.directory, (String) s);
        fi.delete();
      }
      if(!isCancelled())
      {
        localCopy.delete();
        task.setLabel(null);
        return 3;
      }
    }
    catch(Throwable thz)
    {
      // Unmounted storage keeps the files and reports -3; any other extraction failure deletes the
      // pack's parent directory and reports -1.
      if (isCancelled()) return 1;
      else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      {
        return -3;
      } else
      {

        try
        {
          DownloadManager.deleteRecursive(localCopy.getParentFile());
        }
        catch (Throwable thz1)
        {
        }
        return -1;
      }
    }
    return 1;
  }

  @Override
  protected void onPostExecute(Object r)
  {
    Integer Rc=(Integer)r;
    // Counts only the bytes transferred in this run, leaving out the part that was resumed from
    // disk.
    long totalRead=downloadedBytes-startBytes;
    long totalMilliseconds=System.currentTimeMillis()-startTimeMillis;

    Log.i("DlManager", FontUtils.formatSize(totalRead)+" downloaded("+(Rc.intValue()<0?"INCOMPLETE":"COMPLETE")+")"+" in "+totalMilliseconds+"ms");

    // Any negative result counts as a failure: listeners get onSessionFinished and the error event
    // is posted; completion observers are not notified.
    if(Rc<0)
    {
      if(listener!=null)listener.onSessionFinished(this);
      synchronized (progressListeners)
      {
        ArrayList<SessionListener> cloned=new ArrayList<SessionListener>();
        for(SessionListener l:progressListeners.keySet())
          cloned.add(l);
        for(SessionListener l:cloned)
          l.onSessionFinished(this);
      }
      Events.post(task, task.eventName());
      Events.post(task, "evZipDirDlError");
    }
    else
    {
      // Results of 0 or above, including 1 after cancellation, mark the zip as state 3 and notify
      // listeners and completion observers.
      task.setLabel(null);
      task.setState(3);
      if(listener!=null)listener.onSessionProgress(this, progressPercent);
      synchronized (progressListeners)
      {
        ArrayList<SessionListener> cloned = new ArrayList<SessionListener>();
        for (SessionListener l : progressListeners.keySet())
        {
          cloned.add(l);
        }
        for (SessionListener l : cloned)
        {
          l.onSessionProgress(this, progressPercent);
        }
      }
      synchronized (completionListeners)
      {
        ArrayList<SessionObserver> cloned = new ArrayList<SessionObserver>();
        for (SessionObserver l : completionListeners.keySet())
        {
          cloned.add(l);
        }
        for (SessionObserver l : cloned)
        {
          l.onSessionChanged(this);
        }
      }
      Events.post(task, task.eventName());
      Events.post(task, "evZipDirReady");
    }
    // The manager is always told the session has ended, whatever the result.
    manager.onSessionRemoved(this);
  }

  /**
   * Synchronized so that wait() holds this task's monitor; onEvent calls notify() on the same
   * monitor when the network returns, and the 5 s timeout rechecks the flag even without a notify.
   */
  final protected synchronized void blockOnNetworkConditions()
  {
    Log.e("DlManager","blockOnNetworkConditions - enter");
    try
    {
      while(networkAvailable.get()==false)
      {
        wait(5000);
      }
    }
    catch(Throwable th){}
    Log.e("DlManager","blockOnNetworkConditions - exit");
  }
  /**
   * Takes bytes downloaded and expected size, then bytes extracted and extraction total. While the
   * first pair is below its total, it returns the 0–900 download share; otherwise it returns 900
   * plus the extracted share of 100, or of 50 when the flag is set.
   */
  private static int calcDownloadProgress(long totalBytes1, long localBytes1, long totalBytes2, long localBytes2, boolean transtions1)
  {
    int ret = 0;
    if(totalBytes1 < localBytes1)
    {
      ret = (int)((totalBytes1) * 900 / localBytes1);
    }
    else
    {
      ret = (int)((totalBytes2)*(transtions1?50:100) / localBytes2 + 900);
    }
    return ret;
  }
  /**
   * Maps the nested-archive phase onto 950–1000; for example, 250 of 1000 bytes gives
   * 250*50/1000+950 = 962.
   */
  private static int calcExtractProgress(long totalBytes2, long localBytes2)
  {
    int ret = 0;
    ret = (int)((totalBytes2)*(50) / localBytes2 + 950);
    return ret;
  }


  @Override
  public int getProgress()
  {
    return progressPercent;
  }

  /**
   * Null is ignored; a PdfOpenCallback is stored as its own value, which strongly references the
   * weak key, so that observer stays registered for the life of this task, while other observers
   * can be collected.
   */
  @Override
  public void addObserver(SessionObserver l)
  {
    if(l==null)
    {
      return;
    }
    synchronized (completionListeners)
    {
      if(l instanceof PdfPPDService.PdfOpenCallback)
      {
        completionListeners.put(l, l);
      }
      else
      {
        completionListeners.put(l,null);
      }
    }
  }


  /**
   * Listeners are held weakly, so callers must keep their own reference for callbacks to continue.
   */
  @Override
  public synchronized void addListener(SessionListener l)
  {
    synchronized (progressListeners)
    {
      progressListeners.put(l, null);
    }
  }

  @Override
  public synchronized void removeListener(SessionListener l)
  {
    listener = l;
  }

  @Override
  public ZipDownload getZip()
  {
    return task;
  }

  @Override
  public void reset() {}
  /**
   * Cancels the session and returns the zip to state 0, but only before extraction has started.
   */
  @Override
  public void stop()
  {
    if(extracting.get()) return;

    abortRequested=false;
    cancel(true);
    task.setState(0);
    Events.post(task, task.eventName());
    manager.onSessionRemoved(this);
  }

  /**
   * After the task finishes it handles no more events; a change from offline to online wakes the
   * worker blocked in blockOnNetworkConditions.
   */
  @Override
  public boolean onEvent(Object source, String evtPath)
  {
    if(getStatus() == Status.FINISHED)
    {
      return false;
    }
    else if(evtPath.equals("evNetworkMonitorStatusUpdate"))
    {
      boolean old = networkAvailable.get();
      boolean e = NetworkMonitor.getInstance().isOnline();
      networkAvailable.set(e);
      Log.e("DlManager","ZipDownload - new network state proper for download: " + e );
      if(old==false&&e)
      {
        synchronized (this)
        {
          notify();
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns true when the session is running, queued or already processing, and false when it is
   * cancelled or the manager reports no network or storage is unmounted.
   */
  @Override
  public boolean start()
  {
    synchronized (this)
    {
      if (isCancelled())
      {
        Events.post(task, task.eventName());
        return false;
      }
      // state 1: processing
      if (task.getState() == 1)
      {
        Events.post(task, task.eventName());
        return true;
      }
      if (manager.isNetworkAvailable() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      {
        // In parallel mode the manager decides: an enqueue result of 0 on a task not yet started
        // runs it on the shared executor, and any other result leaves the zip in state 2.
        if (parallel)
        {
          int rc = manager.enqueue(task);
          if (rc == 0 && getStatus() == Status.PENDING)
          {
            task.setState(1);
            executeOnExecutor(DownloadManager.executor, new Void[]{null});
          }
          else
          {
            task.setState(2);
          }
        } else // single threaded...
        {
          // An AsyncTask can execute only once, so a session that is no longer pending and not
          // processing is aborted instead of being restarted.
          if (getStatus() == Status.PENDING)
          {
            task.setState(1);
            manager.setCurrent(task);
            execute(new Void[]{null});
          }
          // check download is already processing
          else
          {
            if (task.getState() != 1)
            {
              abort();
            }
          }
        }
        Events.post(task, task.eventName());
        return true;
      }
    }
    return false;
  }
}
