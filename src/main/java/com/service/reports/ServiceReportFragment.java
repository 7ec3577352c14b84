/*
 * Holds one day's service report in a Bundle, state, copied from the fragment's arguments, and
 * mirrors it in the form's fields. Each edit a person makes runs formChanged, which copies the
 * fields back into state through readForm and hands a copy to the host activity; the filling flag
 * keeps code-driven fills (fillForm, timer ticks) from counting as edits. The host, cast to
 * ServiceReportListener in onAttach, also gets timer times, date changes and the request to close.
 * Saving and deleting each open a ReportDatabase with publisher, prepare it, act, and close it in
 * finally; a report with no id is inserted, one with an id is written under itemId.
 */
package com.service.reports;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.TimeDuration;
import com.service.common.ItemFragment;

import util.ErrorReporter;
import util.StringUtils;

/**
 * Tab 0 of ServiceDetailSave: the form of one day of service (date, hours and minutes, group,
 * placements, videos, return visits, Bible studies, notes). The form's values travel in one
 * bundle under the keys of the activity's draft ("Year", "Hours", "Placements"...); each change
 * is handed to the activity through onSaveInstanceData.
 */
public class ServiceReportFragment extends ItemFragment {

    /**
     * Callbacks the host activity must provide; onAttach casts the context to this type, so a host
     * that does not implement it fails there with a ClassCastException.
     */
    public interface ServiceReportListener {
        /**
         * Gets a new Bundle built from state after every change, so later readForm calls here do
         * not alter the bundle the host holds.
         */
        void onSaveInstanceData(Bundle data);

        /**
         * Called with the report's date once the view exists and again after the date picker moves
         * the report.
         */
        void showDateRange(CalendarDate date);

        /**
         * selectRecord always passes true; applyRecordResult passes whether its count is above
         * zero.
         */
        void onSyncComplete(boolean started);

        /**
         * Gets the form's time when a time is typed while the timer runs, or when startTimer
         * forces a fresh start.
         */
        void onStopwatchUpdated(int hours, int minutes);

        /**
         * Called only after a save or delete that did not throw, and by clearData for a report
         * that was never stored.
         */
        void onCancelAndFinish();
    }

    /**
     * Item id of the Save action added in onCreateOptionsMenu; onOptionsItemSelected compares
     * against it.
     */
    private static final int MENU_SAVE = 3;

    /**
     * The working copy of the report; it starts as an empty bundle, so reads made before onCreate
     * copies the arguments give 0 or null.
     */
    private Bundle state = new Bundle();
    private ServiceReportListener listener;
    /**
     * Built from state in onCreate and passed to every ReportDatabase opened here and to the
     * return-visit screen.
     */
    private ReportArgs.Publisher publisher;
    /**
     * Restored from "chronoStarted", which startTimer sets and reloadTotals clears, so a recreated
     * fragment knows whether the timer was running.
     */
    private boolean timerRunning = false;
    // Set while the form is filled by code, so that only a person's edits count as changes.
    private boolean filling = false;

    /**
     * The views are null until onCreateView; readForm, reloadData, restoreTimer and updateTime
     * test hoursEdit to know whether a view exists yet.
     */
    private EditText hoursEdit;
    private EditText minutesEdit;
    private EditText notesEdit;
    private Spinner groupSpinner;
    private EditPlacement placementsEdit;
    private EditPlacement videosEdit;
    private EditPlacement returnVisitsEdit;
    private EditPlacement studiesEdit;

