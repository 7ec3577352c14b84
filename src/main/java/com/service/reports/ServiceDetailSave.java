/*
 * Runs the screen where a publisher's field-service report is entered or edited. It shows a
 * service page and a return-visits list in two pager tabs, with a floating button that changes per
 * tab. A bound StopwatchService times the session. A handler ticks every second to push the
 * elapsed time to the service page, and broadcasts can toggle the timer or add placements and
 * videos. For a new report, the working bundle is mirrored into a per-publisher SharedPreferences
 * file each time the service page saves, and is restored from it in onCreate. ReportPagerAdapter
 * forwards calls to the two fragments and queues some of them until the service page is attached.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.BaseListFragment;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.TimeDuration;
import com.service.common.EdgeToEdgeActivity;
import com.service.common.widgets.EditTextHour;

import app.database.DbAdapter;
import app.database.TabPagerAdapter;
import app.database.ToolbarSpinnerAdapter;

import tooltip.Tooltip;
import util.ErrorReporter;
import util.StringUtils;

import java.lang.ref.WeakReference;

public class ServiceDetailSave extends EdgeToEdgeActivity
        implements ServiceReportFragment.ServiceReportListener, BaseListFragment.ItemCallbacks {

    /**
     * SharedPreferences file that only holds the "learned" flags of the two tooltips. It is
     * separate from the per-publisher draft file returned by getRecordPrefs.
     */
    private static final String PREFERENCES_FILE_NAME = "report";

    /**
     * Working report state. It starts as the intent extras and is replaced by the fragment's
     * bundle in onSaveInstanceData, or by the stopwatch's bundle when a running timer is resumed.
     * commitPendingPrefs and onSaveInstanceState read from whatever bundle is current.
     */
    private Bundle arguments;
    private Context appContext;
    /**
     * True when the extras carry no "_id" (the default -1 is used). Only new records get a draft
     * prefs editor, and for them the clear-report menu item is disabled.
     */
    private boolean isNewRecord;
    /**
     * Set once the service page has saved data. While it is true, leaving without a running timer
     * asks before discarding.
     */
    private boolean dataChanged = false;
    private ReportArgs.Publisher reportInfo;
    /**
     * Non-null only for new records, so commitPendingPrefs and clearPrefsEditor do nothing for
     * existing ones.
     */
    private SharedPreferences.Editor prefsEditor = null;

    private FloatingActionButton startFab;
    private FloatingActionButton addVisitFab;

    private ReportPagerAdapter pagerAdapter;
    private ReportDatabase reportStore;

    /**
     * Reflects the button state set by showRunningState and showStoppedState. It is not the
     * service's own running flag, which isStopwatchRunning reads.
     */
    private boolean timerRunning = false;
    private StopwatchService stopwatch;
    private BroadcastReceiver chronoReceiver;
    private ServiceConnection serviceConnection;
    /**
     * Return-visit row chosen by a list tap, the popup or the context menu. The handlers for menu
     * ids 10, 11, 12 and 15 read "_id", "idInterested", "idService", "ReturnVisit" and
     * "BibleStudy" from it.
     */
    private Bundle selectedRecord;

    private TextView dateView;
    private TextView timeView;
    private ActionBar actionBar;
    private OnBackInvokedCallback backCallback;

    /**
     * Loaded from the preferences file in initPagerAdapter. Once true, the matching tooltip is not
     * built again.
     */
    private boolean addRvTipShown = false;
    private boolean timerTipShown = false;
    /**
     * At most one tooltip exists at a time. dismissTapTarget nulls it, so the next tab builds its
     * own with the right anchor and text.
     */
    private Tooltip tapTarget = null;

    /**
     * Every tick message uses what-code 2. Both stopTimerAndRecord and onDestroy remove that code,
     * which ends the tick chain.
     */
    private final TimerMessageHandler timerHandler = new TimerMessageHandler(this);

    // Refreshes the elapsed time every second while the timer runs.
    private static class TimerMessageHandler extends Handler {

        /**
         * Held weakly so that a queued tick does not keep a destroyed activity alive. If the
         * activity is gone, no new message is posted and the chain stops.
         */
        private final WeakReference saveRef;

        public TimerMessageHandler(ServiceDetailSave save) {
            saveRef = new WeakReference<ServiceDetailSave>(save);
        }

        @Override
        public void handleMessage(Message msg) {
            ServiceDetailSave save = (ServiceDetailSave) saveRef.get();
            if (save != null) {
                save.saveStopwatchSeconds();
                // A new tick is posted only while the button state says running, so after a stop
                // at most the tick already queued runs.
                if (save.isTimerRunning()) {
                    sendMessageDelayed(Message.obtain(this, 2), 1000L);
                }
            }
        }
    }

    // Duration between the two entered times.
    private TimeDuration hourDifference(EditTextHour startTime, EditTextHour endTime) {
        TimeDuration startDuration;
        TimeDuration endDuration;
        startDuration = new TimeDuration(startTime.getHour());
        endDuration = new TimeDuration(endTime.getHour());
        // Subtracts the start hours and minutes from the end time. For example, 09:15 to 11:40
        // gives 2 hours 25 minutes. Callers check first that the end is later than the start.
        endDuration.addOffset(-startDuration.hours, -startDuration.minutes);
        return endDuration;
    }

    /**
     * The database is created and prepared on first use, such as unlinking a visit. onDestroy
     * closes it and sets it back to null.
     */
    private ReportDatabase getReportStore() {
        if (reportStore == null) {
            reportStore = new ReportDatabase(this, false, reportInfo);
            reportStore.prepare();
        }
        return reportStore;
    }

    /**
     * True only while bound and while the service itself reports a running timer.
     */
    private boolean isStopwatchRunning() {
        return stopwatch != null && stopwatch.isRunning();
    }

    private void openPrefsEditor(SharedPreferences prefs) {
        prefsEditor = prefs.edit();
    }

    private boolean isTimerRunning() {
        return timerRunning;
    }

    /**
     * Copies a new record's draft values, saved by commitPendingPrefs, back into args. It first
     * writes a date computed by readDateFromBundle, so Year, Month and Day stored in prefs
     * override it, while a missing key keeps the computed date. Any exception is reported, and
     * args is left with only the keys copied up to that point.
     */
    private void restoreFromPrefs(SharedPreferences prefs, Bundle args) {
        try {
            CalendarDate date = readDateFromBundle(args);
            date.saveToBundle(args);
            restoreInt(args, prefs, "Year");
            restoreInt(args, prefs, "Month");
            restoreInt(args, prefs, "Day");
            restoreInt(args, prefs, "Hours");
            restoreInt(args, prefs, "Minutes");
            restoreInt(args, prefs, "Seconds");
            restoreLong(args, prefs, "idGroup");
            restoreString(args, prefs, "GroupDesc");
            restoreInt(args, prefs, "Option");
            restoreBoolean(args, prefs, "ChronoStarted2");
            restoreLong(args, prefs, "ChronoStartTime2");
            restoreInt(args, prefs, "Miles");
            restoreInt(args, prefs, "Placements");
            restoreInt(args, prefs, "Video");
            restoreInt(args, prefs, "ReturnVisits");
            restoreInt(args, prefs, "BibleStudies");
            restoreInt(args, prefs, "PioneerReport");
            restoreString(args, prefs, "Notes");
            restoreBoolean(args, prefs, "dataChanged");
        } catch (Exception e) {
            ErrorReporter.report(e, this);
        }
    }

    /**
     * Each restore helper writes only when the key exists in prefs, so a missing key leaves the
     * extras value untouched. The default argument is never actually used.
     */
    private void restoreBoolean(Bundle args, SharedPreferences prefs, String key) {
        if (prefs.contains(key)) {
            args.putBoolean(key, prefs.getBoolean(key, false));
        }
    }

    private void restoreInt(Bundle args, SharedPreferences prefs, String key) {
        if (prefs.contains(key)) {
            args.putInt(key, prefs.getInt(key, 0));
        }
    }

    private void restoreLong(Bundle args, SharedPreferences prefs, String key) {
        if (prefs.contains(key)) {
            args.putLong(key, prefs.getLong(key, 0));
        }
    }

    private void restoreString(Bundle args, SharedPreferences prefs, String key) {
        if (prefs.contains(key)) {
            args.putString(key, prefs.getString(key, ""));
        }
    }

    /**
     * Finds the id of the return visit whose row contains anchor; the id is 0 when the list page
     * is not attached. It loads that record into selectedRecord and shows a popup with the same
     * items as the context menu. Clicks go through onContextItemSelected. If loading yields null,
     * no popup appears.
     */
    public void EditClickHandler(View anchor) {
        long recordId = pagerAdapter.getServiceRecordId(anchor);
        selectedRecord = ReportArgs.loadServiceRecord(recordId, appContext);
        if (selectedRecord != null) {
            PopupMenu popup = new PopupMenu(this, anchor);
            addRecordMenuItems(popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onContextItemSelected(item);
                }
            });
            popup.show();
        }
    }

    @Override
    public void onItemClicked(Cursor cursor, View view, int position, boolean fromButton) {
        // The tapped row is copied into a bundle so it stays valid after the cursor moves. The
        // record then opens for editing with request code 1.
        selectedRecord = AppUtils.cursorRowToBundle(cursor);
        openEditRecord();
    }

    @Override
    public void onSyncComplete(boolean started) {
        // The list is refreshed on every sync. Only when started is true does the pager move to
        // page 1, the return-visits tab, after a 700 ms delay.
        pagerAdapter.refreshReturnVisitsPage();
        if (started) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pagerAdapter.scrollToPage(1);
                }
            }, 700L);
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The record is loaded from the menu info. When it cannot be loaded, the menu gets no
        // header and no items.
        Bundle recordBundle = ReportArgs.loadServiceFromMenu(menuInfo, this);
        selectedRecord = recordBundle;
        if (recordBundle != null) {
            String title = ReportArgs.getDisplayName(recordBundle, this, true);
            menu.setHeaderTitle(title);
            addRecordMenuItems(menu);
        }
    }

    private void addInterestedRecord() {
        // Opens the interested person's detail with request code 3. On RESULT_OK, onActivityResult
        // then refreshes the list.
        ReportArgs.openInterestedDetail(reportInfo, this,
                selectedRecord.getLong("idInterested"), 3);
    }

    private void editReturnVisit() {
        // The service page first receives the negated counts of this record. onActivityResult for
        // request code 2 later passes the counts of the record as it was saved.
        adjustVisitCounts();
        ReportArgs.startReturnVisitWithInterested(reportInfo, this,
                selectedRecord.getLong("idInterested"),
                selectedRecord.getLong("_id"),
                selectedRecord.getLong("idService"),
                2, true);
    }

    /**
     * Does nothing while unbound. With updateTime false, as when the "Chrono2" broadcast arrives,
     * the service is not told to stop; only the ticks, buttons and totals are updated.
     */
    private void stopTimerAndRecord(boolean updateTime) {
        if (stopwatch == null) {
            return;
        }
        if (updateTime) {
            stopwatch.stopAndUpdate();
        }
        timerHandler.removeMessages(2);
        showStoppedState();
        pagerAdapter.reloadServiceTotals();
    }

    /**
     * Callback from the service page on save. Its bundle becomes the working state, it is mirrored
     * to the draft prefs (new records only), and it is handed to the stopwatch. A later
     * onServiceConnected can then restore the same values.
     */
    @Override
    public void onSaveInstanceData(Bundle data) {
        dataChanged = true;
        data.putBoolean("dataChanged", true);
        arguments = data;
        commitPendingPrefs();
        if (stopwatch != null) {
            stopwatch.setReport(data);
        }
    }

    @Override
    public void showDateRange(CalendarDate date) {
        // The toolbar's custom view shows the localized date in its name field and the short
        // weekday in its time field.
        String dateStr = date.getLocalizedDate(this);
        dateView.setText(dateStr);
        String dayName = date.getShortWeekdayName(this);
        timeView.setText(dayName);
    }

    /**
     * Writes each listed key from arguments and then calls apply, which writes asynchronously. A
     * key missing from arguments is stored as 0 or false. A missing string is passed as null,
     * which SharedPreferences treats as removing it.
     */
    private void commitPendingPrefs() {
        if (prefsEditor != null) {
            putIntPref("Year");
            putIntPref("Month");
            putIntPref("Day");
            putIntPref("Hours");
            putIntPref("Minutes");
            putIntPref("Seconds");
            putLongPref("idGroup");
            putStringPref("GroupDesc");
            putIntPref("Option");
            putIntPref("Miles");
            putIntPref("Placements");
            putIntPref("Video");
            putIntPref("ReturnVisits");
            putIntPref("BibleStudies");
            putIntPref("PioneerReport");
            putStringPref("Notes");
            putBooleanPref("dataChanged");
            prefsEditor.apply();
        }
    }

    private void putBooleanPref(String key) {
        prefsEditor.putBoolean(key, arguments.getBoolean(key));
    }

    private void putIntPref(String key) {
        prefsEditor.putInt(key, arguments.getInt(key));
    }

    private void PrepareBackInvokedCallback() {
        // On Android 13 and later, the system back gesture goes through this callback. onStart
        // registers it and onStop unregisters it. On older versions backCallback stays null, and
        // back arrives through onKeyDown instead.
        if (AppUtils.isAndroid13OrLater()) {
            backCallback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    handleBackPressedAction();
                }
            };
        }
    }

    private void putLongPref(String key) {
        prefsEditor.putLong(key, arguments.getLong(key));
    }

    private void putStringPref(String key) {
        prefsEditor.putString(key, arguments.getString(key));
    }

    private void markAddRvTipLearned() {
        // Stored persistently so the add-visit tip does not reappear on later launches. The
        // in-memory flag blocks it for the rest of this session.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        prefs.edit().putBoolean("learned_add_rv", true).apply();
        addRvTipShown = true;
    }

    private void markTimerTipLearned() {
        // Same as markAddRvTipLearned, for the timer tip on the start button.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        prefs.edit().putBoolean("learned_timer", true).apply();
        timerTipShown = true;
    }

    private void showStoppedState() {
        timerRunning = false;
        startFab.setIcon(R.drawable.ic_start);
        // The Up arrow is shown only while timing. Home then routes to handleBackPressedAction,
        // which leaves without a prompt while the timer runs.
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    private void showRunningState() {
        timerRunning = true;
        startFab.setIcon(R.drawable.ic_pause);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void showAddVisitButton() {
        // Switches to the return-visits button. The tooltip is shown each time this tab is shown
        // until the user taps it, which stores the learned flag.
        addVisitFab.setVisibility(View.VISIBLE);
        startFab.setVisibility(View.GONE);
        if (!addRvTipShown) {
            if (tapTarget == null) {
                tapTarget = new Tooltip.Builder(this)
                .setTarget(addVisitFab)
                .setText(R.string.tip_add_return_visit)
                .setGravity(48)
                .setDismissible(true)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markAddRvTipLearned();
                        dismissTapTarget();
                    }
                })
                .build();
            }
            tapTarget.show();
        }
    }

    private void showStartButton() {
        startFab.setVisibility(View.VISIBLE);
        addVisitFab.setVisibility(View.GONE);
        // The timer tip is skipped while the start button is disabled, which happens when the
        // stopwatch is busy with another record.
        if (!timerTipShown && startFab.isEnabled()) {
            if (tapTarget == null) {
                tapTarget = new Tooltip.Builder(this)
                .setTarget(startFab)
                .setText(R.string.tip_timer)
                .setGravity(48)
                .setDismissible(true)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markTimerTipLearned();
                        dismissTapTarget();
                    }
                })
                .build();
            }
            tapTarget.show();
        }
    }

    /**
     * With resetTime true this is a fresh start: the service page starts its timer, and the
     * service starts and shows itself. With false, only the screen catches up with a timer already
     * running in the service. Both paths post the first tick one second later and switch the
     * buttons to running. Nothing happens while unbound.
     */
    private void startStopwatch(boolean resetTime) {
        if (stopwatch == null) {
            return;
        }
        pagerAdapter.startTimerState(resetTime, arguments);
        if (resetTime) {
            stopwatch.startAndShow();
            AppUtils.hideKeyboard(this);
        }
        Handler handler = timerHandler;
        handler.sendMessageDelayed(Message.obtain(handler, 2), 1000L);
        showRunningState();
    }

    /**
     * Clears the service's timer and drops the reference, so later timer calls return early. It
     * does not unbind.
     */
    private void stopStopwatch() {
        if (stopwatch != null) {
            stopwatch.stopAndClear();
            stopwatch = null;
        }
    }

    /**
     * Unbinds on the application context, the same context bindService used. The field is then
     * nulled because unbinding a connection that is not bound throws IllegalArgumentException.
     */
    private void unbindStopwatch() {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    private void showEditTimeDialog() {
        View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_edit_two_times, null);
        final EditTextHour startTime = (EditTextHour) dialogView.findViewById(R.id.start);
        final EditTextHour endTime = (EditTextHour) dialogView.findViewById(R.id.end);
        final EditText duration = (EditText) dialogView.findViewById(R.id.duration);
        StringUtils.bindLabels(this, dialogView, R.id.startLabel, R.id.endLabel, R.id.durationLabel);
        // Any edit to either time clears the duration. That way a duration computed for earlier
        // input can never be applied.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                duration.setText(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        startTime.addHourTextWatcher(watcher);
        endTime.addHourTextWatcher(watcher);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(AppUtils.getAlertDialogIcon(this))
                .setTitle(R.string.edit_time)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.clipboard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false);
        final AlertDialog dialog = builder.create();
        AppUtils.setSoftInputAdjustResize(dialog);
        startTime.requestFocus();
        dialog.show();
        // The buttons are rebound so that invalid input keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The neutral button validates the input and fills in the duration first. The
                // time is applied and the dialog closed only if a duration resulted.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                if (!StringUtils.isEmpty(duration)) {
                    TimeDuration time = hourDifference(startTime, endTime);
                    pagerAdapter.updateServiceCounts(time.hours, time.minutes);
                    dialog.dismiss();
                }
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = startTime.validateHourStrict(true, true);
                boolean validEnd = endTime.validateHourStrict(valid, true);
                // The input is valid only if both times pass strict validation.
                if (!validEnd) {
                    valid = false;
                }
                // If isLater does not accept the end as later than the start, for example 10:00 to
                // 09:30, the end field gets an error and focus.
                if (valid && !StringUtils.isLater(endTime.getHour(),
                        startTime.getHour())) {
                    endTime.setError(getString(R.string.end_before_start));
                    endTime.requestFocus();
                    valid = false;
                }
                if (valid) {
                    TimeDuration time = hourDifference(startTime, endTime);
                    // The formatted duration doubles as the success marker that the positive
                    // button checks.
                    duration.setText(time.formatDisplayWithUnits(appContext, false));
                } else {
                    duration.setText(null);
                }
            }
        });
    }

    /**
     * Stops the stopwatch, reloads the service page and wipes the draft prefs before finishing
     * with RESULT_CANCELED. The wipe uses commit, so it completes before finish runs.
     */
    private void finishActivity() {
        stopStopwatch();
        pagerAdapter.reloadServicePage();
        clearPrefsEditor();
        finishCancelled();
    }

    /**
     * updateTime true starts a fresh timing or stops and updates the service; false only syncs the
     * screen. See startStopwatch and stopTimerAndRecord.
     */
    private void toggleStopwatch(boolean updateTime) {
        if (isTimerRunning()) {
            stopTimerAndRecord(updateTime);
        } else {
            startStopwatch(updateTime);
        }
    }

    private void startStopwatchAndAnnounce() {
        // Also used to stop the timer. The background-apps dialog is shown only when this call
        // left the timer running.
        markTimerTipLearned();
        dismissTapTarget();
        toggleStopwatch(true);
        if (isTimerRunning()) {
            AppUtils.showBackgroundAppsDialog(appContext, R.string.starting_timer, true);
        }
    }

    private void finishCancelled() {
        // Callers that need RESULT_OK, such as onCancelAndFinish, set the result themselves.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void openEditRecord() {
        ReportArgs.startReturnVisitFromBundle(reportInfo, this, selectedRecord, 1, true);
    }

    private BroadcastReceiver createChronoReceiverForSave() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // "Chrono2" toggles with updateTime false, so only the screen follows the
                // service's own timer change. The other two actions add one placement or video
                // through the service page.
                if (action.equals("Chrono2")) {
                    toggleStopwatch(false);
                } else if (action.equals("Placements2")) {
                    pagerAdapter.addServicePlacement();
                } else if (action.equals("Videos2")) {
                    pagerAdapter.addServiceVideo();
                }
            }
        };
    }

    public static CalendarDate createStartDate(long month, int year) {
        // Months below 8 are placed in the following year, then the date moves to the last day of
        // that month. Example: month 3, year 2023 starts at year 2024, month 3, day 1. One month
        // forward and one day back gives the last day of month 3 in 2024.
        CalendarDate date = new CalendarDate(month < 8L ? year + 1 : year, (int) month, 1);
        date.addMonths(1);
        date.addDays(-1);
        return date;
    }

    // Current month gives today, later months their first day, earlier months their last day.
    private CalendarDate readDateFromBundle(Bundle args) {
        int year = args.getInt("Year");
        // Without a "Month" key the date is today, whatever "Year" holds.
        if (!args.containsKey("Month")) {
            return DateTimeHelper.getToday();
        }
        CalendarDate date = new CalendarDate(year, args.getInt("Month"), 1);
        CalendarDate today = DateTimeHelper.getToday();
        if (date.isInSameMonthAs(today)) {
            return today;
        }
        if (date.isAfter(today)) {
            return date;
        }
        // An earlier month ends on its last day: day 1 plus one month minus one day.
        date.addMonths(1);
        date.addDays(-1);
        return date;
    }

    private void clearPrefsEditor() {
        if (prefsEditor != null) {
            // commit writes synchronously, so the draft file is empty before the activity
            // finishes.
            prefsEditor.clear().commit();
        }
    }

    private void dismissTapTarget() {
        if (tapTarget != null) {
            tapTarget.dismiss();
            tapTarget = null;
        }
    }

    private void handleBackPressedAction() {
        // While timing, back leaves at once without a prompt. onDestroy then keeps the service
        // bound and running.
        if (isTimerRunning()) {
            finishCancelled();
        } else {
            confirmDiscardOrFinish();
        }
    }

    /**
     * Returns true only when the activity finishes at once. When changes exist it shows a dialog
     * and returns false; "save now" just closes the dialog and stays.
     */
    private boolean confirmDiscardOrFinish() {
        if (dataChanged) {
            new AlertDialog.Builder(this)
                    .setTitle(getTitle())
                    .setIcon(AppUtils.getInfoIcon(this))
                    .setMessage(R.string.discard_report_changes)
                    .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishActivity();
                        }
                    })
                    .setNegativeButton(R.string.save_now, null)
                    .show();
            return false;
        }
        finishActivity();
        return true;
    }

    private void setCustomBackHandlingEnabled(boolean enabled) {
        // Nothing is registered before Android 13, or before PrepareBackInvokedCallback has
        // created the callback.
        if (!AppUtils.isAndroid13OrLater() || backCallback == null) {
            return;
        }
        if (enabled) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0,
                backCallback);
        } else {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
    }

    private void adjustVisitCounts() {
        // The selected record's counts are negated, so the service page receives, for example, -1
        // and 0 for a record with one return visit and no study.
        int returnVisitDelta = -(selectedRecord.getInt("ReturnVisit"));
        int bibleStudyDelta = -(selectedRecord.getInt("BibleStudy"));
        pagerAdapter.setVisitCounts(returnVisitDelta, bibleStudyDelta);
    }

    private void addRecordMenuItems(Menu menu) {
        String itemName = getString(R.string.return_visit);
        // The item ids 10, 11, 12 and 15 match the cases in onContextItemSelected. The last item's
        // title comes from the selected record.
        menu.add(0, 10, 0, getString(R.string.modify_format, itemName));
        menu.add(0, 11, 0, getString(R.string.edit_format, itemName));
        menu.add(0, 12, 0, getString(R.string.delete_format, itemName));
        menu.add(0, 15, 0, ReportArgs.getInterestedTitle(selectedRecord, this));
    }

    private void addToolbarSpinner() {
        // Runs before initPagerAdapter in onCreate, so dateView and timeView are set before the
        // pager creates the service page. Tapping the view opens the service page's detail.
        View root = ToolbarSpinnerAdapter.inflateItemView(actionBar.getThemedContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setClickable(true);
        dateView = (TextView) root.findViewById(R.id.name);
        timeView = (TextView) root.findViewById(R.id.time);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerAdapter.openServiceDetail();
            }
        });
        ((Toolbar) findViewById(R.id.toolbar)).addView(root);
    }

    private void onAddVisitFabClick() {
        // Tapping the button also counts as learning the tip. The menu itself is shown by the
        // service page.
        markAddRvTipLearned();
        dismissTapTarget();
        pagerAdapter.showServiceContextMenu(addVisitFab);
    }

    private void setupServiceFab() {
        // Must run before initPagerAdapter, which sets icons and listeners on both buttons.
        startFab = (FloatingActionButton) findViewById(R.id.fab_top);
        addVisitFab = (FloatingActionButton) findViewById(R.id.fab_bottom);
    }

    private void initPagerAdapter() {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ReportPagerAdapter(this, pager, reportInfo, arguments);

        // Tab 0 is the service page and tab 1 the return-visits list. These positions match
        // createFragment and the tab listener.
        pagerAdapter.addTabRes(R.string.field_service, 0);
        pagerAdapter.addTabRes(R.string.return_visits, 1);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        // The flags are read before showStartButton below, so a learned tip is not shown.
        addRvTipShown = prefs.getBoolean("learned_add_rv", false);
        timerTipShown = prefs.getBoolean("learned_timer", false);

        startFab.setIcon(R.drawable.ic_start);
        startFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting first requires the notification permission. When the request does not
                // return true, onRequestPermissionsResult with code 1928 starts the timer after
                // the user grants it. Stopping needs no check.
                if (!isTimerRunning()) {
                    if (AppUtils.requestNotificationPermission(ServiceDetailSave.this)) {
                        startStopwatchAndAnnounce();
                    }
                } else {
                    startStopwatchAndAnnounce();
                }
            }
        });
        addVisitFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddVisitFabClick();
            }
        });

        showStartButton();
        pagerAdapter.selectTab(0);
        pagerAdapter.setTabListener(new TabPagerAdapter.TabSelectedListener() {
            @Override
            public void onTabSelected(int position, int tab, boolean userInit, boolean pending) {
                // Each tab change dismisses the current tip and then shows the button for the new
                // tab: the start button for tab 0, the add-visit button otherwise.
                dismissTapTarget();
                if (tab == 0) {
                    showStartButton();
                } else {
                    showAddVisitButton();
                }
            }
        });
    }

    private void initHostActivity(Bundle savedInstanceState) {
        // On recreation, only the changed flag and the elapsed time come from the saved state. On
        // a new record's first launch, the flag comes from the extras or the restored draft, and
        // the shortcut use is recorded. An existing record's first launch keeps dataChanged false.
        // The service is bound in every case.
        if (savedInstanceState != null) {
            dataChanged = savedInstanceState.getBoolean("dataChanged", false);
            arguments.putInt("Hours", savedInstanceState.getInt("Hours"));
            arguments.putInt("Minutes", savedInstanceState.getInt("Minutes"));
            arguments.putInt("Seconds", savedInstanceState.getInt("Seconds"));
        } else if (isNewRecord) {
            dataChanged = arguments.getBoolean("dataChanged", false);
            DbAdapter.reportShortcutUsedById(this, reportInfo.getId());
        }
        bindStopwatchService();
    }

    private void bindStopwatchService() {
        Intent intent = new Intent(this, StopwatchService.class);
        reportInfo.putInto(intent);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // If another record owns the stopwatch, this screen gives up the binding and
                // disables the start button. The user cannot then time this record.
                stopwatch = ((StopwatchService.LocalBinder) binder).getService();
                Bundle timerState = stopwatch.getStateBundle();
                // The stopwatch already belongs to another record.
                if (timerState != null && timerState.getLong("_id", -1L)
                        != arguments.getLong("_id", -1L)) {
                    stopwatch = null;
                    unbindStopwatch();
                    startFab.setEnabled(false);
                    return;
                }
                stopwatch.setPublisher(reportInfo);
                // A timer already running in the service is resumed on screen without a reset.
                if (stopwatch.isChronoRunning()) {
                    startStopwatch(false);
                }
                // A running timer's bundle replaces arguments, so the screen shows that session's
                // values. Otherwise the service is reset, given the current arguments and asked to
                // restore the elapsed time.
                if (timerState != null && isStopwatchRunning()) {
                    arguments = timerState;
                    pagerAdapter.restoreTimerState(timerState);
                    dataChanged = arguments.getBoolean("dataChanged", false);
                } else {
                    stopwatch.resetChrono();
                    stopwatch.setReport(arguments);
                    stopwatch.restoreElapsed();
                }
                // The receiver is registered once per activity. On API 33 and later it is not
                // exported, so only this app's broadcasts reach it.
                if (chronoReceiver == null) {
                    chronoReceiver = createChronoReceiverForSave();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("Chrono2");
                    filter.addAction("Placements2");
                    filter.addAction("Videos2");
                    if (Build.VERSION.SDK_INT >= 33) {
                        registerReceiver(chronoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(chronoReceiver, filter);
                    }
                }
                // A "ChronoStarted2" flag in arguments, for example restored from the draft prefs,
                // starts a fresh timing.
                if (arguments.getBoolean("ChronoStarted2", false)) {
                    startStopwatch(true);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Called when the service's process is lost. The reference is dropped and the
                // service is told to stop.
                stopStopwatch();
            }
        };
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When AppUtils.isBackKey accepts the key, the event is consumed and handled like
        // back.
        if (AppUtils.isBackKey(keyCode)) {
            handleBackPressedAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance at the item. Id 2 is the set-time item added in
        // onCreateOptionsMenu. The all-records item scrolls to page 0 only when the service page
        // has no filter.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.clear_report:
                showResetConfirm();
                return true;
            case 2:
                showEditTimeDialog();
                return true;
            case android.R.id.home:
                handleBackPressedAction();
                return true;
            case R.id.view_all_records:
                if (!pagerAdapter.hasServiceFilter()) {
                    pagerAdapter.scrollToPage(0);
                }
                return true;
            case R.id.finish:
                confirmDiscardOrFinish();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before the pager exists are ignored.
        if (pagerAdapter == null) {
            return;
        }
        Bundle result = data != null ? data.getExtras() : null;
        // Request code 2 is handled for any result code. The list is refreshed, and when extras
        // came back the saved record's counts are passed to the service page, paired with the
        // negation in editReturnVisit.
        if (requestCode == 2) {
            pagerAdapter.refreshReturnVisitsPage();
            if (result != null) {
                selectedRecord = ReportArgs.loadServiceRecord(
                        result.getLong("idReturnVisit"), this);
                if (selectedRecord != null) {
                    pagerAdapter.setVisitCounts(
                            selectedRecord.getInt("ReturnVisit"),
                            selectedRecord.getInt("BibleStudy"));
                }
                return;
            }
            return;
        }
        // All other request codes act only on RESULT_OK. Codes 7 and 8 select a service record,
        // queued if the page is not attached.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    pagerAdapter.refreshReturnVisitsPage();
                    if (result != null) {
                        pagerAdapter.setVisitCounts(
                                result.getInt("ReturnVisit"),
                                result.getInt("BibleStudy"));
                    }
                    return;
                case 3:
                    pagerAdapter.refreshReturnVisitsPage();
                    return;
                case 4:
                    pagerAdapter.expandServiceRecords();
                    return;
                case 5:
                    pagerAdapter.clearServicePage();
                    return;
                case 6:
                    pagerAdapter.handleRecordResult(data, 0);
                    return;
                case 7:
                case 8:
                    if (result != null) {
                        pagerAdapter.setPendingRecord(result.getLong("_id"));
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Also reached from the popup built in EditClickHandler, which uses the same ids.
        switch (item.getItemId()) {
            case 10:
                editReturnVisit();
                return true;
            case 11:
                openEditRecord();
                return true;
            case 12:
                showDeleteConfirm();
                return true;
            case 15:
                addInterestedRecord();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void showDeleteConfirm() {
        // The warning shows the record's display name. Confirming unlinks the visit and refreshes
        // the list only on success.
        String message = ReportArgs.getDisplayName(selectedRecord, this, true);
        AppUtils.showWarningDialog(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (unlinkSelectedVisit()) {
                    pagerAdapter.refreshReturnVisitsPage();
                }
            }
        });
    }

    private void showResetConfirm() {
        // The warning shows the service page's summary, which is empty when the page is missing.
        String summary = pagerAdapter.getServiceSummary();
        AppUtils.showWarningDialog(this, summary, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pagerAdapter.clearServicePage();
            }
        });
    }

    private boolean unlinkSelectedVisit() {
        try {
            // Clears the return visit's link to the service in the database. Only on success are
            // its counts subtracted from the service page. Exceptions are reported and give false.
            if (getReportStore().clearReturnVisitService(selectedRecord.getLong("_id"))) {
                adjustVisitCounts();
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, this);
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the changed flag and elapsed time go into the saved state. Everything else comes
        // back from the extras or the draft prefs, as initHostActivity expects.
        outState.putBoolean("dataChanged", dataChanged);
        outState.putInt("Hours", arguments.getInt("Hours"));
        outState.putInt("Minutes", arguments.getInt("Minutes"));
        outState.putInt("Seconds", arguments.getInt("Seconds"));
    }

    /**
     * Called on each tick. It pushes the elapsed time to the service page and keeps the seconds in
     * arguments; hours and minutes are not written here.
     */
    public void saveStopwatchSeconds() {
        if (stopwatch != null) {
            TimeDuration elapsedTime = stopwatch.getElapsedTime();
            pagerAdapter.updateTimerTime(elapsedTime);
            arguments.putInt("Seconds", elapsedTime.seconds);
        }
    }

    @Override
    public void onStopwatchUpdated(int hours, int minutes) {
        // A time typed on the service page is pushed into the stopwatch, so further timing
        // continues from it.
        if (stopwatch != null) {
            stopwatch.setElapsed(hours, minutes);
        }
    }

    @Override
    public void onCancelAndFinish() {
        stopStopwatch();
        clearPrefsEditor();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_service_save, menu);
        MenuItem clearItem = menu.findItem(R.id.clear_report);
        // Adds the set-time item in code with id 2, which onOptionsItemSelected handles. The clear
        // item is disabled for new records.
        menu.add(0, 2, 0, R.string.set_time);
        clearItem.setEnabled(!isNewRecord);
        clearItem.setTitle(getString(R.string.delete_format, getString(R.string.your_report)));
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        arguments = getIntent().getExtras();
        reportInfo = new ReportArgs.Publisher(arguments);
        super.onCreate(savedInstanceState);
        appContext = this;
        long recordId = arguments.getLong("_id", -1L);
        isNewRecord = recordId == -1L;
        AppUtils.setupToolbarWithResTitle(this, R.layout.fragment_service_save,
                R.string.your_report, true);
        // Only a new record has a draft file. It is restored into the extras only on first
        // creation; on recreation the saved instance state supplies the time instead.
        if (isNewRecord) {
            SharedPreferences prefs = getRecordPrefs(this, reportInfo);
            openPrefsEditor(prefs);
            if (savedInstanceState == null) {
                restoreFromPrefs(prefs, arguments);
            }
        }
        // The order matters. The buttons and action bar must exist before initPagerAdapter uses
        // them, and the pager must exist before initHostActivity binds the service, whose callback
        // calls into the pager.
        setupServiceFab();
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        addToolbarSpinner();
        initPagerAdapter();
        initHostActivity(savedInstanceState);
        HandleEdgeToEdge35ViewpagerFab2();
        PrepareBackInvokedCallback();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The back callback is registered only while the activity is started.
        setCustomBackHandlingEnabled(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setCustomBackHandlingEnabled(false);
    }

    @Override
    public void onDestroy() {
        // While timing, the service stays bound and running so the time keeps counting after this
        // screen is gone. Otherwise it is unbound and cleared. Pending ticks are always removed.
        dismissTapTarget();
        if (reportStore != null) {
            reportStore.closeHelper();
            reportStore = null;
        }
        if (chronoReceiver != null) {
            unregisterReceiver(chronoReceiver);
        }
        if (!isTimerRunning()) {
            unbindStopwatch();
            stopStopwatch();
        }
        timerHandler.removeMessages(2);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1928 starts the timer, and only when AppUtils accepts the permission
        // result.
        if (AppUtils.handlePermissionResult(this, requestCode, grantResults)
                && requestCode == 1928) {
            startStopwatchAndAnnounce();
        }
    }

    /**
     * Each publisher id has its own draft file, named "NewRecord" followed by the id. It holds the
     * unsaved values of a new report.
     */
    public static SharedPreferences getRecordPrefs(Context context,
            ReportArgs.Publisher reportInfo) {
        return context.getSharedPreferences("NewRecord" + reportInfo.getId(), Context.MODE_PRIVATE);
    }

    /**
     * Keeps references to the two fragments as they are created or reattached. Calls made while a
     * fragment is missing are dropped, except timer state, visit counts and record selection,
     * which are queued for the service page.
     */
    public static class ReportPagerAdapter extends TabPagerAdapter {

        private ServiceReportFragment servicePage = null;
        private InterestedReportFragment returnVisitsPage = null;
        private ReportArgs.Publisher reportInfo;
        // Values kept until the service page is attached.
        private int returnVisits;
        private int bibleStudies;
        private boolean hasPendingVisitCounts = false;
        private boolean hasPendingTimerRestore = false;
        /**
         * A record selection kept until the service page is attached.
         */
        private boolean hasPendingRecordOpen;
        private long pendingRecordId;

        public ReportPagerAdapter(AppCompatActivity activity,
                ViewPager pager,
                ReportArgs.Publisher reportInfo,
                Bundle extras) {
            super(activity, pager);
            this.reportInfo = reportInfo;
            setSavedState(extras);
        }

        @Override
        public Fragment createFragment(int position) {
            // The service page gets savedState, which startTimerState or restoreTimerState may
            // have replaced. The list page gets the report id through buildServiceArgs. Other
            // positions get an empty Fragment.
            if (position == 0) {
                servicePage = new ServiceReportFragment();
                servicePage.setInitialState(savedState);
                return servicePage;
            } else if (position == 1) {
                returnVisitsPage = new InterestedReportFragment();
                returnVisitsPage.initFromBundle(reportInfo, buildServiceArgs());
                return returnVisitsPage;
            } else {
                return new Fragment();
            }
        }

        @Override
        public void setFragmentTabId(Fragment fragment, int position) {
            // A reattached service page receives the queued operations in order: timer state, then
            // visit counts, then record selection.
            if (position == 0) {
                servicePage = (ServiceReportFragment) fragment;
                if (hasPendingTimerRestore) {
                    restoreTimerState(savedState);
                }
                if (hasPendingVisitCounts) {
                    applyVisitCounts();
                }
                if (hasPendingRecordOpen) {
                    applyPendingRecordOpen();
                }
            } else if (position == 1) {
                returnVisitsPage = (InterestedReportFragment) fragment;
            }
        }

        public void reloadServicePage() {
            try {
                if (servicePage != null) {
                    servicePage.reloadData();
                }
            } catch (Exception e) {
                // Reload errors are reported against the host activity instead of propagating.
                ErrorReporter.report(e, host);
            }
        }

        public void clearServicePage() {
            if (servicePage != null) {
                servicePage.clearData();
            }
        }

        public String getServiceSummary() {
            return servicePage != null ? servicePage.getSummaryText() : "";
        }

        public void openServiceDetail() {
            if (servicePage != null) {
                servicePage.openDetail();
            }
        }

        public void refreshReturnVisitsPage() {
            if (returnVisitsPage != null) {
                returnVisitsPage.reloadCursor();
            }
        }

        public void expandServiceRecords() {
            if (servicePage != null) {
                servicePage.expandAll();
            }
        }

        public boolean hasServiceFilter() {
            return servicePage != null && servicePage.hasFilter();
        }

        public void applyVisitCounts() {
            if (servicePage != null) {
                servicePage.applyCounts(returnVisits, bibleStudies);
            }
            // The pending flag is cleared in every case. The callers shown call this only once the
            // page is set.
            hasPendingVisitCounts = false;
        }

        public void setVisitCounts(int returnVisits, int bibleStudies) {
            // If this runs twice before the page is attached, only the last counts are kept.
            hasPendingVisitCounts = true;
            this.returnVisits = returnVisits;
            this.bibleStudies = bibleStudies;
            if (servicePage != null) {
                applyVisitCounts();
            }
        }

        public void applyPendingRecordOpen() {
            if (servicePage != null) {
                servicePage.selectRecord(pendingRecordId);
            }
            hasPendingRecordOpen = false;
        }

        public void setPendingRecord(long idService) {
            // If this runs twice before the page is attached, only the last id is kept.
            hasPendingRecordOpen = true;
            pendingRecordId = idService;
            if (servicePage != null) {
                applyPendingRecordOpen();
            }
        }

        public void showServiceContextMenu(View anchor) {
            if (servicePage != null) {
                servicePage.showContextMenu(anchor);
            }
        }

        public void addServicePlacement() {
            if (servicePage != null) {
                servicePage.addPlacement();
            }
        }

        public void updateServiceCounts(int hours, int minutes) {
            if (servicePage != null) {
                servicePage.updateCounts(hours, minutes);
            }
        }

        public void addServiceVideo() {
            if (servicePage != null) {
                servicePage.addVideo();
            }
        }

        public long getServiceRecordId(View view) {
            if (returnVisitsPage == null) {
                // Returns 0 when the list page is not attached.
                return 0;
            }
            return returnVisitsPage.getItemIdForView(view);
        }

        public void reloadServiceTotals() {
            if (servicePage != null) {
                servicePage.reloadTotals();
            }
        }

        public void handleRecordResult(Intent data, int index) {
            // Needs both the result intent and the service page. The returned "_id" and "FullName"
            // are forwarded with the given index.
            if (data == null || servicePage == null) {
                return;
            }
            Bundle result = data.getExtras();
            if (result != null) {
                servicePage.applyRecordResult(index, index, result.getLong("_id"),
                        result.getString("FullName"), 1);
            }
        }

        private Bundle buildServiceArgs() {
            Bundle args = new Bundle();
            // A new report has no "_id", so the list page receives -1 as "idService".
            long recordId = savedState.containsKey("_id")
                    ? savedState.getLong("_id") : -1L;
            args.putLong("idService", recordId);
            return args;
        }

        /**
         * When the page is missing, the flag is written into the same bundle the caller passed,
         * and that bundle becomes savedState. A page created later then starts from it through
         * setInitialState.
         */
        public void startTimerState(boolean forceStart, Bundle extras) {
            if (servicePage != null) {
                servicePage.startTimer(forceStart);
            } else {
                savedState = extras;
                savedState.putBoolean("chronoStarted", true);
            }
        }

        /**
         * When the page is missing, the bundle is kept and flagged, and setFragmentTabId applies
         * it once the page is attached.
         */
        public void restoreTimerState(Bundle extras) {
            if (servicePage != null) {
                servicePage.restoreTimer(extras);
                hasPendingTimerRestore = false;
            } else {
                savedState = extras;
                hasPendingTimerRestore = true;
            }
        }

        /**
         * Ticks that arrive while the service page is missing are dropped. The next tick carries
         * the current elapsed time anyway.
         */
        public void updateTimerTime(TimeDuration elapsedTime) {
            if (servicePage != null) {
                servicePage.updateTime(elapsedTime);
            }
        }
    }
}
