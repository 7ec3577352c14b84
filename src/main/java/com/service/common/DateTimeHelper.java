/*
 * Provides date and time value types and helpers for an Android app. CalendarDate holds a year, a
 * 0-based month and a day, and treats a sentinel default as unset; it converts to and from Bundle,
 * Cursor, ContentValues, Intent, Calendar, Date and free-form text. TimeDuration normalizes and
 * formats hours, minutes, seconds and millis, and TimeOfDay splits an "H:mm" string into a 12-hour
 * value. DateSpan pairs a date with an integer mode that formatSpan, getRangeStart and getRangeEnd
 * switch on to label and bound a range. formatBetweenDates recognizes whole months, weeks and
 * years and passes them back to formatSpan with a matching mode. ICalExporter renders collected
 * events as iCalendar text in buildIcs and writes it to a cache file.
 */
package com.service.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.service.common.preferences.LanguagePreferenceFragment;
import app.files.FileUtils;
import util.ErrorReporter;
import util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.TimeZone;

/**
 * Serves as a namespace: every member is a static nested class or a static method.
 */
public abstract class DateTimeHelper {
/**
 * Mutable date with public fields. The month follows Calendar's 0-based numbering, and no field is
 * range-checked, so out-of-range values reach Calendar, which rolls them over leniently in
 * toCalendar.
 */
public static class CalendarDate {
	public int year;
	public int month;
	public int day;
	
	/**
	 * Sentinel year: isUnset treats any year at or below it as unset, and both the no-arg
	 * constructor and failed text parsing fall back to year 1870, month index 0, day 1.
	 */
	private final int defaultYear = 1870;
	private final int defaultMonth = 0;
	private final int defaultDay = 1;
	
	/**
	 * Declared in Calendar's order starting with Sunday, so ordinal() equals DAY_OF_WEEK - 1,
	 * which isOn and moveBackToWeekday rely on.
	 */
	public enum Weekday {
		sunday, monday, tuesday, wednesday, 
		thursday, friday, saturday
	}
	
	private void resetToDefault()
	{
		this.year = defaultYear;
		this.month = defaultMonth;
		this.day = defaultDay;
	}

	private void setFields(int year, int month, int day)
	{
		this.year = year;
		this.month = month;
		// A day of 0, as Bundle.getInt gives for a missing key, becomes 1 only for years after the
		// sentinel. A stored year and month with no day therefore give the first of that month,
		// while an all-zero input stays unset.
		if (day == 0 && year > defaultYear)
			day = 1;
		this.day = day;
	}
	
	@SuppressWarnings("deprecation")
	private void setFromCalendar(Calendar calendar)
	{
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
	}

	@SuppressWarnings("deprecation")
    private void setFromDate(Date date)
	{
		// Date.getYear counts from 1900 and getMonth is 0-based, which matches this class's month
		// field; getDate returns the day of the month.
		year = date.getYear() + 1900;
		month = date.getMonth();
		day= date.getDate();
	}
	
	private void setFromEpochSeconds(Long seconds)
	{
		// Seconds are scaled to milliseconds. The Long is unboxed, so a null argument throws
		// NullPointerException.
		Date date = new Date(seconds * 1000);
		setFromDate(date);
	}