    /** The pager hands the activity's arguments here instead of setArguments. */
    public void setInitialState(Bundle savedState) {
        // Copies the bundle, so later changes to the caller's bundle do not reach the arguments; a
        // null state gives an empty bundle.
        setArguments(savedState != null ? new Bundle(savedState) : new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, state stays the empty bundle it was initialised with.
        if (args != null) {
            // A copy, so edits to state leave args untouched for reloadData to return to.
            state = new Bundle(args);
        }
        timerRunning = state.getBoolean("chronoStarted", false);
        // Reads its values from state, so it has to be built after the arguments are copied in.
        publisher = new ReportArgs.Publisher(state);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.service_report, container, false);
        hoursEdit = view.findViewById(R.id.hours);
        minutesEdit = view.findViewById(R.id.minutes);
        notesEdit = view.findViewById(R.id.notes);
        groupSpinner = view.findViewById(R.id.group);
        placementsEdit = view.findViewById(R.id.placements);
        videosEdit = view.findViewById(R.id.videos);
        returnVisitsEdit = view.findViewById(R.id.returnVisits);
        studiesEdit = view.findViewById(R.id.bibleStudies);
        placementsEdit.setCaption(R.string.placements);
        videosEdit.setCaption(R.string.videos);
        returnVisitsEdit.setCaption(R.string.return_visits);
        studiesEdit.setCaption(R.string.column_bible_studies);
        // Has to run before fillForm, which selects the spinner row whose id equals "idGroup" and
        // so needs the adapter's rows.
        bindGroups();
        fillForm();

        // One watcher serves hours, minutes and notes; afterTextChanged tells the notes field
        // apart by comparing the Editable it is given.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!filling) {
                    formChanged();
                    // A time typed while the timer runs moves the timer to it.
                    if (timerRunning && s != notesEdit.getText()) {
                        // Passes the values readForm just stored, with minutes already carried:
                        // typing 1 h 75 min sends 2 and 15.
                        listener.onStopwatchUpdated(state.getInt("Hours"), state.getInt("Minutes"));
                    }
                }
            }
        };
        hoursEdit.addTextChangedListener(watcher);
        minutesEdit.addTextChangedListener(watcher);
        notesEdit.addTextChangedListener(watcher);
        // The four counters report changes only through their buttons; formChanged then reads
        // every counter's value.
        EditPlacement.OnButtonClickListener countListener = new EditPlacement.OnButtonClickListener() {
            @Override
            public void onButtonClick(View v) {
                formChanged();
            }
        };
        placementsEdit.setOnButtonClickListener(countListener);
        videosEdit.setOnButtonClickListener(countListener);
        returnVisitsEdit.setOnButtonClickListener(countListener);
        studiesEdit.setOnButtonClickListener(countListener);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The spinner also reports selections made by setAdapter and setSelection;
                // comparing against the stored "idGroup" skips a selection of the group already
                // held, so only a different group counts as a change.
                if (!filling && id != state.getLong("idGroup")) {
                    formChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        // Kept for the fragment's lifetime; every callback above goes through it without a null
        // check.
        listener = (ServiceReportListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sent here rather than in onCreate so the host shows the date once the form's view
        // exists.
        listener.showDateRange(getDate());
    }

    @Override
    public void onDestroyView() {
        // changeCursor(null) closes the group cursor held by the adapter, so it is not left open
        // after the view is gone.
        if (groupSpinner != null && groupSpinner.getAdapter() instanceof SimpleCursorAdapter) {
            ((SimpleCursorAdapter) groupSpinner.getAdapter()).changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads the fields first so typed values not yet handed over are kept; readForm does
        // nothing when the view is gone.
        readForm();
        outState.putAll(state);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, MENU_SAVE, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            saveReport();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void refreshData() {
        reloadData();
    }

    /**
     * Built anew from state on each call, so it reflects the last date written by the date picker.
     */
    private CalendarDate getDate() {
        return new CalendarDate(state);
    }

    private void bindGroups() {
        ReportDatabase db = new ReportDatabase(context, true, publisher);
        try {
            db.prepare();
            // Reads the groups whose "Name" the spinner shows and whose "_id", "Name" and "Option"
            // readForm copies into state.
            Cursor groups = db.getEnabledInterested();
            // read now: the rows stay with the cursor once the database is closed
            groups.getCount();
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(context,
                    android.R.layout.simple_spinner_item, groups, new String[]{"Name"},
                    new int[]{android.R.id.text1}, 0);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            groupSpinner.setAdapter(adapter);
        } catch (Exception e) {
            // On failure the spinner has no adapter, so fillForm selects nothing and readForm
            // finds no selected group and leaves the stored group keys as they are.
            ErrorReporter.report(e, context);
        } finally {
            // Runs whether or not loading failed.
            db.close();
        }
    }

    private void fillForm() {
        // Raised so the watcher and the spinner listener ignore the changes made below; cleared at
        // the end.
        filling = true;
        setNumber(hoursEdit, state.getInt("Hours"));
        setNumber(minutesEdit, state.getInt("Minutes"));
        placementsEdit.setValue(state.getInt("Placements"));
        videosEdit.setValue(state.getInt("Video"));
        returnVisitsEdit.setValue(state.getInt("ReturnVisits"));
        studiesEdit.setValue(state.getInt("BibleStudies"));
        notesEdit.setText(state.getString("Notes"));
        long groupId = state.getLong("idGroup");
        // Checks every position; if several rows share the id the last one wins, and if none
        // matches the spinner keeps its own default selection.
        for (int i = 0; i < groupSpinner.getCount(); i++) {
            if (groupSpinner.getItemIdAtPosition(i) == groupId) {
                groupSpinner.setSelection(i);
            }
        }
        filling = false;
    }

    private static void setNumber(EditText edit, int value) {
        // Zero shows as an empty field rather than "0".
        edit.setText(value == 0 ? null : String.valueOf(value));
    }

    /**
     * Minutes of 60 or more carry into the hours, so 1 h 75 min is kept as 2 h 15 min.
     */
    private void readForm() {
        // Without a view there are no fields to read, so state is left as it was.
        if (hoursEdit == null) {
            return;
        }
        TimeDuration time = new TimeDuration(AppUtils.parseIntFromEditText(hoursEdit),
                AppUtils.parseIntFromEditText(minutesEdit));
        state.putInt("Hours", time.hours);
        state.putInt("Minutes", time.minutes);
        state.putInt("Placements", placementsEdit.getValue());
        state.putInt("Video", videosEdit.getValue());
        state.putInt("ReturnVisits", returnVisitsEdit.getValue());
        state.putInt("BibleStudies", studiesEdit.getValue());
        state.putString("Notes", notesEdit.getText().toString());
        // The selected item of a SimpleCursorAdapter is its Cursor moved to that row, so the
        // columns are read straight from it.
        Cursor group = (Cursor) groupSpinner.getSelectedItem();
        // Null when the spinner has no rows; the group keys in state then stay unchanged.
        if (group != null) {
            state.putLong("idGroup", group.getLong(group.getColumnIndexOrThrow("_id")));
            state.putString("GroupDesc", group.getString(group.getColumnIndexOrThrow("Name")));
            state.putInt("Option", group.getInt(group.getColumnIndexOrThrow("Option")));
        }
    }

    private void formChanged() {
        readForm();
        // A copy, so the host's bundle is not changed by later readForm calls here.
        listener.onSaveInstanceData(new Bundle(state));
    }

    private boolean isEmptyReport() {
        // Empty only when both time parts and all four counts are 0 and the notes are empty; the
        // group and "Miles" do not count, so 0 h 0 min with notes "x" is not empty.
        return state.getInt("Hours") == 0 && state.getInt("Minutes") == 0
                && state.getInt("Placements") == 0 && state.getInt("Video") == 0
                && state.getInt("ReturnVisits") == 0 && state.getInt("BibleStudies") == 0
                && StringUtils.isEmpty(state.getString("Notes"));
    }

    private void saveReport() {
        readForm();
        if (isEmptyReport()) {
            // Nothing is written; the message sits on the hours field and focus moves there.
            hoursEdit.setError(getString(R.string.message_empty_report));
            hoursEdit.requestFocus();
            return;
        }
        ReportDatabase db = new ReportDatabase(context, false, publisher);
        try {
            db.prepare();
            CalendarDate date = getDate();
            if (hasNoId()) {
                // The form never sets "Miles", so whatever value the arguments held is written
                // back, or 0 when they held none.
                db.insertReportRow(date, state.getInt("Hours"), state.getInt("Minutes"),
                        state.getLong("idGroup"), state.getInt("Miles"), state.getInt("Placements"),
                        state.getInt("Video"), state.getInt("ReturnVisits"),
                        state.getInt("BibleStudies"), state.getString("Notes"));
            } else {
                db.addService(itemId, date, state.getInt("Hours"), state.getInt("Minutes"),
                        state.getLong("idGroup"), state.getInt("Miles"), state.getInt("Placements"),
                        state.getInt("Video"), state.getInt("ReturnVisits"),
                        state.getInt("BibleStudies"), state.getString("Notes"));
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
            // Skips onCancelAndFinish, so after a failed write the screen stays open with the form
            // as it was.
            return;
        } finally {
            db.close();
        }
        listener.onCancelAndFinish();
    }

    /** Puts the form back to the values it was opened with. */
    public void reloadData() {
        // args has not changed since onCreate, so this drops every edit, timer time and picked
        // date made since then.
        if (args != null) {
            state = new Bundle(args);
        }
        // Without a view only state changes; onCreateView fills the fields from it later.
        if (hoursEdit != null) {
            fillForm();
        }
    }

    /** Deletes the day's report ("Delete your report") and closes the screen. */
    public void clearData() {
        // A report without an id was never stored, so only the screen closes.
        if (!hasNoId()) {
            ReportDatabase db = new ReportDatabase(context, false, publisher);
            try {
                db.prepare();
                db.deleteService(itemId);
            } catch (Exception e) {
                ErrorReporter.report(e, context);
                // A failed delete keeps the screen open.
                return;
            } finally {
                db.close();
            }
        }
        listener.onCancelAndFinish();
    }

    public String getSummaryText() {
        // Reads the fields first, so the summary shows what is typed even if no change has been
        // handed over.
        readForm();
        TimeDuration time = new TimeDuration(state.getInt("Hours"), state.getInt("Minutes"));
        return getDate().getLocalizedDate(context) + ": " + time.formatDisplay(context);
    }

    /** The toolbar's date: a date picker moves the report to another day. */
    public void openDetail() {
        CalendarDate date = getDate();
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
                // The month goes in as the picker gives it; the dialog was opened with date.month,
                // so both sides use the same numbering.
                new CalendarDate(year, month, day).saveToBundle(state);
                listener.showDateRange(getDate());
                // Hands the new date to the host together with the rest of the form.
                formChanged();
            }
        }, date.year, date.month, date.day).show();
    }

    public void expandAll() {
        reloadData();
    }

    /**
     * This form has no filter, so the answer is always false.
     */
    public boolean hasFilter() {
        return false;
    }

    /** Adds the return visits and studies that an edited visit brought or took away. */
    public void applyCounts(int returnVisits, int bibleStudies) {
        returnVisitsEdit.addValue(returnVisits);
        studiesEdit.addValue(bibleStudies);
        // Called once after both counters change, so the host gets a single bundle holding both
        // counts.
        formChanged();
    }

    /**
     * The id is not used; the host is always told that a sync started.
     */
    public void selectRecord(long id) {
        listener.onSyncComplete(true);
    }

    /** The add button of the return-visit tab: a new return visit on this day. */
    public void showContextMenu(View anchor) {
        // A single item, so the click handler does not check which item was chosen.
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.getMenu().add(0, 1, 0, getString(R.string.return_visit));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Bundle record = new Bundle();
                getDate().saveToBundle(record);
                record.putLong("idPublisher", publisher.getId());
                // itemId links the new visit to this day's report.
                record.putLong("idService", itemId);
                record.putInt("ReturnVisit", 1);
                // Request code 1; the result goes back to the host activity, which context is
                // here.
                ReportArgs.startReturnVisitDetail(publisher, (Activity) context, null, record, 1, true);
                return true;
            }
        });
        popup.show();
    }

    /** "Placements2" from the timer's notification: one more placement. */
    public void addPlacement() {
        // formChanged hands the new count to the host at once.
        placementsEdit.increment();
        formChanged();
    }

    /** "Videos2" from the timer's notification: one more video. */
    public void addVideo() {
        videosEdit.increment();
        formChanged();
    }

    /** The time from the "set time" dialog. */
    public void updateCounts(int hours, int minutes) {
        // filling is not raised here, so each field that changes runs the watcher, and so
        // formChanged, plus onStopwatchUpdated while the timer runs.
        setNumber(hoursEdit, hours);
        setNumber(minutesEdit, minutes);
    }

    /** The timer stopped: its last time is the day's time. */
    public void reloadTotals() {
        // The fields already hold the timer's last time from updateTime; formChanged reads them
        // into state and hands them to the host.
        timerRunning = false;
        // Cleared in state as well, so a recreated fragment does not think the timer is still
        // running.
        state.putBoolean("chronoStarted", false);
        formChanged();
    }

    public void applyRecordResult(int returnVisits, int bibleStudies, long id, String fullName, int count) {
        applyCounts(returnVisits, bibleStudies);
        // Tells the host a sync started only when count is above zero.
        listener.onSyncComplete(count > 0);
    }

    public void startTimer(boolean forceStart) {
        timerRunning = true;
        state.putBoolean("chronoStarted", true);
        // A fresh start runs on from the time in the form.
        if (forceStart && hoursEdit != null) {
            readForm();
            // The stopwatch carries on from the form's time: a form at 1 h 30 min starts the timer
            // at 1:30.
            listener.onStopwatchUpdated(state.getInt("Hours"), state.getInt("Minutes"));
        }
    }

    /** The report held by a timer that was already running replaces the form. */
    public void restoreTimer(Bundle extras) {
        // Replaces the whole report, date and group included; publisher is not rebuilt from the
        // new bundle.
        state = new Bundle(extras);
        if (hoursEdit != null) {
            fillForm();
        }
    }

    /** A tick of the timer: its elapsed time is shown as the day's time. */
    public void updateTime(TimeDuration elapsed) {
        if (hoursEdit == null) {
            return;
        }
        // Raised so these updates do not trigger formChanged; state changes below without the host
        // being told.
        filling = true;
        setNumber(hoursEdit, elapsed.hours);
        setNumber(minutesEdit, elapsed.minutes);
        filling = false;
        state.putInt("Hours", elapsed.hours);
        state.putInt("Minutes", elapsed.minutes);
        // Only the timer writes "Seconds"; readForm leaves it as it is.
        state.putInt("Seconds", elapsed.seconds);
    }
}
