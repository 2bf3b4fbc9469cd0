/*
 * A BOX-type page restored from JSON that carries no subclass data, so toJson writes no specData
 * key for it.
 */
package puzzle.detect;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlainPage extends BasePage {
    public PlainPage(JSONObject data) throws JSONException {
        super(data);
    }

    @Override
    protected final JSONObject getSpecData() {
        return null;
    }

    // Hash is built from the page type and the box bounds in page coordinates.
    @Override
    public final String computeHash() {
        // For example, a BOX page with box 10, 20, 110, 80 hashes to io_BOX_10_20_110_80. The type
        // is whatever the JSON gave.
        StringBuilder sb = new StringBuilder("io_");
        sb.append(this.type == PageType.CROSSWORD ? "CROSSWORD" : "BOX").append('_')
                .append(this.boxLeft).append('_')
                .append(this.boxTop).append('_')
                .append(this.boxRight).append('_')
                .append(this.boxBottom);
        return sb.toString();
    }
}
