/*
 * Callback pair through which a stream pushes values and then signals completion.
 */
package reactive;

public interface Observer<T> {

    void onComplete();

    void onNext(T value);
}
