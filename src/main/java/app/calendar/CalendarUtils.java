package app.calendar;

public class CalendarUtils {

    /**
     * Compares the month of a day with the month year2/month2: negative before it, 0 within it,
     * positive after it.
     */
    public static int compare(int year, int month, int day, int year2, int month2) {
        return year != year2 ? Integer.compare(year, year2) : Integer.compare(month, month2);
    }
}
