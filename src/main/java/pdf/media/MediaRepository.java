/*
 * Loads the media description of each edition and serves shared media assets from one process-wide
 * instance. The static load reads an edition's media.json into a PageMedia. init must run before
 * getInstance returns anything but null, and it points the instance at an icons folder next to the
 * given media directory. getIcon reads icons.json from that folder on first use and keeps the
 * icons in two maps split by resolution. The placeholder bitmap is likewise decoded once and
 * reused.
 */
package pdf.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.App;
import com.obnomex.util.FontUtils;

import de.torremex.diezeit.epaper.android.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaRepository {
    /**
     * Null until init runs; each init call replaces it, which drops any cached icons and
     * placeholder.
     */
    private static MediaRepository instance;

    private Bitmap placeholderBitmap;
    private File directory;
    private HashMap<String, PdfIcon> standardIcons = null;
    private HashMap<String, PdfIcon> retinaIcons = null;

    /**
     * Returns null when anything throws, including unparsable JSON; a null result from readFile is
     * treated as an empty object, so the edition still gets a PageMedia that lists no media.
     */
    public static PageMedia load(final File editionDir) {
        PageMedia result = null;
        try {
            final File mediaJson = new File(editionDir, "media.json");
            String mediaJsonString = FontUtils.readFile(mediaJson);
            if (mediaJsonString == null) {
                mediaJsonString = "{}";
            }

            final PageMedia pageMedia = new PageMedia();
            try {
                pageMedia.mediaJson = new JSONObject(mediaJsonString);
                pageMedia.directory = editionDir;
                result = pageMedia;
            } catch (final JSONException ignore) {
            }
        } catch (final Throwable ignore) {
        }
        return result;
    }

    public final PdfIcon getIcon(final String mediaType) {
        try {
            // Both maps are created before icons.json is read, so if reading or parsing throws,
            // later calls skip loading and return null from the empty map.
            if (this.standardIcons == null || this.retinaIcons == null) {
                this.standardIcons = new HashMap<>();
                this.retinaIcons = new HashMap<>();

                final String iconJsonSring = FontUtils.readFile(new File(this.directory, "icons.json"));
                final JSONArray iconsJson = new JSONArray(iconJsonSring);
                for (int i = 0; i < iconsJson.length(); i++) {
                    final PdfIcon icon = new PdfIcon(iconsJson.getJSONObject(i), this.directory);
                    if (icon.getResolutionScale()==2) this.retinaIcons.put(icon.getMediaType(), icon);
                    else this.standardIcons.put(icon.getMediaType(), icon);
                }
            }

            // Only the map of Retina-resolution icons is consulted, so a media type listed only at
            // standard resolution yields null.
            return this.retinaIcons.get(mediaType);
        } catch (final Throwable tr) {
            return null;
        }
    }

    public static MediaRepository getInstance() {
        return instance;
    }

    public static void init(final File mediaDirectory) {
        instance = new MediaRepository();
        // For a media directory /x/media this yields /x/icons.
        instance.directory = new File(mediaDirectory.getParentFile(), "icons");
    }

    public final Bitmap getPlaceholderBitmap() {
        if (this.placeholderBitmap == null) {
            this.placeholderBitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.pdf_media_img_default);
        }
        return this.placeholderBitmap;
    }

    public final File getDirectory() {
        return this.directory;
    }
}
