/*
 * Builds an in-memory catalog of product groups, either from a JSON array or from a binary cache,
 * and keeps lookup tables over them. The tables hold groups by id (subgroups included), top-level
 * groups, end-of-life groups, products by lowercase id, and documents by id and by release date.
 * fromJson and read each create fresh tables and fill them group by group. write stores only the
 * language and the groups, so read rebuilds every index from the stored groups. Callers use
 * getGroup, getProduct, getDocument and the other getters once one of the two builders has run.
 */
package app.access;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.SessionState;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Collection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductCatalog implements DataCache.Storable {
    private Vector<ProductGroup> groups;
    private SparseArray<ProductGroup> groupsById;
    private SparseArray<ProductGroup> groupIndex; // top-level groups only
    private SparseArray<Issue> documentsById;
    /**
     * Keys are lowercase product ids; a later product with the same key replaces the earlier
     * entry.
     */
    private HashMap productsByName;
    private HashMap<Date, List<Issue>> documentsByDate;
    /**
     * Holds the very list kept in documentsByDate for the newest release date, not a copy of it.
     */
    private ArrayList latestDocuments;
    private ArrayList allDocuments;
    private SparseArray<ProductGroup> eolGroupsById;
    private String language;
    /**
     * The JSON text is an array of top-level group objects. A product or document entry whose JSON
     * fails is skipped. A group missing "groupName", "groupId", "groupProperties" or "products"
     * aborts the whole parse with JSONException.
     */
    public static ProductCatalog fromJson(String json, String language) throws JSONException {
        ProductCatalog catalog = new ProductCatalog();
        JSONArray jsonGroups = new JSONArray(json);
        catalog.groups = new Vector<ProductGroup>();
        catalog.groupsById = new SparseArray<ProductGroup>();
        catalog.groupIndex = new SparseArray<ProductGroup>();
        catalog.eolGroupsById = new SparseArray<ProductGroup>();
        catalog.documentsById = new SparseArray<Issue>();
        catalog.documentsByDate = new HashMap<Date, List<Issue>>();
        catalog.allDocuments = new ArrayList();
        catalog.latestDocuments = new ArrayList();
        catalog.productsByName = new HashMap();
        catalog.language = language;
        for (int i = 0; i < jsonGroups.length(); i++) {
            JSONObject src = jsonGroups.getJSONObject(i);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ProductGroup group = new ProductGroup();
            group.name = src.getString("groupName");
            group.groupId = src.getInt("groupId");
            group.hidden = src.optInt("hidden",0);
            group.printAbo = PrintAboSettings.fromJson(src.getJSONObject("groupProperties"));
            group.printAbo.validate();

            // read products
            JSONArray jsonProducts = src.getJSONArray("products");
            group.products = new Vector<IssueProduct>();
            // Keyed by lowercase product id so that lookups ignore case.
            group.productsByName = new HashMap<String, IssueProduct>(jsonProducts.length() * 2);
            for (int j = 0; j < jsonProducts.length(); j++) {
                try {
                    IssueProduct product = IssueProduct.fromJsonWithSubscription(jsonProducts.getJSONObject(j), group);
                    group.productsByName.put(product.productId.toLowerCase(), product);
                    group.products.add(product);
                    catalog.indexProduct(product);
                    // Only non-empty SAP ids are collected in the group's productNames set.
                    if (product.sapId.length() > 0)
                        group.productNames.add(product.sapId);
                } catch (JSONException e) {}
            }

            // read documents
            JSONArray jsonDocs = src.optJSONArray("documents");
            group.documents = new Vector<Issue>();
            if (jsonDocs != null) {
                for (int j = 0; j < jsonDocs.length(); j++) {
                    try {
                        Issue doc = Issue.fromJson(jsonDocs.getJSONObject(j), group, catalog);
                        // Because the test is strictly after, the earlier-listed document stays
                        // latest when two share a release date.
                        if (group.latestDocument == null || doc.releaseDate.after(group.latestDocument.releaseDate)) {
                            group.latestDocument = doc;
                        }
                        group.documents.add(doc);
                        // A document's main product becomes findable by name in the group, but it
                        // is not added to the products vector.
                        if (doc.mainProduct != null)
                            group.productsByName.put(doc.mainProduct.productId.toLowerCase(), doc.mainProduct);
                    } catch (JSONException e) {}
                }
            }

            // read group properties
            group.order = src.optInt("order", Integer.MAX_VALUE);

            try {
                src.getJSONObject("languages");

            }
            catch (Throwable merr){
                new JSONObject();
            }
            group.shortName = src.optString("shortname", null);
            group.fullName = src.optString("fullname", null);
            group.eol = src.optInt("eol", 0);
            try {
                String s = src.has("groupPicUpdate") ? src.getString("groupPicUpdate") : "";
                // An absent key gives "", whose parse throws, so both missing and malformed
                // timestamps end up as the epoch date.
                group.picUpdated = df.parse(s);
            } catch (Exception e) {
                group.picUpdated = new Date(0);
            }
            try {
                String s = src.optString("avTemplateZipModified");
                group.avTemplateModified = df.parse(s);
            } catch (Exception e) {
                group.avTemplateModified = null;
            }
            group.avTemplateZipUrl = src.optString("avTemplateZipAndroidUrl", null);
            App.getInstance().onReady();
            // The Android-specific template URL is preferred; the generic one is read only when
            // the former is absent.
            if (group.avTemplateZipUrl == null) group.avTemplateZipUrl = src.optString("avTemplateZipUrl", null);

            // read subgroups
            try {
                // Without a "groups" array, getJSONArray throws and subgroups stays null, which
                // write later encodes as -1.
                JSONArray subg = src.getJSONArray("groups");
                group.subgroups = new Vector<ProductGroup>();
                for (int j = 0; j < subg.length(); j++) {
                    ProductGroup subgroup = ProductGroup.fromJson(subg.getJSONObject(j), group, catalog);
                    group.subgroups.add(subgroup);
                }
            } catch (JSONException e) {}

            catalog.groups.add(group);
            catalog.groupsById.put(group.groupId, group);
            // Top-level groups enter every table. Subgroups, added just below, are reachable by id
            // but are never listed in groups.
            catalog.groupIndex.put(group.groupId, group);
            if (group.eol == 1)
                catalog.eolGroupsById.put(group.groupId, group);
            if (group.subgroups != null) for (ProductGroup g : group.subgroups) {
                catalog.groupsById.put(g.groupId, g);
                if (g.eol == 1)
                    catalog.eolGroupsById.put(g.groupId, g);
            }
        }
        return catalog;
    }

    public final Collection<IssueProduct> getProducts() {
        return productsByName.values();
    }

    /**
     * A null product is ignored, which lets callers pass a document's optional main product
     * unchecked.
     */
    public final void indexProduct(IssueProduct product) {
        if (product == null) return;
        productsByName.put(product.productId.toLowerCase(), product);
    }
    /**
     * Files the document under its id, in allDocuments, and in the bucket for its exact release
     * date. It also registers its main product by name.
     */
    public final void indexDocument(Issue doc) {
        documentsById.put(doc.issueId, doc);
        allDocuments.add(doc);
        indexProduct(doc.mainProduct);

        List docs = documentsByDate.get(doc.releaseDate);
        if (docs == null) {
            docs = new ArrayList();
            documentsByDate.put(doc.releaseDate, docs);
            // Only a newly created date bucket is compared. Trace documents dated A, then B
            // (later), then B again: A's list becomes latestDocuments, then B's list does. The
            // third document is appended to B's existing list, which is already latestDocuments.
            if (latestDocuments == null || latestDocuments.isEmpty()
                || doc.releaseDate.after(((Issue)latestDocuments.get(0)).releaseDate)) latestDocuments = (ArrayList)docs;
        }
        docs.add(doc);
    }

    @Override
    public final void write(DataOutputStream out) throws IOException {
        // Cache format version 1; read rejects any other value with DataCache.oldVersionException.
        int version = 1;
        out.writeInt(version);

        out.writeUTF(language);
        int count = groups.size();
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            ProductGroup group = groups.get(i);
            group.write(out);
        }
    }

    /**
     * The argument must be the DataInputStream carrying what write produced; the cast fails for
     * other DataInput kinds. Each root group's products are indexed. Documents of roots and of
     * their subgroups go through indexDocument, rebuilding documentsById, allDocuments and
     * documentsByDate.
     */
    public final void read(DataInput rawIn) throws IOException, JSONException {
        groups = new Vector<ProductGroup>();
        groupsById = new SparseArray<ProductGroup>();
        groupIndex = new SparseArray<ProductGroup>();
        eolGroupsById = new SparseArray<ProductGroup>();
        documentsById = new SparseArray<Issue>();
        documentsByDate = new HashMap<Date, List<Issue>>();
        allDocuments = new ArrayList();
        productsByName = new HashMap();

        DataInputStream in = (DataInputStream)rawIn;
        int cachedVersion = in.readInt();
        if (cachedVersion != 1) throw DataCache.oldVersionException;

        language = in.readUTF();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            ProductGroup group = new ProductGroup();
            group.read(rawIn);
            groups.add(group);
            for (IssueProduct product : group.products) indexProduct(product);
            groupsById.put(group.groupId, group);
            groupIndex.put(group.groupId, group);
            if (group.eol == 1)
                eolGroupsById.put(group.groupId, group);
            for (Issue doc : group.documents) indexDocument(doc);
            if (group.subgroups != null) for (ProductGroup g : group.subgroups) {
                groupsById.put(g.groupId, g);
                if (g.eol == 1)
                    eolGroupsById.put(g.groupId, g);
                for (Issue doc : g.documents) indexDocument(doc);
            }
        }
    }

    public ProductCatalog() {
        SessionState.getInstance();
        // "de" stays the language until fromJson or read replaces it.
        language = "de";
    }

    /**
     * Case-insensitive lookup; filename must not be null, or toLowerCase throws.
     */
    public final IssueProduct getProduct(String filename) {
        return (IssueProduct)productsByName.get(filename.toLowerCase());
    }

    public final Issue getDocument(int documentId) {
        return documentsById.get(documentId);
    }

    // returns null unless the group has eol == 1
    public final ProductGroup getEolGroup(int groupId) {
        return eolGroupsById.get(groupId);
    }

    /**
     * Finds subgroups as well as top-level groups; returns null for an unknown id.
     */
    public final ProductGroup getGroup(int groupId) {
        return groupsById.get(groupId);
    }

    /**
     * Returns the catalog's own vector, not a copy.
     */
    public final Vector<ProductGroup> getGroups() {
        return groups;
    }
}
