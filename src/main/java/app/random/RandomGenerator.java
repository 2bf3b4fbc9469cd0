/*
 * Defines an integer random source with unbounded and bounded draws, plus a shared default.
 * DEFAULT forwards every call to getDefault(), which returns one static generator fetched from the
 * platform implementations when the class initializes.
 */
package app.random;

import java.io.Serializable;

public abstract class RandomGenerator {
    public static final DelegatingRandomGenerator DEFAULT = new DelegatingRandomGenerator(0);

    private static final RandomGenerator delegate = platform.Implementations.instance.defaultRandom();

    public static final class DelegatingRandomGenerator extends RandomGenerator implements Serializable {
        private DelegatingRandomGenerator() {
        }

        /**
         * The int argument is ignored; both constructors build the same stateless forwarder.
         */
        public DelegatingRandomGenerator(int i) {
            this();
        }

        @Override
        public final int nextInt() {
            return RandomGenerator.getDefault().nextInt();
        }

        @Override
        public final int nextInt(int bound) {
            return RandomGenerator.getDefault().nextInt(bound);
        }
    }

    public static final RandomGenerator getDefault() {
        return delegate;
    }

    public abstract int nextInt();

    public abstract int nextInt(int bound);
}
