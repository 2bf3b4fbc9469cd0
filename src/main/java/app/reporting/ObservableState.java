/*
 * Holds a value in a z_2 created by p0_2.a and exposes it as a flow and as a current value.
 */
package app.reporting;

import kotlinx.coroutines.flow.n0_2;
import kotlinx.coroutines.flow.p0_2;
import kotlinx.coroutines.flow.z_2;

public final class ObservableState <T> {

    private final z_2<T> mutableState;
    private final n0_2<T> stateFlow;

    public ObservableState(LayoutState initialState) {
        z_2 mutableState = p0_2.a(initialState);
        this.mutableState = mutableState;
        this.stateFlow = kotlinx.coroutines.flow.i_2.b(mutableState);
    }

    public final n0_2<T> getFlow() {
        return this.stateFlow;
    }

    public final T getValue() {
        return this.mutableState.getValue();
    }

    /**
     * The transform can run several times if the value changes between the read and d(). It should
     * therefore have no side effects and depend only on its input.
     */
    public final void update(c9.l<? super T, ? extends T> valueTransform) {
        z_2<T> state;
        T prev;
        // retries until the compare-and-set succeeds
        do {
            state = this.mutableState;
            prev = state.getValue();
        } while (!state.d(prev, valueTransform.invoke(prev)));
    }
}
