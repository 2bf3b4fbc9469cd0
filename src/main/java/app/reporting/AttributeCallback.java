/*
 * Callback that receives a map of JSON values keyed by string, together with a d_2 report.
 */
package app.reporting;

import com.urbanairship.json.JsonValue;

import java.util.Map;

public interface AttributeCallback {
    void onAttributes(Map<String, ? extends JsonValue> map, com.urbanairship.android.layout.reporting.d_2 reporting);
}
