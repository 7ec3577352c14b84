/*
 * Tests the reminders built on WorkManager, using the test driver so delayed work runs on demand.
 * setUp installs a synchronous executor, so each enqueue, cancel and run finishes before the call
 * returns. The report reminder is scheduled by the main screen's first start, and running it posts
 * a notification that opens last month. Return-visit reminders are unique works named
 * "Return_Visit_<visit id>_<slot>". The tests check that they are enqueued by a boot broadcast or
 * scheduleAllReminders, and cancelled by deleting the visit, clearing its next visit from the
 * list, or unticking a reminder in the visit editor.
 */
package com.service.reports.workmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.service.common.DateTimeHelper;
import com.service.placepicker.EditTextPlace;
import com.service.reports.InterestedDetailActivity;
import com.service.reports.MainActivity;
import com.service.reports.R;
import com.service.reports.ReportArgs;
import com.service.reports.ReportDatabase;
import com.service.reports.ReturnVisitDetailSave;
import com.service.reports.ReturnVisitsListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The monthly report reminder and the return-visit reminders. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private Context context;
    private WorkManager workManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Posting notifications needs this permission, or notifications() would find nothing to
        // assert on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        workManager = WorkManager.getInstance(context);
    }

    /**
     * Returns the newest WorkInfo for the unique name, or null if none has ever been enqueued.
     * Re-enqueued work adds entries, so the last one reflects the current state.
     */
    private WorkInfo work(String name) throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Searches the view tree depth first and reports whether any TextView's text contains the
     * given text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** The monthly reminder, once due, posts its notification; tapping it opens last month. */
    @Test
    public void reportReminderOpensThePreviousMonth() throws Exception {
        // the first start (a new version) schedules the reminder, which is on by default
        Robolectric.buildActivity(MainActivity.class).setup();
        WorkInfo due = work("RemindReport");
        // A freshly scheduled reminder waits on its initial delay.
        assertEquals(WorkInfo.State.ENQUEUED, due.getState());
        // Marking the delay as met runs the worker at once on the synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(due.getId());

        Notification notification = notifications().get(0);
        assertEquals(context.getString(R.string.remindReport), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the next month's reminder waits again
        assertEquals(WorkInfo.State.ENQUEUED, work("RemindReport").getState());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DateTimeHelper.CalendarDate lastMonth = DateTimeHelper.getToday();
        lastMonth.addMonths(-1);
        // The screen opened from the notification must show last month's span text, computed here
        // as today minus one month.
        assertTrue(shows(activity.getWindow().getDecorView(), DateTimeHelper.formatSpanMode(activity, lastMonth, 2).toString()));
    }

    private ReportDatabase db;
    private ReportArgs.Publisher publisher;
    /**
     * One instance per test, so each test starts from today. addVisit moves it two days ahead, and
     * the same object is then passed to scheduleAllReminders.
     */
    private final DateTimeHelper.CalendarDate next = DateTimeHelper.getToday();

    /** Bob's visit today, the next one in two days at 10:00 with the given reminder flags. */
    private long addVisit(int remind) {
        // A database without a publisher is used to create Ann Lee. It is then reopened scoped to
        // her, so the person and the visit belong to that publisher.
        db = new ReportDatabase(context, false);
        db.prepare();
        publisher = new ReportArgs.Publisher(db.createPublisherFromName("Ann Lee"), "Ann Lee", true);
        db = new ReportDatabase(context, false, publisher);
        db.prepare();
        long person = db.insertInterested("Bob", "Stone", null, null, 0L, 0, 0, 0, null, null, null, null,
                new EditTextPlace(context, null), null);
        next.addDays(2);
        // The visit is recorded today at 09:00 with its next visit on the shifted date at 10:00.
        // The remind value decides which reminder slots exist.
        return db.insertReturnVisit(person, 0, false, db.returnVisitValues(person, DateTimeHelper.getToday(), "09:00",
                "Talked about hope", 1, 0, next, "10:00", "Bring the book", remind, ""));
    }

    /**
     * A visit reminded one hour before is scheduled again after a reboot, its due work names
     * the person and opens the visit, and deleting the visit cancels its reminder.
     */
    @Test
    public void visitReminderIsRescheduledShownAndCancelled() throws Exception {
        // slot 1: one hour before the visit at 10:00
        long visit = addVisit(2);
        // A remind value of 2 produces slot 1, hence the "_1" suffix.
        String name = "Return_Visit_" + visit + "_1";

        // Inserting the visit alone enqueues nothing. The boot broadcast is what schedules the
        // stored reminder.
        assertNull(work(name));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        WorkInfo due = work(name);
        assertEquals(WorkInfo.State.ENQUEUED, due.getState());

        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(due.getId());
        Notification notification = notifications().get(0);
        assertEquals("Bob Stone", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent launches a back stack, and its top intent opens the visit's detail
        // screen with the visit id as an extra.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent tap = stack[stack.length - 1];
        assertEquals(InterestedDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(visit, tap.getLongExtra("idReturnVisit", -1));

        // saved again, as the visit screen schedules it
        WorkerReturnVisit.scheduleAllReminders(context, next, "10:00", visit, 2);
        assertEquals(WorkInfo.State.ENQUEUED, work(name).getState());
        db.deleteReturnVisit(visit);
        // The delete must cancel the reminder, not only remove the row.
        assertEquals(WorkInfo.State.CANCELLED, work(name).getState());
        db.close();
    }

    /** The list's "Clear next visit" cancels the visit's reminders. */
    @Test
    public void clearingTheNextVisitCancelsItsReminder() throws Exception {
        // A remind value of 1 gives slot 0, the reminder cancelled at the end.
        long visit = addVisit(1);
        WorkerReturnVisit.scheduleAllReminders(context, next, "10:00", visit, 1);
        Intent intent = new Intent(context, ReturnVisitsListActivity.class);
        publisher.putInto(intent);
        ReturnVisitsListActivity activity = Robolectric.buildActivity(ReturnVisitsListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The list loads asynchronously, so the main looper is idled in steps of 20 ms (up to 100
        // rounds) until at least two rows are drawn.
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Clicking the second row's extra_info opens its menu before the item is chosen.
        list.getChildAt(1).findViewById(R.id.extra_info).performClick();
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(19)));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing removes the stored next-visit hour as well as cancelling slot 0.
        assertNull(ReportArgs.loadServiceRecord(visit, context).getString("HourNext"));
        assertEquals(WorkInfo.State.CANCELLED, work("Return_Visit_" + visit + "_0").getState());
        db.close();
    }

    /** A reminder dropped in the visit editor no longer fires. */
    @Test
    public void aDroppedReminderIsCancelled() throws Exception {
        // at the time and 4 hours before
        long visit = addVisit(1 + 8);
        // With remind 1 + 8, slots 0 and 4 are enqueued.
        WorkerReturnVisit.scheduleAllReminders(context, next, "10:00", visit, 1 + 8);
        assertEquals(WorkInfo.State.ENQUEUED, work("Return_Visit_" + visit + "_4").getState());

        // edited from the list's row menu: the 4-hour reminder is unticked
        Bundle record = ReportArgs.loadServiceRecord(visit, context);
        Intent edit = new Intent(context, ReturnVisitDetailSave.class).putExtras(record);
        publisher.putInto(edit);
        ReturnVisitDetailSave screen = Robolectric.buildActivity(ReturnVisitDetailSave.class, edit).setup().get();
        screen.findViewById(R.id.returnRemindButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 3 of the reminder dialog is the one unticked, and the positive button applies the
        // change before the menu's save runs.
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.buttonSave));

        // Removing the 8 from 9 leaves 1 stored, so slot 0 stays enqueued and slot 4 is cancelled.
        assertEquals(1, ReportArgs.loadServiceRecord(visit, context).getInt("Remind"));
        assertEquals(WorkInfo.State.ENQUEUED, work("Return_Visit_" + visit + "_0").getState());
        assertEquals(WorkInfo.State.CANCELLED, work("Return_Visit_" + visit + "_4").getState());
        db.close();
    }
}
