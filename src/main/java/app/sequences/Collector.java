/*
 * Abstract consumer that collects from an iterator under a continuation and emits single values,
 * both left to subclasses.
 */
package app.sequences;

import java.util.Iterator;

import core.UnitValue;
import coroutines.Resumable;

public abstract class Collector<T> {
    public abstract Object collect(Iterator<? extends T> iterator, Resumable<? super UnitValue> continuation);

    public abstract void emit(Object value, Resumable continuation);
}
