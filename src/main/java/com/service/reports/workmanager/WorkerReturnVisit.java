/*
 * Schedules, shows and cancels reminders for a return visit. A visit can have up to eight reminder
 * offsets, and each offset is given in hours before the visit. A future reminder that has no hour
 * goes to an exact alarm, and one that has an hour goes to WorkManager unique work. Both routes
 * end in showReturnVisitNotification, which builds the notification from the stored record. The
 * notification has snooze, turn-off and open actions, and each is a PendingIntent keyed by visit
 * id and offset. Cancelling relies on rebuilding the same work name and the same notify
 * PendingIntent, so workName and createNotifyIntentWithFlags must stay in step with the scheduling
 * paths.
 */
package com.service.reports.workmanager;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.service.common.AppUtils;
import com.service.common.ImportBootReceiver;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.TimeDuration;
import com.service.common.widgets.ButtonContact;
import com.service.reports.AlarmReceiver;
import com.service.reports.R;
import com.service.reports.ReportArgs;
import com.service.reports.ReportDatabase;
import com.service.reports.ReturnVisitEditFragment;

import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import notifications.NotificationBuilder;

import androidx.core.app.TaskStackBuilder;

public class WorkerReturnVisit extends Worker {
  public WorkerReturnVisit(final Context context, final WorkerParameters params) {
    super(context, params);
  }

  private static long computeVisitTime(final CalendarDate next, final String hour) {
    // An empty hour counts as 10:00. The duration is added to the millis of the date's calendar,
    // so a visit with no hour is timed the same way as one set to "10:00".
    final TimeDuration d = StringUtils.isEmpty(hour) ?
        new TimeDuration(10, 0) :
        new TimeDuration(hour);
    return next.toCalendar().getTimeInMillis() + d.toMillis();
  }

  private static void showReturnVisitNotification(final Context context, final long idReturnVisit,
      final int hoursRemind) {
    Bundle b = ReportArgs.loadReturnVisitRecord(idReturnVisit, context);
    // No notification is shown when the record can't be loaded, for example for the -1 id used
    // when the id is missing.
    if (b == null) return;
    long idPublisher = b.getLong("idPublisher", -1L);
    ReportArgs.Publisher publisher = new ReportArgs.Publisher(context, idPublisher, true);
    CalendarDate nextVst = new CalendarDate(b, "Next");
    long idInterested = b.getLong("idInterested");
    String title = b.getString("FullName");
    int student = b.getInt("Student");
    int favorite = b.getInt("Favorite");
    String subText = b.getString("DescriptionNext");
    String hourNext = b.getString("HourNext");
    // Keeps concat below from failing, because String.concat throws on null.
    if (hourNext == null) hourNext = "";
    List<CharSequence> bigText = new ArrayList<CharSequence>();
    bigText.add(b.getString("Description"));
    bigText.add(b.getString("DescriptionNext"));
    bigText.add(nextVst.getLocalizedDate(context).concat(" ").concat(hourNext));

    NotificationChannel channel = NotificationBuilder.createChannel(context, "ReminderReturnVisit",
        R.string.channelScheduleVisit);

    NotificationBuilder.Builder publicNotification =
        new NotificationBuilder.Builder(context, channel)
            .setTitle(title).setText(subText)
            .setTicker(context.getString(R.string.return_visit)).setSmallIcon(R.drawable.ic_alarm_white_24dp)
            .setColor(context.getResources().getColor(R.color.light_blue))
            .setWhen(System.currentTimeMillis())
            .setContentIntent(createContentIntent(context, publisher, idInterested, title, student,
                favorite, idReturnVisit, b.getLong("idService")))
            .setSummaryText(ReportArgs.getReminderChannel(context)).setLines(bigText);
    // set image
    Bitmap img = null;
    // The contact photo is read only when READ_CONTACTS is granted; without it the notification
    // gets no large icon.
    if (AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
      img = ButtonContact.getPhoto(context, b.getString("thumbnailUri"));
    }
    if (img != null) publicNotification.setLargeIcon(img);
    int snoozeHours;
    {
      final long visitTime = computeVisitTime(nextVst, hourNext);
      final long now = Calendar.getInstance().getTimeInMillis();
      // Clamped to 0 once the visit time has passed, so a late reminder offers the one-hour
      // snooze.
      final long timeRemainder = now < visitTime ?
          (visitTime - now) :
          0;
      // Integer division truncates to whole hours. 13h30m left gives 13, so the snooze offers 2
      // hours; 12h59m gives 12, so it offers 1.
      snoozeHours = (int) (timeRemainder / DateUtils.HOUR_IN_MILLIS);
    }
    // offer a two hour delay when the visit is more than 12 hours away
    snoozeHours = snoozeHours > 12 ? 2 : 1;
    String actionLabel = context.getResources().getQuantityString(R.plurals.hours_from_now, snoozeHours,
        snoozeHours);
    // Carries both the snooze length and the offset, which snooze reads back to reschedule under
    // the same offset.
    PendingIntent snooze = createDelayIntent(context, idReturnVisit, snoozeHours, hoursRemind);
    NotificationBuilder.NotificationAction action =
        new NotificationBuilder.NotificationAction(R.drawable.ic_remind_notify, actionLabel, snooze);
    publicNotification.addAction(action);

    actionLabel = context.getString(R.string.turnoff);
    snooze = createTurnOffIntent(context, idReturnVisit);
    action = new NotificationBuilder.NotificationAction(R.drawable.ic_wizard_close_white, actionLabel, snooze);
    publicNotification.addAction(action);

    // Tagged with newVisitKey so that cancelNotification, which builds the same key, can remove
    // it.
    publicNotification.showTagged(context, ReportArgs.newVisitKey(idReturnVisit));
  }

