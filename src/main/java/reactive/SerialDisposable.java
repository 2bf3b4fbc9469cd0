/*
 * Holds one current Disposable that is disposed along with this one; after disposal, set disposes
 * any new value at once instead of storing it.
 */
package reactive;

public final class SerialDisposable extends Disposable {

    private Disposable current;

    public synchronized void dispose() {
        Disposable temp = this.current;
        boolean toDisposeTemp = !isDisposed();
        if (toDisposeTemp) {
            super.dispose();
            this.current = null;
        }
        if (temp != null) {
            temp.dispose();
        }
    }

    public synchronized void set(Disposable disposable) {
        if (!isDisposed()) {
            this.current = disposable;
        } else {
            disposable.dispose();
        }
    }
}
