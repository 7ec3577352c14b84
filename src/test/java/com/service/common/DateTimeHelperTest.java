/*
 * Exercises DateTimeHelper against the application context: typed dates parsed in the order set by
 * the prefDateFormat preference, time strings and 12-hour display, service-year and calendar-year
 * spans, month arithmetic, durations, and the iCalendar export shared through FileProvider. Months
 * are 0-based throughout, as assertDate shows: "15/03/2024" becomes 2024/2/15.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.DateSpan;
import com.service.common.DateTimeHelper.ICalExporter;
import com.service.common.DateTimeHelper.TimeDuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DateTimeHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void setDateOrder(String value) {
        // commit writes synchronously, so the next parse already sees the new order.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefDateFormat", value).commit();
    }

    private static void assertDate(int year, int month, int day, CalendarDate date) {
        // Comparing one joined string shows all three fields in a failure message.
        assertEquals(year + "/" + month + "/" + day, date.year + "/" + date.month + "/" + date.day);
    }

    @Test
    public void typedDatesFollowTheChosenOrderAndTakeMissingPartsFromToday() {
        CalendarDate today = DateTimeHelper.getToday();
        setDateOrder("1"); // DD/MM/YYYY
        assertDate(2024, 2, 15, new CalendarDate("15/03/2024", context));
        // Six digits without separators split as day, month, two-digit year: "150324" is 15 March
        // 2024.
        assertDate(2024, 2, 15, new CalendarDate("150324", context));
        // A lone day, with or without a leading zero, takes month and year from today.
        assertDate(today.year, today.month, 5, new CalendarDate("5", context));
        assertDate(today.year, today.month, 7, new CalendarDate("07", context));
        // A leading four-digit year is read as year-month-day even though DD/MM/YYYY is chosen.
        assertDate(2024, 2, 15, new CalendarDate("2024-3-15", context));
        setDateOrder("3"); // MM/DD/YYYY
        // Under MM/DD/YYYY "3/15" is March 15 of the current year.
        assertDate(today.year, 2, 15, new CalendarDate("3/15", context));
        // Text with no digits leaves the date unset.
        assertTrue(new CalendarDate("abc", context).isUnset());
    }

    @Test
    public void timesParseToTwentyFourHoursAndShowInBothModes() {
        // "930" is split as 9 and 30; dot and "h" also work as separators, and 24:10 is out of
        // range, so it gives null.
        assertEquals("09:30", DateTimeHelper.parseTimeString("930", context));
        assertEquals("09:30", DateTimeHelper.parseTimeString("9.30", context));
        assertEquals("21:05", DateTimeHelper.parseTimeString("21h05", context));
        assertNull(DateTimeHelper.parseTimeString("24:10", context));
        // Hour 0 shows as 12 AM and hour 12 as 12 PM, the hour is not zero-padded ("9:15 PM"), and
        // false returns the time unchanged.
        assertEquals("12:30 AM", DateTimeHelper.to12HourFormat("00:30", true));
        assertEquals("12:00 PM", DateTimeHelper.to12HourFormat("12:00", true));
        assertEquals("9:15 PM", DateTimeHelper.to12HourFormat("21:15", true));
        assertEquals("21:15", DateTimeHelper.to12HourFormat("21:15", false));
    }

    @Test
    public void serviceYearAndCalendarYearSpans() {
        // The number picks the kind of span: per these asserts 6 is the service year holding the
        // date, September 1 to August 31, so 10 February 2025 falls in 2024-09-01 to 2025-08-31; 9
        // is the service year before it and 5 the calendar year.
        DateSpan service = new DateSpan(new CalendarDate(2025, 1, 10), 6);
        assertDate(2024, 8, 1, DateTimeHelper.getRangeStart(service));
        assertDate(2025, 7, 31, DateTimeHelper.getRangeEnd(service));
        DateSpan previous = new DateSpan(new CalendarDate(2025, 1, 10), 9);
        assertDate(2023, 8, 1, DateTimeHelper.getRangeStart(previous));
        assertDate(2024, 7, 31, DateTimeHelper.getRangeEnd(previous));
        DateSpan year = new DateSpan(new CalendarDate(2025, 1, 10), 5);
        assertDate(2025, 0, 1, DateTimeHelper.getRangeStart(year));
        assertDate(2025, 11, 31, DateTimeHelper.getRangeEnd(year));

        // With explicit end dates, a September-to-August range formats as "2024 - 2025" and a full
        // calendar year as the year label followed by 2025.
        DateSpan between = new DateSpan(new CalendarDate(2024, 8, 1), 101);
        between.endDate = new CalendarDate(2025, 7, 31);
        assertEquals("2024 - 2025", DateTimeHelper.formatSpan(context, between).toString());
        between = new DateSpan(new CalendarDate(2025, 0, 1), 102);
        between.endDate = new CalendarDate(2025, 11, 31);
        assertEquals(context.getString(ResourceIds.year) + " 2025", DateTimeHelper.formatSpan(context, between).toString());
    }

    @Test
    public void monthSteppingStaysInsideTheTargetMonth() {
        CalendarDate date = new CalendarDate(2024, 0, 31);
        // January 31 plus one month is clamped to February 29, as 2024 is a leap year.
        date.addMonths(1);
        assertDate(2024, 1, 29, date);
        date = new CalendarDate(2024, 0, 15);
        // Stepping back from January wraps to December of the year before.
        date.addMonths(-1);
        assertDate(2023, 11, 15, date);
        // From 5 November 2024 to 1 January 2025 is two month steps.
        assertEquals(2, new CalendarDate(2024, 10, 5).monthsUntil(new CalendarDate(2025, 0, 1)));
        // Span 3 around 10 February 2024 covers the three months ending with the date's month: 1
        // December 2023 to 29 February 2024.
        DateSpan threeMonths = new DateSpan(new CalendarDate(2024, 1, 10), 3);
        assertDate(2023, 11, 1, DateTimeHelper.getRangeStart(threeMonths));
        assertDate(2024, 1, 29, DateTimeHelper.getRangeEnd(threeMonths));
    }

    @Test
    public void durationsNormaliseAddAndShow() {
        TimeDuration total = new TimeDuration("1:45");
        total.addDuration(new TimeDuration(0, 30));
        // 1:45 plus 0:30 is 135 minutes, which is 2.25 hours.
        assertEquals(135, total.toTotalMinutes());
        assertEquals(2.25f, total.toFloatHours(), 1e-6);
        // Extra minutes carry into hours, 1 h 90 min giving 150; the one-argument constructor
        // takes minutes.
        assertEquals(150, new TimeDuration(1, 90).toTotalMinutes());
        assertEquals(90, new TimeDuration(90).toTotalMinutes());
        // A dot separator parses too: "09.30" is 570 minutes.
        assertEquals(570, new TimeDuration("09.30").toTotalMinutes());
        // The display joins hours, the hour separator, minutes and the minute suffix from
        // resources, so 135 minutes shows as 2, separator, 15, suffix.
        assertEquals("2" + context.getString(ResourceIds.hourSeparator) + "15" + context.getString(ResourceIds.minuteSuffix),
                total.formatDisplay(context));
    }

    @Test
    public void icsEventsHaveLocalPaddedTimesAndUtcStamps() throws Exception {
        // Cleared here because the test exports the calendar through FileProvider at the end.
        app.files.FileProviderPaths.reset();
        ICalExporter ics = new ICalExporter();
        // The event's two numbers form its UID "7-2@" plus the package name; a time gives DTSTART
        // and DTEND as local date-time, "09:05" in March (month 2) becoming 20240315T090500.
        ics.addEvent(7, 2, new CalendarDate(2024, 2, 15), "09:05").setSummary("Visit");
        // A null time gives date-only values such as DTSTART:20240316.
        ics.addEvent(8, 0, new CalendarDate(2024, 2, 16), null);
        String text = ics.buildIcs(context);

        assertTrue(text, text.startsWith("BEGIN:VCALENDAR\nVERSION:2.0\n"));
        assertTrue(text, text.contains("DTSTART:20240315T090500\nDTEND:20240315T090500\nUID:7-2@" + context.getPackageName() + "\nSUMMARY:Visit\n"));
        assertTrue(text, text.contains("DTSTART:20240316\nDTEND:20240316\n"));
        assertTrue(text, text.endsWith("END:VEVENT\nEND:VCALENDAR\n"));
        // DTSTAMP is the build time in UTC, marked by the trailing Z; the test parses it and
        // requires it to lie within two minutes (120,000 ms) of now.
        Matcher stamp = Pattern.compile("DTSTAMP:(\\d{8}T\\d{6})Z\n").matcher(text);
        assertTrue(text, stamp.find());
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(Math.abs(utc.parse(stamp.group(1)).getTime() - System.currentTimeMillis()) < 120000);

        // The "\\A" delimiter makes next return the whole stream as one token.
        try (Scanner shared = new Scanner(context.getContentResolver().openInputStream(ics.exportToUri(context))).useDelimiter("\\A")) {
            assertTrue(shared.next().contains("DTSTART:20240315T090500\n"));
        }
    }
}
