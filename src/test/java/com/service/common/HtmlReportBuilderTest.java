/*
 * Checks the HTML that the report builder makes from a labeled string block and date details, with
 * the date format preference set first so the whole expected string can be written out.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlReportBuilderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void reportHoldsHeadersBulletsAndDatesOnceAndKnowsWhenEmpty() {
        // Format "1" prints the date as two-digit day, two-digit month and the year separated by
        // slashes, as the expected string below shows.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefDateFormat", "1").commit();
        HtmlReportBuilder report = new HtmlReportBuilder(context);
        assertTrue(report.isEmpty());

        report.addLabeledStrings(ResourceIds.warning, "Line 1\nLine 2", "");
        // Months are zero-based: 2 is printed as 03. The second, empty CalendarDate adds no text,
        // since the expected output holds one date line only.
        report.addDetail(new DateTimeHelper.CalendarDate(2024, 2, 15));
        report.addDetail(new DateTimeHelper.CalendarDate());
        assertFalse(report.isEmpty());

        String separator = context.getString(ResourceIds.labelSeparator);
        // Index 5 of the short weekday names is the one the builder prints after this date.
        String weekday = context.getResources().getStringArray(ArrayResIds.weekdayNamesShort)[5];
        assertEquals("<!DOCTYPE html><html><body>"
                + "<b>" + context.getString(ResourceIds.warning) + separator + "</b><br></br>"
                + "<small>\u2022 Line 1<br></br>Line 2</small><br></br>"
                + "<small>\u2022 " + context.getString(ResourceIds.date) + separator + " 15/03/2024 (" + weekday + ")</small><br></br>"
                + "</body></html>", report.toString());
        // Two calls give the same text, so the closing tags are not appended again on each call.
        assertEquals(report.toString(), report.toString());
        assertTrue(report.toPlainText().contains("Line 2"));
    }
}
