/*
 * Runs a Stopwatch for the report being timed and keeps its own copy of that report in state. The
 * screen binds, hands over the report with setReport and the publisher with setPublisher, then
 * calls startAndShow, which also starts the service and puts it in the foreground; the
 * notification's actions come back through onStartCommand. stopAndUpdate writes the elapsed time
 * into state before leaving the foreground, stopAndClear drops the report; both end in stopTimer,
 * which acts only while running is set.
 */
package com.service.reports;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.service.common.DateTimeHelper.TimeDuration;

import app.ui.Stopwatch;

/**
 * The service timer of ServiceDetailSave: a bound service that runs app.ui.Stopwatch and, while
 * the timer runs, stays in the foreground with a notification. The notification's actions come
 * back here as "Chrono2" (pause / resume), "Placements2" and "Videos2" (one more placement or
 * video), are applied to the report kept here and are then broadcast to the open screen.
 */
public class StopwatchService extends Service {

    /**
     * The channel is created on the first build on API 26 and up.
     */
    private static final String CHANNEL_ID = "Stopwatch";
    /**
     * startForeground and notify use the same id, so each update replaces the foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 1950;

    /**
     * Binding within the process hands out the service object itself, so the screen calls its
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public StopwatchService getService() {
            return StopwatchService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Stopwatch stopwatch = new Stopwatch();
    // The report being timed (the form's values with its "_id"); null when no report is held.
    private Bundle state;
    /**
     * True from startAndShow until stopTimer; pausing the stopwatch leaves it true, so the
     * notification stays while paused.
     */
    private boolean running = false;
    private ReportArgs.Publisher publisher;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A missing intent or action, or no report held, leaves everything as it is.
        if (action != null && state != null) {
            if (action.equals("Chrono2")) {
                if (stopwatch.isRunning()) {
                    stopwatch.pause();
                    // Pausing stores the time in state, so a report read later holds the paused
                    // time.
                    saveElapsed();
                } else {
                    stopwatch.start();
                }
            } else if (action.equals("Placements2") || action.equals("Videos2")) {
                String key = action.equals("Placements2") ? "Placements" : "Video";
                // A key not yet in the report counts as 0, so the first tap stores 1.
                state.putInt(key, state.getInt(key) + 1);
            }
            // Refreshes the notification only while running.
            showNotification();
            // The action name is sent on as a broadcast; setPackage keeps it inside this app.
            sendBroadcast(new Intent(action).setPackage(getPackageName()));
        }
        // The system does not recreate the service with a fresh command after killing it.
        return START_NOT_STICKY;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isChronoRunning() {
        return stopwatch.isRunning();
    }

    public void startAndShow() {
        stopwatch.start();
        running = true;
        // Started as well as bound, so the timer outlives the screen that started it.
        startService(new Intent(this, StopwatchService.class));
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    public void stopAndUpdate() {
        stopwatch.pause();
        saveElapsed();
        stopTimer();
    }

    public void stopAndClear() {
        stopwatch.pause();
        // With no report held, later notification actions are ignored by onStartCommand.
        state = null;
        stopTimer();
    }

    public void resetChrono() {
        stopwatch.reset();
    }

    public void setReport(Bundle data) {
        // A copy, so later changes on the screen's side do not reach the timed report.
        state = new Bundle(data);
    }

    public void restoreElapsed() {
        // Needs a report set by setReport first; state is dereferenced without a check.
        stopwatch.setHoursMinutesSeconds(state.getInt("Hours"), state.getInt("Minutes"), state.getInt("Seconds"));
    }

    public Bundle getStateBundle() {
        // While running, the live time is written into the report first; after a stop the report
        // already holds its last time or is null.
        if (state != null && running) {
            saveElapsed();
        }
        return state;
    }

    public void setPublisher(ReportArgs.Publisher publisher) {
        this.publisher = publisher;
    }

    public TimeDuration getElapsedTime() {
        return stopwatch.getElapsed();
    }

    public void setElapsed(int hours, int minutes) {
        stopwatch.setHoursMinutes(hours, minutes);
        if (running) {
            // Refreshes the notification so it shows the new time at once.
            showNotification();
        }
    }

    private void saveElapsed() {
        TimeDuration elapsed = stopwatch.getElapsed();
        state.putInt("Hours", elapsed.hours);
        state.putInt("Minutes", elapsed.minutes);
        state.putInt("Seconds", elapsed.seconds);
    }

    private void stopTimer() {
        // The guard keeps a second stop from calling stopForeground and stopSelf again.
        if (running) {
            running = false;
            stopForeground(true);
            stopSelf();
        }
    }

    private void showNotification() {
        if (running) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private PendingIntent actionIntent(String action) {
        // All three use request code 0; the actions differ, so their PendingIntents stay separate
        // instead of replacing one another.
        Intent intent = new Intent(this, StopwatchService.class).setAction(action);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private android.app.Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.field_service), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification reopens the report being timed.
        Intent open = new Intent(this, ServiceDetailSave.class);
        if (state != null) {
            open.putExtras(state);
        }
        if (publisher != null) {
            publisher.putInto(open);
        }
        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the screen if
        // it is already on top.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        boolean ticking = stopwatch.isRunning();
        TimeDuration elapsed = stopwatch.getElapsed();
        // setWhen is now minus the elapsed time, so the system chronometer counts on from it: 1 h
        // 05 min elapsed gives now minus 3,900,000 ms; while paused only the fixed text is shown,
        // and the first action toggles between pause and start.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_start)
                .setContentTitle(getString(R.string.your_report))
                .setContentText(elapsed.toColonStringWithSeconds())
                .setWhen(System.currentTimeMillis() - elapsed.toMillis())
                .setUsesChronometer(ticking)
                .setShowWhen(ticking)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(ticking ? R.drawable.ic_pause : R.drawable.ic_start,
                        getString(ticking ? R.string.pause : R.string.start), actionIntent("Chrono2"))
                .addAction(0, getString(R.string.placements), actionIntent("Placements2"))
                .addAction(0, getString(R.string.videos), actionIntent("Videos2"))
                .build();
    }
}
