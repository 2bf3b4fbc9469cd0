/*
 * Drains a sequence into an ArrayList in iteration order and returns ListUtils.toReadOnlyList of
 * it; an empty sequence gives an empty list, and an endless one never returns.
 */
package app.sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import collections.ListUtils;

public final class SequencesKt extends SequenceBase {
    public SequencesKt() {
    }

    public static List toList(Sequence sequence) {
        ArrayList destination = new ArrayList();

        Iterator iterator = sequence.iterator();

        while (iterator.hasNext()) {
            Object item = iterator.next();
            destination.add(item);
        }

        return ListUtils.toReadOnlyList(destination);
    }
}
