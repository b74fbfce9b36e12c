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
        // The numbers are the Calendar field constants: 1 YEAR, 2 MONTH (January is 0), 5
        // DAY_OF_MONTH, 11 HOUR_OF_DAY, 12 MINUTE and 13 SECOND. Milliseconds keep the value from
        // getInstance.
        calendar.set(1, year);
        calendar.set(2, month - 1);
        calendar.set(5, day);
        calendar.set(11, hour);
        calendar.set(12, minute);
        calendar.set(13, second);
    }
    
    public GameCalendar(final int year, final int month, final int day) {
        this(year, month, day, 0, 0, 0);
    }
}
