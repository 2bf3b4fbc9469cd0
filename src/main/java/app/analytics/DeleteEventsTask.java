/*
 * Runnable that logs a message, then calls deleteAllEvents on the event manager of the given
 * ProductItem.
 */
package app.analytics;

final class DeleteEventsTask implements Runnable {
  final ProductItem productItem;
  
  DeleteEventsTask(ProductItem paramProductItem) {
    this.productItem = paramProductItem;
  }
  
  @Override
  public final void run() {
    com.urbanairship.UALog.i("Deleting all analytic events.");
    this.productItem.eventManager.deleteAllEvents();
  }
}
