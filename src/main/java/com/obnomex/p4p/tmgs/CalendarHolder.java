/*
 * Holds a Calendar set to the current time, with amount and field starting at zero.
 */
package com.obnomex.p4p.tmgs;

import java.util.Calendar;

public final class CalendarHolder {

    protected Calendar calendar;
    protected int amount;
    protected int field;

    protected CalendarHolder() {
        calendar = Calendar.getInstance();
    }

}
