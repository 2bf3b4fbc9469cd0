// Stand-in for a tag manager's custom tag hook, which no registry here serves: a tag manager
// would load the implementing class by name and run it when its tag fires. None is present, so
// nothing calls it.
package tagging;

import java.util.Map;

public interface TrackingTask {
    void execute(Map<String, Object> params);
}
