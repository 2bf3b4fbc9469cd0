/*
 * Cache key wrapping an arbitrary object, with equals and hashCode delegated to that object.
 */
package app.cache.key;

import androidx.activity.o_2;

import java.security.MessageDigest;

import cache.CacheKey;

public final class ObjectKey implements CacheKey {
    private final Object id;

    public ObjectKey(Object id) {
        o_2.h(id);
        this.id = id;
    }

    @Override
    public final void updateDigest(MessageDigest messageDigest) {
        // The digest uses id.toString() encoded in CacheKey.CHARSET, so equal ids must also print
        // the same text for their digests to agree.
        messageDigest.update(this.id.toString().getBytes(CacheKey.CHARSET));
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ObjectKey)) {
            return false;
        } else {
            ObjectKey objectKey = (ObjectKey) other;
            return this.id.equals(objectKey.id);
        }
    }

    @Override
    public final int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public final String toString() {
        return "ObjectKey{object=" + this.id + '}';
    }
}
