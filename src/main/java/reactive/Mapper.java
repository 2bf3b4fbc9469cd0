/*
 * One-argument function, used both for value transforms and for subscribe logic.
 */
package reactive;

public interface Mapper<T, R> {
    R apply(T value);
}