	private String getWeekdayNameFromArray(Context context, int arrayId)
	{
		if (this.isUnset()) return "";
		CharSequence daysOfWeek[] = context.getResources().getTextArray(arrayId);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so the index is 0 to 6. The array resource must
		// therefore list seven names starting with Sunday.
		return (String)daysOfWeek[this.toCalendar().get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * The year has not been inserted yet, so the index is found in the format with "yyyy" removed.
	 * For "ddMMyyyy" and "15", the index is 2 and today's month number (1-based, as "MM" reads it)
	 * is appended as two digits after "15".
	 */
	private String fillMonth(String date, String format) {
		// insert current month
		int index = format.replace("yyyy", "").indexOf("MM");
		// If date is shorter than index, substring throws; the text constructor's catch then
		// resets the date to its default.
		date = date.substring(0, index)
			.concat(String.format("%02d", DateTimeHelper.getToday().month + 1))
			.concat(date.substring(index));
		return date;
	}

	private String fillYear(String date, String format) {
		// insert current year
		int index = format.indexOf("yyyy");
		// The index comes from the full format, so it lines up only when the string already holds
		// every other field. With format "ddMMyyyy" and "0503", the index is 4 and today's year is
		// appended.
		date = date.substring(0, index)
			.concat(String.valueOf(DateTimeHelper.getToday().year))
			.concat(date.substring(index));
		return date;
	}

	public CalendarDate()
	{
		this.resetToDefault();
	}
	
	public CalendarDate(Bundle bundle)
	{
		// Reads the unsuffixed keys Year, Month and Day that saveToBundle writes.
		this(bundle, "");
	}
	
	public CalendarDate(Bundle bundle, String suffix)
	{
		// Missing keys read as 0, which setFields turns into an unset date unless a year is
		// present.
		this(
			bundle.getInt("Year".concat(suffix)),
			bundle.getInt("Month".concat(suffix)),
			bundle.getInt("Day".concat(suffix))
		);
	}
	
	public CalendarDate(Cursor cursor)
	{
		this(cursor, "");
	}
	
	public CalendarDate(Cursor cursor, String suffix)
	{
		// getColumnIndex returns -1 for a column the cursor does not have.
		this(
			cursor,
			cursor.getColumnIndex("Year".concat(suffix)),
			cursor.getColumnIndex("Month".concat(suffix)),
			cursor.getColumnIndex("Day".concat(suffix))
		);
	}
	
	/**
	 * Reads the current row, so the cursor must already be positioned on a row.
	 */
	public CalendarDate(Cursor cursor, int yearCol, int monthCol, int dayCol)
	{
		this(
			cursor.getInt(yearCol),
			cursor.getInt(monthCol),
			cursor.getInt(dayCol)
		);
	}
	
	public CalendarDate(Calendar calendar)
	{
		// Copies only year, month and day; the time of day is dropped.
		this.setFromCalendar(calendar);
	}
		
	@SuppressWarnings("deprecation")
    public CalendarDate(Date date)
	{
		this.setFromDate(date);
	}
	
	/**
	 * The value is taken as epoch seconds, not milliseconds: setFromEpochSeconds multiplies by 1000, so
	 * getCurrentEpochSeconds output can be passed here directly.
	 */
	public CalendarDate(Long epoch)
	{
		this.setFromEpochSeconds(epoch);
	}
	
	public CalendarDate(int year, int month, int day)
	{
		setFields(year, month, day);
	}
	
	public CalendarDate(String dateString, Context context)
	{
		// Starts from the unset default, so a blank string, or any exception below, leaves the
		// object unset.
		this();
		try {
			if (StringUtils.isBlank(dateString))
				return;

			// Dash, space and dot separators are all turned into '/', so "4-5-2024", "4.5.2024"
			// and "4 5 2024" each split into three parts.
			dateString = dateString.trim()
					.replace("-", "/")
					.replace(" ", "/")
					.replace(".", "/");
			String[] result = dateString.split("/");
			int resultLength = result.length;

			// A single part has no separators, so its digits are parsed by position. The pattern
			// is built from the locale's d/M/y order, and the length of the text decides which
			// fields are present.
			if (resultLength == 1) {
				// only one part, try to create the date from the locale format
				String dateFormat = "";
				char[] dateFormatOrder = LanguagePreferenceFragment.getDateFormatOrder(context);
				// Each order character adds a two-digit day, a two-digit month or a four-digit
				// year to the pattern; any other character adds nothing.
				for (char c : dateFormatOrder)
					switch (c) {
						case 'd':
							dateFormat = dateFormat.concat("dd");
							break;
						case 'M':
							dateFormat = dateFormat.concat("MM");
							break;
						case 'y':
							dateFormat = dateFormat.concat("yyyy");
							break;
					}
				int len = dateString.length();
				// Length 8 is dd, MM and yyyy; 7 allows a one-digit day; 6 uses a two-digit year;
				// 5 does both. Lengths 4 and 3 have no year, and 2 and 1 have neither year nor
				// month; the missing fields are filled in from today before parsing. Lengths
				// outside 1 to 8 keep the full pattern.
				switch (len) {
					case 8:
						break; //full date
					case 7:
						dateFormat = dateFormat.replace("dd", "d");
						break;
					case 6:
						dateFormat = dateFormat.replace("yyyy", "yy");
						break;
					case 5:
						dateFormat = dateFormat.replace("dd", "d")
								.replace("yyyy", "yy");
						break;
					case 4:
						//MMdd or ddMM
						dateString = fillYear(dateString, dateFormat);
						break;
					case 3:
						//MMd or dMM
						dateFormat = dateFormat.replace("dd", "d");
						// The day is narrowed first, so in "dMMyyyy" the year index is 3, which
						// matches the three digits given.
						dateString = fillYear(dateString, dateFormat);
						break;
					case 2:
						//dd
						dateString = fillYear(fillMonth(dateString, dateFormat), dateFormat);
						break;
					case 1:
						//d
						dateString = fillYear(fillMonth("0".concat(dateString), dateFormat), dateFormat);
						break;
				}

				SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
				// Lenient parsing lets out-of-range fields roll over instead of throwing; a month
				// of 13, for example, becomes January of the next year.
				dateFormatter.setLenient(true);
				// parse throws ParseException on text that does not match the pattern, and the
				// catch below then resets the date.
				Date date = dateFormatter.parse(dateString);
				this.setFromDate(date);

			} else if (resultLength == 2 || resultLength == 3) {
				// try to figure out what each part is
				CalendarDate today = DateTimeHelper.getToday();

				// try to see if year is the first part
				int part1 = Integer.parseInt(result[0]);
				// A first part above 999 is read as year-first. Parts 2030, 5 and 7 give year
				// 2030, month index 4 and day 7; with only two parts, the day is today's day.
				if (part1 > 999) {
					this.year = part1;
					this.month = Integer.parseInt(result[1]) - 1;
					if (result.length > 2)
						this.day = Integer.parseInt(result[2]);
					else
						this.day = today.day;
					// try to see if day is the first part
				} else if (part1 > 12) {
					// A first part of 13 or more cannot be a month, so it becomes the day, the
					// second part the month and the third part, if any, the year. "13/5" gives day
					// 13, month index 4 and today's year.
					if (result.length > 2)
						this.year = Integer.parseInt(result[2]);
					else
						this.year = today.year;
					this.month = Integer.parseInt(result[1]) - 1;
					this.day = part1;

				} else {
					// try to use the locale order
					char[] dateFormatOrder = LanguagePreferenceFragment.getDateFormatOrder(context);
					if (dateFormatOrder.length == 3) {
						int i = 0;
						for (char c : dateFormatOrder) {
							switch (c) {
								case 'd':
									if (result.length > i)
										this.day = Integer.parseInt(result[i++]);
									else
										this.day = today.day;
									break;
								case 'M':
									if (result.length > i)
										this.month = Integer.parseInt(result[i++]) - 1;
									else
										this.month = today.month;
									break;
								case 'y':
									if (result.length > i)
										this.year = Integer.parseInt(result[i++]);
									else
										this.year = today.year;
									break;
							}
						}
					}
				}
				// Two-digit years pivot on today's year; this adjustment covers only the separated
				// forms. If today is in 2024, 24 gives 2024, 27 gives 2027 (27 - 3 = 24 is not
				// above 24) and 28 gives 1928.
				if (this.year < 100)
					if (this.year - 3 > today.year % 2000)
						this.year += 1900;
					else
						this.year += 2000;
			}
		} catch (Exception ex) {
			// if date validation fails, reset to default
			Log.w("GetDate", ex.getMessage());
			// Any parse or index failure, including NumberFormatException from a non-numeric part,
			// ends here and restores the unset default.
			resetToDefault();
		}
	}

	public void putIntoValues(ContentValues values)
	{
		putIntoValuesWithSuffix(values, "");
	}
	
	public void putIntoValuesWithSuffix(ContentValues values, String suffix)
	{	
		// Unset dates are stored as NULL in all three columns instead of the sentinel values.
		if (isUnset()) {
			values.putNull("Year".concat(suffix));
			values.putNull("Month".concat(suffix));
			values.putNull("Day".concat(suffix));
		} else {
			values.put("Year".concat(suffix), year);
			values.put("Month".concat(suffix), month);
			values.put("Day".concat(suffix), day);
		}
	}
	
	public void putIntoIntent(Intent intent)
	{
		putIntoIntentWithSuffix(intent, "");
	}
	
	public void putIntoIntentWithSuffix(Intent intent, String suffix)
	{
		// Unlike putIntoValuesWithSuffix, an unset date is written with its raw sentinel values.
		intent.putExtra("Year".concat(suffix), year);
		intent.putExtra("Month".concat(suffix), month);
		intent.putExtra("Day".concat(suffix), day);
	}
	
	public Calendar toCalendar()
	{
		// Starts from the current instant, which gives the default time zone, then overwrites the
		// date and zeroes the time, so the result is midnight of that day.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	@SuppressWarnings("deprecation")
    public Date toDate()
	{
		// The deprecated Date constructor takes years since 1900 and a 0-based month; it is the
		// reverse of setFromDate.
		return new Date(year - 1900, month, day);
	}
	
	public String getShortWeekdayName(Context context)
	{
		return getWeekdayNameFromArray(context, ArrayResIds.weekdayNamesShort);
	}

	public String getMonthYearLabel(Context context)
	{
		return formatMonthYear(context, this.month, this.year).toString();
	}

	public String getSchoolYearLabel()
	{
		return String.valueOf(this.getSchoolYear())
				.concat(" - ")
				.concat(String.valueOf(this.getSchoolYear() +1));
	}

	public String getLongWeekdayName(Context context)
	{
		return getWeekdayNameFromArray(context, ArrayResIds.weekdayNamesLong);
	}
	
	public String getLocalizedDate(Context context)
	{
		if (this.isUnset())
	 		return "";
		Calendar cal = this.toCalendar();
		return DateTimeHelper.getDateFormat(context).format(cal.getTime());
	}

	public String formatWith(java.text.DateFormat dateFormat)
	{
	    // An unset date formats as empty text, as in getLocalizedDate.
	    return this.isUnset() ? "" : dateFormat.format(this.toCalendar().getTime());    	
	}
	
	public String toDashedString()
	{
	 	if (this.isUnset())
	 		return "";
	 	// The month is shown 1-based and no field is zero-padded: year 2024, month index 0, day 5
	 	// gives "2024-1-5".
	 	return String.valueOf(this.year)
	 			.concat("-")
	 			.concat(String.valueOf(this.month + 1))
	 			.concat("-")
	 			.concat(String.valueOf(this.day));
	}

	public String toYearMonthCompact()
	{
		return this.toYearMonthWith("");
	}

	public String toYearMonthWith(String separator)
	{
		// The month is 1-based and padded to two digits: month index 2 with separator "/" gives
		// "2024/03" for year 2024.
		return new StringBuilder()
				.append(this.year)
				.append(separator)
				.append(AppUtils.formatZeroPadded(this.month + 1, 2))
				.toString();
	}

	public String toCompactDate()
	{
		// Produces the yyyyMMdd form that ICalExporter writes: year 2024, month index 2, day 5
		// gives "20240305".
		return this.toYearMonthCompact().concat(AppUtils.formatZeroPadded(this.day, 2));
	}

	public int getWeekdayIndex()
	{
		// Gives 0 for Sunday through 6 for Saturday, matching Weekday.ordinal(), or -1 when unset.
		return this.isUnset() 
				? -1 
				: this.toCalendar().get(Calendar.DAY_OF_WEEK) - 1;
	}
	
	public boolean isOn(Weekday weekday)
	{
		return this.isUnset() 
				? false 
				: this.getWeekdayIndex() == weekday.ordinal();
	}
	
	public boolean isUnset()
	{
		// True for the exact default and also for any year at or below 1870, which includes the
		// year 0 that all-zero Bundle input produces.
		return (this.day == defaultDay
				&& this.month == defaultMonth
				&& this.year == defaultYear)
				|| this.year <= defaultYear;
	}

	public void saveToBundle(Bundle bundle)
	{
		saveToBundleWithSuffix(bundle, "");
	}

	public void saveToBundleWithSuffix(Bundle bundle, String suffix)
	{
		bundle.putInt("Year".concat(suffix), this.year);
		bundle.putInt("Month".concat(suffix), this.month);
		bundle.putInt("Day".concat(suffix), this.day);
	}

	/**
	 * Returns the year in which the school year containing this date starts,
	 * the school year beginning with month index 8 (September)
	 * @return calculated school year
	 */
	public int getSchoolYear()
	{
		return this.month >= 8 ? this.year : this.year - 1;
	}

	public String getSchoolYearRange()
	{
		int schoolYear = this.getSchoolYear();
		// Gives the same text as getSchoolYearLabel, but computes the school year only once.
		return String.valueOf(schoolYear)
				.concat(" - ")
				.concat(String.valueOf(schoolYear +1));
	}

	public void addDays(int value)
	{
		// Going through Calendar lets day overflow carry into month and year: adding 1 to day 31
		// of month index 0 gives day 1 of month index 1.
		Calendar cal = this.toCalendar();
		cal.add(Calendar.DAY_OF_MONTH, value);
		this.setFromCalendar(cal);
	}

	public void addMonths(int value)
	{
		Calendar cal = this.toCalendar();
		// Calendar.add clamps the day when the target month is shorter: day 31 of month index 0
		// plus one month gives the last day of month index 1.
		cal.add(Calendar.MONTH, value);
		this.setFromCalendar(cal);
	}

	public void addYears(int value)
	{
		// Changes only the year field; no Calendar normalization happens here.
		this.year += value;
	}

	public CalendarDate copy()
	{
		return new CalendarDate(this.year, this.month, this.day);
	}

	public int daysUntil(final CalendarDate date)
	{
		CalendarDate current = this.copy();
		int dayCount = 0;
		// Steps forward one day at a time, so the cost grows with the distance. The result is 0
		// when date is on or before this date.
		while (date.isAfter(current)) {
			dayCount++;
			current.addDays(1);
		}
		return dayCount;
	}

	public int daysLeftInMonth()
	{
		// The last day of this month is the first of the month plus one month minus one day. For
		// month index 1 in a leap year, that is day 29.
		CalendarDate lastDayOfMonth = new CalendarDate(this.year, this.month, 1);
		lastDayOfMonth.addMonths(1);
		lastDayOfMonth.addDays(-1);
		// On day 20 of a 31-day month this returns 11, and on the last day it returns 0.
		return this.daysUntil(lastDayOfMonth);
	}

	public int monthsUntil(final CalendarDate date)
	{
		CalendarDate current = this.copy();
		int monthCount = 0;
		// Counts month boundaries only and ignores days: from any day of month index 0 to any day
		// of month index 2 in the same year gives 2.
		while (date.isAfterMonthOf(current)) {
			monthCount++;
			current.addMonths(1);
		}
		return monthCount;
	}

	public boolean isSameAs(CalendarDate date)
	{
		// Two unset dates are equal even when their fields differ, because every year at or below
		// the sentinel counts as unset.
		if (this.isUnset() && date.isUnset())
			return true;
		return this.day == date.day
				&& this.month == date.month
				&& this.year == date.year;
	}

	public boolean isInMonth(int year, int month)
	{
		return this.month == month && this.year == year;
	}

	public boolean isInSameMonthAs(CalendarDate date)
	{
		return this.isInMonth(date.year, date.month);
	}

	public boolean isAfter(CalendarDate date)
	{
		// Compares year, then month, then day without Calendar normalization, so the fields must
		// already be in range for the result to follow calendar order.
		return this.year > date.year
				|| (this.year == date.year && this.month > date.month)
				|| (this.year == date.year && this.month == date.month && this.day > date.day);
	}

	public boolean isAfterMonth(int year, int month)
	{
		return this.year > year
				|| (this.year == year && this.month > month);
	}

	public boolean isAfterMonthOf(CalendarDate date)
	{
		return this.isAfterMonth(date.year, date.month);
	}

	public boolean isOnOrAfter(CalendarDate date)
	{
		// Same ordering as isAfter, but also true when the two dates are equal.
		return this.year > date.year
				|| (this.year == date.year && this.month > date.month)
				|| (this.year == date.year && this.month == date.month && this.day >= date.day);
	}

	public void moveBackToWeekday(int weekdayInt)
	{
		// An unset date is skipped because getWeekdayIndex would return -1 and never match. For
		// the same reason weekdayInt must be 0 to 6. The current day counts as a match.
		if (!this.isUnset()) {
			while (this.getWeekdayIndex() != weekdayInt) {
				this.addDays(-1);
			}
		}
	}

	public void moveBackToWeekday(Weekday weekday)
	{
		this.moveBackToWeekday(weekday.ordinal());
	}

	public void moveToMonday()
	{
		// Moves back to the Monday of the current week, or stays put if the date is already a
		// Monday.
		this.moveBackToWeekday(Weekday.monday);
	}
}

// time information
public static class TimeDuration {		
	
	/**
	 * Fields are public and can hold unnormalized or negative values. Normalization happens in the
	 * four-argument constructor, which the numeric constructors, addOffset and addDuration all go
	 * through; the String constructor stores the parsed parts as they are.
	 */
	public int hours;
	public int minutes;
	public int seconds;
	public int millis;
	
	public TimeDuration()
	{}
	
	public TimeDuration(int minutes)
	{
		this(0, minutes, 0);
	}
	
	public TimeDuration(String time)
	{
		// A blank string leaves every field at 0.
		if (StringUtils.isBlank(time))
			return;
		
        String[] result = time.split(":");
        // A five-character string with no colon, such as "09.30", is read as two-digit hours at
        // positions 0-1 and minutes at 3-4, whatever the separator in between.
        if (result.length == 1 && time.length() == 5) {
        	this.hours = AppUtils.parseIntSafe(time.substring(0, 2));
			this.minutes = AppUtils.parseIntSafe(time.substring(3, 5));
		} else {
			// Otherwise the parts are hours, then optional minutes and seconds: "7:5" gives 7
			// hours and 5 minutes.
			this.hours = AppUtils.parseIntSafe(result[0]);
			this.minutes = 0;
	        if (result.length > 1)
	        	this.minutes = AppUtils.parseIntSafe(result[1]);
	        this.seconds = 0;
	        if (result.length > 2)
	        	this.seconds = AppUtils.parseIntSafe(result[2]);
		}
	}
	
	public TimeDuration(int hours, int minutes)
	{
		this(hours, minutes, 0);
	}
	
	public TimeDuration(int hours, int minutes, int seconds)
	{
		this(hours, minutes, seconds, 0);
	}
	
	public TimeDuration(int hours, int minutes, int seconds, int millis)
	{
		this.millis = millis % 1000;
		// Whole seconds in millis are carried into seconds first: millis 2500 gives 500 ms and 2
		// extra seconds.
		seconds += millis / 1000;

		// With no seconds, only minutes carry into hours: (1, 75, 0) becomes 2 h 15 min. Otherwise
		// everything becomes total seconds and is split again: (0, 0, 3725) becomes 1 h 2 min 5 s.
		// Division truncates toward zero, so -75 minutes gives -1 h and -15 min.
		if (seconds == 0) {
			minutes += hours * 60;
			this.hours = minutes / 60;
			this.minutes = minutes % 60;
			this.seconds = 0;
		} else {
			seconds += minutes * 60 + hours * 3600;
			this.hours = seconds / 3600;
			minutes = seconds - this.hours * 3600;
			this.minutes = minutes / 60;
			this.seconds = minutes % 60;
		}
	}
	
	public TimeDuration(Calendar cal)
	{
		this(
			cal.get(Calendar.HOUR_OF_DAY), 
			cal.get(Calendar.MINUTE), 
			cal.get(Calendar.SECOND),
			cal.get(Calendar.MILLISECOND)
		);	
	}
	
	@Override
	public String toString() {
		return "";
	}
	
	private String padTwoDigits(int n)
	{
		// Pads the absolute value, so the sign is dropped; formatDisplayWithUnits adds its own
		// minus sign.
		return String.format("%02d", Math.abs(n));
	}
	
	public boolean isZero()
	{
		return this.hours == 0 && this.minutes == 0 && this.seconds == 0 && this.millis == 0;
	}
	
	public boolean isNegative()
	{
		// Looks only at hours and minutes; seconds and millis do not affect the sign.
		return this.toTotalMinutes() < 0;
	}
	
	public boolean isNonPositive()
	{
		return this.toTotalMinutes() <= 0;
	}
	
	public int toTotalMinutes()
	{
		return this.hours * 60 + this.minutes;
	}
	
	public float toFloatHours()
	{
		// Minutes become a decimal fraction of an hour: 1 h 30 min gives 1.5.
		return this.minutes == 0 
				? this.hours 
				: this.hours + this.minutes * 100.0F / 6000.0F; 
	}
	
	public String formatDisplay(Context context)
	{
		return this.formatDisplayWithUnits(context, true);
	}
	
	public String formatDisplayWithUnits(Context context, boolean omitZeroMinutes)
	{
		StringBuilder sb = new StringBuilder();
		String timeSeparator = context.getString(ResourceIds.hourSeparator);
		// A colon separator forces the minutes to show, so 2 h reads "2:00" plus the minute suffix
		// rather than "2:".
		if (timeSeparator.equals(":"))
			omitZeroMinutes = false;
		// The sign comes from total minutes and both parts are printed as absolute values, so -1 h
		// -15 min shows "-1", the separator, then "15".
		if (this.isNegative())
			sb.append("-");
		sb.append(Math.abs(this.hours));
		sb.append(timeSeparator);
		if (this.minutes != 0 || !omitZeroMinutes) {
			sb.append(padTwoDigits(Math.abs(this.minutes)));
			sb.append(context.getString(ResourceIds.minuteSuffix));
		}
		return sb.toString();
	}
	
	public String toColonStringWithSeconds()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.hours);
		sb.append(":");
		sb.append(padTwoDigits(this.minutes));
		// Seconds appear only when nonzero: 9 h 5 min gives "9:05", and 9 h 5 min 3 s gives
		// "9:05:03".
		if (this.seconds != 0) {
			sb.append(":");
			sb.append(padTwoDigits(this.seconds));
		}
		return sb.toString();
	}
	
	public String toHourMinuteString()
	{
		return padTwoDigits(this.hours) 
				+ ":" 
				+ padTwoDigits(this.minutes);
	}
	
	/**
	 * Hours are padded as well, so 9:05:03 gives "090503".
	 */
	public String toCompactString()
	{
		return padTwoDigits(this.hours)
				+ padTwoDigits(this.minutes) 
				+ padTwoDigits(this.seconds);
	}
	
	public void addOffset(int hours, int minutes)
	{
		// The offset is folded into the minutes argument so the constructor carries any overflow:
		// 1 h 50 min plus (0, 20) gives 2 h 10 min. The result is then copied back field by field.
		TimeDuration time = new TimeDuration(
			hours, 
			minutes + this.toTotalMinutes(), 
			this.seconds, 
			this.millis
		);
		this.hours = time.hours;
		this.minutes = time.minutes;
		this.seconds = time.seconds;
		this.millis = time.millis;
	}
	
	public void addDuration(TimeDuration duration)
	{
		// Seconds and millis are added as well, so 45 s plus 30 s carries one more minute and
		// leaves 15 s.
		TimeDuration time = new TimeDuration(
			duration.hours, 
			duration.minutes + this.toTotalMinutes(), 
			duration.seconds + this.seconds, 
			duration.millis + this.millis
		);
		this.hours = time.hours;
		this.minutes = time.minutes;
		this.seconds = time.seconds;
		this.millis = time.millis;
	}
	
	public int toMillis()
	{
		// The result is an int, so it holds durations up to about 596 hours.
		return this.hours * 3600000
				+ this.minutes * 60000
				+ this.seconds * 1000
				+ this.millis;
	}
}

/**
 * Pairs a date with the mode number that formatSpan, getRangeStart and getRangeEnd switch on.
 * endDate starts unset and is read only by the branches for modes 101 and 102.
 */
public static class DateSpan {
	public int mode;
	public CalendarDate date;
	public CalendarDate endDate;
	public DateSpan(CalendarDate date, int mode) {
		this.mode = mode;
		this.date = date;
		this.endDate = new CalendarDate();
	}
}

/**
 * Collects CalendarEvent objects and renders them as one VCALENDAR text. buildIcs rebuilds the
 * output from scratch each time it is called.
 */
public static class ICalExporter
{
	public static class CalendarEvent
	{
		private long id;
		private int occurrence;
		private CalendarDate start;
		private CalendarDate end;
		private String startTime;
		private String endTime;
		private String summary;
		private String description;
		private String location;
		private String geo;
		private String url;
		
