/*
 * Checks the date and hour entry widgets inside a plain activity, with both format preferences set
 * to 1 before the widgets are made. A typed date is read when focus moves to the hour field, and
 * the date field is then rewritten in the full format. A lone day number takes the current month
 * and year. The test also covers validation of empty and non-numeric text and the 12-hour
 * conversion of the hour widget.
 */
package com.service.common.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.service.common.DateTimeHelper;
import com.service.common.Ids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTextDateTest {
    @Test
    public void typedDateIsReadBackAndShownInTheChosenFormat() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("prefDateFormat", "1").putString("prefHourFormat", "1").commit();
        LinearLayout form = new LinearLayout(activity);
        EditTextDate dateView = new EditTextDate(activity, null);
        EditTextHour hourView = new EditTextHour(activity, null);
        form.addView(dateView);
        form.addView(hourView);
        activity.setContentView(form);

        EditText dateText = dateView.findViewById(Ids.dateText);
        // The typed text is read when focus leaves the field, so the date field gets focus before
        // typing and the hour field takes it afterwards.
        dateText.requestFocus();
        dateText.setText("15/3/2024");
        EditText hourText = hourView.findViewById(Ids.hourText);
        hourText.requestFocus();
        DateTimeHelper.CalendarDate date = dateView.getDate();
        // Months are zero-based: a typed 3 is stored as month 2. The field then shows day and
        // month with two digits each.
        assertEquals("2024/2/15", date.year + "/" + date.month + "/" + date.day);
        assertEquals("15/03/2024", dateText.getText().toString());

        dateText.requestFocus();
        dateText.setText("5");
        hourText.requestFocus();
        // Only the day was typed, so the year and month come from today.
        DateTimeHelper.CalendarDate today = DateTimeHelper.getToday();
        date = dateView.getDate();
        assertEquals(today.year + "/" + today.month + "/5", date.year + "/" + date.month + "/" + date.day);

        // an emptied date is no date, letters are refused
        dateText.setText("");
        assertTrue(dateView.validate(false));
        dateText.setText("abc");
        assertFalse(dateView.validate(false));

        // 12-hour mode: 12:30 with AM is half past midnight
        hourText.setText("12:30");
        ((RadioGroup) hourView.findViewById(Ids.amPmGroup)).check(Ids.amRadio);
        // getHour returns 24-hour text, so twelve with AM becomes 00.
        assertEquals("00:30", hourView.getHour());

        // an emptied hour commits as no hour, which a mandatory field refuses; letters never commit
        hourText.setText("");
        // The second argument marks the field as mandatory: false accepts the empty hour and true
        // refuses it.
        assertTrue(hourView.validateHourStrict(false, false));
        assertFalse(hourView.validateHourStrict(false, true));
        hourText.setText("xy");
        assertFalse(hourView.validateHourStrict(false, false));
    }
}
