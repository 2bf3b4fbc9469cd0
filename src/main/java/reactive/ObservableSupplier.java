/*
 * Supplies the Observable that defer subscribes to on each subscription.
 */
package reactive;

public interface ObservableSupplier<T> {
    Observable get();
}
