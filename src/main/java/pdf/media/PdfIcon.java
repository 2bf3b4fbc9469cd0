/*
 * Describes one overlay icon from icons.json and draws it onto a canvas at a corner or the centre
 * of a media area. The constructor turns the JSON's resolution, position and icon name into a
 * scale factor, a numeric position and a file. draw decodes that file on first use, keeps the
 * bitmap, and sizes it by the caller's scale divided by the resolution factor.
 */
package pdf.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;

import enums.ProductTypes;

import org.json.JSONException;
import org.json.JSONObject;

final public class PdfIcon {
	private int resolutionScale;
	private String mediaType;
	private int position;
	private File iconFile;
	private Bitmap bitmap;

	public PdfIcon(final JSONObject iconJson, final File directory) throws JSONException {
		this.mediaType = iconJson.getString("media_type");

		// resolution defaults to Standard; only Retina, in any letter case, gives factor 2.
		final String res = iconJson.has("resolution") ? iconJson.getString("resolution") : "Standard";
		this.resolutionScale = "Retina".equalsIgnoreCase(res) ? 2 : 1;

		final String pos = iconJson.has("position") ? iconJson.getString("position") : "center";
		// center is the default; an unrecognised position string leaves position at 0.
		if (pos.equals("center")) {
			this.position = 1;
		} else if (pos.equals("top-left")) {
			this.position = 2;
		} else if (pos.equals("top-right")) {
			this.position = 3;
		} else if (pos.equals("bottom-left")) {
			this.position = 4;
		} else if (pos.equals("bottom-right")) {
			this.position = 5;
		}

		final String icon = iconJson.has("icon") ? iconJson.getString("icon") : null;

		// Without an icon key there is no file, and draw always returns false.
		this.iconFile = icon != null ? new File(directory, icon) : null;

	}

	public final String getMediaType() {
		return this.mediaType;
	}

	public final int getResolutionScale() {
		return this.resolutionScale;
	}

	public final boolean draw(final Canvas canvas, final RectF bounds, final float scale) {
		// A failed decode leaves bitmap null, so the file is decoded again on the next call.
		if (this.bitmap == null && this.iconFile != null) {
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			// Declares the decoding density; retina icons are drawn at half their pixel size
			// and so at the same size.
			opts.inDensity = this.resolutionScale == 1 ? 132 : 264;
			this.bitmap = BitmapFactory.decodeFile(this.iconFile.getAbsolutePath(), opts);
		}

		if (this.bitmap != null) {
			final Rect mSvgRect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
			// A 100 px wide retina bitmap at scale 1.5 is drawn 100*1.5/2 = 75 px wide.
			final int width = (int) (mSvgRect.width() * scale / this.resolutionScale);
			final int height = (int) (mSvgRect.height() * scale / this.resolutionScale);
			int x = (int) bounds.left;
			int y = (int) bounds.top;

			// position values 1..5 map to ordinals 0..4
			switch (ProductTypes.ordinal(this.position)) {
			case 0:
				// Centres the icon inside bounds.
				x += (int) (bounds.width()) / 2 - width / 2;
				y += (int) (bounds.height()) / 2 - height / 2;
				break;
			case 1:
				// x,y at top-left corner
				break;
			case 2:
				// Aligns the right edges and keeps the top.
				x += (int) (bounds.width()) - width;
				break;
			case 3:
				// Aligns the bottom edges and keeps the left.
				y += (int) (bounds.height()) - height;
				break;
			case 4:
				x += (int) (bounds.width()) - width;
				y += +(int) (bounds.height()) - height;
				break;
			}
			canvas.drawBitmap(this.bitmap, mSvgRect, new Rect(x, y, x + width, y + height), null);

			// true means the icon was drawn; false means there was no bitmap to draw.
			return true;
		}

		return false;
	}
}
