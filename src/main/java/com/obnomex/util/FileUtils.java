/*
 * Provides static file helpers: recursive directory deletion, HTTP download into a file with
 * progress events, and zip extraction. downloadAndExtract chains them: downloadFile writes the
 * archive to _tmpFile inside the target directory, the directory's other entries are deleted, and
 * unzip expands the archive there and then deletes it. The deleting, downloading and unzipping
 * methods catch their own exceptions and report trouble only through a false result or by doing
 * nothing.
 */
package com.obnomex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.obnomex.events.Events;
import com.obnomex.p4p.AppConfig;

import okhttp3.Request;
import okhttp3.Response;

public final class FileUtils {
    /**
     * Accepts names ending in .json in any letter case, such as data.JSON.
     */
    public static final FilenameFilter jsonFilter = new FilenameFilter() {
        @Override
        public final boolean accept(File dir, String filename) {
            return filename.toLowerCase().endsWith(".json");
        }
    };

    /**
     * Deletes a directory depth first, so each directory is empty before its own delete. A missing
     * path or a plain file is left alone, and every failure is ignored.
     */
    public static void deleteTree(File file) {
        try {
            if (!file.exists() || !file.isDirectory())
                return;
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (f.isDirectory()) { deleteTree(f); } else { f.delete(); }
                }
            }
            file.delete();
        } catch (Throwable e) { }
    }

    /**
     * Walks the tree the same way as deleteTree, but returns whether the top directory itself was
     * removed. Any nested entry left behind makes that last delete fail, so it shows up as false.
     */
    public static boolean deleteTreeChecked(File file) {
        try {
            if (!file.exists() || !file.isDirectory())
                return false;
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (f.isDirectory()) { deleteTreeChecked(f); } else { f.delete(); }
                }
            }
            return file.delete();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Streams the GET response for url into file, creating parent directories first. Returns true
     * only after the whole body is written. On any failure, including a status of 400 or more, the
     * partial file is deleted and false is returned.
     */
    public static boolean downloadFile(String url, File file) {
        byte buf[];
        InputStream in = null;
        FileOutputStream out = null;
        try {
            if (file.isDirectory())
                return false;
            boolean exists = file.exists();
            if (!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs())
                    return false;
            }
            if (!file.getParentFile().isDirectory())
                return false;
            buf = new byte[100000];
            int status = 0;
            final okhttp3.OkHttpClient client = HttpHelper.getCachedClient(AppConfig.instance.serviceUrl,
                    AppConfig.instance.dataUrl);
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.header("User-Agent", AppConfig.instance.getUserAgent());
            final Request request = builder.build();
            final Response response = client.newCall(request).execute();
            status = response.code();
            if (status >= 400)
                throw new Exception("Bad HTTP response-"+status+" "+response.message());
            in = response.body().byteStream();

            out = new FileOutputStream(file);
            int r = in.read(buf);
            // OkHttp reports -1 when the length is unknown, so listeners of the update event must
            // allow for an unknown total.
            long totalLength = response.body().contentLength();
            long totalRead = 0;
            while (r > 0) {
                out.write(buf, 0, r);
                totalRead += r;
                // Posts url, total length and bytes so far after each chunk, e.g. [url, 250000,
                // 100000] after a first chunk of 100000 bytes.
                Events.post(new Object[] { url, totalLength, totalRead }, "ev_downloadFileSync_update");
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                }
                r = readFully(in, buf);
            }
            try {
                in.close();
            } catch (Throwable e) {
            }
            try {
                out.close();
            } catch (Throwable e) {
            }
            return true;
        } catch (Throwable e) {
            try {
                file.delete();
            } catch (Throwable e2) {
            }
            try {
                in.close();
            } catch (Throwable e3) {
            }
            try {
                out.close();
            } catch (Throwable e3) {
            }
            return false;
        }
    }

    // reads until the buffer is full or the stream has no more data
    public static int readFully(InputStream in, byte[] buffer) throws IOException {
        int toRead = buffer.length;
        // Returns 0 or -1 from the first read unchanged; otherwise it fills the rest of the buffer
        // until it is full or a read yields 0 or -1. With 10 bytes and reads of 4 then 6, offset
        // reaches 10, the zero-length read returns 0, and 10 is returned.
        int r = in.read(buffer);
        if (r <= 0)
            return r;
        int offset = 0;
        while (r > 0 && toRead > 0) {
            offset += r;
            toRead -= r;
            r = in.read(buffer, offset, toRead);
        }
        return offset;
    }

    public static boolean downloadAndExtract(String url, File dstDir) {
        try {
            if (!dstDir.isDirectory()) {
                if (!dstDir.mkdirs())
                    return false;
            }
            final String tmpFilename = "_tmpFile";
            File tmpFile = new File(dstDir, tmpFilename);
            if (!downloadFile(url, tmpFile))
                return false;
            // The old contents are cleared only after a successful download, so a failed download
            // leaves them in place. _tmpFile is kept for unzip, which deletes it on success.
            try {
                if (dstDir.exists() && dstDir.isDirectory()) {
                    File[] files = dstDir.listFiles();
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            File f = files[i];
                            if (f.isDirectory()) {
                                deleteTreeChecked(f);
                            } else if (!tmpFilename.equals(f.getName())) {
                                f.delete();
                            }
                        }
                    }
                }
            } catch (Throwable e) { }
            return unzip(tmpFile, dstDir);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Extracts the zip file into dstDir and deletes the zip file on success. */
    public static boolean unzip(File zipFile, final File dstDir) {
        if (!dstDir.isDirectory())
            dstDir.mkdirs();

        ZipInputStream zin = null;
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile),8192));
            while ((entry=zin.getNextEntry())!=null) {
                File f = new File(dstDir, entry.getName());
                // check for ".." entries
                String dstPath = dstDir.getCanonicalPath();
                String entryPath = f.getCanonicalPath();
                // Accepts an entry only if its canonical path is dstDir or lies beneath it. With
                // dstDir /d, an entry ../x resolves to /x and aborts extraction with false,
                // keeping the zip; files already written stay. The added separator stops /dx from
                // passing as inside /d.
                if (!entryPath.equals(dstPath) && !entryPath.startsWith(dstPath + File.separator))
                    throw new SecurityException("zt");
                if (entry.isDirectory()) {
                    if (!f.isDirectory())
                        f.mkdirs();
                } else {
                    if (!f.getParentFile().isDirectory())
                        f.getParentFile().mkdirs();
                    // Existing files are overwritten, and the finally block flushes and closes the
                    // output even when copying fails.
                    FileOutputStream fout = new FileOutputStream(f, false);
                    BufferedOutputStream bufout = new BufferedOutputStream(fout,8192);
                    try {
                        for (int r = zin.read(buffer,0,buffer.length); r != -1; r = zin.read(buffer,0,buffer.length))
                            bufout.write(buffer,0,r);
                        zin.closeEntry();
                    } finally {
                        bufout.flush();
                        bufout.close();
                    }
                }
            }
            // Nulling zin keeps the finally block from closing it twice; the zip is deleted only
            // on this success path.
            try { zin.close(); } catch (Throwable e) { }
            zin = null;
            zipFile.delete(); // done with zipFile, delete
            return true;
        } catch (Throwable e) { }
        finally {
            if (zin != null) {
                try { zin.close(); } catch (Throwable e) { }
            }
        }
        return false;
    }
}
