/*
 * Listener called with a form event and its d_2 report.
 */
package app.reporting;

import events.FormEvent;

public interface FormEventListener {
    void onEvent(FormEvent formEvent, com.urbanairship.android.layout.reporting.d_2 reporting);
}
