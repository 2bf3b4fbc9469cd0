/*
 * Keeps a type, a unit and start and end dates, and its getters choose what to return by passing
 * the type through ProductTypes.ordinal.
 */
package com.obnomex.p4p.tmgs;

import java.util.Calendar;
import java.util.Date;

import enums.ProductTypes;

public final class DateRange {

    protected int type;
    protected int unit;
    protected Date startDate;
    protected Date endDate;

    /**
     * The given Date objects are stored as they are, not copied, so later changes to them show
     * through the getters.
     */
    protected DateRange(int type, int unit, Date startDate, Date endDate) {
        this.type = type;
        this.unit = unit;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * The stored start date comes back only when the ordinal falls outside 1 to 6.
     */
    public Date getStartDate() {
        switch (ProductTypes.ordinal(type)) {
            case 1:
                throw null;
            case 2:
                Calendar.getInstance();
                throw null;
            case 3:
                Calendar.getInstance();
                throw null;
            case 4:
            case 5:
            case 6:
                throw null;
            default:
                return startDate;
        }
    }

    /**
     * Likewise, the stored end date comes back only for ordinals outside 1 to 6.
     */
    public Date getEndDate() {
        switch (ProductTypes.ordinal(type)) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                throw null;
            case 2:
                Calendar.getInstance();
                throw null;
            default:
                return endDate;
        }
    }

}