  public static void showFromIntent(final Context context, final Intent intent) {
    final Bundle b = intent.getExtras();
    if (b == null) return;
    // A missing id becomes -1, and a missing offset becomes 0.
    final long idReturnVisit = b.getLong("idReturnVisit", -1L);
    final int hoursRemind = b.getInt("HoursRemind", 0);
    showReturnVisitNotification(context, idReturnVisit, hoursRemind);
  }

  // Future times without an hour use an exact alarm, others go through WorkManager; past times are cancelled.
  private static void scheduleVisitAlarm(final Context context, final long timeInMillis, final String str_hour,
      final long idReturnVisit, final int hoursBefore) {
    // A time equal to now counts as past and is cancelled instead of scheduled.
    if (timeInMillis > Calendar.getInstance().getTimeInMillis()) {
      if (StringUtils.isEmpty(str_hour)) {
        scheduleExactAlarm(context, timeInMillis, str_hour, idReturnVisit, hoursBefore);
      } else {
        enqueueWork(context, timeInMillis, str_hour, idReturnVisit, hoursBefore);
      }
    } else {
      // Cancels both the WorkManager job and the alarm for this offset, whichever was used.
      cancelReminder(context, idReturnVisit, hoursBefore);
    }
  }

  public static void scheduleAllReminders(final Context context, final CalendarDate next, final String str_hour,
      final long idReturnVisit, final int hoursRemind) {
    // An unset date or no positive flag value clears every offset, so reminders scheduled earlier
    // for this visit are removed.
    if (next.isUnset() || (hoursRemind <= 0)) {
      cancelAllReminders(context, idReturnVisit);
      return;
    }
    final long visitTime = computeVisitTime(next, str_hour);
    // Checks each of the 8 flag positions; every set one schedules its own reminder. The value
    // from remindFlagToHours is the hours before the visit. A visit at 10:00 with a value of
    // 2 gives 08:00.
    for (int mask = 0; mask < 8; ++mask) {
      if (ReturnVisitEditFragment.isRemindFlagSet(hoursRemind, mask)) {
        final int hoursBefore = ReturnVisitEditFragment.remindFlagToHours(mask);
        scheduleVisitAlarm(context, visitTime - DateUtils.HOUR_IN_MILLIS * hoursBefore, str_hour, idReturnVisit, hoursBefore);
      } else {
        // Clearing a flag in the edit screen removes the reminder that this offset may already
        // have queued.
        cancelReminder(context, idReturnVisit, ReturnVisitEditFragment.remindFlagToHours(mask));
      }
    }
  }