		public CalendarEvent(long id, int occurrence, CalendarDate start, String time)
		{
			this(id, occurrence, start);
			// The same time is used for start and end, so DTSTART and DTEND come out equal.
			this.startTime = time;
			this.endTime = time;
		}
		
		public CalendarEvent(long id, int occurrence, CalendarDate start)
		{
			this.id = id;
			this.occurrence = occurrence;
			this.start = start;
			// The end is the same CalendarDate object as the start, so changing one changes the
			// other.
			this.end = start;
		}
		
		public CalendarEvent setDescription(String description)
		{
			this.description = description;
			return this;
		}
		
		public CalendarEvent setSummary(String summary)
		{
			this.summary = summary;
			return this;
		}
		
		/**
		 * These static accessors give buildIcs the private fields. A null or empty value makes
		 * appendProperty skip that line.
		 */
		static String getUrl(CalendarEvent e) {
			return e.url;
		}

		static String getGeo(CalendarEvent e) {
			return e.geo;
		}

		static String getLocation(CalendarEvent e) {
			return e.location;
		}

		static String getDescription(CalendarEvent e) {
			return e.description;
		}

		static String getSummary(CalendarEvent e) {
			return e.summary;
		}

		static CalendarDate getStart(CalendarEvent e) {
			return e.start;
		}

