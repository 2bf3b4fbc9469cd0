/*
 * Callbacks to set a MeteredEvent listener, read items and set tags.
 */
package app.scheduling;

import java.util.ArrayList;
import java.util.List;

public interface ScheduleCallbacks {
    void setListener(MeteredEvent meteredEvent);

    ArrayList getItems();

    void setTags(List<String> tags);
}
