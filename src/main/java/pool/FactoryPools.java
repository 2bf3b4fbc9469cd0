/*
 * Wraps a bounded SimplePool so that acquire falls back to a Factory when nothing is stored.
 * Objects that implement Poolable have their ReferenceCounter flag cleared when handed out and set
 * when returned. Every released object first passes through a Resetter before it is stored. create
 * pairs the pool with a resetter that does nothing, and createListPool uses a ListResetter with a
 * pool size of 20.
 */
package pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.List;

public final class FactoryPools {
    private static final Resetter<Object> NOOP_RESETTER = new Resetter<Object>() {
        @Override
        public final void reset(Object object) { }
    };

    public static <T extends Poolable> Pools.Pool<T> create(int maxPoolSize, Factory<T> factory) {
        return new FactoryPool(new Pools.SimplePool(maxPoolSize), factory, NOOP_RESETTER);
    }

    public static <T> Pools.Pool<List<T>> createListPool() {
        return new FactoryPool(new Pools.SimplePool(20), new ArrayListFactory(), new ListResetter());
    }

    public interface Resetter<T> {
        void reset(T t);
    }

    public interface Factory<T> {
        T create();
    }

    public interface Poolable {
        ReferenceCounter getReferenceCounter();
    }

    private static final class FactoryPool<T> implements Pools.Pool<T> {
        private final Pools.Pool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        FactoryPool(Pools.SimplePool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public final T acquire() {
            // SimplePool.acquire returns null when no released object is stored.
            T object = pool.acquire();
            if (object == null) {
                object = factory.create();
                // Level 2 is Log.VERBOSE, so a new object is logged only when verbose logging is
                // enabled for this tag.
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + object.getClass());
                }
            }
            // Clears the released flag so throwIfReleased accepts the object again after reuse.
            if (object instanceof Poolable) {
                ((Poolable) object).getReferenceCounter().setReleased(false);
            }
            return object;
        }

        @Override
        public final boolean release(T object) {
            if (object instanceof Poolable) {
                ((Poolable) object).getReferenceCounter().setReleased(true);
            }
            // Resets before storing. The result is SimplePool.release's, which is false when the
            // pool already holds its maximum, and then the object is not kept.
            resetter.reset(object);
            return pool.release(object);
        }
    }
}