		static CalendarDate getEnd(CalendarEvent e) {
			return e.end;
		}

		static String getStartTime(CalendarEvent e) {
			return e.startTime;
		}

		static String getEndTime(CalendarEvent e) {
			return e.endTime;
		}

		static long getId(CalendarEvent e) {
			return e.id;
		}

		static int getOccurrence(CalendarEvent e) {
			return e.occurrence;
		}
	}
	
	/**
	 * Kept in insertion order, which is the order buildIcs writes the events in.
	 */
	List<CalendarEvent> events;
	/**
	 * Created anew by buildIcs; the append helpers must run only after that.
	 */
	StringBuilder builder;
	
	public ICalExporter()
	{
		this.events = new ArrayList<CalendarEvent>();
	}

	private void appendLine(String text)
	{
		this.builder.append(text)
			.append("\n");
	}
	
	private void appendDate(String name, CalendarDate date)
	{
		this.appendLine(name + ":" + date.toCompactDate());
	}
	
	private void appendDateTimeUtc(String name, CalendarDate date, TimeDuration time)
	{
		// Writes a UTC timestamp such as "DTSTAMP:20240305T090503Z". The time comes from
		// toCompactString, so seconds are always included.
		this.appendLine(name + ":" + date.toCompactDate() + "T" + time.toCompactString() + "Z");
	}
	
