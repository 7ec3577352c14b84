/*
 * Edits one return-visit or Bible-study record: visit date, hour and description, the next visit's
 * date, hour and description, a reminder bitmask and notes, all linked to an interested person
 * whose id lives in interestedId. onCreate reads the arguments, and onCreateView fills the form
 * either from those arguments (existing record) or from defaults (new record), then wires the name
 * autocomplete. The autocomplete callbacks, picker results and restored state all write
 * interestedId, and loadDescriptions and saveRecord read it. Saving runs validateName,
 * validateFields, saveRecord and saveReturnVisit in turn, then returns a result intent. The
 * database is opened lazily by getDatabase and closed in onDestroy.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.ItemFragment;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.reports.preferences.GeneralPreferenceFragment;
import com.service.reports.workmanager.WorkerReturnVisit;
import util.ErrorReporter;
import util.StringUtils;
import app.database.ReportCursorAdapter;
import app.database.ReportLoaderHelper;

public class ReturnVisitEditFragment extends ItemFragment {
    private Activity activity;
    /**
     * Id of the selected interested person, where 0 means none is chosen; the autocomplete
     * callbacks below overwrite it as the user types or picks.
     */
    private long interestedId;
    private EditTextDate dateField, nextDateField;
    private EditTextHour hourField, nextHourField;
    private TextView serviceDateLabel;
    private CheckBox returnVisitCheck;
    private EditText descriptionField, nextDescriptionField, notesField;
    private ReportDatabase database;
    private ReportLoaderHelper dataHelper;
    /**
     * Stays 0 unless the arguments carry idService; loadDescriptions treats the value -1 specially
     * when the screen was opened from a service entry.
     */
    private long serviceId = 0;
    /**
     * Bitmask of reminder choices where bit i selects the offset remindFlagToHours(i); only bits 0
     * to 7 are offered in the dialog.
     */
    private int remindFlags = 0;
    private Button remindButton;
    private EditTextAutoComplete nameField;
    private View detailsContainer;
    private TextView descriptionView;
    private TextView nextDescriptionView;
    private TextView hintLabel;
    private ReportArgs.Publisher publisher;
    /**
     * Captured from hasNoId() at the end of onCreateView, before any insert changes itemId, so
     * putTriState keeps treating a record inserted during this session as new.
     */
    private boolean isNewRecord;
    private boolean fromService = false;
    /**
     * Also saved as "ResultOk" so a recreated fragment can re-apply an OK result in
     * onViewStateRestored.
     */
    public int resultCode = Activity.RESULT_CANCELED;

    private boolean isBibleStudy() {
        return args.getInt("BibleStudy") == 1;
    }

    private View.OnClickListener createRemindClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Eight choices, one per flag bit; index 5 is labelled with remindFlagToHours(5) =
                // 12 hours.
                CharSequence[] items = new CharSequence[8];

                for (int i = 0; i < items.length; i++) {
                    items[i] = getRemindLabelText(remindFlagToHours(i));
                }

                // Working copy of the selection; the dialog edits only this array, so Cancel
                // leaves remindFlags unchanged.
                final boolean[] checked = new boolean[items.length];

                for (int i = 0; i < checked.length; i++) {
                    // The OR leaves remindFlags unchanged only when that bit is already set, e.g.
                    // remindFlags 5 (binary 101) checks items 0 and 2.
                    int flagValue = (int) Math.pow(2, i);
                    checked[i] = ((flagValue | remindFlags) == remindFlags);
                }

                new AlertDialog.Builder(context)
                        .setTitle(R.string.ReturnRemindWhen)
                        .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Rebuilds the mask from the boxes, e.g. items 1 and 3 checked
                                // give 2 + 8 = 10; the compound += casts the double from Math.pow
                                // back to int.
                                int flags = 0;

                                for (int i = 0; i < checked.length; i++) {
                                    if (checked[i]) {
                                        flags += Math.pow(2, i);
                                    }
                                }

                                setRemindFlags(flags);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(false)
                        .show();
            }
        };
    }

    private void loadDescriptions() {
        // Continues only for a record without an id, or for one opened from a service whose
        // serviceId is -1; existing records keep whatever description text is already shown.
        if (!hasNoId() && (!fromService || serviceId != -1)) {
            return;
        }

        if (interestedId == 0) {
            descriptionView.setText("");
            nextDescriptionView.setText("");
        } else {
            // Uses a short-lived database instance, opened and closed within this call, rather
            // than the one held by getDatabase.
            ReportDatabase db = new ReportDatabase(context, true);
            Cursor cur = null;

            try {
                db.prepare();
                cur = db.getReturnVisitDescriptions(interestedId);

                // Only the first row is read; with no row both read-only views are cleared.
                if (cur != null && cur.moveToFirst()) {
                    int colDescription = cur.getColumnIndexOrThrow("Description");
                    int colDescriptionNext = cur.getColumnIndexOrThrow("DescriptionNext");

                    descriptionView.setText(cur.getString(colDescription));
                    nextDescriptionView.setText(cur.getString(colDescriptionNext));
                } else {
                    descriptionView.setText("");
                    nextDescriptionView.setText("");
                }
            } catch (Exception ex) {
                // On failure the views keep their previous text, and the visibility update below
                // still runs.
                ErrorReporter.report(ex, context);
            } finally {
                if (cur != null) {
                    cur.close();
                }

                // Runs on every path, so the temporary helper is closed even after an exception.
                db.closeHelper();
            }
        }

        updateDescriptionVisibility();
    }

    private void saveReturnVisit() {
        if (needsSave()) {
            // The date is passed as a copy, so the scheduler cannot change the object held by the
            // field; itemId is already set by saveRecord when this runs from the save paths.
            WorkerReturnVisit.scheduleAllReminders(context, nextDateField.getDate().copy(), nextHourField.getHour(), itemId, remindFlags);
        }
    }

    private void setRemindFlags(int flags) {
        remindFlags = flags;

        if (remindFlags == 0) {
            remindButton.setText(R.string.ReturnNoRemind);
        } else {
            StringBuilder remindText = new StringBuilder();

            // Walks bits 0 to 7 in order, so the labels appear from the shortest offset to the
            // longest.
            for (int i = 0; i < 8; i++) {
                if (isRemindFlagSet(remindFlags, i)) {
                    int hoursBefore = remindFlagToHours(i);

                    remindText.append(", ").append(getRemindLabelText(hoursBefore));
                }
            }

            // Drops the leading ", " added before the first label, e.g. flags 129 (bits 0 and 7)
            // give the sent label, then the 48-hour label.
            remindButton.setText(remindText.substring(2));
        }
    }

    private void updateRecordVisibility() {
        // The check box stays visible when legacy fields are enabled, or when the chosen date is
        // not an hours-only date.
        boolean isVisible = GeneralPreferenceFragment.IsLegacyFieldsEnabled(context) ||
                !ReportArgs.isHoursOnly(dateField.getDate());

        returnVisitCheck.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void restoreDate(Bundle data) {
        dateField.setDate(data);
        // The label is filled as well because a service-launched screen hides the date field and
        // shows this label instead.
        DateTimeHelper.CalendarDate d = new DateTimeHelper.CalendarDate(data);
        serviceDateLabel.setText(d.getLocalizedDate(context));
    }

    /**
     * A new record gets a plain 0 or 1. An existing record gets a change code: 1 if the box was
     * turned on, -1 if it was turned off, and 0 if it is unchanged. For example, ReturnVisit 1 in
     * the arguments with the box now cleared gives -1.
     */
    private void putTriState(Intent intent, String key, boolean checked) {
        intent.putExtra(key, isNewRecord ?
                AppUtils.booleanToInt(checked) :
                (checked && args.getInt(key) == 0 ? 1 : (!checked && args.getInt(key) == 1) ? -1 : 0));
    }

    private void updateDescriptionVisibility() {
        descriptionView.setVisibility(StringUtils.isEmpty(descriptionView) ? View.GONE : View.VISIBLE);
        nextDescriptionView.setVisibility(StringUtils.isEmpty(nextDescriptionView) ? View.GONE : View.VISIBLE);
        // The section that holds both views is hidden only when both are empty.
        detailsContainer.setVisibility(StringUtils.isEmpty(descriptionView) && StringUtils.isEmpty(nextDescriptionView) ? View.GONE : View.VISIBLE);
    }

    /**
     * Records the OK result without closing the activity, so picker results and restored state can
     * set it while the user keeps editing.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        resultCode = Activity.RESULT_OK;

        intent.putExtra("_id", itemId);
        putTriState(intent, "ReturnVisit", returnVisitCheck.isChecked());
        // isBibleStudy() is derived from the same argument, so for an existing record this always
        // yields 0.
        putTriState(intent, "BibleStudy", isBibleStudy());

        activity.setResult(resultCode, intent);
    }

    private void saveAndFinish() {
        finishWithResult();
        activity.finish();
    }

    /**
     * Returns null instead of false, so the name query gets either true or no value for this
     * filter.
     */
    private Boolean bibleStudyFlag() {
        return isBibleStudy() ? true : null;
    }

    private void openDetailSave() {
        Intent intent = new Intent(context, InterestedDetailSave.class);

        publisher.putInto(intent);
        // The typed text is passed so the new-person screen can start with that name.
        intent.putExtra("FirstName", nameField.getText().toString());

        activity.startActivityForResult(intent, 1);
    }

    /**
     * Request code 1 comes from the search button; code 2 comes from onCreateView when a service
     * entry opens without a person, and only that case adds the ReturnVisits flag and the visit
     * date.
     */
    private void openReturnVisit(int requestCode) {
        Intent intent = ReportArgs.buildInterestedListIntent(publisher, context);

        if (isBibleStudy()) {
            intent.putExtra("BibleStudy", true);
        }
        if (requestCode == 2) {
            intent.putExtra("ReturnVisits", true);
            new DateTimeHelper.CalendarDate(args).putIntoIntent(intent);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    private boolean saveRecord() {
        try {
            // All form values are gathered into one ContentValues, shared by the insert and update
            // paths below.
            ContentValues values = getDatabase().returnVisitValues(
                    interestedId, dateField.getDate(), hourField.getHour(),
                    descriptionField.getText().toString(), AppUtils.getCheckBoxValue(returnVisitCheck), AppUtils.booleanToInt(isBibleStudy()),
                    nextDateField.getDate(), nextHourField.getHour(), nextDescriptionField.getText().toString(), remindFlags,
                    notesField.getText().toString()
            );

            if (hasNoId()) {
                // A successful insert stores the new row id in itemId, which later code uses for
                // reminders and for the result intent; -1 is treated as failure.
                itemId = getDatabase().insertReturnVisit(interestedId, serviceId, fromService, values);
                return itemId != -1;
            } else {
                return getDatabase().updateReturnVisit(itemId, interestedId, serviceId, values);
            }
        } catch (Exception ex) {
            // Any exception is reported and turned into false, so onSaveClicked shows its error
            // and keeps the screen open.
            ErrorReporter.report(ex, context);
            return false;
        }
    }

    /**
     * Shared by the edit-existing path, which passes the arguments, and by restored instance
     * state, so both must use the same keys that onSaveInstanceState writes.
     */
    private void restoreState(Bundle state) {
        interestedId = state.getLong("idInterested");
        nameField.setText(state.getString("FullName"));
        updateHint();

        restoreDate(state);
        nextDateField.restoreDate(state, "Next");

        // Goes through setRemindFlags so the button label matches the restored mask.
        setRemindFlags(state.getInt("Remind"));
    }

    private void setupNameSearch() {
        // Makes sure the lazy database exists before the adapter and query callbacks below use it.
        getDatabase();
        ReportCursorAdapter nameAdapter = ReportArgs.createInterestedAdapter(context, dataHelper, "FullName");

        nameAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                int colRowId = cursor.getColumnIndexOrThrow("_id");
                int colFullName = cursor.getColumnIndexOrThrow("FullName");
                // Converting a suggestion to text also records its row id, so choosing a
                // suggestion selects that person.
                interestedId = cursor.getLong(colRowId);
                return cursor.getString(colFullName);
            }
        });

        nameAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null) {
                    // A null constraint clears the selection and offers no suggestions.
                    interestedId = 0;
                    return null;
                } else {
                    return getDatabase().getInterestedList(
                            "FullName", constraint.toString(),
                            bibleStudyFlag()
                    );
                }
            }
        });

        nameField.setAdapter(nameAdapter);
        nameField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                // Looks the text up by name, passing the current id along, then refreshes the
                // descriptions. It always returns true, so text is never rejected here.
                interestedId = getDatabase().findInterestedId(text, interestedId);
                loadDescriptions();

                return true;
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                // Clears the selection and the descriptions shown for it.
                interestedId = 0;
                loadDescriptions();

                return null;
            }
        });
        nameField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                loadDescriptions();
            }
        });
        nameField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReturnVisit(1);
            }
        });
        nameField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no person selected, a long press opens the create screen; otherwise it
                // opens the selected person's details with request code 1.
                if (interestedId == 0) {
                    openDetailSave();
                } else {
                    ReportArgs.openInterestedDetail(publisher, activity, interestedId, 1);
                }
                // Returning true consumes the long click.
                return true;
            }
        });
    }


    private void updateHint() {
        hintLabel.setText(publisher.getFullName());
        // The name is set in every case but shown only when the publisher says it can be
        // displayed.
        hintLabel.setVisibility(publisher.canDisplay(context) ? View.VISIBLE : View.GONE);
    }

    private boolean validateName() {
        // Runs the validator first when the text changed, so interestedId matches the typed name
        // before the checks below.
        nameField.validateIfChanged();

        // A typed name that matched no one stops the save, and the dialog offers to create that
        // person instead.
        if (interestedId == 0 && !nameField.isEmpty()) {
            new AlertDialog.Builder(context)
                    .setTitle(nameField.getText())
                    .setIcon(AppUtils.getAlertDialogIcon(context))
                    .setMessage(StringUtils.joinResources(context, R.string.InterestedDetailNotExist, R.string.InterestedDetailAdd))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openDetailSave();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return false;
        }

        // Any other case, including an empty name, is decided by the field's own row-id check.
        return nameField.checkRowId(true, interestedId);
    }

    // Each bit of the remind flags selects one reminder offset.
    public static boolean isRemindFlagSet(int value, int index) {
        // Example: index 3 gives 8; value 9 (binary 1001) gives 9 | 8 = 9, which is true, while
        // value 5 gives 13, which is false.
        int checkValue = (int) Math.pow(2, index);
        return (checkValue | value) == value;
    }

    private boolean needsSave() {
        // Reminders are rescheduled for a record without an id, or when the next date, the next
        // hour or the remind mask differs from the values the screen opened with.
        return hasNoId() || !nextDateField.getDate().isSameAs(new DateTimeHelper.CalendarDate(args, "Next")) ||
                !StringUtils.areEqual(nextHourField.getHour(), args.getString("HourNext")) ||
                remindFlags != args.getInt("Remind");
    }

    public static int remindFlagToHours(int index) {
        // Indexes 0 to 2 fall through and map to themselves (0, 1 and 2 hours); indexes 3 to 7 map
        // to 4, 8, 12, 24 and 48 hours. Any other index is returned unchanged.
        switch (index) {
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 12;
            case 6:
                return 24;
            case 7:
                return 48;
        }

        return index;
    }

    private String getRemindLabelText(int hoursBefore) {
        return formatRemindLabel(context, hoursBefore);
    }

    public static String formatRemindLabel(Context context, int hoursBefore) {
        // Offset 0 gets its own label; other offsets use the plural resource with the hour count
        // as both the quantity and the format argument.
        if (hoursBefore == 0) {
            return context.getString(R.string.ReturnRemindSent);
        } else {
            return context.getResources().getQuantityString(R.plurals.ReturnRemindBefore, hoursBefore, hoursBefore);
        }
    }

    private ReportDatabase getDatabase() {
        // Created and prepared once with the publisher, then reused until onDestroy closes it.
        if (database == null) {
            database = new ReportDatabase(context, false, publisher);
            database.prepare();
        }

        return database;
    }

    public void onPickerResult(Intent data) {
        Bundle extras = data.getExtras();

        // A picked existing return visit replaces this record: its id becomes itemId, the
        // Bible-study link is removed using the original flags, and the screen closes.
        if (extras.getInt("ReturnVisits") == 1) {
            itemId = extras.getLong("_id");
            getDatabase().unlinkBibleStudy(itemId, serviceId, args.getInt("ReturnVisit"), args.getInt("BibleStudy"));
            saveAndFinish();
        } else {
            // A picked interested person is only selected; the result is marked OK but the screen
            // stays open for editing.
            AppUtils.focusAndShowKeyboard(descriptionField, activity);
            interestedId = extras.getLong("_id");
            loadDescriptions();
            nameField.setText(extras.getString("FullName"));
            finishWithResult();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys mirror the ones read by restoreState and onViewStateRestored.
        outState.putLong("idInterested", interestedId);
        outState.putString("FullName", nameField.getText().toString());
        dateField.saveDate(outState);
        nextDateField.saveDateWithKey(outState, "Next");
        outState.putString("Description", descriptionView.getText().toString());
        outState.putString("DescriptionNext", nextDescriptionView.getText().toString());
        outState.putInt("Remind", remindFlags);
        // Lets a recreated screen know that an OK result was already set.
        outState.putInt("ResultOk", resultCode);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the button panel clear of system bars and the keyboard.
        AppUtils.applyInsetsWithIme(view, R.id.buttonPanel);
    }

    @Override
    protected void refreshData() {

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // restoreState runs here rather than in onCreateView, because onCreateView skips its
            // argument-filling branch when state exists.
            restoreState(savedInstanceState);

            descriptionView.setText(savedInstanceState.getString("Description"));
            nextDescriptionView.setText(savedInstanceState.getString("DescriptionNext"));
            updateDescriptionVisibility();
            resultCode = savedInstanceState.getInt("ResultOk");

            // The activity result is re-applied so the recreated activity still returns OK.
            if (resultCode == Activity.RESULT_OK) {
                finishWithResult();
            }
        }
    }

    public boolean hasUnsavedChanges() {
        // Each field is compared with the value the screen opened with; onCreateView writes the
        // default date and hour into the arguments, so those defaults alone do not count as
        // changes.
        return interestedId != args.getLong("idInterested") ||
                AppUtils.isTextChanged(descriptionField, "Description", args) ||
                AppUtils.isDateChanged(dateField, "", args) ||
                AppUtils.isHourChanged(hourField, "Hour", args) ||
                AppUtils.isTextChanged(nextDescriptionField, "DescriptionNext", args) ||
                AppUtils.isDateChanged(nextDateField, "Next", args) ||
                AppUtils.isHourChanged(nextHourField, "HourNext", args) ||
                remindFlags != args.getInt("Remind") ||
                AppUtils.isTextChanged(notesField, "Notes", args);
    }

    public void onSaveClicked() {
        // The short-circuit skips field validation and its dialogs when the name check fails.
        if (validateName() && validateFields()) {
            if (saveRecord()) {
                // Reminders are scheduled only after the row is saved, so itemId is valid for a
                // new record.
                saveReturnVisit();
                saveAndFinish();
            } else {
                ErrorReporter.showError(context);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Held for starting activities and setting results, and cleared in onDetach.
        this.activity = activity;
    }

    public void onInterestedPicked(long interestedId) {
        // The selection is stored even when nothing is saved below.
        this.interestedId = interestedId;

        if (StringUtils.isBlank(descriptionField) && StringUtils.isBlank(nextDescriptionField) &&
                nextDateField.isEmpty() && nextHourField.isEmpty()) {
            // Nothing to save while the visit fields are all empty.
            return;
        }

        // Saves and schedules reminders without closing the screen.
        if (saveRecord()) {
            saveReturnVisit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        args = getArguments();
        publisher = new ReportArgs.Publisher(args);
        // Created here and reset in onDestroy.
        dataHelper = new ReportLoaderHelper(context);
    }

    public boolean validateFields() {
        // Each validator receives the running result, and "&& valid" keeps an earlier failure, so
        // all four fields are checked and any one failure makes the result false.
        boolean valid = hourField.validateHour(true);

        valid = dateField.validateDate(valid, true) && valid;
    	valid = nextHourField.validateHour(valid) && valid;
    	valid = nextDateField.validate(valid) && valid;

    	// Reminders need notification permission; without it the save is refused, and the user
    	// must save again after granting it.
    	if (valid && remindFlags > 0 && !AppUtils.hasNotificationPermission(context)) {
            valid = false;

            new AlertDialog.Builder(context)
                    .setIcon(AppUtils.getInfoIcon(context))
                    .setTitle(R.string.PermissionTitleNotifications)
                    .setMessage(R.string.PermissionMsgNotifications)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.requestNotificationPermission(activity);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }

        return valid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.return_visit_edit, container, false);

        StringUtils.bindLabels(context, view, R.id.dateButton, R.id.hourButton, R.id.nextDateButton, R.id.nextHourButton);

        TextView nameHeader = view.findViewById(R.id.nameLabel);
        nameField = view.findViewById(R.id.name);

        returnVisitCheck = view.findViewById(R.id.returnVisitCheck);
        serviceDateLabel = view.findViewById(R.id.serviceDateLabel);
        dateField = view.findViewById(R.id.dateEdit);
        hourField = view.findViewById(R.id.hourEdit);
        descriptionField = view.findViewById(R.id.description);
        nextDateField = view.findViewById(R.id.nextDateEdit);
        nextHourField = view.findViewById(R.id.nextHourEdit);
        nextDescriptionField = view.findViewById(R.id.nextDescription);
        remindButton = view.findViewById(R.id.returnRemindButton);
        notesField = view.findViewById(R.id.notes);
        detailsContainer = view.findViewById(R.id.detailsSection);
        descriptionView = view.findViewById(R.id.descriptionView);
        nextDescriptionView = view.findViewById(R.id.nextDescriptionView);
        hintLabel = view.findViewById(R.id.hint);

        // Tapping either read-only description copies its text to the clipboard; failures are
        // reported rather than thrown.
        View.OnClickListener copyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TextView textView = (TextView) v;
                    AppUtils.copyToClipboard(context, context.getString(R.string.ReturnVisitOptions), textView.getText().toString());
                } catch (Exception e) {
                    ErrorReporter.report(e, context);
                }
            }
        };

        descriptionView.setOnClickListener(copyListener);
        nextDescriptionView.setOnClickListener(copyListener);
        remindButton.setOnClickListener(createRemindClickListener());
        nextDateField.setOnChangedListener(new AppUtils.ViewCallback() {
            @Override
            public void onValueChanged(View view) {
                // Reminders relate to the next visit, so the button works only while a next date
                // is set.
                remindButton.setEnabled(!nextDateField.isEmpty());
            }
        });

        // With the name row hidden, the hint is moved beside the date header, and the header's
        // margins are reset.
        if (args.getBoolean("InterestedNew", false)) {
            nameHeader.setVisibility(View.GONE);
            nameField.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            params.addRule(RelativeLayout.ALIGN_BASELINE, R.id.dateHeader);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            hintLabel.setLayoutParams(params);
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            params.setMargins(0, 0, 0, 0);
            ((TextView) view.findViewById(R.id.dateHeader)).setLayoutParams(params);
        }

        // Service-launched screens take their date from the service, so the date field is replaced
        // by a read-only label.
        if (args.containsKey("idService")) {
            serviceId = args.getLong("idService");
            dateField.setVisibility(View.GONE);
            serviceDateLabel.setVisibility(View.VISIBLE);
            fromService = true;
        }

        // On recreation this block is skipped, and onViewStateRestored restores the fields
        // instead.
        if (savedInstanceState == null) {
            if (args.containsKey("_id")) {
                // An existing record restores its name, dates and reminder mask from the
                // arguments, then fills the text fields.
                restoreState(args);

                hourField.setText(args.getString("Hour"));
                descriptionField.setText(args.getString("Description"));
                nextHourField.setText(args.getString("HourNext"));
                nextDescriptionField.setText(args.getString("DescriptionNext"));
                notesField.setText(args.getString("Notes"));

                if (fromService && StringUtils.isBlank(descriptionField)) {
                    descriptionField.requestFocus();
                } else {
                    AppUtils.setKeyboardAdjustPan(activity);
                }

                loadDescriptions();

            } else {
                if (args.containsKey("idInterested")) {
                    interestedId = args.getLong("idInterested");
                    loadDescriptions();
                    nameField.setText(args.getString("FullName"));
                    descriptionField.requestFocus();
                } else {
                    if (fromService) {
                        // Opens the picker straight away (request code 2) when a service entry has
                        // no person yet.
                        openReturnVisit(2);
                    } else {
                        nameField.requestFocus();
                    }
                }

                if (args.containsKey("Day")) {
                    restoreDate(args);
                } else {
                    dateField.resetToToday();
                    // The default date is written back into the arguments so hasUnsavedChanges
                    // does not count it as an edit.
                    dateField.getDate().saveToBundle(args);
                }

                // Only today's visits get the current time, which is also stored in the arguments
                // as the baseline.
                if (dateField.getDate().isSameAs(DateTimeHelper.getToday())) {
                    hourField.setHourToNow();
                    args.putString("Hour", hourField.getHour());
                }

                setRemindFlags(0);
                updateHint();
            }
        }

        returnVisitCheck.setChecked(AppUtils.isOne(args.getInt("ReturnVisit")));
        // Taken after the branches above, so it reflects the record the screen opened with.
        isNewRecord = hasNoId();

        int titleResId;
        int headerResId;

        if (args.getInt("BibleStudy") == 1) {
            if (args.getBoolean("RecordService", false)) {
                // Only for Bible studies opened with RecordService; the check box visibility then
                // follows every date change.
                updateRecordVisibility();
                dateField.setOnChangedListener(new AppUtils.ViewCallback() {
                    @Override
                    public void onValueChanged(View view) {
                        updateRecordVisibility();
                    }
                });
            }

            titleResId = R.string.ReturnBibleStudyOptions;
            headerResId = R.string.ReturnBibleStudyChange;
        } else {
            headerResId = R.string.ReturnVisit;

            if (args.getInt("ReturnVisit") == 1) {
                titleResId = R.string.ReturnVisitOptions;
            } else {
                titleResId = R.string.ReturnNotInterested;
            }
        }

        activity.setTitle(titleResId);
        nameHeader.setText(headerResId);
        // Wired last, so the name text set above is in place before the adapter, validator and
        // listeners are attached.
        setupNameSearch();

        return view;
    }

    @Override
    public void onDestroy() {
        // Closes the lazily opened database and clears the reference, so a later getDatabase call
        // would open a new one.
        if (database != null) {
            database.closeHelper();
            database = null;
        }

        dataHelper.reset();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment does not keep the activity after detaching.
        activity = null;
    }
}