  private static void scheduleAt(final Context context, final Calendar c, final String str_hour,
      final long idReturnVisit, final int hoursBefore) {
    // Goes through the same future, past and hour checks as scheduleAllReminders.
    scheduleVisitAlarm(context, c.getTimeInMillis(),str_hour, idReturnVisit, hoursBefore);
  }

  private static void scheduleExactAlarm(final Context context, final long timeInMillis, final String str_hour,
      final long idReturnVisit, final int hoursBefore) {
    final PendingIntent intent = createNotifyIntent(context, idReturnVisit, hoursBefore);
    // The hour string reaches scheduleAlarm here, but only an empty one gets this far.
    ImportBootReceiver.scheduleAlarm(context, timeInMillis, intent, str_hour);
  }

  private static void enqueueWork(final Context context, final long timeInMillis, final String str_hour,
      final long idReturnVisit, final int hoursBefore) {
    // These keys are the same ones doWork and showFromIntent read.
    final Data data = new Data.Builder()
        .putLong("idReturnVisit", idReturnVisit)
        .putInt("HoursRemind", hoursBefore)
        .build();
    final OneTimeWorkRequest.Builder work = new OneTimeWorkRequest.Builder(WorkerReturnVisit.class)
        .setInitialDelay(ImportBootReceiver.timeUntil(timeInMillis), TimeUnit.MILLISECONDS)
        .setInputData(data);
    // REPLACE under the per-visit, per-offset name lets rescheduling replace an earlier job for
    // the same offset without touching the other offsets.
    WorkManager.getInstance(context).enqueueUniqueWork(workName(idReturnVisit, hoursBefore), ExistingWorkPolicy.REPLACE, work.build());
  }

  public static void handleTurnOff(final Context context, final Intent intent) {
    final Bundle b = intent.getExtras();
    if (b == null) return;
    // Bundle.getLong without a default gives 0 when the id is missing.
    final long idReturnVisit = b.getLong("idReturnVisit");

    // Removes the notification, clears the stored flag, then cancels every offset, so no reminder
    // for this visit stays queued or shown.
    cancelNotification(context, idReturnVisit);
    clearRemindFlag(context, idReturnVisit);
    cancelAllReminders(context, idReturnVisit);
  }

  private static void clearRemindFlag(final Context context, final long idReturnVisit) {
    ReportDatabase reportDb = new ReportDatabase(context, false);
    // Database errors are reported instead of thrown, so the cancellations in handleTurnOff still
    // run, and close happens in every case.
    try {
      reportDb.prepare();
      reportDb.clearRemindFlag(idReturnVisit);
    } catch (Exception err) {
      ErrorReporter.report(err, context);
    } finally {
      reportDb.close();
    }
  }

  private static String workName(final long idReturnVisit, final int hoursBefore) {
    // Visit 42 with a 2-hour offset gives "Return_Visit_42_2".
    return "Return_Visit_"+idReturnVisit + "_" + hoursBefore;
  }

  public static void cancelAllReminders(final Context context, final long idReturnVisit) {
    // Covers all eight offsets whatever flags are stored, because the flags may already have been
    // cleared.
    for (int mask = 0; mask < 8; ++mask) {
      cancelReminder(context, idReturnVisit, ReturnVisitEditFragment.remindFlagToHours(mask));
    }
  }

  public static void cancelReminder(final Context context, final long idReturnVisit, final int hoursBefore) {
    WorkManager.getInstance(context).cancelUniqueWork(workName(idReturnVisit, hoursBefore));
    // The PendingIntent is rebuilt with the same action, request code and extras as the one that
    // was scheduled, so cancelAlarm can match it.
    final PendingIntent resultPendingIntent = createNotifyIntent(context, idReturnVisit, hoursBefore);
    ImportBootReceiver.cancelAlarm(context, resultPendingIntent);
  }

  private static void cancelNotification(final Context context, final long idReturnVisit) {
    NotificationBuilder.cancelTagged(context, ReportArgs.newVisitKey(idReturnVisit));
  }

