package app.runtime;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Control-flow signal: the {@link #BREAK}, {@link #CONTINUE}, {@link #NULL}
 * and {@link #UNDEFINED} sentinels, or a return signal that wraps a value
 * via {@link #FlowSignal(ResultValue)}.
 */
public final class FlowSignal extends ResultValue {

    /** Sentinel: loop breakout. */
    public static final FlowSignal BREAK = new FlowSignal("BREAK");

    /** Sentinel: loop progress-to-next-iteration. */
    public static final FlowSignal CONTINUE = new FlowSignal("CONTINUE");

    /** Sentinel labelled "NULL". */
    public static final FlowSignal NULL = new FlowSignal("NULL");

    /** Sentinel labelled "UNDEFINED". */
    public static final FlowSignal UNDEFINED = new FlowSignal("UNDEFINED");

    private final String label;
    private final ResultValue value;
    private final boolean hasValue;

    /**
     * Sentinels carry no value, so isReturn() is false and getReturnValue() is null for them.
     */
    private FlowSignal(String label) {
        this.label = label;
        this.value = null;
        this.hasValue = false;
    }

    /**
     * Only return signals hold a value, and it must be non-null, so a null return value always
     * means a sentinel.
     */
    public FlowSignal(ResultValue value) {
        Preconditions.checkNotNull(value);
        this.label = "RETURN";
        this.value = value;
        this.hasValue = true;
    }

    /** Exposes the wrapped value as an {@link Object}. */
    @Override
    public final Object getValue() {
        // Returns the wrapped ResultValue itself, not an unwrapped value inside it.
        return this.value;
    }

    /**
     * Wrapped return value; {@code null} for sentinel signals
     * (check {@link #isReturn()} first).
     */
    public final ResultValue getReturnValue() {
        return this.value;
    }

    /** {@code true} if this signal encodes a {@code return} statement. */
    public final boolean isReturn() {
        return this.hasValue;
    }

    @Override
    public final String toString() {
        // Every return signal prints as "RETURN" whatever it wraps, so the label cannot tell
        // return values apart.
        return label;
    }
}
