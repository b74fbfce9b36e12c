/*
 * Wraps a java.util.Calendar as an entity of type 13, either holding the current time or set from
 * a one-based month and explicit date fields.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class GameCalendar extends Entity
{
    public Calendar calendar;
    
    public GameCalendar() {
        super((byte) 13);
        calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
    }
    
    public GameCalendar(final int year, final int month, final int day, final int hour, final int minute, final int second) {
        super((byte) 13);
        calendar = Calendar.getInstance();
        // Calendar.MONTH counts January as 0. Milliseconds keep the value from getInstance.
        calendar.set(Calendar.YEAR, year);
        // For example, month 3 becomes Calendar.MONTH 2, which is March.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
    }
    
    /**
     * The time of day is set to 00:00:00.
     */
    public GameCalendar(final int year, final int month, final int day) {
        this(year, month, day, 0, 0, 0);
    }
}
