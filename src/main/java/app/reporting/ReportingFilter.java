/*
 * Predicate whose test is chosen by kind.
 */
package app.reporting;

import android.app.Activity;

import com.urbanairship.util.v;

import filters.Predicate;

public final class ReportingFilter implements Predicate {
    public final int kind;
    public final Object argument;

    public ReportingFilter(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    /**
     * Kind 0 treats argument as a DefaultReportingEnvironment and obj as an Activity, and matches
     * on identity. Every other kind casts both to String and returns v.b of them. An argument of
     * the wrong type throws ClassCastException.
     */
    @Override
    public final boolean apply(Object obj) {
        int currentKind = kind;
        Object target = argument;
        switch(currentKind) {
            case 0:
                return DefaultReportingEnvironment.isSameActivity((DefaultReportingEnvironment) target, (Activity) obj);
            default:
                return v.b((String) target, (String) obj);
        }
    }
}
