/*
 * Listens on the event bus for HTTP completion and data source load events. When a data source
 * load reports no error, it posts a query-result-updated event with itself as the payload.
 * Registration happens in the constructor, so each instance is subscribed as soon as it is built.
 */
package tmgs;

import android.util.SparseArray;

import com.obnomex.events.Events;
import com.obnomex.p4p.RequestFactory;

import datasource.DataSourceResult;

import listeners.EventListener;

import java.text.SimpleDateFormat;

public final class TmgsEventListener extends RequestFactory.ReaderHandler implements EventListener {
  static {
    new SparseArray<>();
  }

  @Override
  public final boolean onEvent(Object eventObj, String eventName) {
    if (eventObj == null) {
      throw null;
    } else {
      // Only the data source load event is acted on, and other registered names fall through to
      // return true.
      if (eventName.equals("evP4PDataSourceLoaded")) {
        if (((DataSourceResult) eventObj).getError() == null) {
          Events.post(this, "EV_QUERY_RESULT_SET_UPDATED");
        }
      }
      return true;
    }
  }

  protected TmgsEventListener() {
    new SimpleDateFormat("yyyy-MM-dd");
    Events.register("P4PHttp_asyncReqDone", this);
    Events.register("evP4PDataSourceLoaded", this);
    throw null;
  }
}
