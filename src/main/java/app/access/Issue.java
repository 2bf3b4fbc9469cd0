/*
 * Models one published issue and converts it between three forms: a server JSON object parsed by
 * fromJson, a full binary record written by write, and a shorter binary summary written by
 * writeSummary and read back by readFrom. Missing or unparsable JSON dates fall back to the epoch,
 * so later comparisons treat them as the oldest possible value. Year and month are always derived
 * from the release date when an issue is built, never taken from input. The remaining methods turn
 * ids and zip names into cover, local file and remote download paths, looking up the publication
 * and the catalog through the App singleton when needed.
 */
package app.access;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.FontUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements DataCache.Storable {

    /**
     * Orders the newest release first by comparing the second argument's release date with the
     * first; both release dates must be non-null.
     */
    public static Comparator<Issue> BY_RELEASE_DESC = new Comparator<Issue>() {
        @Override
        public int compare(Issue o, Issue o1) {
            return o1.releaseDate.compareTo(o.releaseDate);
        }
    };

    public static Comparator<Issue> BY_ID = new Comparator<Issue>() {
        @Override
        public int compare(Issue o, Issue o1) {
            return o.issueId - o1.issueId;
        }
    };

    static {
        FontUtils.init();
        FontUtils.init();
    }

    /**
     * Shared parser for the server's timestamp fields such as pdf_update; in fromJson a failed
     * parse yields the epoch instead.
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses release_date_full, e.g. "05/03/21" is day 5, month 3, and formats the epoch fallback
     * text when no release date can be found.
     */
    protected static SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yy");
    /**
     * Shared calendar used only to split a release date into year and month.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * Formats a release date into the product id expected for a dated issue; findMainProduct
     * compares product ids against it.
     */
    public final static SimpleDateFormat pdfDateFormat = new SimpleDateFormat(AppConfig.datePattern);
    /**
     * Regex built from the configured date pattern by turning every y, M and d into a digit class,
     * so a pattern such as ddMMyy becomes six [0-9] classes; findMainProduct uses it to skip
     * product ids that look like any dated issue.
     */
    public final static String datePattern = AppConfig.datePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");

    protected int issueId;
    protected int groupId;
    /**
     * Id of the issue this one derives from, or -1 from fromJson when the JSON has none;
     * getParentOrId relies on negative meaning no parent.
     */
    protected int parentId;
    protected int pdfSize;
    /**
     * Text the release date was parsed from; it stays null for issues built by readFrom, which
     * MergedIssue checks.
     */
    protected String releaseDateText;
    /**
     * These three timestamps decide which copy MergedIssue treats as newer and are summed in
     * getVersionStamp.
     */
    protected Date pdfUpdate;
    protected Date mediaJsonUpdate;
    protected Date mediaUpdate;
    protected Date releaseDate;
    /**
     * Derived from releaseDate; month is zero-based as Calendar.MONTH returns it, so March gives
     * 2.
     */
    protected int year;
    protected int month;
    protected int pages;
    /**
     * 1 means page-by-page and any other value means not; see isPageByPage.
     */
    protected int pageByPage;
    protected boolean hasMedia;
    protected String title;
    protected Date endDate;
    protected String zipName;
    /**
     * -1 means no size is known, matching both the optInt default in fromJson and the
     * pre-version-6 default in readFrom.
     */
    protected int phoneZipSize = -1;
    protected String phoneZipName;
    protected int tabletZipSize = -1;
    protected String tabletZipName;
    protected String tags;
    protected String issueCode;
    protected JSONObject issueZips;

    protected String cover = "";
    protected long mediaSize;
    protected String fileType;
    protected String compression;
    /**
     * IssueProduct entries in the order the JSON listed them, including unavailable ones.
     */
    protected ArrayList products = new ArrayList(1);
    /**
     * Chosen in fromJson; when it is null, findMainProduct searches the publication's products
     * instead.
     */
    protected IssueProduct mainProduct = null;
    /**
     * String properties from the JSON, plus the categories array stored as JSON text under a
     * reserved key.
     */
    protected HashMap<String, String> properties = new HashMap(1);
    /**
     * Only the value 1 enables the remote download urls; any other value makes getRemotePdfUrl and
     * getRemoteZipUrl return null.
     */
    protected int akamai = 0;
    protected int hidden = 0;
    protected int localIssue = 0;

    /**
     * Owning group; may be null until getPublication fills it in from the app settings by groupId.
     */
    protected ProductGroup publication;

    /**
     * True for a name ending in .1.zip, or containing .1.zip? when a query string follows, e.g.
     * "x.1.zip?t=5"; a null name gives false. This matches part 1 of the names built by
     * getZipFileName and getRemoteZipUrl once their placeholder is filled with 1.
     */
    public static boolean isZipPartOne(String name) {
        return name != null && (name.endsWith(".1.zip") || name.contains(".1.zip?"));
    }

    public Issue() {
    }

    /**
     * Binds the issue to its group up front, so getPublication does not need to look it up.
     */
    Issue(ProductGroup pub) {
        this.publication = pub;
    }

    /**
     * Reads the layout that writeSummary produces, in the same field order. The leading version
     * number decides which trailing fields exist, and fields absent from older versions keep their
     * defaults; for example, a version 5 record leaves both zip names null and both sizes at -1.
     * Empty strings written in place of null names, tags and codes are turned back into null.
     * Products, properties, pages, akamai and the release date text are not in this layout, so
     * they keep their defaults.
     */
    public static Issue readFrom(DataInputStream input) throws IOException {
        Issue issue = new Issue();
        int version = input.readInt();
        issue.issueId = input.readInt();
        issue.groupId = input.readInt();
        issue.parentId = input.readInt();

        issue.pdfSize = input.readInt();
        issue.releaseDate = new Date(input.readLong());
        issue.pdfUpdate = new Date(input.readLong());
        // Year and month are recomputed rather than stored; the static calendar is locked so
        // another thread cannot change its time between setTime and get.
        synchronized (calendar) {
            calendar.setTime(issue.releaseDate);
            issue.year = calendar.get(Calendar.YEAR);
            issue.month = calendar.get(Calendar.MONTH);
        }

        issue.mediaSize = input.readLong();
        issue.fileType = input.readUTF();
        issue.compression = input.readUTF();
        issue.zipName = input.readUTF();
        issue.mediaJsonUpdate = new Date(input.readLong());
        issue.mediaUpdate = new Date(input.readLong());
        issue.hasMedia = input.readBoolean();
        issue.title = input.readUTF();
        if (version >= 3) {
            issue.hidden = input.readInt();
        }
        if (version >= 4) {
            issue.cover = input.readUTF();
        }
        if (version >= 5) {
            issue.endDate = new Date(input.readLong());
        } else {
            // Records older than version 5 carry no end date and get the epoch, the same value
            // fromJson uses when end_date_full_ts is missing.
            issue.endDate = new Date(0);
        }
        if (version >= 6) {
            issue.phoneZipName = input.readUTF();
            if (issue.phoneZipName.equals("")) {
                issue.phoneZipName = null;
            }
            issue.phoneZipSize = input.readInt();

            issue.tabletZipName = input.readUTF();
            if (issue.tabletZipName.equals("")) {
                issue.tabletZipName = null;
            }
            issue.tabletZipSize = input.readInt();
        } else {
            issue.phoneZipName = null;
            issue.phoneZipSize = -1;
            issue.tabletZipName = null;
            issue.tabletZipSize = -1;
        }
        if (version >= 7) {
            issue.localIssue = input.readInt();
        }
        if (version >= 8) {
            issue.tags = input.readUTF();
            if (issue.tags.equals("")) {
                issue.tags = null;
            }
        }
        if (version >= 9) {
            issue.issueCode = input.readUTF();
            if (issue.issueCode.equals("")) {
                issue.issueCode = null;
            }
        }
        if (version >= 10) {
            String jsonTxt = input.readUTF();
            if (jsonTxt != null && !jsonTxt.equals("")) {
                try {
                    // Unparsable zip JSON becomes null instead of failing the whole read.
                    JSONObject jsonIssueZips = new JSONObject(jsonTxt);
                    issue.issueZips = jsonIssueZips;
                } catch (Throwable t) {
                    issue.issueZips = null;
                }
            } else {
                issue.issueZips = null;
            }
        }

        return issue;
    }

    /**
     * Builds an issue from one server JSON object. Required keys (id, groupId, filetype,
     * media_size, compression, hasMedia, pdf_size) throw JSONException when missing, while
     * optional dates, ids and flags fall back to the epoch, -1 or 0. The finished fields are read
     * by the catalog through indexDocument before the issue is returned.
     */
    public static Issue fromJson(final JSONObject jso, ProductGroup group, ProductCatalog cat) throws JSONException {
        Issue issue = new Issue();
        issue.publication = group;
        issue.issueId = jso.getInt("id");
        issue.groupId = jso.getInt("groupId");

        issue.fileType = jso.getString("filetype");
        issue.mediaSize = jso.getInt("media_size");

        try {
            issue.pdfUpdate = dateTimeFormat.parse(jso.getString("pdf_update"));
        } catch (Exception ex) {
            issue.pdfUpdate = new Date(0);
        }
        try {
            issue.mediaJsonUpdate = dateTimeFormat.parse(jso.getString("media_json_update"));
        } catch (Exception ex) {
            issue.mediaJsonUpdate = new Date(0);
        }
        try {
            issue.parentId = jso.getInt("parentId");
        } catch (Exception ex) {
            issue.parentId = -1;
        }
        // Release date resolution runs in three steps: parse release_date_full; if that fails,
        // copy the parent issue's date and text from group.parent; if that also fails, for example
        // with parentId -1, use the epoch and its formatted text.
        try {
            issue.releaseDateText = jso.getString("release_date_full");
            issue.releaseDate = shortDateFormat.parse(issue.releaseDateText);
        } catch (Exception ex) {
            try {
                Issue parentIssue = group.parent.documentById(issue.parentId);
                issue.releaseDateText = parentIssue.releaseDateText;
                issue.releaseDate = parentIssue.releaseDate;
            } catch (Exception ex1) {
                issue.releaseDate = new Date(0);
                issue.releaseDateText = shortDateFormat.format(issue.releaseDate);
            }
        }
        calendar.setTime(issue.releaseDate);
        issue.year = calendar.get(Calendar.YEAR);
        issue.month = calendar.get(Calendar.MONTH);
        issue.compression = jso.getString("compression");
        issue.hasMedia = jso.getBoolean("hasMedia");
        try {
            issue.mediaUpdate = dateTimeFormat.parse(jso.getString("media_update"));
        } catch (Exception ex) {
            issue.mediaUpdate = new Date(0);
        }
        issue.pdfSize = jso.getInt("pdf_size");
        // optString without a default gives an empty string for an absent key, while the
        // two-argument forms below give null. So zipName is never null here, but the phone and
        // tablet names can be.
        issue.zipName = jso.optString("issue_zip");
        issue.phoneZipSize = jso.optInt("issue_zip_phone_size", -1);
        issue.phoneZipName = jso.optString("issue_zip_phone", null);
        issue.tabletZipSize = jso.optInt("issue_zip_tablet_size", -1);
        issue.tabletZipName = jso.optString("issue_zip_tablet", null);
        if (jso.has("name")) {
            issue.title = jso.getString("name");
        }
        // A missing or empty name falls back to the group's name.
        if (issue.title == null || issue.title.length() == 0) {
            issue.title = group.name;
        }
        issue.pages = jso.optInt("pages", 0);
        try {
            issue.pageByPage = jso.getInt("pageByPage");
        } catch (Exception ex) {
            issue.pageByPage = 0;
        }
        issue.akamai = jso.optInt("akamai", 0);
        issue.hidden = jso.optInt("hidden", 0);
        issue.cover = jso.optString("cover", "");
        issue.localIssue = jso.optInt("is_local_issue", 0);

        //PRODUCTS
        JSONArray products = jso.optJSONArray("products");
        if (products != null) {
            IssueProduct ip;
            for (int i = 0; i < products.length(); ++i) {
                ip = IssueProduct.fromJson(products.getJSONObject(i), issue);
                issue.products.add(ip);

                // The first product with available > 0 becomes main. Each later available product
                // whose id starts with the api url then overwrites it, so the last such product
                // wins. Unavailable products stay in the list but are never chosen.
                if (issue.mainProduct == null && ip.available > 0) {
                    issue.mainProduct = ip;
                } else {
                    // a later product whose id starts with the api url takes precedence
                    String tmpUrlStr = ip.productId;
                    if (tmpUrlStr != null && tmpUrlStr.startsWith(AppConfig.instance.apiUrl) && ip.available > 0) {
                        issue.mainProduct = ip;
                    }
                }
            }
        }
        JSONObject jsonProperties = jso.optJSONObject("properties");
        if (jsonProperties != null) {
            Iterator<?> keys = jsonProperties.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                issue.properties.put(key, jsonProperties.getString(key));
            }
        }
        JSONArray categories = jso.optJSONArray("categories");
        if (categories != null) {
            // Categories keep their JSON array text under a reserved key, so write can store them
            // as an ordinary string property.
            issue.properties.put("specProp_categories_jsonArray", categories.toString());
        }
        // Indexing happens here, before the end date, tags, issue code and zips below are
        // assigned.
        cat.indexDocument(issue);

        try {
            // The timestamp is in seconds and is scaled to milliseconds, e.g. 1600000000 becomes
            // 1600000000000; a missing key gives the epoch.
            issue.endDate = new Date(jso.getLong("end_date_full_ts") * 1000);
        } catch (Exception ex) {
            issue.endDate = new Date(0);
        }

        // Absent tags or issue keys become empty strings here, not null; writeSummary writes them
        // unchanged and readFrom maps them to null.
        issue.tags = jso.optString("tags");

        issue.issueCode = jso.optString("issue");

        JSONObject jsonIssueZips = jso.optJSONObject("issue_zips");
        issue.issueZips = jsonIssueZips;

        return issue;
    }

    /**
     * Returns the product chosen in fromJson if there is one; otherwise it scans the publication's
     * products for available ones of type 2. A product whose id matches the release date formatted
     * with pdfDateFormat is returned at once. Failing that, the first such product whose id does
     * not look like any date is returned, or null when none qualifies. Ids are tested with
     * String.matches, so the formatted date acts as a regex.
     */
    public final IssueProduct findMainProduct() {
        if (this.mainProduct != null) {
            return this.mainProduct;
        }
        List products = getPublication().products;
        String pdfIssueName = pdfDateFormat.format(this.releaseDate);
        IssueProduct anyIssueProduct = null;

        for (int i = 0; i < products.size(); ++i) {
            IssueProduct ip = (IssueProduct) products.get(i);
            if (ip.available > 0 && ip.type == 2) {
                if (ip.productId.matches(pdfIssueName)) {
                    return ip;
                }
                if (anyIssueProduct == null
                        && !ip.productId.matches(datePattern)) {
                    anyIssueProduct = ip;
                }
            }
        }
        return anyIssueProduct;
    }

    public final boolean isAkamai() {
        return akamai == 1;
    }

    public final Date getReleaseDate() {
        return this.releaseDate;
    }

    /**
     * An explicit cover url takes precedence; otherwise the configured pattern is filled with
     * groupId, issueId and issueId again, and hprs selects the big-cover pattern.
     */
    public final String getCoverUrl(boolean hprs) {
        if (cover != null && cover.length() > 0) {
            return cover;
        }
        return (hprs)
                ? String.format(AppConfig.instance.coverBigUrlPattern, groupId, issueId, issueId)
                : String.format(AppConfig.instance.coverUrlPattern, groupId, issueId, issueId);
    }

    /**
     * Returns the pdf update time in milliseconds as text, or an empty string when none is set.
     */
    public final String getPdfUpdateStamp() {
        if (pdfUpdate != null) {
            return Long.toString(pdfUpdate.getTime());
        }
        return "";
    }

    /**
     * Adds the three update times into one number, so a change in any of them changes the stamp;
     * e.g. 1000 + 2000 + 0 gives "3000". All three dates must be set.
     */
    public final String getVersionStamp() {
        return Long.toString(pdfUpdate.getTime()
                + mediaJsonUpdate.getTime()
                + mediaUpdate.getTime());
    }

    public final String getIdText() {
        return Integer.toString(issueId);
    }

    @Override
    public final void write(DataOutputStream output) throws IOException {
        output.writeInt(10);
        output.writeInt(this.issueId);
        output.writeInt(this.groupId);
        output.writeInt(this.pdfSize);
        output.writeInt(this.parentId);
        output.writeLong(this.mediaSize);
        int sz = this.products.size();
        output.writeInt(sz);
        for (int i = 0; i < sz; ++i) {
            ((IssueProduct) this.products.get(i)).write(output);
        }
        output.writeUTF(this.fileType);
        output.writeUTF(this.releaseDateText != null ? this.releaseDateText : "nUlL");
        output.writeUTF(this.compression);
        output.writeUTF(this.zipName != null ? this.zipName : "");
        output.writeUTF(this.title);
        output.writeLong(this.pdfUpdate.getTime());
        output.writeLong(this.mediaJsonUpdate.getTime());
        output.writeLong(this.mediaUpdate.getTime());
        output.writeLong(this.releaseDate.getTime());
        output.writeInt(this.year);
        output.writeInt(this.month);
        output.writeInt(this.pages);
        output.writeInt(this.pageByPage);
        output.writeBoolean(this.hasMedia);
        output.writeInt(this.akamai);
        output.writeInt(this.hidden);
        // Properties are written as a count followed by key/value pairs in the map's iteration
        // order.
        output.writeInt(this.properties.size());
        for (Map.Entry<String, String> prop : this.properties.entrySet()) {
            output.writeUTF(prop.getKey());
            output.writeUTF(prop.getValue());
        }
        output.writeUTF(this.cover);
        output.writeLong(this.endDate.getTime());
        if (this.phoneZipName == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(this.phoneZipName);
        }
        output.writeInt(this.phoneZipSize);
        if (this.tabletZipName == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(this.tabletZipName);
        }
        output.writeInt(this.tabletZipSize);
        output.writeInt(this.localIssue);
        if (this.tags == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(this.tags);
        }

        if (this.issueCode == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(this.issueCode);
        }
        if(this.issueZips == null) {
            output.writeUTF("");
        } else {
            // The zip JSON is stored as text, and writeUTF throws UTFDataFormatException if its
            // encoded form exceeds 65535 bytes.
            output.writeUTF(this.issueZips.toString());
        }
    }

    /**
     * Writes the compact version 10 layout that readFrom reads back field for field. Products,
     * properties, pages, pageByPage, akamai and the release date text are left out, so they return
     * to their defaults after a round trip. Null zip names, tags, codes and zips are written as
     * empty strings.
     */
    public final void writeSummary(DataOutputStream output) throws IOException {
        output.writeInt(10);
        output.writeInt(this.issueId);
        output.writeInt(this.groupId);
        output.writeInt(this.parentId);
        output.writeInt(this.pdfSize);
        output.writeLong(this.releaseDate.getTime());
        output.writeLong(this.pdfUpdate.getTime());
        output.writeLong(this.mediaSize);
        output.writeUTF(this.fileType);
        output.writeUTF(this.compression);
        output.writeUTF(this.zipName != null ? this.zipName : "");
        output.writeLong(this.mediaJsonUpdate.getTime());
        output.writeLong(this.mediaUpdate.getTime());
        output.writeBoolean(this.hasMedia);
        output.writeUTF(this.title);
        output.writeInt(this.hidden);
        output.writeUTF(this.cover);
        output.writeLong(this.endDate.getTime());

        if (this.phoneZipName == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(this.phoneZipName);
        }
        output.writeInt(this.phoneZipSize);
        if (this.tabletZipName == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(this.tabletZipName);
        }
        output.writeInt(this.tabletZipSize);
        output.writeInt(this.localIssue);
        if (this.tags == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(this.tags);
        }

        if (this.issueCode == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(this.issueCode);
        }

        if(this.issueZips == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(this.issueZips.toString());
        }
    }

    /**
     * Copies every field from another issue. Products and properties go into fresh containers, so
     * adding to them does not touch the source, but the product objects, dates, zip JSON and
     * publication are shared references.
     */
    protected final void copyFrom(Issue issue) {
        this.issueId = issue.issueId;
        this.groupId = issue.groupId;
        this.mediaSize = issue.mediaSize;
        this.pdfSize = issue.pdfSize;
        this.phoneZipSize = issue.phoneZipSize;
        this.tabletZipSize = issue.tabletZipSize;
        this.parentId = issue.parentId;
        this.publication = issue.publication;
        this.fileType = issue.fileType;
        this.releaseDateText = issue.releaseDateText;
        this.compression = issue.compression;
        this.zipName = issue.zipName;
        this.phoneZipName = issue.phoneZipName;
        this.tabletZipName = issue.tabletZipName;
        this.pdfUpdate = issue.pdfUpdate;
        this.mediaJsonUpdate = issue.mediaJsonUpdate;
        this.mediaUpdate = issue.mediaUpdate;
        this.releaseDate = issue.releaseDate;
        this.year = issue.year;
        this.month = issue.month;
        this.hasMedia = issue.hasMedia;
        this.title = issue.title;
        this.pageByPage = issue.pageByPage;
        this.pages = issue.pages;
        this.mainProduct = issue.mainProduct;
        this.products = new ArrayList(issue.products);
        this.properties = new HashMap(issue.properties);
        this.akamai = issue.akamai;
        this.cover = issue.cover;
        this.endDate = issue.endDate;
        this.hidden = issue.hidden;
        this.localIssue = issue.localIssue;
        this.tags = issue.tags;
        this.issueCode = issue.issueCode;
        this.issueZips = issue.issueZips;
    }

    public final boolean hasMediaFile() {
        return this.hasMedia;
    }

    /**
     * Builds a url only for issues whose akamai flag is 1 and only when the catalog and its base
     * url exist; otherwise it returns null. The catalog type here is this package's own AppConfig,
     * not the imported one. For example, company 7, group 12, issue 345 and zip "a.zip" give the
     * base url followed by "published/company/7/pdfplace/12/files/345/a.zip".
     */
    public final String getRemotePdfUrl() {
        if (!isAkamai()) {
            return null;
        }
        app.access.AppConfig conf = App.getInstance().getState().getCatalog();
        if (conf == null) {
            return null;
        }
        String akamaiUrl = conf.getAkamaiUrl();
        if (akamaiUrl == null) {
            return null;
        }
        String remotePdfName = String.format("published/company/%d/pdfplace/%d/files/%d/%s",
                conf.getCompanyId(),
                groupId, issueId, this.zipName);
        return new StringBuilder(akamaiUrl).append(remotePdfName).toString();
    }

    public final String getRemoteZipUrl() {
        if (!isAkamai()) {
            return null;
        }
        app.access.AppConfig conf = App.getInstance().getState().getCatalog();
        if (conf == null) {
            return null;
        }
        // the part number stays as a %s placeholder in the returned url
        String zipName = this.zipName;
        // Cuts the last four characters, the .zip suffix, so "a.zip" becomes "a" and then
        // "a.%s.zip"; zipName must be non-null and at least four characters long.
        String remoteZipName = zipName.substring(0, zipName.length() - 4);
        remoteZipName += ".%s.zip";

        String akamaiUrl = conf.getAkamaiUrl();
        if (akamaiUrl == null) {
            return null;
        }
        remoteZipName = String.format("published/company/%d/pdfplace/%d/files/%d/%s", conf.getCompanyId(),
                groupId, issueId, remoteZipName);
        return new StringBuilder(akamaiUrl).append(remoteZipName).toString();
    }

    public final String getPdfPath() {
        // Fills the configured deviceLabel pattern with group id, issue id and zip name to form
        // the local pdf path.
        return String.format(AppConfig.instance.deviceLabel, groupId, issueId, zipName);
    }

    public final String getZipFileName() {
        // the part number stays as a %s placeholder in the returned name
        String base = this.zipName;
        // Uses the same suffix handling as getRemoteZipUrl. The %s inside the argument is not
        // interpreted by the format call below, so it survives into the returned name.
        String baseZipName = base.substring(0, base.length() - 4);
        baseZipName += ".%s.zip";
        String filename = String.format(AppConfig.instance.deviceLabel,
                groupId,
                issueId, baseZipName);
        return filename;
    }

    /**
     * Event name unique per issue, e.g. issue 345 gives "pdfZipEvent-345".
     */
    public final String getPdfZipEvent() {
        return "pdfZipEvent-" + this.issueId;
    }

    /**
     * Named from the issue id, unlike getPreviewPath, which appends the preview suffix to zipName.
     */
    public final String getPreviewZipName() {
        return Integer.toString(this.issueId)
                + ".preview.zip";
    }

    public final String getPreviewPath() {
        return String.format(AppConfig.instance.deviceLabel,
                groupId, issueId,
                zipName + ".preview.zip");
    }

    /**
     * Looks the group up by groupId through the app settings and caches it; a null result is not
     * cached, so the lookup runs again on the next call.
     */
    public final ProductGroup getPublication() {
        if (this.publication == null) {
            this.publication = App.getInstance().getState().getAppSettings().getGroup(this.groupId);
        }
        return this.publication;
    }

    public final int getGroupId() {
        return this.groupId;
    }

    public final int getId() {
        return this.issueId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final int getPages() {
        return this.pages;
    }

    public final boolean isPageByPage() {
        return this.pageByPage == 1;
    }

    public final int getParentId() {
        return this.parentId;
    }

    /**
     * A negative parentId means no parent, e.g. -1 from fromJson, and in that case the issue's own
     * id is returned.
     */
    public final int getParentOrId() {
        return this.parentId < 0 ? this.issueId : this.parentId;
    }

    public final int getPdfSize() {
        return this.pdfSize;
    }

    public final Date getPdfUpdate() {
        return this.pdfUpdate;
    }

    @Override
    public final String toString() {
        boolean initialized = AppConfig.isInitialized;
        return super.toString();
    }
}
