/*
 * Emits every list item synchronously in iteration order, then completes, and returns an empty
 * Disposable because nothing remains to cancel.
 */
package reactive;

import java.util.Collection;
import java.util.List;

final class FromIterableMapper implements Mapper {

    final Collection items;

    FromIterableMapper(List list) {
        items = list;
    }

    @Override
    public Object apply(Object obs) {
        Observer observer = (Observer) obs;

        for (Object item : items) {
            observer.onNext(item);
        }

        observer.onComplete();

        return Disposable.empty();
    }
}
