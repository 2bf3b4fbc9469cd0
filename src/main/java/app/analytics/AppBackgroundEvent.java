/*
 * A session event of type app_background whose data map holds the connection type and subtype plus
 * push_id and metadata values, read through UAirship calls each time getEventData runs.
 */
package app.analytics;

import com.urbanairship.UAirship;
import com.urbanairship.json.JsonMap;

final class AppBackgroundEvent extends SessionEvent {
  AppBackgroundEvent(long paramLong) {
    super(paramLong);
  }
  
  @Override
  public final JsonMap getEventData() {
    JsonMap.Builder builder = JsonMap.newBuilder();
    builder.put("connection_type", getConnectionType());
    builder.put("connection_subtype", getConnectionSubtype());
    builder.put("push_id", UAirship.B().e().v());
    builder.put("metadata", UAirship.B().e().u());
    return builder.build();
  }
  
  @Override
  public final String getType() {
    return "app_background";
  }
}
