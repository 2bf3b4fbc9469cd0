/*
 * Observer whose callbacks ignore every signal; subclasses override what they need.
 */
package reactive;

public class EmptyObserver<T> implements Observer<T> {

    @Override
    public void onComplete() {
    }

    @Override
    public void onNext(T value) {
    }
}
