/*
 * Adapts a java.util.Random supplied by subclasses to RandomGenerator, forwarding both nextInt
 * variants to it on every call.
 */
package app.random;

import java.util.Random;

public abstract class JavaRandomGenerator extends RandomGenerator {
    public abstract Random getRandom();

    @Override
    public final int nextInt() {
        return getRandom().nextInt();
    }

    @Override
    public final int nextInt(int bound) {
        return getRandom().nextInt(bound);
    }
}
