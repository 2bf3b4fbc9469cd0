// Stand-in for a tag manager's custom variable hook (see TrackingTask).
package tagging;

import java.util.Map;

public interface TagProvider {
    String getValue(Map<String, Object> params);
}
