/*
 * Drives ServiceDetailSave, the form for one day's service report, as the main screen would open
 * it. A stopwatch service is bound by hand because Robolectric runs none. Each test enters values
 * through the views and menu items, and readToday then checks the stored row through a separate
 * ReportDatabase for publisher 0. The cases cover the empty-report error, minutes carried into
 * hours, the draft preferences that hold entries until the save, reopening and clearing a day,
 * counting a return visit added from the day's second tab, the timer adding its time to the form,
 * and hours taken from a start and an end time.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.Ids;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextHour;
import com.service.placepicker.EditTextPlace;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServiceDetailSaveTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Publisher 0, the default one, so no publisher row has to be created.
     */
    private final ReportArgs.Publisher publisher = new ReportArgs.Publisher(0, "", true);
    /**
     * Read once per test instance; both the screens and readToday work on this date.
     */
    private final CalendarDate today = DateTimeHelper.getToday();

    // Robolectric runs no services: the real one is created here and handed to bindService.
    private StopwatchService bindStopwatch() {
        StopwatchService service = Robolectric.setupService(StopwatchService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StopwatchService.class), service.onBind(null));
        return service;
    }

    // The main screen's add button: ReportArgs.startServiceDetail for today's month.
    private ServiceDetailSave openNewDay() {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        ReportArgs.startServiceDetail(publisher, main, today.year, today.month, 6);
        // The intent that the helper started is taken from the shadow and run as a real activity.
        return open(shadowOf(main).getNextStartedActivity());
    }

    private ServiceDetailSave open(Intent intent) {
        ServiceDetailSave screen = Robolectric.buildActivity(ServiceDetailSave.class, intent).setup().get();
        // Idling lets work the screen posts during setup finish before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private Bundle readToday() {
        // A separate instance for publisher 0 that must be prepared before it is queried; finally
        // closes it even if a read fails.
        ReportDatabase db = new ReportDatabase(app, true, publisher);
        try {
            db.prepare();
            // With one day saved, the first row for today under period 2 holds that day's values;
            // null means no report row is left.
            Cursor cursor = db.queryReportByPeriod(today, 2);
            return cursor.moveToFirst() ? AppUtils.cursorRowToBundle(cursor) : null;
        } finally {
            db.close();
        }
    }

    /**
     * Also used on EditTexts, which are TextViews.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void dayOfServiceIsSavedReadBackAndDeleted() {
        // Bound before the screen opens, so its stopwatch connection finds the service.
        bindStopwatch();
        ServiceDetailSave screen = openNewDay();
        // the toolbar shows the day's date and weekday
        android.view.View bar = screen.findViewById(R.id.toolbar);
        // Both toolbar views must have been laid out with a height, so both are actually shown.
        assertTrue(bar.findViewById(R.id.name).getHeight() > 0 && bar.findViewById(R.id.time).getHeight() > 0);
        // an empty report is refused
        shadowOf(screen).clickMenuItem(3);
        assertEquals(app.getString(R.string.message_empty_report),
                ((EditText) screen.findViewById(R.id.hours)).getError().toString());

        ((EditText) screen.findViewById(R.id.hours)).setText("1");
        ((EditText) screen.findViewById(R.id.minutes)).setText("90");
        // One tap on placements counts one placement, next to the 1 h and 90 min entered above.
        screen.findViewById(R.id.placements).performClick();
        ((EditText) screen.findViewById(R.id.notes)).setText("Door to door");
        // the draft keeps the entries while the day is edited, and goes with the save
        SharedPreferences draft = ServiceDetailSave.getRecordPrefs(app, publisher);
        assertEquals("Door to door", draft.getString("Notes", null));
        shadowOf(screen).clickMenuItem(3);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // A successful save empties the draft completely.
        assertTrue(draft.getAll().isEmpty());

        // 90 minutes carry into the hours
        Bundle saved = readToday();
        // 1 h + 90 min = 150 min, stored as 2 hours and 30 minutes.
        assertEquals(2, saved.getInt("Hours"));
        assertEquals(30, saved.getInt("Minutes"));
        assertEquals(1, saved.getInt("Placements"));
        assertEquals("Door to door", saved.getString("Notes"));

        // a tap on the day's row opens it again
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // The saved bundle opens the existing day, as a tap on its row would.
        ReportArgs.startServiceDetailEdit(publisher, main, saved, 5);
        ServiceDetailSave again = open(shadowOf(main).getNextStartedActivity());
        // The form shows the stored 30 minutes, not the 90 that were typed.
        assertEquals("30", text(again, R.id.minutes));
        // Clearing asks first; confirming deletes the day and closes the screen, so readToday then
        // finds nothing.
        shadowOf(again).clickMenuItem(R.id.clear_report);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertNull(readToday());
    }

    @Test
    public void aDaysReturnVisitIsCounted() {
        ReportDatabase db = new ReportDatabase(app, false, publisher);
        db.prepare();
        // Bob is stored first, so the name typed in the editor later is a known person.
        db.insertInterested("Bob", "Stone", null, null, 0L, 0, 0, 0, null, null, null, null, new EditTextPlace(app, null), null);
        db.close();
        bindStopwatch();
        ServiceDetailSave screen = openNewDay();
        // the return-visit tab's lower button, then its "Return visit" item
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        screen.findViewById(R.id.fab_bottom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's content is a ListView, and clicking its first child starts the visit editor.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        ReturnVisitDetailSave visit = Robolectric.buildActivity(ReturnVisitDetailSave.class, open).setup().get();
        // the editor opens as a return visit
        assertEquals(app.getString(R.string.ReturnVisitOptions), visit.getTitle().toString());
        ((EditTextAutoComplete) visit.findViewById(R.id.name)).getTextView().setText("Bob Stone");
        assertTrue(shadowOf(visit).clickMenuItem(R.id.buttonSave));
        // The editor's result goes back to the day screen, which then counts the visit.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, shadowOf(visit).getResultIntent());
        // the day counts the visit
        assertEquals(1, ((EditPlacement) screen.findViewById(R.id.returnVisits)).getValue());
        ((EditText) screen.findViewById(R.id.hours)).setText("1");
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(0);
        // Back on the first page, with 1 hour entered so the report is not empty, the save stores
        // the count.
        shadowOf(screen).clickMenuItem(3);
        assertEquals(1, readToday().getInt("ReturnVisits"));
    }

    @Test
    public void timerTimeGoesIntoTheForm() throws Exception {
        // Granted so that the stopwatch can post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bindStopwatch();
        // today's draft, left at 29 min 59 s by an earlier timing
        app.getSharedPreferences("NewRecord0", 0).edit()
                .putInt("Minutes", 29).putInt("Seconds", 59).commit();
        // The screen opens on today's day and picks up the 29:59 draft written above.
        ServiceDetailSave screen = openNewDay();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // The upper button starts the timer, which posts one notification.
        screen.findViewById(R.id.fab_top).performClick();
        assertEquals(1, shadowOf(notifications).size());
        // Android 14 refuses startForeground to a service without a type once the app targets 34
        assertTrue(app.getApplicationInfo().targetSdkVersion < 34 || app.getPackageManager()
                .getServiceInfo(new ComponentName(app, StopwatchService.class), 0).getForegroundServiceType() != 0);
        // A real 1.1 s sleep plus a one-second idle of the main looper covers both wall-clock time
        // and posted timing.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second tap stops the timer and adds the elapsed time to the form.
        screen.findViewById(R.id.fab_top).performClick();

        // 29 min 59 s plus at least one second reaches 30:00, so the minutes field reads 30.
        assertEquals("30", text(screen, R.id.minutes));
        // Stopping also removes the notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void setTimeTakesTheTimeBetweenStartAndEnd() {
        bindStopwatch();
        ServiceDetailSave screen = openNewDay();
        // Menu item 2 opens the start-and-end dialog.
        shadowOf(screen).clickMenuItem(2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditTextHour start = dialog.findViewById(R.id.start);
        EditTextHour end = dialog.findViewById(R.id.end);
        // 11:00 to 09:15 ends before it starts, so the save puts an error on the end field and the
        // dialog can be used again.
        start.setText("11:00");
        end.setText("09:15");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.end_before_start),
                ((EditText) end.findViewById(Ids.hourText)).getError().toString());

        // 09:15 to 11:45 is 150 minutes, which the form shows as 2 hours and 30 minutes.
        start.setText("09:15");
        end.setText("11:45");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("2", text(screen, R.id.hours));
        assertEquals("30", text(screen, R.id.minutes));
    }
}
