/*
 * Sequence over an existing iterator; every iterator() call returns that same iterator, so its
 * elements can be walked only once.
 */
package app.sequences;

import java.util.Iterator;

public final class IteratorSequence implements Sequence<Object> {
    final Iterator source;

    public IteratorSequence(Iterator source) {
        this.source = source;
    }

    @Override
    public Iterator<Object> iterator() {
        return source;
    }
}
