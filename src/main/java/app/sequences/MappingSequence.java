/*
 * Lazily applies a transform to each source element as it is read, with no caching and no
 * read-ahead.
 */
package app.sequences;

import functions.ValueTransform;

import java.util.Iterator;

public final class MappingSequence<T, R> implements Sequence<R> {
    private final Sequence<T> source;
    private final ValueTransform<T, R> transform;

    public MappingSequence(Sequence<? extends T> sequence, ValueTransform<? super T, ? extends R> transform) {
        this.source = (Sequence<T>) sequence;
        this.transform = (ValueTransform<T, R>) transform;
    }

    public static final Sequence access$getSource$p(MappingSequence sequence) {
        return sequence.source;
    }

    public static final ValueTransform access$getTransform$p(MappingSequence sequence) {
        return sequence.transform;
    }

    @Override
    public Iterator<R> iterator() {
        // hasNext defers to the source, and each next invokes the transform once on the element it
        // pulls, so a source 1, 2 with a doubling transform yields 2 then 4.
        return new Iterator<R>() {
            private final Iterator<T> iterator = MappingSequence.access$getSource$p(MappingSequence.this).iterator();

            @Override
            public boolean hasNext() {
                return this.iterator.hasNext();
            }

            @Override
            public R next() {
                return (R) MappingSequence.access$getTransform$p(MappingSequence.this).invoke(this.iterator.next());
            }

            @Override
            public void remove() {
                // Removal is refused whatever the source supports.
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }
}
