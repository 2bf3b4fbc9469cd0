/*
 * Lazily keeps the source elements for which the predicate returns true, since sendWhen is always
 * true here. The anonymous iterator reads from the source only when hasNext or next needs a
 * pending element, and it caches one element at a time. It reaches the outer fields through the
 * static access$ accessors.
 */
package app.sequences;

import functions.ValueTransform;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteringSequence<T> implements Sequence<T> {
    private final Sequence<T> source;
    private final boolean sendWhen;
    private final ValueTransform<T, Boolean> predicate;

    public FilteringSequence(Sequence<? extends T> sequence, ValueTransform<? super T, Boolean> predicate) {
        this.source = (Sequence<T>) sequence;
        this.sendWhen = true;
        this.predicate = (ValueTransform<T, Boolean>) predicate;
    }

    public static final ValueTransform access$getPredicate$p(FilteringSequence sequence) {
        return sequence.predicate;
    }

    public static final boolean access$getSendWhen$p(FilteringSequence sequence) {
        return sequence.sendWhen;
    }

    public static final Sequence access$getSource$p(FilteringSequence sequence) {
        return sequence.source;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private final Iterator<T> iterator = FilteringSequence.access$getSource$p(FilteringSequence.this).iterator();
            private T next;
            // -1: not computed yet, 0: exhausted, 1: next element ready
            private int state = -1;

            // Skips elements whose predicate result differs from sendWhen; for a source 1, 2, 3
            // with an is-even predicate it consumes 1, stores 2 and sets state 1, and a later call
            // consumes 3 and sets state 0.
            private final void computeNext() {
                while (true) {
                    if (this.iterator.hasNext()) {
                        T item = this.iterator.next();

                        Object expected = FilteringSequence.access$getPredicate$p(FilteringSequence.this).invoke(item);
                        // The predicate must return a non-null Boolean, because the result is cast
                        // and unboxed.
                        if (Boolean.valueOf(((Boolean) expected).booleanValue()).booleanValue() != FilteringSequence.access$getSendWhen$p(FilteringSequence.this)) {
                            continue;
                        }

                        next = item;
                        this.state = 1;
                        break;
                    }

                    this.state = 0;
                    break;
                }
            }

            @Override
            public boolean hasNext() {
                // Once state is 0 the source is not read again, so hasNext stays false.
                if (state == -1) {
                    computeNext();
                }

                return state == 1;
            }

            @Override
            public T next() {
                if (state == -1) {
                    computeNext();
                }

                if (state == 0) {
                    throw new NoSuchElementException();
                } else {
                    T val = next;
                    // Clearing the slot drops the reference to the returned element, and resetting
                    // state to -1 makes the next call search again; next also works without a
                    // prior hasNext.
                    this.next = null;
                    state = -1;
                    return val;
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }
}
