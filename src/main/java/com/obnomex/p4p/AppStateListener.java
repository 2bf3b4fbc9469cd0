/*
 * Forwards a posted AppState, or null, to App.setState, ignores other payloads, and always returns
 * true.
 */
package com.obnomex.p4p;

import listeners.EventListener;

public final class AppStateListener
        implements EventListener
{
  @Override
  public final boolean onEvent(Object paramObject, String evName)
  {
    if ((paramObject == null) || ((paramObject instanceof AppState))) {
      App.getInstance().setState((AppState)paramObject);
    }
    return true;
  }
}