	private void appendDateOrDateTime(String name, CalendarDate date, String time)
	{
		// A non-empty time string gives a local date-time with no Z suffix; otherwise a date-only
		// value such as "DTSTART:20240305" is written.
		if (time != null && time.length() > 0)
			this.appendLine(name + ":" + date.toCompactDate() + "T" + new TimeDuration(time).toCompactString());
		else
			this.appendDate(name, date);
	}
	
	private void appendProperty(String key, String value) 
	{
		// A null or empty value writes nothing, so optional event fields are left out.
		if (value != null && !value.isEmpty()) {
			this.appendLine(key + ":" + value);
		}
	}
	
	private void appendBegin(String section) {
		this.appendProperty("BEGIN", section);
	}
	
	private void appendEnd(String section) {
		this.appendProperty("END", section);
	}
	
	/**
	 * Returns the event so callers can chain setSummary and setDescription on it.
	 */
	public CalendarEvent addEvent(long id, int occurrence, CalendarDate start, String time)
	{
		CalendarEvent event = new CalendarEvent(id, occurrence, start, time);
		this.events.add(event);
		return event;
	}
	
	private boolean writeTo(Context context, OutputStream stream) throws IOException
	{
		OutputStreamWriter out = null;
		// A null stream returns false without writing anything.
		if ( stream != null ) {
			try {
				out = new OutputStreamWriter(stream);
				out.write(this.buildIcs(context));
				out.flush();
				// The writer is closed here and again by closeQuietly in finally. Closing the
				// writer also closes the stream it wraps.
				out.close();
				return true;
			}
			finally {
				FileUtils.closeQuietly(out);
				FileUtils.closeQuietly(stream);
			}
		}
		return false;
	}
	
	public Uri exportToUri(Context context)
	{
		try {
			// The file goes to the cache folder, which the FileProvider serves. Any failure is
			// reported and gives null.
			File icsFile = File.createTempFile("calendar", ".ics", context.getCacheDir());
			// writeTo closes the FileOutputStream itself, on success and on an exception.
			if (writeTo(context, new FileOutputStream(icsFile)))
				return FileUtils.getFileUri(context, icsFile);

		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}
		return null;
	}
	
	public String buildIcs(Context context)
	{
		this.builder = new StringBuilder();
		// The package name serves as PRODID and as the part after "@" in each UID.
		String packageName = context.getPackageName();
		this.appendBegin("VCALENDAR");
		this.appendLine("VERSION:2.0");
		this.appendProperty("PRODID", packageName);
		this.appendLine("CALSCALE:GREGORIAN");
		this.appendLine("METHOD:PUBLISH");
		
		for(CalendarEvent event : this.events) {
			this.appendBegin("VEVENT");
			
			// DTSTAMP and LAST-MODIFIED use the current UTC instant, read again for each event.
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			CalendarDate todayDate = new CalendarDate(utc);
			TimeDuration now = new TimeDuration(utc);
			
			this.appendDateTimeUtc("DTSTAMP", todayDate, now);
			this.appendDateTimeUtc("LAST-MODIFIED", todayDate, now);
			
			this.appendDateOrDateTime("DTSTART", CalendarEvent.getStart(event), CalendarEvent.getStartTime(event));
			this.appendDateOrDateTime("DTEND", CalendarEvent.getEnd(event), CalendarEvent.getEndTime(event));
			
			// UID joins the event id and occurrence: id 42 with occurrence 3 gives "42-3@"
			// followed by the package name, so occurrences of one event stay distinct.
			this.appendProperty("UID", CalendarEvent.getId(event) + "-" + CalendarEvent.getOccurrence(event) + "@" + packageName);
			this.appendProperty("SUMMARY", CalendarEvent.getSummary(event));
			this.appendProperty("DESCRIPTION", CalendarEvent.getDescription(event));
			this.appendProperty("LOCATION", CalendarEvent.getLocation(event));
			this.appendProperty("GEO", CalendarEvent.getGeo(event));
			this.appendProperty("URL", CalendarEvent.getUrl(event));
			this.appendEnd("VEVENT");
		}
		
		this.appendEnd("VCALENDAR");
		return builder.toString();
	};
}

/**
 * Converts a 24-hour "H:mm" string into a 12-hour hour plus an am/pm flag. valid is set only when
 * the text splits into exactly two parts.
 */
public static class TimeOfDay {
	public int hour;
	/**
	 * Kept as the original text so a leading zero in the minutes, as in "07", is preserved.
	 */
	private String minuteText;
	public boolean pm;
	public boolean valid = false;

