/*
 * Schedules and shows the monthly report reminder through one WorkManager job kept under the
 * unique name "RemindReport". Each run of the worker posts the notification, then reads the
 * preference and either enqueues the next run for noon on the first of next month or cancels the
 * job. The notification's delay action sends a broadcast, and startReminders clears the
 * notification and enqueues the same job one day ahead. Every enqueue uses REPLACE, so whichever
 * call came last decides the single pending run.
 */
package com.service.reports.workmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.service.common.AppUtils;
import com.service.common.ImportBootReceiver;
import com.service.reports.AlarmReceiver;
import com.service.reports.MainActivity;
import com.service.reports.R;
import com.service.reports.ReportArgs;
import com.service.reports.preferences.GeneralPreferenceFragment;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import notifications.NotificationBuilder;

/** Worker class that implements the reminder to report once per month. */
public class WorkerRemindReport extends Worker {
  public WorkerRemindReport(Context context, WorkerParameters params) { super(context, params); }

  public static void cancelReminder(final Context context) {
    // Uses the same unique name as enqueueAt, so it drops whichever run is pending, whether the
    // monthly one or the one-day delay.
    WorkManager.getInstance(context).cancelUniqueWork("RemindReport");
  }

  public static void startReminders(final Context context) {
    // Removes the notification shown under reminderNotificationId, the same id used when showing it, before
    // scheduling the next-day reminder.
    NotificationBuilder.cancel(context, ReportArgs.reminderNotificationId);
    // and remind again one day later
    final Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, 1);
    enqueueAt(context, c);
  }

  private static PendingIntent createMainPendingIntent(final Context context) {
    final Intent i = new Intent(context, MainActivity.class);
    // The extra marks that MainActivity was opened from the reminder; FLAG_UPDATE_CURRENT makes an
    // existing PendingIntent with the same request code take these extras.
    i.putExtra("com.service.report.notify", true);
    return AppUtils.getActivityPendingIntentFlagged(context, ReportArgs.reminderOpenRequest, i,
        PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public static void showReminderNotification(final Context context) {
    final Intent delay = new Intent(context, AlarmReceiver.class);
    delay.addCategory(Intent.CATEGORY_DEFAULT);
    delay.setAction("com.service.report.delay");
    // The snooze broadcast carries only an action and a category, with no extras.
    final PendingIntent snooze = AppUtils.getBroadcastPendingIntent(context, ReportArgs.reminderSnoozeRequest, delay, 0);
    NotificationBuilder.NotificationAction reminderDelay =
        new NotificationBuilder.NotificationAction(R.drawable.ic_wizard_next_white, context.getString(R.string.delayed),
            snooze);
    NotificationBuilder.Builder publicNotification =
        new NotificationBuilder.Builder(context, NotificationBuilder.createChannel(context, "ReminderReport", R.string.channelDescriptionReport))
            .setTitle(context.getString(R.string.report)).setText(
                context.getString(R.string.remindReport)).setTicker(context.getString(R.string.report))
            .setSmallIcon(2131230926).setColor(context.getResources().getColor(R.color.light_blue))
            .addAction(reminderDelay)
            .setWhen(System.currentTimeMillis()).setAutoCancel(true).setSummaryText(ReportArgs.getReminderChannel(context))
            .setContentIntent(createMainPendingIntent(context));
    // Shown under reminderNotificationId, the id that startReminders cancels.
    publicNotification.show(context, ReportArgs.reminderNotificationId);
  }

  public static void refreshReminder(final Context context) {
    setReminderEnabled(context, GeneralPreferenceFragment.IsRemindReportEnabled(context));
  }

  /** Enqueues the report to happen at a specific time in the future. */
  private static void enqueueAt(final Context context, final Calendar c) {
    final OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(WorkerRemindReport.class)
        .setInitialDelay(ImportBootReceiver.timeUntil(c), TimeUnit.MILLISECONDS)
        .build();
    // REPLACE drops any run still pending under "RemindReport", so at most one reminder is ever
    // queued.
    WorkManager.getInstance(context).enqueueUniqueWork("RemindReport", ExistingWorkPolicy.REPLACE, work);
  }

  public static void setReminderEnabled(final Context context, boolean enabled) {
    if (enabled) {
      final Calendar c = Calendar.getInstance();
      // The month is added before day 1 is pinned, so the target is always after now. On 15 March
      // at 09:00 it becomes 15 April, then 1 April 12:00:00.000. On 31 January the add lands at
      // the end of February, and day 1 gives 1 February.
      c.add(Calendar.MONTH, 1);
      c.set(Calendar.DAY_OF_MONTH, 1);
      c.set(Calendar.HOUR_OF_DAY, 12);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      enqueueAt(context, c);
    } else {
      cancelReminder(context);
    }
  }

  @Override public ListenableWorker.Result doWork() {
    try {
      showReminderNotification(getApplicationContext());
      return ListenableWorker.Result.success();
    } finally {
      // Runs even when showing the notification throws, so a failure does not end the monthly
      // cycle; the exception still leaves doWork.
      refreshReminder(getApplicationContext());
    }
  }
}
