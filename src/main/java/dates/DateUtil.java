package dates;

import java.util.Calendar;
import java.util.Date;

/**
 * Day bounds for the search filter's dates.
 */
public final class DateUtil {

    /**
     * Clears the time of day, leaving the calendar at the start of its day.
     */
    public static void prepareCalendar(Calendar calendar) {
        // HOUR_OF_DAY, not HOUR, so afternoon times also go back to midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        prepareCalendar(calendar);
        return calendar.getTime();
    }

    /**
     * The last millisecond of the date's day.
     */
    public static Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOfDay(date));
        // Adds a calendar day rather than 24 hours, so days with a clock change still end at their
        // own last millisecond.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }
}