	public String toTimeString() {
		return joinHourMinute(
				String.valueOf(hour),
				minuteText
		);
	}

	public TimeOfDay(String timeString) {
		if (StringUtils.isBlank(timeString))
			return;

		String[] result = timeString.split(":");
		if (result.length == 2) {
			this.valid = true;
			hour = AppUtils.parseIntSafe(result[0]);
			minuteText = result[1];
			// Hour 0 becomes 12 AM, 12 stays 12 PM, and 13 to 23 drop by 12 as PM: "18:05" gives
			// hour 6 with pm true.
			if (hour == 0) {
				hour = 12;
				pm = false;
			} else if (hour < 12) {
				pm = false;
			} else if (hour == 12) {
				pm = true;
			} else {
				hour -= 12;
				pm = true;
			}
		}
	}
}

	public static CharSequence formatMonthWithText(Context context, int monthValue, String text)
	{
		return new StringBuilder()
				.append(getMonthName(context, monthValue))
				.append(" ")
				.append(text)
				.toString();
	}

	private static boolean isSamsungLollipop() {
		// Gates the Resources wrapper in showDatePickerDialog on a manufacturer and API-level
		// match.
		return AppUtils.isSdkInRange(21, 22) && Build.MANUFACTURER.equalsIgnoreCase("samsung");
	}

	public static SimpleDateFormat getDateFormat(Context context) {
		String pattern = LanguagePreferenceFragment.getDateFormatPattern(context);
		// A pattern chosen in the language preferences wins. Otherwise the system short date
		// format is widened so years show four digits: "M/d/yy" becomes "M/d/yyyy".
		if (pattern == null) {
			SimpleDateFormat dateFormat =
					(SimpleDateFormat)DateFormat.getDateFormat(context);
			if (!dateFormat.toPattern().contains("yyyy"))
				dateFormat.applyPattern(
						dateFormat.toPattern().replaceAll("y{2}", "yyyy")
				);
			if ( !dateFormat.toPattern().contains("yyyy") )
				dateFormat.applyPattern(
						dateFormat.toPattern().replaceAll("y{2}", "yyyy")
				);
			return dateFormat;
		}
		else
			return new SimpleDateFormat(pattern);
	}

	public static String getCurrentTimeString(Context context)
	{
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// Returns zero-padded 24-hour "HH:mm" for the current local time.
		return String.format("%02d", hour)
				.concat(":")
				.concat(String.format("%02d", minute));
	}

	public static CharSequence formatMonthName(Context context, CalendarDate date)
	{
		return formatMonthNameCased(context, date, true);
	}

	public static CharSequence formatMonthNameCased(Context context, CalendarDate date, boolean caps)
	{
		String text = getMonthName(context, date.month);
		// When caps is false, the name is lowercased only if the capitalizeMonthNames resource is
		// false.
		return caps
				|| context.getResources().getBoolean(BoolResIds.capitalizeMonthNames)
				? text
				: text.toLowerCase();
	}

	@SuppressWarnings("deprecation")
	public static String formatLocaleDateTime(Long time)
	{
		// time is epoch milliseconds here, unlike the seconds CalendarDate(Long) expects.
		// toLocaleString uses the default locale and time zone.
		return new Date(time).toLocaleString();
	}

	// normalizes a time entry such as "930", "9.30" or "9-30" to "HH:mm", or returns null
	public static String parseTimeString(String timeString, Context context)
	{
		try {
			if (StringUtils.isBlank(timeString))
				return null;
			String time = timeString.replace("-", ":").replace(".", ":");
			// Dashes and dots become colons. A five-character entry with anything else at index 2,
			// such as "09h30", gets a colon put there.
			if (time.length() == 5 && time.charAt(2) != ':')
				time = time.substring(0, 2).concat(":").concat(time.substring(3));
			String[] result = time.split(":");
			String hours;
			String minutes;
			switch (result.length) {
				case 1:
					// With no separator, the length decides the split: "9" gives 09:00, "14" gives
					// 14:00, "930" gives 09:30 and "1430" gives 14:30. Other lengths leave empty
					// parts that fail the check below.
					switch (time.length()) {
						case 1:
							hours = "0".concat(time);
							minutes = "00";
							break;
						case 2:
							hours = time;
							minutes = "00";
							break;
						case 3:
							hours = "0".concat(time.substring(0, 1));
							minutes = time.substring(1, 3);
							break;
						case 4:
							hours = time.substring(0, 2);
							minutes = time.substring(2, 4);
							break;
						default:
							hours = "";
							minutes = "";
							break;
					}
					break;
				case 2:
					// One-digit parts are padded, so "9:5" gives "09:05". More than two parts
					// returns null.
					hours = result[0];
					minutes = result[1];
					if (hours.length() == 1)
						hours = "0".concat(hours);
					if (minutes.length() == 1)
						minutes = "0".concat(minutes);
					break;
				default:
					return null;
			}
			// Only two-digit numeric parts within 00-23 and 00-59 pass, so "24:00" and "9:75" both
			// give null.
			if (hours.length() == 2 && minutes.length() == 2
					&& StringUtils.isNumeric(hours) && StringUtils.isNumeric(minutes)) {
				int hourValue = Integer.parseInt(hours);
				int minuteValue = Integer.parseInt(minutes);
				if (hourValue < 24 && minuteValue < 60)
					return joinHourMinute(hours, minutes);
			}
		} catch (Exception ex) {
			Log.w("GetTime", ex.getMessage());
		}
		return null;
	}

	public static String joinHourMinute(String hours, String minutes)
	{
		// Does no padding or validation.
		return hours.concat(":").concat(minutes);
	}

	public static String to12HourFormat(String time, boolean twelveHour)
	{
		// A string that TimeOfDay cannot split into two parts is returned unchanged, as is every
		// string when twelveHour is false; "18:05" becomes "6:05 PM".
		if (twelveHour) {
			TimeOfDay timeOfDay = new TimeOfDay(time);
			if (timeOfDay.valid)
				time = new StringBuilder()
						.append(timeOfDay.toTimeString())
						.append(" ")
						.append(timeOfDay.pm ? "PM" : "AM")
						.toString();
		}
		return time;
	}

