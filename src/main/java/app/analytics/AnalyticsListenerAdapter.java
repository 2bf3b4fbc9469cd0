/*
 * Forwards app foreground and background callbacks, with their long argument, unchanged to the
 * wrapped ProductItem so it can act as an AppStateListener.
 */
package app.analytics;

import lifecycle.AppStateListener;

final class AnalyticsListenerAdapter implements AppStateListener {
  final ProductItem productItem;
  
  AnalyticsListenerAdapter(ProductItem paramProductItem) {
    this.productItem = paramProductItem;
  }
  
  @Override
  public final void onForeground(long paramLong) {
    this.productItem.onForeground(paramLong);
  }
  
  @Override
  public final void onBackground(long paramLong) {
    this.productItem.onBackground(paramLong);
  }
}