  public static void snooze(final Context context, final Intent intent) {
    final Bundle b = intent.getExtras();
    if (b == null) return;
    final long idReturnVisit = b.getLong("idReturnVisit");
    final int hoursRemind = b.getInt("HoursRemind");
    // Missing extras read as 0.
    final int hours = b.getInt("Hours");
    cancelNotification(context, idReturnVisit);
    final Calendar c = Calendar.getInstance();
    c.add(Calendar.HOUR, hours);
    // The empty hour sends the snooze to an exact alarm, under the original offset's keys, so it
    // replaces or is cancelled together with that offset's reminder.
    scheduleAt(context, c, "", idReturnVisit, hoursRemind);
  }

  public static PendingIntent createNotifyIntent(final Context context, final long idReturnVisit, final int hoursBefore) {
    return createNotifyIntentWithFlags(context, idReturnVisit, hoursBefore, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public static PendingIntent createNotifyIntentWithFlags(final Context context, final long idReturnVisit, final int hoursBefore,
      final int flags) {
    final Intent i = new Intent(context, AlarmReceiver.class);
    i.setAction("com.service.returnvisit.notify");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("idReturnVisit", idReturnVisit);
    i.putExtra("ReturnVisit", true);
    i.putExtra("HoursRemind", hoursBefore);
    // The request code comes from encodeServiceId of visit and offset; FLAG_UPDATE_CURRENT
    // refreshes the extras of an existing intent with that code.
    return AppUtils.getBroadcastPendingIntent(context, ReportArgs.encodeServiceId(idReturnVisit, hoursBefore), i, flags);
  }

  private static PendingIntent createDelayIntent(final Context context, final long idReturnVisit, final int hours,
      final int hoursBefore) {
    final Intent delay = new Intent(context, AlarmReceiver.class);
    delay.addCategory(Intent.CATEGORY_DEFAULT);
    delay.setAction("com.service.returnvisit.delay");
    delay.putExtra("idReturnVisit", idReturnVisit);
    delay.putExtra("Hours", hours);
    delay.putExtra("HoursRemind", hoursBefore);
    // Uses encodeContactId for its request code, which keeps it apart from the notify intent of
    // the same visit and offset.
    return AppUtils.getBroadcastPendingIntent(context, ReportArgs.encodeContactId(idReturnVisit, hoursBefore), delay, 0);
  }

  private static PendingIntent createContentIntent(final Context context, final ReportArgs.Publisher publisher,
      final long idInterested, final String title, final int student, final int favorite,
      final long idReturnVisit, final long idService) {
    final TaskStackBuilder tb = TaskStackBuilder.create(context);
    final Intent intent = ReportArgs.createInterestedIntent(publisher, context, idInterested, title, student,
        favorite, idReturnVisit, idService, false);
    // Adds the parent stack, so back navigation from the opened screen follows the activity
    // hierarchy.
    tb.addNextIntentWithParentStack(intent);
    // FLAG_CANCEL_CURRENT replaces any earlier intent with this request code, so the newest visit
    // details are used.
    return AppUtils.getActivityPendingIntent(tb, ReportArgs.encodeNotesId(idReturnVisit),
        PendingIntent.FLAG_CANCEL_CURRENT);
  }

  private static PendingIntent createTurnOffIntent(final Context context, final long idReturnVisit) {
    final Intent delay = new Intent(context, AlarmReceiver.class);
    delay.addCategory(Intent.CATEGORY_DEFAULT);
    delay.setAction("com.service.returnvisit.turnoff");
    delay.putExtra("idReturnVisit", idReturnVisit);
    // Its request code comes from encodeAddressId of the visit alone, because turning off covers
    // every offset.
    return AppUtils.getBroadcastPendingIntent(context, ReportArgs.encodeAddressId(idReturnVisit), delay, 0);
  }

  @Override public ListenableWorker.Result doWork() {
    final Data data = getInputData();
    // The keys match those set in enqueueWork; a missing id gives -1, which finds no record.
    final long idReturnVisit = data.getLong("idReturnVisit", -1L);
    final int hoursRemind = data.getInt("HoursRemind", 0);
    showReturnVisitNotification(getApplicationContext(), idReturnVisit, hoursRemind);

    // Returns success even when no record was found and nothing was shown.
    return ListenableWorker.Result.success();
  }
}
