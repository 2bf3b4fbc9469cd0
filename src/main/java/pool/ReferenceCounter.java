/*
 * Guards pooled objects against use after release. FactoryPools sets the flag through setReleased,
 * and throwIfReleased throws IllegalStateException while it is set.
 */
package pool;

public abstract class ReferenceCounter {
    private static final class ReleaseGuard extends ReferenceCounter {
        /**
         * Volatile, so a release done on one thread is seen by a check made on another.
         */
        private volatile boolean released;

        ReleaseGuard() { }

        @Override
        public final void setReleased(boolean isPooled) {
            this.released = isPooled;
        }

        @Override
        public final void throwIfReleased() {
            if (released) {
                throw new IllegalStateException("Already released");
            }
        }
    }

    ReferenceCounter() { }

    public abstract void throwIfReleased();
    abstract void setReleased(boolean released);

    public static ReferenceCounter create() {
        return new ReleaseGuard();
    }
}
