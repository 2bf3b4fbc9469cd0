/*
 * Holds the mutable state of one trigger: its type, goal and current progress, a JSON predicate,
 * whether it cancels, and the id of its parent schedule.
 */
package app.trigger;

public final class TriggerEntity {

    int triggerId;

    public boolean isCancellation;

    public com.urbanairship.json.d_2 jsonPredicate;

    public String parentScheduleId;

    public double goal;

    public double progress;

    public int type;

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("TriggerEntity{id=");
        sb.append(this.triggerId);
        sb.append(", triggerType=");
        sb.append(this.type);
        sb.append(", goal=");
        sb.append(this.goal);
        sb.append(", jsonPredicate=");
        sb.append(this.jsonPredicate);
        sb.append(", isCancellation=");
        sb.append(this.isCancellation);
        sb.append(", progress=");
        sb.append(this.progress);
        sb.append(", parentScheduleId='");
        return androidx.concurrent.futures.a_2.e(sb, this.parentScheduleId, "'}");
    }
}
