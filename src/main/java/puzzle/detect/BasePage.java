/*
 * Holds one detected page region: the page size and a box in page coordinates, plus that box
 * scaled to a view. Pages are built empty or from JSON with "type", "page" {w, h} and "b" [left,
 * top, right, bottom], and toJson writes that same shape back with a hash and optional subclass
 * data. Hit testing and the centers read only the scaled fields, so updateScale must run after the
 * bounds are set and again whenever the view size changes; until then those fields are zero.
 */
package puzzle.detect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePage {
    protected PageType type;
    protected int pageWidth, pageHeight, boxLeft, boxRight, boxTop, boxBottom;
    protected double scaleX, scaleY;
    protected int scaledLeft, scaledTop, scaledRight, scaledBottom, scaledWidth;
    protected String hash;
    protected boolean active;
    protected Object tag;

    public BasePage() {
        scaleX = 1.0;
        scaleY = 1.0;
        active = false;
        type = PageType.CROSSWORD;
    }

    public BasePage(JSONObject json) throws JSONException {
        JSONObject page;
        JSONArray box;
        scaleX = 1.0;
        scaleY = 1.0;
        active = false;
        page = json.getJSONObject("page");
        // Any type string other than CROSSWORD is read as BOX.
        type = json.getString("type").equals("CROSSWORD") ? PageType.CROSSWORD : PageType.BOX;
        pageWidth = page.getInt("w");
        pageHeight = page.getInt("h");
        box = json.getJSONArray("b");
        boxLeft = box.getInt(0);
        boxTop = box.getInt(1);
        boxRight = box.getInt(2);
        boxBottom = box.getInt(3);
    }

    /**
     * Fields are assigned before the check, so after an IllegalArgumentException the page holds
     * the rejected values. It requires left <= right, top <= bottom and a size of at least 1x1,
     * and it does not check the box against the page size.
     */
    protected final void setBounds(int w, int h, int l, int t, int r, int b) {
        pageWidth = w;
        pageHeight = h;
        boxLeft = l;
        boxTop = t;
        boxRight = r;
        boxBottom = b;
        if (l > r || t > b || h < 1 || w < 1) {
            throw new IllegalArgumentException();
        }
    }

    // With includeSlide, x is shifted back by one scaled page width before testing.
    public final boolean containsPoint(float x, float y, boolean includeSlide) {
        if (includeSlide) x -= scaledWidth;
        return y >= scaledTop && y <= scaledBottom &&
               x >= scaledLeft && x <= scaledRight;
    }

    /**
     * Each scale is view size over page size. For example, a page 1000 wide shown 500 wide gives
     * scaleX 0.5, so box left 120 becomes scaledLeft 60, rounded to the nearest pixel. With a zero
     * page size the scales become infinite or NaN rather than throwing.
     */
    public final void updateScale(int vw, int vh) {
        scaleX = (double)vw / pageWidth;
        scaleY = (double)vh / pageHeight;
        scaledLeft = (int)Math.round(scaleX * boxLeft);
        scaledTop = (int)Math.round(scaleY * boxTop);
        scaledRight = (int)Math.round(scaleX * boxRight);
        scaledBottom = (int)Math.round(scaleY * boxBottom);
        scaledWidth = (int)Math.round(scaleX * pageWidth);
        Math.round(scaleY * pageHeight);
    }

    /**
     * Hook for subclasses to restore their own data; it does nothing here.
     */
    public void applySpecData(JSONObject obj) {
    }
    /**
     * Returns null unless a subclass overrides it.
     */
    public JSONObject getExtras() throws JSONException {
        return null;
    }
    /**
     * Subclass-specific data; toJson leaves out the specData key when this returns null.
     */
    protected abstract JSONObject getSpecData() throws JSONException;
    public abstract String computeHash();
    public final JSONObject toJson() {
        JSONObject json, wh;
        JSONArray box;
        // Any exception, including one from computeHash or getSpecData, makes toJson return null
        // instead of throwing.
        try {
            json = new JSONObject();
            json.put("type", type ==
                PageType.CROSSWORD ? "CROSSWORD" : "BOX");
            wh = new JSONObject();
            wh.put("w", pageWidth);
            wh.put("h", pageHeight);
            json.put("page", wh);
            box = new JSONArray();
            box.put(boxLeft);
            box.put(boxTop);
            box.put(boxRight);
            box.put(boxBottom);
            json.put("b", box);
            // The hash is computed again here, not taken from the value cached by getHash.
            json.put("hash", computeHash());
            wh = getSpecData();
            if (wh != null) {
                json.put("specData", wh);
            }
            return json;
        } catch (Throwable ignored) {
        }
        return null;
    }
    /**
     * Shifting right by one halves the sum and rounds toward negative infinity; for example, 60
     * and 125 give 92.
     */
    public final int centerX() {
        return (scaledLeft + scaledRight) >> 1;
    }
    public final int centerY() {
        return (scaledTop + scaledBottom) >> 1;
    }

    /**
     * The hash is computed once and cached, so later bound changes do not refresh it.
     */
    public final String getHash() {
        if (hash == null) {
            hash = computeHash();
        }
        return hash;
    }

    public final Object getTag() {
        return tag;
    }

    public final void setTag(Object o) {
        tag = o;
    }

    public final PageType getType() {
        return type;
    }

    /**
     * Only sets the flag that isActive reports; nothing else in this class reads it.
     */
    public final void activate() {
        active = true;
    }

    public final void deactivate() {
        active = false;
    }

    public final boolean isActive() {
        return active;
    }

    public final int getBoxLeft() {
        return boxLeft;
    }

    public final int getBoxRight() {
        return boxRight;
    }

    public final int getBoxTop() {
        return boxTop;
    }

    public final int getBoxBottom() {
        return boxBottom;
    }

    public final int getScaledWidth() {
        return scaledWidth;
    }
    public enum PageType {
        BOX,
        CROSSWORD
    }
}
