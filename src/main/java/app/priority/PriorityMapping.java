/*
 * Maps each Priority constant to a fixed integer code and back. The SparseArray for the reverse
 * direction is built from the HashMap's entries, so both lookups share the same three pairs.
 */
package app.priority;

import app.text.StringConcat;

import android.util.SparseArray;

import java.util.HashMap;

import app.model.Priority;

public final class PriorityMapping {
    private static SparseArray<Priority> priorityByValue = new SparseArray<>();
    private static HashMap<Priority, Integer> valueByPriority = new HashMap<>();

    static {
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);
        // HashMap key order is unspecified, so codes may reach append out of order.
        // SparseArray.append still places each key in its sorted position.
        for (Priority priority : valueByPriority.keySet()) {
            priorityByValue.append(valueByPriority.get(priority).intValue(), priority);
        }
    }

    /**
     * For example, 2 yields HIGHEST, while 3 or -1 throws IllegalArgumentException.
     */
    public static Priority priorityForValue(int i) {
        Priority priority = priorityByValue.get(i);
        if (priority != null) {
            return priority;
        }
        throw new IllegalArgumentException(StringConcat.concat("Unknown Priority for value ", i));
    }

    /**
     * A null Priority, or one absent from the static table, throws IllegalStateException.
     */
    public static int valueForPriority(Priority priority) {
        Integer num = valueByPriority.get(priority);
        if (num != null) {
            return num.intValue();
        }
        throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    }
}
