/*
 * Loads bitmaps by URL through two cache levels: an in-memory LRU bounded by bitmap bytes, then
 * files in a directory, and last an HTTP fetch. load builds the cache key and answers at once from
 * memory when it can. Otherwise it hands read to a two-thread pool, puts the result into memory
 * and tells the listener through a Handler on the main looper. init must run first, or getInstance
 * returns null.
 */
package images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.LruCache;

import com.obnomex.p4p.SessionState;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Covers and other images loaded from their URLs: kept in memory and in a cache folder, under the
 * URL and a version key (a newer key loads the image again). A request answers at once from
 * memory; otherwise the image is read from the folder or fetched, and the listener is told on
 * the UI thread.
 */
public final class ImageCache {

    private static ImageCache instance;

    private final File directory;
    /**
     * The 32 MiB budget counts bitmap bytes, not entries, because sizeOf returns getByteCount; one
     * 1000x1000 ARGB_8888 bitmap counts 4,000,000 of it.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(32 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final ExecutorService loader = Executors.newFixedThreadPool(2);
    private final Handler ui = new Handler(Looper.getMainLooper());

    private ImageCache(File directory) {
        this.directory = directory;
    }

    public static synchronized void init(Context context, File directory) {
        instance = new ImageCache(directory == null ? context.getCacheDir() : directory);
    }

    public static synchronized ImageCache getInstance() {
        return instance;
    }

    public ImageRequest load(String url, String version, ImageLoadListener listener) {
        // The key joins the URL's hash with the version, so a new version misses both memory and
        // the file and downloads again; nothing here removes the file stored under the old key.
        final ImageRequest request = new ImageRequest(url, SessionState.md5(url) + "_" + version);
        request.bitmap = memory.get(request.key);
        if (request.bitmap == null && url != null) {
            loader.execute(() -> {
                Bitmap bitmap = read(request);
                if (bitmap != null) {
                    memory.put(request.key, bitmap);
                    request.bitmap = bitmap;
                    // Only a successful read reaches the listener; after a failure the listener is
                    // never called and the returned request keeps a null bitmap.
                    ui.post(() -> listener.onImageLoaded(request));
                }
            });
        }
        return request;
    }

    private Bitmap read(ImageRequest request) {
        File file = new File(directory, request.key);
        try {
            // An existing file is used without asking the server again; only a missing file is
            // fetched, and any answer other than 200 yields null without writing anything.
            if (!file.isFile()) {
                Request get = new Request.Builder().url(request.url).build();
                try (Response response = HttpHelper.createClient().newCall(get).execute()) {
                    if (response.code() != 200) {
                        return null;
                    }
                    directory.mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(response.body().bytes());
                    }
                }
            }
            byte[] data = Files.readAllBytes(file.toPath());
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // A file that does not decode is deleted, so the next request downloads it again
            // instead of failing on the same bytes.
            if (bitmap == null) {
                file.delete();
            }
            return bitmap;
        } catch (Exception e) {
            file.delete();
            return null;
        }
    }
}
