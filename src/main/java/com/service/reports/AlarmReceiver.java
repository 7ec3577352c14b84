/*
 * Routes broadcasts by action string: three return-visit actions ask WorkerReturnVisit to show,
 * snooze or turn off a notification, and two report actions ask WorkerRemindReport to show and
 * reschedule the reminder or to restart reminders. Other actions, or none, stop after the base
 * receiver.
 */
package com.service.reports;

import android.content.Context;
import android.content.Intent;

import com.service.common.ImportBootReceiver;
import com.service.reports.workmanager.WorkerRemindReport;
import com.service.reports.workmanager.WorkerReturnVisit;

public class AlarmReceiver extends ImportBootReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base receiver handles every broadcast first, even ones this class then ignores.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) return;
        if (action.equals("com.service.returnvisit.notify")) {
            WorkerReturnVisit.showFromIntent(context, intent);
        } else if (action.equals("com.service.returnvisit.delay")) {
            WorkerReturnVisit.snooze(context, intent);
        } else if (action.equals("com.service.returnvisit.turnoff")) {
            WorkerReturnVisit.handleTurnOff(context, intent);
        } else if (action.equals("com.service.report.notify")) {
            WorkerRemindReport.showReminderNotification(context);
            WorkerRemindReport.refreshReminder(context);
        } else if (action.equals("com.service.report.delay")) {
            WorkerRemindReport.startReminders(context);
        }
    }
}