	public static CharSequence formatMonthAndYear(Context context, CalendarDate date)
	{
		return formatMonthAndYearCased(context, date, true);
	}

	public static CharSequence formatMonthAndYearCased(Context context, CalendarDate date, boolean caps)
	{
		// Built from formatMonthName, which never lowercases. The whole text is lowercased only
		// when neither caps nor the resource flag asks for capitals.
		CharSequence text = new StringBuilder(formatMonthName(context, date))
				.append(" ")
				.append(date.year)
				.toString();
		return caps
				|| context.getResources().getBoolean(BoolResIds.capitalizeMonthNames)
				? text
				: text.toString().toLowerCase();
	}

	public static CharSequence formatMonthYear(Context context, int monthValue, int year)
	{
		return formatMonthWithText(context, monthValue, String.valueOf(year));
	}

	private static CharSequence formatWeekdayAndDate(Context context, DateSpan dateSpan)
	{
		// When the date is unset, both the weekday and the date are empty, leaving just a space.
		return dateSpan.date.getShortWeekdayName(context)
				.concat(" ")
				.concat(dateSpan.date.getLocalizedDate(context));
	}

	public static CharSequence formatSpanMode(Context context, CalendarDate date, int mode)
	{
		return formatSpan(context, new DateSpan(date, mode));
	}

	public static CharSequence formatSpan(Context context, DateSpan dateSpan)
	{
		// Modes with no case here, such as 2, 7 and 9, fall through to the month-and-year label of
		// date.
		switch (dateSpan.mode) {
			case 0:
				return formatWeekdayAndDate(context, dateSpan);
			case 1:
				return context.getString(ResourceIds.week)
						.concat(" ")
						.concat(dateSpan.date.getLocalizedDate(context));
			// Modes 3, 4 and 8 label the months that end with date's month; per getRangeStart they
			// reach back 2, 5 and 1 months.
			case 3:
			case 4:
			case 8:
				return formatSpanDates(context, dateSpan);
			case 5:
				return context.getString(ResourceIds.year)
						.concat(" ")
						.concat(String.valueOf(dateSpan.date.year));
			case 6:
				return dateSpan.date.getSchoolYearRange();
			// For 10 and 11, getRangeStart and getRangeEnd take their default branches, both
			// inside date's month, so the result is the single-month period label.
			case 10:
			case 11:
				return formatSpanDates(context, dateSpan);
			case 101: //between dates
			case 102: //between dates
				return formatBetweenDates(context, dateSpan);
			default:
				return dateSpan.date.getMonthYearLabel(context);
		}
	}

	private static CharSequence formatBetweenDates(Context context, DateSpan dateSpan)
	{
		if (dateSpan.date.isUnset() || dateSpan.endDate.isUnset()) {
			// Both ends unset gives the all-dates label. Only the start unset gives the
			// capitalized until-label of the end. Only the end unset gives the period label with
			// the start.
			return dateSpan.date.isUnset()
					? dateSpan.endDate.isUnset()
					? context.getString(ResourceIds.allDates)
					: StringUtils.capitalizeFirst(context.getString(ResourceIds.untilDate, dateSpan.endDate.getLocalizedDate(context)))
					: context.getString(ResourceIds.periodLabel, dateSpan.date.getLocalizedDate(context));
		} else {
			// daysLeftInMonth returns the days from endDate to the last day of its month, so 0 here
			// means endDate is the last day of its month. Combined with a start on day 1, the span
			// covers whole months.
			if (dateSpan.date.day == 1 && dateSpan.endDate.daysLeftInMonth() == 0) {
				// A whole single month goes back through formatSpan as mode 2, whose default
				// branch shows the month and year.
				if (dateSpan.date.isInSameMonthAs(dateSpan.endDate)) {
					return formatSpan(context, new DateSpan(dateSpan.date, 2));
				} else if (dateSpan.date.monthsUntil(dateSpan.endDate) == 1) {
					return formatSpan(context, new DateSpan(dateSpan.endDate, 8));
				} else if (dateSpan.date.monthsUntil(dateSpan.endDate) == 2) {
					return formatSpan(context, new DateSpan(dateSpan.endDate, 3));
				} else if (dateSpan.date.monthsUntil(dateSpan.endDate) == 5) {
					return formatSpan(context, new DateSpan(dateSpan.endDate, 4));
				}
			}
			// A start on Monday with an end six days later is shown with the week label for the
			// start.
			if (dateSpan.date.isOn(CalendarDate.Weekday.monday)
					&& dateSpan.date.daysUntil(dateSpan.endDate) == 6) {
				return formatSpan(context, new DateSpan(dateSpan.date, 1));
			}
			// A whole calendar year, from day 1 of month index 0 to day 31 of month index 11,
			// becomes mode 5.
			if (dateSpan.date.year == dateSpan.endDate.year
					&& dateSpan.date.day == 1 && dateSpan.date.month == 0
					&& dateSpan.endDate.day == 31 && dateSpan.endDate.month == 11)
				return formatSpan(context, new DateSpan(dateSpan.date, 5));
			// Day 1 of month index 8 through day 31 of month index 7 becomes mode 6. Requiring
			// equal school years places the end in the following calendar year.
			if (dateSpan.date.getSchoolYear() == dateSpan.endDate.getSchoolYear()
					&& dateSpan.date.day == 1 && dateSpan.date.month == 8
					&& dateSpan.endDate.day == 31 && dateSpan.endDate.month == 7)
				return formatSpan(context, new DateSpan(dateSpan.date, 6));
		}
		// Any other span falls back to the from-label of the start followed by the until-label of
		// the end.
		return context.getString(ResourceIds.fromDate, dateSpan.date.getLocalizedDate(context))
				.concat(" ")
				.concat(context.getString(ResourceIds.untilDate, dateSpan.endDate.getLocalizedDate(context)));
	}

	public static CharSequence formatDateInterval(Context context, CalendarDate date, CalendarDate endDate) {
		// Within one month, only the end's month and year appear. Otherwise the two short month
		// names are followed by the end's year alone, so the start year is not shown.
		return date.isInSameMonthAs(endDate)
				? context.getString(ResourceIds.periodLabel, endDate.getMonthYearLabel(context))
				: getShortMonthName(context, date.month)
				.concat(" - ")
				.concat(getShortMonthName(context, endDate.month))
				.concat(" ")
				.concat(String.valueOf(endDate.year));
	}

	private static CharSequence formatSpanDates(Context context, DateSpan dateSpan)
	{
		return formatDateInterval(context, getRangeStart(dateSpan), getRangeEnd(dateSpan));
	}

	private static String getTodayLongDate(Context context) {
		// Formats today with the system long date format of the application context.
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(
				context.getApplicationContext()
		);
		Calendar calendar = Calendar.getInstance();
		CalendarDate today = new CalendarDate(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
		);
		return dateFormat.format(today.toDate());
	}

