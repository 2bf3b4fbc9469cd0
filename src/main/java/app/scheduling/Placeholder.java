/*
 * Package-private final class with only a public no-argument constructor.
 */
package app.scheduling;

final class Placeholder {
    public Placeholder() {
    }
}
