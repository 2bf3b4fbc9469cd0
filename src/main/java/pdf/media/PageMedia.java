/*
 * Turns the parsed media.json of one edition into typed interactive areas for each page.
 * getMediaForPage looks up the 1-based page key and hands the array to parseMedia, which picks a
 * Media subclass by media_type. The resulting list is cached by 0-based page. Every subclass is an
 * inner class, so file paths resolve against the owning PageMedia's directory, which
 * MediaRepository.load sets together with mediaJson. Callers project each item's reference
 * coordinates onto the rendered page with scaleBounds, and type-specific members open videos or
 * URLs, list gallery files or expose article data.
 */
package pdf.media;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.obnomex.p4p.AppConfig;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class PageMedia {
	/**
	 * Sorts ascending by area, width times height; e.g. 10x20 (200) against 30x5 (150) gives 50,
	 * which places the 30x5 item first.
	 */
	public static Comparator<Media> AREA_ORDER = new Comparator<PageMedia.Media>() {
		@Override
		public int compare(PageMedia.Media lhs, PageMedia.Media rhs) {
			final int a = lhs.width * lhs.height;
			final int b = rhs.width * rhs.height;
			return a - b;
		}
	};

	/**
	 * Holds the fields common to one media entry; coordinates stay in the reference space until
	 * scaleBounds maps them to page units, and index is the entry's position in its page array.
	 */
	public class Media {
		protected JSONObject mediaJson;
		protected int width, height, left, top, page, index = 0;
		protected String[] sources;// only used for media types with multiple
									// files and currently used for: gallery
		protected String source, mediaType;
		protected RectF bounds = new RectF();
		protected RectF clipBounds = new RectF();
		protected JSONObject properties;
		protected int pageIndex;

		/**
		 * media_type, width, height, x, y and page are required, so a missing one throws
		 * JSONException and no entry is created.
		 */
		public Media(final JSONObject mediaJson, final int index, final int pageIndex) throws JSONException {
			this.mediaJson = mediaJson;
			this.mediaType = mediaJson.getString("media_type");
			this.width = mediaJson.getInt("width");
			this.height = mediaJson.getInt("height");
			this.left = mediaJson.getInt("x");
			this.top = mediaJson.getInt("y");
			this.page = mediaJson.getInt("page");
			this.index = index;
			this.pageIndex = pageIndex;

			if (this.mediaJson.has("media_source")) {
				// When media_source is an array, its strings fill sources; when it is a plain
				// string, getJSONArray throws and sources stays null.
				try {
					final JSONArray srcs = this.mediaJson.getJSONArray("media_source");
					this.sources = new String[srcs.length()];
					for (int i = 0; i < srcs.length(); i++) {
						this.sources[i] = srcs.getString(i);
					}
				} catch (Throwable ignore) {
				}
				// source keeps the raw value as text in both cases; for an array this is the
				// array's JSON text, which ArticleHtmlMedia parses back.
				this.source = this.mediaJson.getString("media_source");
			}

			if (mediaJson.has("properties")) {
				this.properties = mediaJson.getJSONObject("properties");
			}
		}

		public final int getIndex() {
			return this.index;
		}

		public final JSONObject getJson() {
			return this.mediaJson;
		}

		public final RectF getBounds() {
			return this.bounds;
		}

		public String getSource() {
			return this.source;
		}

		public final RectF scaleBounds(final float pageWidth, final float pageHeight) {
			// The divisor is the smaller of the two ratios to a 768 by 1024 reference page, so
			// scale is the larger of pageWidth/768 and pageHeight/1024; for a 1536 by 2048 page it
			// is 2, which maps x 100 to 200.
			final float scale = 1 / Math.min(1024f / pageHeight, 768f / pageWidth);
			this.bounds.set(this.left * scale, this.top * scale, this.left * scale + this.width * scale, this.top
					* scale + this.height * scale);

			// Returns the same RectF on every call, so a caller holding it sees it change on the
			// next scaleBounds.
			return this.bounds;
		}

		public final void setClipBounds(final Rect aClip, final RectF aBounds) {
			// Copies aBounds and shifts it by the clip origin, which makes it relative to the
			// clip; a left of 300 with a clip left of 100 becomes 200.
			this.clipBounds.set(aBounds);
			this.clipBounds.offset(-aClip.left, -aClip.top);
		}

		public final int getPage() {
			return this.page;
		}

		public final int getPageIndex() {
			return this.pageIndex;
		}

		public final String getMediaType() {
			return this.mediaType;
		}
	}

	public final class Html5Media extends Media {
		protected File indexFile;

		protected Html5Media(final JSONObject mediaJson, final int index, final int pageIndex) throws JSONException {
			super(mediaJson, index, pageIndex);

			// The content folder is the source name with dots turned into underscores, e.g.
			// teaser.zip becomes teaser_zip/index.html under the edition directory.
			final File file = new File(PageMedia.this.getDirectory(), this.source.replace('.', '_'));
			this.indexFile = new File(file, "index.html");
		}

		public final File getIndexFile() {
			return this.indexFile;
		}
	}

	public final class VideoMedia extends Media {
		protected File videoFile;

		protected VideoMedia(final JSONObject mediaJson, final int index, final int pageIndex) throws JSONException {
			super(mediaJson, index, pageIndex);
			this.videoFile = new File(PageMedia.this.getDirectory(), this.source);
		}

		public final boolean playVideo(final PdfReaderActivity context, final CharSequence title) {
			try {
				Uri uri = null;
				// YouTube entries use source directly as the URI; local videos get a file URI only
				// when the file exists.
				if (this.mediaType.equalsIgnoreCase("youtube_video")) {
					/* youtube */

					uri = Uri.parse(this.source);

				} else if (this.videoFile.exists()) {
					/* local video */

					final String url = "file://" + this.videoFile.getAbsolutePath();
					uri = Uri.parse(url);
				}

				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "video/*");
				// Returns true once the chooser starts; any throwable, such as no matching
				// activity, yields false.
				context.startActivity(Intent.createChooser(intent, title));

				return true;
			} catch (final Throwable tr) {
			}
			return false;
		}
	}

	public final class ArticleHtmlMedia extends Media {
		protected File defaultFile, largeFile, smallFile;
		protected String defaultUrl, largeUrl, smallUrl;

		protected ArticleHtmlMedia(final JSONObject mediaJson, final int index, final int pageIndex) throws JSONException {
			super(mediaJson, index, pageIndex);

			// parseMedia builds this class only for article_html, and this check also rejects
			// other types when the class is constructed directly.
			if (!mediaType.equalsIgnoreCase("article_html")) {
				throw new JSONException("Bad media type!");
			}

			// source must be a JSON array of file names. A name containing big becomes the large
			// file; otherwise a name containing small becomes the small file; any other name
			// becomes the default. A later name of the same kind replaces an earlier one.
			final JSONArray fileAlternatives = new JSONArray(this.source);
			for (int i = 0; i < fileAlternatives.length(); ++i) {
				final String srcFile = fileAlternatives.getString(i);
				if (srcFile.contains("big")) {
					this.largeFile = new File(PageMedia.this.getDirectory(), srcFile);
					this.largeUrl = "file://" + this.largeFile.getAbsolutePath();
				} else if (srcFile.contains("small")) {
					this.smallFile = new File(PageMedia.this.getDirectory(), srcFile);
					this.smallUrl = "file://" + this.smallFile.getAbsolutePath();
				} else {
					this.defaultFile = new File(PageMedia.this.getDirectory(), srcFile);
					this.defaultUrl = "file://" + this.defaultFile.getAbsolutePath();
				}
			}
		}

		@Override
		public final String getSource() {
			return this.defaultUrl;
		}

		public final String getLargeUrl() {
			return this.largeUrl;
		}

		public final String getDefaultUrl() {
			return this.defaultUrl;
		}

		public final String getSmallUrl() {
			return this.smallUrl;
		}
	}

	public final class UrlMedia extends Media {
		protected UrlMedia(final JSONObject mediaJson, final int index, final int pageIndex) throws JSONException {
			super(mediaJson, index, pageIndex);
		}

		public final boolean openUrl(final PdfReaderActivity context) {
			final Date now = new Date();

			if (this.mediaJson != null) {
				final String validFrom = this.mediaJson.optString("urlValidFrom", null);
				final String validTo = this.mediaJson.optString("urlValidTo", null);

				Date validFromD = null;
				Date validToD = null;

				// An empty or unparsable bound is ignored, so the link stays open on that side;
				// outside a parsed window the method returns false without starting anything.
				if (validFrom != null && validFrom.length() > 0) {
					try {
						validFromD = AppConfig.instance.dateTimeFormat.parse(validFrom);
					} catch (final Throwable ignore) {
					}
				}

				if (validTo != null && validTo.length() > 0) {
					try {
						validToD = AppConfig.instance.dateTimeFormat.parse(validTo);
					} catch (final Throwable ignore) {
					}
				}

				if (validFromD != null && now.before(validFromD)) {
					return false;
				}

				if (validToD != null && now.after(validToD)) {
					return false;
				}
			}

			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(this.source));
				context.startActivity(intent);
				return true;
			} catch (final Throwable tr) {
			}

			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://" + this.source));
				context.startActivity(intent);
				return true;
			} catch (final Throwable tr) {
			}
			return false;
		}
	}

	public final class PhotoMedia extends Media {
		protected File photoFile;

		protected PhotoMedia(final JSONObject mediaJson, final int index, final int pageIndex) throws JSONException {
			super(mediaJson, index, pageIndex);
			// The photo lies directly in the edition directory under the source name.
			this.photoFile = new File(PageMedia.this.getDirectory(), this.source);
		}

		public final File getPhotoFile() {
			return this.photoFile;
		}
	}

	public class GalleryMedia extends Media {
		protected File[] files;
		protected String[] descriptions;
		protected String[] titles;

		public GalleryMedia(final JSONObject mediaJson, final int index, final int pageIndex) throws JSONException {
			super(mediaJson, index, pageIndex);
			// An array media_source gives one file per entry and a plain string gives a single
			// file; with neither, all three arrays stay null.
			if (this.sources != null) {
				this.files = new File[this.sources.length];
				this.titles = new String[this.sources.length];
				this.descriptions = new String[this.sources.length];
				for (int i = 0; i < this.sources.length; i++) {
					this.files[i] = new File(getDirectory(), this.sources[i]);
					if (this.properties != null) {
						// Titles and descriptions come from the properties object keyed by the
						// file's source name; without such an object the entries stay null, and
						// the arrays stay parallel to files.
						final JSONObject props = this.properties.optJSONObject(this.sources[i]);
						if (props != null) {
							this.titles[i] = props.optString("title", null);
							this.descriptions[i] = props.optString("description", null);
						}
					}
				}
			} else if (this.source != null) {
				this.files = new File[1];
				this.titles = new String[1];
				this.descriptions = new String[1];
				this.files[0] = new File(getDirectory(), this.source);
				if (this.properties != null) {
					final JSONObject props = this.properties.optJSONObject(this.source);
					if (props != null) {
						this.titles[0] = props.optString("title", null);
						this.descriptions[0] = props.optString("description", null);
					}
				}
			}
		}

		public final String[] getDescriptions() {
			return this.descriptions;
		}

		public final File[] getFiles() {
			return this.files;
		}

		public final String[] getTitles() {
			return this.titles;
		}
	}

	/**
	 * Parsed exactly like GalleryMedia; it is a separate type for gallery_embedded entries.
	 */
	public final class GalleryEmbeddedMedia extends GalleryMedia {

		public GalleryEmbeddedMedia(final JSONObject mediaJson, final int index, final int pageIndex) throws JSONException {
			super(mediaJson, index, pageIndex);

		}

	}

	/**
	 * Carries only the common area fields.
	 */
	public final class BlackBoxMedia extends Media {
		protected BlackBoxMedia(final JSONObject mediaJson, final int index, final int pageIndex) throws JSONException {
			super(mediaJson, index, pageIndex);
		}
	}

	public final class PdfPageMedia extends Media {
		private int goToPage = 0;

		protected PdfPageMedia(final JSONObject mediaJson, final int index, final int pageIndex) throws JSONException {
			super(mediaJson, index, pageIndex);
			// goToPage is 1-based in the JSON and stored 0-based: 5 becomes 4, while an absent
			// key, 0 and 1 all yield 0.
			if (mediaJson.has("goToPage")) {
				this.goToPage = mediaJson.getInt("goToPage");
			}
			if (this.goToPage > 0) {
				this.goToPage--;// shift to zero base;
			}

		}

		public final int getGoToPage() {
			return this.goToPage;
		}

	}

	public final class ArticleMedia extends Media implements ArticleRefs.ArticleRef {
		private int articleId;
		private String articleIdText;

		private String headline;
		private JSONObject content;
		private int documentId;
		private String shortTitle;
		private String resort;
		private String book;
		private String rubric;

		/**
		 * Wraps standalone article JSON with index and page 0, then replaces whatever articleId
		 * the other constructor derived with the given one.
		 */
		protected ArticleMedia(final JSONObject aContentJson, final int articleId) throws JSONException {
			this(aContentJson, 0, 0);
			this.articleId = articleId;
		}

		protected ArticleMedia(final JSONObject mediaJson, final int index, final int pageIndex) throws JSONException {
			super(mediaJson, index, pageIndex);
			if (!this.mediaType.equalsIgnoreCase("article_json")) {
				throw new JSONException("Bad media type!");
			}
			// optInt gives -1 for a missing or non-numeric articleId, while articleIdText keeps
			// the raw text, empty when the key is absent; e.g. A-17 gives id -1 but key A-17.
			this.articleId = mediaJson.optInt("articleId", -1);
			this.articleIdText = mediaJson.optString("articleId");
			this.documentId = mediaJson.optInt("documentId", -1);
			this.headline = mediaJson.optString("hauptzeile", null);
			mediaJson.optString("unterzeile", null);
			mediaJson.optString("teaser", null);
			this.shortTitle = mediaJson.optString("kurztitel", null);
			mediaJson.optString("autorzeile", null);
			mediaJson.optString("dachzeile", null);
			mediaJson.optString("vorspann", null);
			this.rubric = mediaJson.optString("rubrik", null);
			this.book = mediaJson.optString("buch", null);
			mediaJson.optString("text", null);
			this.content = mediaJson.optJSONObject("content");
			this.resort = mediaJson.optString("resort", "");
			mediaJson.optInt("rmId", -1);
			// Without a numeric id, one is built from the entry index in the high bits and the
			// page in the low 16 bits: index 3 on page 12 gives 3*65536+12 = 196620.
			if (this.articleId == -1) {
				this.articleId = (this.index << 16) | ((int) pageIndex & 0xffff);
			}

		}

		public final int getArticleId() {
			return this.articleId;
		}

		public final String getArticleKey() {
			// Prefers the textual id; when it is empty, the numeric or synthesized id becomes the
			// key.
			if (this.articleIdText == null || this.articleIdText.isEmpty()) {
				return Integer.toString(this.articleId);
			}
			return this.articleIdText;
		}

		public final JSONObject getContent() {
			return this.content;
		}

		public final int getDocumentId() {
			return this.documentId;
		}

		@Override
		public final String lookup(String aRefName) {
			if (this.content != null) {
				// The name is trimmed before the lookup in content; a missing key or missing
				// content gives null.
				String name = aRefName != null ? aRefName.trim() : aRefName;
				String result = this.content.optString(name, null);
				return result;
			}
			return null;
		}

		public final String getShortTitle() {
			return this.shortTitle;
		}

		public final String getBook() {
			return this.book;
		}

		public final String getResort() {
			return resort;
		}

		public final String getRubric() {
			return this.rubric;
		}

		public final String getHeadline() {
			return headline;
		}

		@Override
		public final ArticleMedia asArticle() {
			return this;
		}
	}

	public final class BrightcoveMedia extends Media {
		private String videoId;

		protected BrightcoveMedia(final JSONObject aMediaJson, final int index, final int pageIndex) throws JSONException {
			super(aMediaJson, index, pageIndex);
			// The Brightcove video id is taken unchanged from media_source.
			this.videoId = this.source;
		}

		public final String getVideoId() {
			return this.videoId;
		}
	}

	/**
	 * Both are assigned by MediaRepository.load; directory stays null for instances made by
	 * parseArticle.
	 */
	protected File directory;
	protected JSONObject mediaJson;

	/**
	 * Keyed by 0-based page; only non-empty parsed lists are stored.
	 */
	protected HashMap<Integer, List<Media>> pageCache = new HashMap<Integer, List<Media>>();

	/**
	 * Builds the article on a bare PageMedia. The JSON needs media_type article_json plus width,
	 * height, x, y and page; otherwise the stack trace is printed and null is returned.
	 */
	static public ArticleMedia parseArticle(JSONObject aContentJson, int articleIdx) {
		try {
			final PageMedia wrapper = new PageMedia();
			final ArticleMedia result = wrapper.new ArticleMedia(aContentJson, articleIdx);
			return result;
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	PageMedia() {
	}

	public final File getDirectory() {
		return this.directory;
	}

	public final List<Media> getMediaForPage(final int currentPage) {
		// A cache hit returns the same list instance that earlier callers received.
		final List<Media> cached = this.pageCache.get(currentPage);
		if (cached != null) {
			return cached;
		}

		try {

			// Pages are 0-based here but keyed 1-based in media.json, so page 0 reads key 1; a
			// missing key throws and yields null.
			final JSONArray pageMedias = this.mediaJson.getJSONArray(Integer.toString(currentPage + 1));
			// An empty array returns null without caching, as does a failed parse, so such pages
			// are read again on every call.
			if (pageMedias.length() == 0)
				return null;

			final List<Media> result = parseMedia(pageMedias, currentPage);
			if (result != null) {
				this.pageCache.put(currentPage, result);
			}
			return result;

		} catch (final JSONException jsone) {
		}
		return null;
	}

	public final JSONArray getMediaArrayForPage(final int currentPage) {
		try {
			// Returns the raw array without caching, and an empty array instead of null when the
			// page has no key.
			return this.mediaJson.getJSONArray(Integer.toString(currentPage + 1));
		} catch (final JSONException jsone) {
			return new JSONArray();
		}
	}

	public final ArrayList<PageMedia.Media> parseMedia(final JSONArray pageMedias, final int currentPage) {
		ArrayList<PageMedia.Media> result = null;
		try {
			final ArrayList<Media> newMedias = new ArrayList<Media>(5);
			// i is the entry's position in the whole array, so indices skip over entries of
			// unknown types.
			for (int i = 0; i < pageMedias.length(); i++) {
				final JSONObject media = pageMedias.getJSONObject(i);
				final String mediaType = media.getString("media_type");
				Media item = null;
				// Types are matched case-sensitively; the auto-play video types get the same
				// VideoMedia as the plain ones.
				if (mediaType.equals("article_html")) {
					item = new ArticleHtmlMedia(media, i, currentPage);
				} else if (mediaType.equals("video_embedded") || mediaType.equals("video")
						|| mediaType.equals("youtube_video")) {
					item = new VideoMedia(media, i, currentPage);
				} else if (mediaType.equals("video_embedded_auto") || mediaType.equals("video_auto")) {
					item = new VideoMedia(media, i, currentPage);

				} else if (mediaType.equals("html5")) {
					item = new Html5Media(media, i, currentPage);
				} else if (mediaType.equals("url") || mediaType.equals("marketing_url")) {
					item = new UrlMedia(media, i, currentPage);
				} else if (mediaType.equals("pdf_page")) {
					item = new PdfPageMedia(media, i, currentPage);
				} else if (mediaType.equals("article_json")) {
					item = new ArticleMedia(media, i, currentPage);
				} else if (mediaType.equals("black_box")) {
					item = new BlackBoxMedia(media, i, currentPage);
				} else if (mediaType.equals("photo")) {
					item = new PhotoMedia(media, i, currentPage);
				} else if (mediaType.equals("gallery")) {
					item = new GalleryMedia(media, i, currentPage);
				} else if (mediaType.equals("gallery_embedded")) {
					item = new GalleryEmbeddedMedia(media, i, currentPage);
				} else if (mediaType.equals("brightcove")) {
					item = new BrightcoveMedia(media, i, currentPage);
				} else {
					// An unknown type is skipped rather than failing the page.
					continue;
				}
				newMedias.add(item);
			}

			// Any throwable from one entry, such as a missing required key, discards the whole
			// page and returns null.
			result = newMedias;
		} catch (final Throwable tr) {
		}
		return result;
	}
}
