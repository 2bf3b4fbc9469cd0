/*
 * Splits the span from d1 to date2 into consecutive DateRange periods, each starting where the
 * previous one ended. The values 30, 60, 90 and 180 step by 1, 2, 3 and 6 calendar months, 365
 * steps by a calendar year, and any other value steps by that many days. Periods start while the
 * start is at or before date2, so the last one may end after date2.
 */
package app.access;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The Class DateRange.
 */
public final class DateRange {

    /**
     * Periods between.
     * 
     * @param d1
     *            the d1
     * @param date2
     *            the date2
     * @param increaseDays
     *            the increase days
     * @return the array list
     */
    public static ArrayList periodsBetween(Date d1, Date date2, int increaseDays) {
        // Calendars use Locale.US; if d1 is after date2 the loop never runs and the list is empty.
        ArrayList ret = new ArrayList();
        Calendar cal1 = Calendar.getInstance(Locale.US);
        cal1.setTime(d1);
        Calendar cal2 = Calendar.getInstance(Locale.US);
        // Example: d1 = 1 Jan, date2 = 15 Mar, increaseDays 30 gives [1 Jan–1 Feb], [1 Feb–1 Mar],
        // [1 Mar–1 Apr]. The next start, 1 Apr, is past date2, so the loop stops.
        while (cal1.getTimeInMillis() <= date2.getTime()) {
            cal2.setTime(cal1.getTime());
            switch (increaseDays) {
            case 30:
                // Calendar.add clamps to month end. Starting on 31 Jan gives 28 or 29 Feb, and
                // every later period then starts on that day of the month.
                cal2.add(Calendar.MONTH, 1);
                break;
            case 60:
                cal2.add(Calendar.MONTH, 2);
                break;
            case 90:
                cal2.add(Calendar.MONTH, 3);
                break;
            case 180:
                cal2.add(Calendar.MONTH, 6);
                break;
            case 365:
                cal2.add(Calendar.YEAR, 1);
                break;
            default:
                cal2.add(Calendar.DAY_OF_YEAR, increaseDays);
            }
            Date from = cal1.getTime();
            Date to = cal2.getTime();
            Calendar c1 = cal2, c2 = cal1;
            if (cal1.after(cal2)) {
                c1 = cal1;
                c2 = cal2;
            }
            int daysInBetween = -1;
            int fromYear = c2.get(Calendar.YEAR);
            int toYear = c1.get(Calendar.YEAR);
            if (toYear == fromYear) {
                daysInBetween = (c1.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR));
            } else {
                int daysInFromYear = c2.getMaximum(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR);
                daysInBetween = daysInFromYear + c1.get(Calendar.DAY_OF_YEAR);
                fromYear++;

                /* in case we jump at least one year */
                if (toYear != fromYear) {
                    /* check what we have between */
                    Calendar jumper = Calendar.getInstance();
                    while (fromYear < toYear) {
                        jumper.set(fromYear, Calendar.JANUARY, 1);
                        daysInBetween += jumper.getMaximum(Calendar.DAY_OF_YEAR);
                        fromYear++;
                    }
                }
            }// end else
            // Each period's end is the same instant as the next period's start.
            ret.add(new DateRange(from, to));
            cal1.setTime(cal2.getTime());
        }
        return ret;
    }

    /** The start. */
    public final Date start;

    /** The end. */
    public final Date end;

    /**
     * Instantiates a new date range.
     * 
     * @param f
     *            the f
     * @param t
     *            the t
     */
    protected DateRange(Date f, Date t) {
        start = f;
        end = t;
    }

}