	public static CalendarDate getRangeStart(DateSpan dateSpan)
	{
		// An unset start gives an unset range start, whatever the mode.
		if (dateSpan.date.isUnset())
			return new CalendarDate();
		// Most modes start from the first of date's month; modes 3, 4 and 8 step back 2, 5 and 1
		// months from there.
		CalendarDate date = new CalendarDate(dateSpan.date.year, dateSpan.date.month, 1);
		switch (dateSpan.mode) {
			case 0:
			case 1:
			case 101: //between dates
			case 102: //between dates
				return dateSpan.date.copy();
			case 3:
				date.addMonths(-2);
				return date;
			case 4:
				date.addMonths(-5);
				return date;
			case 5:
				return new CalendarDate(dateSpan.date.year, 0, 1);
			case 6:
				// Mode 6 starts on day 1 of month index 8 in date's school year, and mode 9 one
				// school year earlier.
				return new CalendarDate(dateSpan.date.getSchoolYear(), 8, 1);
			case 8:
				date.addMonths(-1);
				return date;
			case 9:
				return new CalendarDate(dateSpan.date.getSchoolYear() - 1, 8, 1);
			default:
				return date;
		}
	}

	public static CalendarDate getRangeEnd(DateSpan dateSpan)
	{
		// Modes 2, 3, 4 and 8 end on the last day of date's month, found the same way as in
		// daysLeftInMonth.
		switch (dateSpan.mode) {
			case 0:
				return dateSpan.date.copy();
			case 1:
				CalendarDate weekDate = dateSpan.date.copy();
				weekDate.addDays(6);
				return weekDate;
			case 5:
				return new CalendarDate(dateSpan.date.year, 11, 31);
			case 6:
				// Mode 6 ends on day 31 of month index 7 in the year after its school year starts,
				// so its range covers twelve months.
				return new CalendarDate(dateSpan.date.getSchoolYear() + 1, 7, 31);
			case 8:
			case 2:
			case 3:
			case 4:
				CalendarDate monthEnd = new CalendarDate(dateSpan.date.year, dateSpan.date.month, 1);
				monthEnd.addMonths(1);
				monthEnd.addDays(-1);
				return monthEnd;
			case 9:
				// Mode 9 ends just before date's school year begins, matching getRangeStart's
				// start one school year back.
				return new CalendarDate(dateSpan.date.getSchoolYear(), 7, 31);
			case 101: //between dates
			case 102: //between dates
				return dateSpan.endDate.copy();
			default:
				// Other modes, including 10 and 11, return date itself rather than a copy, so
				// changes to the result also change the span.
				return dateSpan.date;
		}
	}

	public static int getDaysInMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		// Day 1 is set before asking for the maximum, so the calendar's current day cannot roll it
		// into the next month, as day 31 would in a 30-day month.
		calendar.set(year, month, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static long getCurrentEpochSeconds()
	{
		// Returns seconds since the epoch, the unit the CalendarDate(Long) constructor expects.
		return Calendar.getInstance().getTimeInMillis() / 1000;
	}

	public static CalendarDate getToday()
	{
		Calendar c = Calendar.getInstance();
		return new CalendarDate(c);
	}

	public static void showDatePicker(Context context, final DatePickerDialog.OnDateSetListener listener, CalendarDate date)
	{
		showDatePickerWithTitle(context, listener, date, null);
	}

	public static void showDatePickerWithTitle(Context context, final DatePickerDialog.OnDateSetListener listener, CalendarDate date, String title)
	{
		// Passes the 0-based month, which DatePicker and OnDateSetListener also use.
		showDatePickerDialog(context, listener, date.year, date.month, date.day, title);
	}

	private static void showDatePickerDialog(Context context, final DatePickerDialog.OnDateSetListener listener, int year, int month, int day, String title)
	{
		if (isSamsungLollipop()) {
			// On devices matched by isSamsungLollipop, the context is wrapped so the dialog gets a
			// Resources subclass whose getString retries a failed format. The failing conversion,
			// such as "%d", is replaced by "%s", and the arguments are formatted again in the
			// configuration's locale.
			context = new ContextWrapper(context) {

				private Resources wrappedResources;

				public Resources createFixedResources(Resources resources) {
					return new Resources(
							resources.getAssets(),
							resources.getDisplayMetrics(),
							resources.getConfiguration()) {

						@Override
						public String getString(int id, Object... formatArgs) {
							try {
								return super.getString(id, formatArgs);
							} catch (IllegalFormatConversionException ifce) {
								Log.i("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", ifce);
								String res = super.getString(id);
								res = res.replaceAll("%" + ifce.getConversion(), "%s");
								return String.format(getConfiguration().locale, res, formatArgs);
							}
						}
					};
				}

				@Override
				public Resources getResources() {
					// Created on first use and then reused, so every lookup through this context
					// sees the same Resources instance.
					if (wrappedResources == null) {
						wrappedResources = createFixedResources(super.getResources());
					}
					return wrappedResources;
				}
			};
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(Layouts.datePickerDialog, null);
		final DatePicker datePicker = (DatePicker) dialogView
				.findViewById(Ids.datePicker);

		// No change listener is set; the date is read from the picker only when OK is pressed.
		datePicker.init(year, month, day, null);
		if (LanguagePreferenceFragment.FirstDayOfWeekAvailable())
			datePicker.setFirstDayOfWeek(LanguagePreferenceFragment.getFirstDayOfWeek(context));

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
				.setView(dialogView)
				.setTitle(title)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Reports the picker's current values to the caller's listener. The cancel
						// button has a null listener and only dismisses the dialog.
						listener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
					}
				})
				.setNegativeButton(android.R.string.cancel, null);

		boolean isCompactLayout = context.getResources().getBoolean(BoolResIds.compactDatePicker);
		boolean forceTitle = context.getResources().getBoolean(BoolResIds.forceDatePickerTitle);
		int apiVersion = Build.VERSION.SDK_INT;

		// Before API 21, today's long date replaces the given title unless the layout is compact
		// and the title is not forced.
		if (apiVersion < Build.VERSION_CODES.LOLLIPOP && (!isCompactLayout || forceTitle)) {
			// Android < 21
			final String todayDateText = getTodayLongDate(context);
			dialogBuilder.setTitle(todayDateText);
		}

		// The compact dialog is shown first, then its view is set to wrap content. Otherwise a
		// theme style is applied to the builder's context before showing.
		if (isCompactLayout) {
			dialogBuilder
					.create()
					.show();

			dialogView.setLayoutParams(
					new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
					)
			);
		} else {
			dialogBuilder.getContext().getTheme().applyStyle(Styles.datePickerDialogTheme, true);
			dialogBuilder.show();
		}
	}

	public static String getMonthName(Context context, int month) {
		// An out-of-range index gives "?" instead of throwing.
		return month >= 0 && month <= 11 
				? context.getResources().getStringArray(ArrayResIds.monthNames)[month]
				: "?";
	}

	public static String getShortMonthName(Context context, int month) {
		if (month >= 0 && month <= 11) {
			String name = context.getResources().getStringArray(ArrayResIds.monthNames)[month];
			// Names longer than four characters are cut to three; names of four characters or
			// fewer are kept whole.
			return name.length() > 4 ? name.substring(0, 3) : name;
		}
		return "?";
	}
}
