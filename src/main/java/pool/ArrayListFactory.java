/*
 * Makes new empty ArrayLists when the list pool has none stored to reuse.
 */
package pool;

import java.util.ArrayList;

final class ArrayListFactory implements FactoryPools.Factory {

    @Override
    public final Object create() {
        return new ArrayList();
    }
}
