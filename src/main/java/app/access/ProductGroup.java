/*
 * Holds one product group, top-level or subgroup, with its documents, products, print-subscription
 * settings and display data, and serializes it to and from the cache stream. A top-level group
 * owns the products vector, the productsByName map and the PrintAboSettings. Each subgroup points
 * at those same objects, so read must assign them before a subgroup reads its own record. The
 * document finders search the documents vector by release date, by id, or by a date embedded in a
 * product id. ORDER_COMPARATOR sorts groups by order, then by name.
 */
package app.access;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductGroup implements DataCache.Storable {
    protected String name;
    protected String shortName; // short display name
    protected String fullName; // full display name
    protected int groupId;
    /**
     * -1 marks a top-level group; a subgroup holds its parent's groupId. write and read use this
     * to decide whether settings, products and subgroups follow the documents.
     */
    protected int parentId = -1;
    /**
     * Stays Integer.MAX_VALUE when the source gives no "order".
     */
    protected int order = Integer.MAX_VALUE;
    protected Date picUpdated;
    protected Date avTemplateModified;
    protected String avTemplateZipUrl;
    protected int eol = 0;
    protected PrintAboSettings printAbo;
    protected Vector<IssueProduct> products;
    protected HashMap<String, IssueProduct> productsByName;
    protected Vector<Issue> documents;
    protected Issue latestDocument;
    protected Vector<ProductGroup> subgroups;
    protected ProductGroup parent = null;
    /**
     * Filled with non-empty SAP ids for top-level groups only, both when building from JSON and
     * when reading the cache.
     */
    protected HashSet productNames = new HashSet();
    protected int hidden = 0;

    /**
     * Returns the ids in list order; a null list gives an empty result.
     */
    public static ArrayList<Integer> groupIds(List<ProductGroup> subgroups){
        ArrayList<Integer> arr_l = new ArrayList<>();
        if (subgroups != null){
            for (ProductGroup item : subgroups)
            {
                arr_l.add(item.groupId);
            }
        }
        return arr_l;
    }
    @Override
    public final void write(DataOutputStream out) throws IOException {
        // Group record version 3; read accepts exactly this value. "nUlL" stands for a null
        // string, Long.MIN_VALUE for a null avTemplateModified, and -1 for no latest document.
        // picUpdated must be non-null because getTime is called on it.
        int version = 3;
        out.writeInt(version);

        out.writeUTF(name);
        out.writeUTF(shortName == null ? "nUlL" : shortName);
        out.writeUTF(fullName == null ? "nUlL" : fullName);
        out.writeInt(groupId);
        out.writeInt(parentId);
        out.writeInt(order);
        out.writeLong(picUpdated.getTime());
        out.writeInt(latestDocument == null ? -1 : latestDocument.issueId);
        out.writeInt(eol);
        out.writeInt(hidden);

        out.writeLong(avTemplateModified == null ? Long.MIN_VALUE : avTemplateModified.getTime());
        out.writeUTF(avTemplateZipUrl == null ? "nUlL" : avTemplateZipUrl);

        // Each document writes its own record, but read parses those records inline, so the two
        // layouts must stay in step.
        int count = documents.size();
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            Issue doc = documents.get(i);
            doc.write(out);
        }

        if (parentId < 0) {
            out.writeUTF(printAbo.toJson());

            count = products.size();
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                IssueProduct prod = products.get(i);
                prod.write(out);
            }
            // -1 separates a null subgroup list from an empty one, so read restores null rather
            // than an empty vector.
            count = subgroups == null ? -1 : subgroups.size();
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                ProductGroup g = subgroups.get(i);
                g.write(out);
            }
        }
    }

    /**
     * Compares Dates exactly, milliseconds included; the first match in list order wins, and null
     * means none.
     */
    public final Issue findDocument(Date date) {
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).releaseDate.equals(date)) return documents.get(i);
        }
        return null;
    }
    /**
     * Returns an exact release-date match at once. Otherwise it returns the earliest document
     * released after the date, or, if none is later, the latest one before it. Trace date 10 with
     * documents at 5, 12, 11: best diff starts at -5; 12 gives 2 and replaces it because the best
     * was negative; 11 gives 1, which is positive and smaller, so 11 is returned.
     */
    public final Issue nearestDocument(Date date) {
        if (documents.isEmpty()) return null;
        Issue best = documents.firstElement();
        long bestDiff = best.releaseDate.getTime() - date.getTime();
        for (int i = 0; i < documents.size(); i++) {
            Issue it = documents.get(i);
            long diff = it.releaseDate.getTime() - date.getTime();
            // While the best is still before the date, any larger difference replaces it, even one
            // past the date.
            if (bestDiff < 0) {
                if (diff > bestDiff) {
                    bestDiff = diff;
                    best = it;
                }
            } else if (diff > 0 && diff < bestDiff) {
                bestDiff = diff;
                best = it;
            }
            if (it.releaseDate.equals(date)) return it;
        }
        return best;
    }
    /**
     * Linear scan by id; null when no document carries it.
     */
    public final Issue documentById(int issueId) {
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).issueId == issueId) return documents.get(i);
        }
        return null;
    }

    // finds the document whose release date (yyyy_MM_dd) appears in the product filename
    public final Issue documentFromFileDate(IssueProduct product) {
        // A product already linked to a subscription document returns that document without
        // examining its filename.
        if (product.subscriptionInfo != null) return product.subscriptionInfo;
        String pdf = product.productId;
        if (productsByName.containsKey(pdf.toLowerCase())) {
            String sdf = "yyyy_MM_dd";
            // Each format letter becomes a digit class, so group 2 matches four digits,
            // underscore, two digits, underscore, two digits. The greedy first group makes it the
            // last such run in the id.
            Pattern pattern = Pattern.compile("(.*)("+
                    sdf.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]")
                    +")(.*)");
            Matcher matcher = pattern.matcher(pdf);
            while (matcher.find()) {
                // A parse failure is swallowed, so an unparsable or unmatched date yields null.
                try {
                    String date = matcher.group(2);
                    Date dt = new SimpleDateFormat(sdf).parse(date);
                    Issue doc = findDocument(dt);
                    if (doc != null) return doc;
                } catch (Throwable e) {}
            }
        }
        return null;
    }
    // finds the last document whose formatted release date matches the product filename
    public final Issue documentMatchingFilename(IssueProduct product) {
        if (product.subscriptionInfo != null) return product.subscriptionInfo;
        String pdf = product.productId;
        if (pdf != null && productsByName.containsKey(pdf.toLowerCase())) {
            int count = documents.size();
            // Walks backwards, so the document latest in the vector wins. Its formatted release
            // date is used as a regular expression that must match the whole product id.
            while (--count >= 0) {
                Issue doc = documents.get(count);
                if (pdf.matches(Issue.pdfDateFormat.format(doc.releaseDate))) {
                    return doc;
                }
            }
        }
        return null;
    }
    // keeps only paid products for which isAccepted returns false
    public final Vector<IssueProduct> visibleProducts() {
        // Filters a copy, so the shared products vector stays intact; available > 0 counts as
        // paid.
        Vector<IssueProduct> result = new Vector<IssueProduct>(products);
        for (Iterator<IssueProduct> it = result.iterator(); it.hasNext();) {
            IssueProduct product = it.next();
            boolean isPaid = product.available > 0;
            if (!isPaid || App.getInstance().isAcceptedKey(product.productId)) it.remove();
        }
        return result;
    }

    /**
     * Mirrors write: the group version must be 3 and each embedded document version 10, or
     * DataCache.oldVersionException is thrown. A subgroup's caller must set printAbo beforehand,
     * because the final validate call uses it.
     */
    public final void read(DataInput rawIn) throws IOException, JSONException {
        DataInputStream in = (DataInputStream)rawIn;
        int cachedVersion = in.readInt();
        if (cachedVersion != 3) throw DataCache.oldVersionException;

        this.name = in.readUTF();
        shortName = in.readUTF();
        if (shortName.equals("nUlL")) shortName = null;
        fullName = in.readUTF();
        if (fullName.equals("nUlL")) fullName = null;
        groupId = in.readInt();
        parentId = in.readInt();
        order = in.readInt();
        picUpdated = new Date(in.readLong());
        // Resolved while documents are read; if no document has this id (for example -1),
        // latestDocument stays null on a fresh group.
        int latestDocumentId = in.readInt();
        eol = in.readInt();
        hidden = in.readInt();

        long l = in.readLong();
        if (l == Long.MIN_VALUE) avTemplateModified = null; else avTemplateModified = new Date(l);
        avTemplateZipUrl = in.readUTF();
        if (avTemplateZipUrl.equals("nUlL")) avTemplateZipUrl = null;

        // read documents
        int count = in.readInt();
        documents = new Vector<Issue>();
        for (int i = 0; i < count; i++) {
            Issue doc = new Issue(this);
            cachedVersion = in.readInt();
            if (cachedVersion != 10) throw DataCache.oldVersionException;
            doc.issueId = in.readInt();
            doc.groupId = in.readInt();
            doc.pdfSize = in.readInt();
            doc.parentId = in.readInt();
            doc.mediaSize = in.readLong();

            int productCount = in.readInt();
            for (int j = 0; j < productCount; j++) {
                IssueProduct prod = new IssueProduct(doc.publication, doc);
                prod.readFrom(rawIn);
                doc.products.add(prod);
                // The first product with available > 0 becomes the document's main product.
                if (doc.mainProduct == null && prod.available > 0) doc.mainProduct = prod;
            }
            doc.fileType = in.readUTF();
            doc.releaseDateText = in.readUTF();
            if (doc.releaseDateText.equals("nUlL")) doc.releaseDateText = null;
            doc.compression = in.readUTF();
            doc.zipName = in.readUTF();
            doc.title = in.readUTF();
            doc.pdfUpdate = new Date(in.readLong());
            doc.mediaJsonUpdate = new Date(in.readLong());
            doc.mediaUpdate = new Date(in.readLong());
            doc.releaseDate = new Date(in.readLong());
            doc.year = in.readInt();
            doc.month = in.readInt();
            doc.pages = in.readInt();
            doc.pageByPage = in.readInt();
            doc.hasMedia = in.readBoolean();
            doc.akamai = in.readInt();
            doc.hidden = in.readInt();
            
            int propertyCount = in.readInt();
            for (int j = 0; j < propertyCount; j++) {
                String key = in.readUTF();
                String value = in.readUTF();
                doc.properties.put(key, value);
            }

            doc.cover = in.readUTF();
            doc.endDate = new Date(in.readLong());
            doc.phoneZipName = in.readUTF();
            // In these document fields an empty string stands for null, unlike the "nUlL" sentinel
            // used for group fields.
            if (doc.phoneZipName.equals("")) doc.phoneZipName = null;
            doc.phoneZipSize = in.readInt();
            doc.tabletZipName = in.readUTF();
            if (doc.tabletZipName.equals("")) doc.tabletZipName = null;
            doc.tabletZipSize = in.readInt();
            doc.localIssue = in.readInt();
            doc.tags = in.readUTF();
            if (doc.tags.equals("")) doc.tags = null;
            doc.issueCode = in.readUTF();
            if (doc.issueCode.equals("")) doc.issueCode = null;
            String json = in.readUTF();
            // Malformed issueZips JSON becomes null instead of failing the whole read.
            if (json != null && !json.equals("")) {
                try {
                    doc.issueZips = new JSONObject(json);
                } catch (Throwable e) {
                    doc.issueZips = null;
                }
            } else doc.issueZips = null;
            documents.add(doc);
            if (doc.issueId == latestDocumentId) latestDocument = doc;
        }

        if (parentId < 0) {
            // read group properties
            String json = in.readUTF();
            printAbo = PrintAboSettings.fromJson(new JSONObject(json));

            // read products
            count = in.readInt();
            products = new Vector<IssueProduct>();
            productsByName = new HashMap<String, IssueProduct>(count * 2);
            for (int i = 0; i < count; i++) {
                IssueProduct prod = new IssueProduct(this, null);
                prod.readFrom(rawIn);
                productsByName.put(prod.productId.toLowerCase(), prod);
                products.add(prod);
                if (prod.sapId.length() > 0) productNames.add(prod.sapId);
            }

            // read subgroups
            count = in.readInt();
            if (count < 0) subgroups = null; else {
                subgroups = new Vector<ProductGroup>();
                for (int i = 0; i < count; i++) {
                    // The shared settings and product tables are assigned before g.read, because a
                    // subgroup record skips them.
                    ProductGroup g = new ProductGroup();
                    g.parent = this;
                    g.printAbo = printAbo;
                    g.products = products;
                    g.productsByName = productsByName;
                    g.read(rawIn);
                    subgroups.add(g);
                }
            }
        }

        printAbo.validate();
    }

    public static Comparator<ProductGroup> ORDER_COMPARATOR = new Comparator<ProductGroup>() {
            @Override
            public final int compare(ProductGroup p1, ProductGroup p2) {
                // Ascending order, with ties broken by locale-aware name comparison. For example,
                // orders 2 and 5 give -3, so the first group sorts ahead. Groups left at
                // Integer.MAX_VALUE come after groups with small non-negative orders.
                int ret = p1.order - p2.order;
                if (ret == 0) ret = Collator.getInstance().compare(p1.name, p2.name);
                return ret;
            }
        };

    /**
     * Builds a subgroup from JSON; parent must be non-null, since its settings, products and
     * groupId are read at once. Unlike the top-level parsing in ProductCatalog.fromJson, it reads
     * no products, template fields or nested groups. Failing document entries are skipped.
     */
    public static ProductGroup fromJson(JSONObject src, ProductGroup parent, ProductCatalog catalog) throws JSONException {
        ProductGroup group = new ProductGroup();
        group.parent = parent;
        group.name = src.getString("groupName");
        group.groupId = src.getInt("groupId");
            group.hidden = src.optInt("hidden",0);
        // Subgroups share the parent's print settings, product list and productsByName map.
        group.printAbo = parent.printAbo;

        // A non-negative parentId makes write omit the shared data, which the parent already
        // stores.
        group.parentId = parent.groupId;
        group.products = parent.products;
        group.productsByName = parent.productsByName;

        // read documents
        JSONArray jsonDocs = src.optJSONArray("documents");
        group.documents = new Vector<Issue>();
        if (jsonDocs != null) {
            for (int i = 0; i < jsonDocs.length(); i++) {
                try {
                    Issue doc = Issue.fromJson(jsonDocs.getJSONObject(i), group, catalog);
                    if (group.latestDocument == null || doc.releaseDate.after(group.latestDocument.releaseDate)) {
                        group.latestDocument = doc;
                    }
                    group.documents.add(doc);
                } catch (JSONException e) {}
            }
        }

        // read group properties
        group.order = src.optInt("order", Integer.MAX_VALUE);
        group.shortName = src.optString("shortname", null);
        group.fullName = src.optString("fullname", null);
        group.eol = src.optInt("eol", 0);
        try {
            String s = src.has("groupPicUpdate") ? src.getString("groupPicUpdate") : "";
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A missing key yields "", whose parse throws, so the date falls back to the epoch.
            group.picUpdated = df.parse(s);
        } catch (Exception e) {
            group.picUpdated = new Date(0);
        }

        return group;
    }

    public final Date getAvTemplateModified() {
        return avTemplateModified;
    }

    public final String getAvTemplateZipUrl() {
        return avTemplateZipUrl;
    }

    public final Vector<Issue> getDocuments() {
        return documents;
    }

    public final int getGroupId() {
        return groupId;
    }

    public final Issue getLatestDocument() {
        return latestDocument;
    }

    public final String getName() {
        return name;
    }

    public final int getOrder() {
        return order;
    }

    public final ProductGroup getParent() {
        return parent;
    }

    public final int getParentId() {
        return parentId;
    }

    /**
     * Subgroups report their parent's id; top-level groups report their own.
     */
    public final int getEffectiveId() {
        return parentId < 0 ? groupId : parentId;
    }

    /**
     * Goes up one level only, matching the single level of subgroups the catalog builds.
     */
    public final ProductGroup getRootGroup() {
        return parent == null ? this : parent;
    }

    /**
     * Case-insensitive; a subgroup searches its parent's shared map, and filename must not be
     * null.
     */
    public final IssueProduct getProduct(String filename) {
        return productsByName.get(filename.toLowerCase());
    }

    public final Vector<IssueProduct> getProducts() {
        return products;
    }

    public final PrintAboSettings getPrintAbo() {
        return printAbo;
    }

    public final Vector<ProductGroup> getSubgroups() {
        return subgroups;
    }

    /**
     * Same shared, case-insensitive map as getProduct, so subgroups answer for every product of
     * their parent.
     */
    public final boolean hasProduct(String filename) {
        return productsByName.containsKey(filename.toLowerCase());
    }
}
