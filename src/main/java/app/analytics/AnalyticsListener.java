/*
 * Callback contract notified of added analytics events, identifiers, session events and state
 * changes.
 */
package app.analytics;

import state.AnalyticsState;

public interface AnalyticsListener {
  void onEventAdded(AnalyticsEvent paramAnalyticsEvent);
  
  void onIdentifier(String paramString);
  
  void onSessionEvent(SessionEvent paramSessionEvent);
  
  void onStateChanged(AnalyticsState paramAnalyticsState);
}
