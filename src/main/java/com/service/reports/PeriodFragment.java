package com.service.reports;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.TabStateFragment;

import util.ErrorReporter;

/**
 * A page of GoalSaveActivity: the goals of a month (option 2) or of a service year (option 6): the
 * hours, the kind of report, the weekdays of service with their hours, and notes. The page writes
 * its goals when the activity asks whether it is valid, and tells the activity, through
 * PageListener with its option, when the user first changes it.
 */
public class PeriodFragment extends TabStateFragment {
    public interface PageListener {
        void onPageChanged(int option);
    }

    // Sunday first, as the goals table and ReportDatabase.saveGoals name them.
    private static final int[] DAY_IDS = { R.id.goalSunday, R.id.goalMonday, R.id.goalTuesday, R.id.goalWednesday,
            R.id.goalThursday, R.id.goalFriday, R.id.goalSaturday };
    private static final String[] DAY_COLUMNS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

    private ReportArgs.Publisher publisher;
    private ReportArgs.DateSpan period;
    private int option;
    private EditText hoursField;
    private EditText notesField;
    private Spinner kindField;
    private final EditGoal[] days = new EditGoal[7];
    private boolean loading;
    private boolean changed;
    private boolean saved;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        publisher = new ReportArgs.Publisher(args);
        option = args.getInt(ReportArgs.optionKey);
        period = new ReportArgs.DateSpan(new CalendarDate(args), option);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.period_goal, container, false);
        hoursField = view.findViewById(R.id.goalHours);
        notesField = view.findViewById(R.id.goalNotes);
        kindField = view.findViewById(R.id.goalKind);
        EditGoal.OnChangeListener onChange = new EditGoal.OnChangeListener() {
            @Override
            public void onChange(EditGoal group) {
                if (!loading && !changed && getActivity() instanceof PageListener) {
                    changed = true;
                    ((PageListener) getActivity()).onPageChanged(option);
                }
            }
        };
        for (int i = 0; i < 7; i++) {
            days[i] = view.findViewById(DAY_IDS[i]);
            days[i].setOnChangeListener(onChange);
        }
        if (savedInstanceState == null) load();
        return view;
    }

    /** The month page follows the month chosen in the toolbar. */
    public void applyDate(CalendarDate date) {
        period = new ReportArgs.DateSpan(date, option);
        if (hoursField != null) load();
    }

    private void load() {
        loading = true;
        ReportDatabase db = new ReportDatabase(getActivity(), true, publisher);
        Cursor cursor = null;
        try {
            db.prepare();
            cursor = db.queryGoals(period);
            boolean found = saved = cursor != null && cursor.moveToFirst();
            hoursField.setText(found ? String.valueOf(cursor.getInt(cursor.getColumnIndex("Hours"))) : null);
            kindField.setSelection(found ? cursor.getInt(cursor.getColumnIndex("Pioneer")) : 0);
            notesField.setText(found ? cursor.getString(cursor.getColumnIndex("Notes")) : null);
            for (int i = 0; i < 7; i++) {
                days[i].setValues(found ? cursor.getInt(cursor.getColumnIndex(DAY_COLUMNS[i])) : 0,
                        found ? cursor.getFloat(cursor.getColumnIndex(DAY_COLUMNS[i] + "Hours")) : 0);
            }
        } catch (Exception e) {
            ErrorReporter.report(e, getActivity());
        } finally {
            if (cursor != null) cursor.close();
            db.closeHelper();
            loading = false;
        }
    }

    public boolean isIdle() {
        return !loading;
    }

    /**
     * A page with hours is written to the goals table; the answer is whether that worked. A page
     * without hours sets no goal, and removes the one it showed (kind -1 deletes in saveGoals).
     */
    public boolean isValid() {
        if (hoursField == null) return true;
        boolean empty = hoursField.getText().toString().trim().isEmpty();
        if (empty && !saved) return true;
        ReportDatabase db = new ReportDatabase(getActivity(), false, publisher);
        try {
            db.prepare();
            return db.saveGoals(period.year, period.month, empty ? 0 : Integer.parseInt(hoursField.getText().toString().trim()),
                    empty ? -1 : kindField.getSelectedItemPosition(),
                    days[1].getChecked(), days[2].getChecked(), days[3].getChecked(), days[4].getChecked(),
                    days[5].getChecked(), days[6].getChecked(), days[0].getChecked(),
                    days[1].getHours(), days[2].getHours(), days[3].getHours(), days[4].getHours(),
                    days[5].getHours(), days[6].getHours(), days[0].getHours(), notesField.getText().toString());
        } catch (Exception e) {
            ErrorReporter.report(e, getActivity());
            return false;
        } finally {
            db.closeHelper();
        }
    }
}
