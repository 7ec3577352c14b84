/*
 * Shows a publisher's service report as a list and exports it as an Excel workbook. The fragment
 * keeps a publisher, date and report option, picks a per-day or per-month DataAdapter from the
 * option, and lets ReportCursorLoader query ReportDatabase for that period; static bind helpers
 * fill or hide each row's text views. startExport runs a worker-thread Runnable that calls
 * exportReport, which picks the sheet columns from the cursor's contents and preferences, attaches
 * a SheetRowHandler that skips empty values and writes a totals row, and then shares the file. The
 * publisher, date and option must be set through init, setPublisher or restoreExtras before the
 * loader or saveExtras read them.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.ContextCursorLoader;
import com.service.common.BaseListFragment;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.TimeDuration;
import com.service.reports.ReportArgs.Publisher;
import com.service.reports.preferences.GeneralPreferenceFragment;

import adapters.DataAdapter;
import app.database.DbAdapter;
import excel.ReportColumns;
import excel.SheetRowHandler;
import excel.ExcelWorkbook.HorizontalAlignment;
import excel.ExcelWorkbook.CellStyle;
import excel.ExcelWorkbook.ExcelSheet;
import app.files.FileUtils;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Holds the selection state and acts as the loader callbacks; the static helpers are shared by
 * both list binders and by the export code, so changing one affects both paths.
 */
public class ReportFragment
        extends BaseListFragment
        implements LoaderManager.LoaderCallbacks {

    /**
     * Passes the cell to bindDurationCell; both list binders call it for the Hours column, with
     * the minutes read from the named column.
     */
    static Boolean bindHoursCell(Context context, View view, Cursor cursor, int columnIndex, String minutesColumnName, boolean blankWhenZero) {
        return bindDurationCell(context, view, cursor, columnIndex, minutesColumnName, blankWhenZero);
    }

    /**
     * Passes the cell to bindLookupText; the monthly binder uses it for the PioneerReport column.
     */
    static Boolean bindLookupCell(Context context, View view, Cursor cursor, int columnIndex) {
        return bindLookupText(context, view, cursor, columnIndex);
    }

    /**
     * Package-level entry to exportReport; the export Runnable calls it on its worker thread, so
     * the workbook is built off the UI thread.
     */
    static Uri buildExportUri(ReportArgs.Publisher pub, FileUtils.ShareAction action, Activity activity, String fileName, CalendarDate calendarDate, int reportOption) {
        return exportReport(pub, action, activity, fileName, calendarDate, reportOption);
    }

    /**
     * Same as bindDurationCellWithLabel with a null label, so the view shows only the formatted
     * duration.
     */
    private static Boolean bindDurationCell(Context context, View view, Cursor cursor, int columnIndex, String minutesColumnName, boolean blankWhenZero) {
        return bindDurationCellWithLabel(context, view, cursor, columnIndex, minutesColumnName, blankWhenZero, null);
    }

    /**
     * Binds a duration cell based on column index.
     */
    public static Boolean bindDurationCellWithLabel(Context context, View view, Cursor cursor, int columnIndex, String minutesColumnName, boolean blankWhenZero, String label) {
        // Hours come from columnIndex and minutes from the named column, which must exist or
        // getColumnIndexOrThrow throws. The view is shown when the duration is non-zero or
        // blankWhenZero is true, and set to GONE otherwise: 0 h 0 min with blankWhenZero false
        // hides it, while 1 h 30 min shows the formatted text, wrapped by StringUtils.formatLabel
        // when a label is given. It always returns true, so the adapter never writes its own
        // default text over the result.
        int hours = cursor.getInt(columnIndex);
        int minutes = cursor.getInt(cursor.getColumnIndexOrThrow(minutesColumnName));
        TimeDuration duration = new TimeDuration(hours, minutes);
        if (!duration.isZero() || blankWhenZero) {
            TextView textView = (TextView) view;
            view.setVisibility(View.VISIBLE);
            if (label == null) {
                textView.setText(duration.formatDisplay(context));
            } else {
                textView.setText(StringUtils.formatLabel(context, label, duration.formatDisplay(context)));
            }
        } else {
            view.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * The column's integer is turned into text by ReportArgs.getHoursLabel; a blank result hides
     * the view, and any other result is shown. It always returns true, so the adapter does no
     * default binding.
     */
    private static Boolean bindLookupText(Context context, View view, Cursor cursor, int columnIndex) {
        String body = ReportArgs.getHoursLabel(cursor.getInt(columnIndex), context);
        if (StringUtils.isBlank(body)) {
            view.setVisibility(View.GONE);
        } else {
            TextView text = (TextView) view;
            text.setText(body);
            text.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * A value of 0 hides the view. Any other value, negative included, shows the label, then the
     * label_sep string, a space and the number; for example a value of 5 ends with " 5". It
     * returns true so the adapter does not overwrite the text.
     */
    public static Boolean bindCountCell(Context context, View view, int value, String label) {
        TextView field;
        if (value == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            StringBuilder textBuilder = new StringBuilder(label)
                    .append(context.getString(R.string.label_sep))
                    .append(" ").append(value);
            field = (TextView) view;
            field.setText(textBuilder.toString());
        }
        return true;
    }

    /**
     * Resolves the string resource to the label text and then binds through bindCountCellText.
     */
    public static Boolean bindCountCellRes(Context context, View view, Cursor cursor, int columnIndex, int resId) {
        return bindCountCellText(context, view, cursor, columnIndex, context.getString(resId));
    }

    /**
     * Reads the column as an int and hands it to bindCountCell, so the count rules there (0 hides
     * the view) apply to every count column.
     */
    public static Boolean bindCountCellText(Context context, View view, Cursor cursor, int columnIndex, String label) {
        int value = cursor.getInt(columnIndex);
        return bindCountCell(context, view, value, label);
    }

    /**
     * Builds the adapter for the current reportType; onListReady and refreshAdapter both call it,
     * and reportType must be set first.
     */
    private DataAdapter createAdapter() {
        return createReportAdapter(hostContext, reportType);
    }

    /**
     * A prefDistance value of 1 selects label_field2 for the Miles column, and any other value,
     * including the default 0, selects label_field1. The preference is read once here and captured
     * by the binder, so a change shows only after a new adapter is built. isReportMode picks the
     * per-day layout; any other option gets the per-month layout.
     */
    private static DataAdapter createReportAdapter(Context context, int reportOption) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useMiles = preferences.getInt("prefDistance", 0) == 1;
        if (ReportArgs.isReportMode(reportOption)) {
            // from and to are matched by position, so the two arrays must keep the same order and
            // length.
            String[] from = new String[]{
                    "Day",
                    "Hours",
                    "GroupDesc",
                    "Miles",
                    "Placements",
                    "Video",
                    "ReturnVisits",
                    "BibleStudies",
                    "ReturnVisitsNames",
                    "BibleStudiesNames",
                    "Notes"
            };
            int[] to = new int[]{
                    R.id.reportDay,
                    R.id.reportHoursText,
                    R.id.reportGroup,
                    R.id.reportMiles,
                    R.id.reportPlacements,
                    R.id.reportVideo,
                    R.id.reportReturnVisits,
                    R.id.reportBibleStudies,
                    R.id.reportReturnVisitsNames,
                    R.id.reportBibleStudiesNames,
                    R.id.reportNotes
            };
            // The adapter starts with a null cursor; the loader supplies the rows later.
            DataAdapter adapter = new DataAdapter(context, R.layout.report_list_item, null, from, to, 0);
            adapter.setViewBinder(new DataAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    // This binder finds each column by name on the current cursor. For Day it
                    // joins the short weekday name of the row's CalendarDate with the Day number,
                    // for example a weekday abbreviation followed by " 14".
                    if (columnIndex == cursor.getColumnIndex("Day")) {
                        TextView dayText;
                        view.setVisibility(View.VISIBLE);
                        CalendarDate date = new CalendarDate(cursor);
                        String dayLabel = date.getShortWeekdayName(context) + " " + cursor.getInt(columnIndex);
                        dayText = (TextView) view;
                        dayText.setText(dayLabel);
                        return true;
                    } else if (columnIndex == cursor.getColumnIndex("Hours")) {
                        return bindHoursCell(context, view, cursor, columnIndex, "Minutes", false);
                    } else if (columnIndex == cursor.getColumnIndex("Miles")) {
                        return bindCountCellRes(context, view, cursor, columnIndex, useMiles
                                ? R.string.label_field2
                                : R.string.label_field1);
                    } else if (columnIndex == cursor.getColumnIndex("Placements")) {
                        return bindCountCellRes(context, view, cursor, columnIndex, R.string.label_books);
                    } else if (columnIndex == cursor.getColumnIndex("Video")) {
                        return bindCountCellRes(context, view, cursor, columnIndex, R.string.label_video);
                    } else if (columnIndex == cursor.getColumnIndex("ReturnVisits")) {
                        return bindCountCellRes(context, view, cursor, columnIndex, R.string.label_revisits);
                    } else if (columnIndex == cursor.getColumnIndex("BibleStudies")) {
                        return bindCountCellRes(context, view, cursor, columnIndex, R.string.label_bajesoz);
                    } else if (columnIndex == cursor.getColumnIndex("ReturnVisitsNames")) {
                        // The three name and notes branches only set visibility and then fall
                        // through to return false, so the adapter still writes their text; a blank
                        // string hides the view.
                        view.setVisibility(StringUtils.isBlank(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
                    } else if (columnIndex == cursor.getColumnIndex("BibleStudiesNames")) {
                        view.setVisibility(StringUtils.isBlank(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
                    } else if (columnIndex == cursor.getColumnIndex("Notes")) {
                        view.setVisibility(StringUtils.isBlank(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
                    }
                    // Let the adapter handle other columns
                    return false;
                }
            });
            return adapter;
        } else {
            // As in the per-day layout, these two arrays are matched by position and must stay
            // aligned.
            String[] from = new String[]{
                    "Month",
                    "Hours",
                    "Miles",
                    "Placements",
                    "Video",
                    "ReturnVisits",
                    "BibleStudies",
                    "Notes",
                    "PioneerReport",
                    "NotesPredication",
                    "NotesCredits",
                    "NotesOthers"
            };
            int[] to = new int[]{
                    R.id.reportMonth,
                    R.id.reportHoursText,
                    R.id.reportMiles,
                    R.id.reportPlacements,
                    R.id.reportVideo,
                    R.id.reportReturnVisits,
                    R.id.reportBibleStudies,
                    R.id.reportNotes,
                    R.id.reportPioneerHours,
                    R.id.reportPioneerNotes,
                    R.id.reportPioneerCredits,
                    R.id.reportPioneerOthers
            };
            DataAdapter adapter = new DataAdapter(context, R.layout.report_monthly_list_item, null, from, to, 0);
            adapter.setViewBinder(new DataAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    // This binder matches cursor positions, not names, so these constants must
                    // follow the column order of the monthly query. A change to that query's
                    // columns has to be mirrored here.
                    final int columnIndexMonth = 2;
                    final int columnIndexMiles = 3;
                    final int columnIndexPlacements = 4;
                    final int columnIndexVideo = 5;
                    final int columnIndexReturnVisits = 6;
                    final int columnIndexBibleStudies = 7;
                    final int columnIndexHours = 8;
                    final int columnIndexPioneerReport = 10;
                    final int columnIndexNotes = 11;
                    final int columnIndexNotesPredication = 12;
                    final int columnIndexNotesCredits = 13;
                    if (columnIndex == columnIndexMonth) {
                        TextView monthText = (TextView) view;
                        // The Month cell formats the value at this position together with the int
                        // at position 1, which is passed as formatMonthYear's second argument.
                        String monthStr = DateTimeHelper.formatMonthYear(context, cursor.getInt(columnIndex), cursor.getInt(1)).toString();
                        monthText.setText(monthStr);
                        return true;
                    } else if (columnIndex == columnIndexHours) {
                        // Hours are found by position here, but the minutes are still looked up by
                        // the column name "Minutes".
                        return bindHoursCell(context, view, cursor, columnIndex, "Minutes", false);
                    } else if (columnIndex == columnIndexMiles) {
                        return bindCountCellRes(context, view, cursor, columnIndex, useMiles
                                ? R.string.label_field2
                                : R.string.label_field1);
                    } else if (columnIndex == columnIndexPlacements) {
                        return bindCountCellRes(context, view, cursor, columnIndex, R.string.label_books);
                    } else if (columnIndex == columnIndexVideo) {
                        return bindCountCellRes(context, view, cursor, columnIndex, R.string.label_video);
                    } else if (columnIndex == columnIndexReturnVisits) {
                        return bindCountCellRes(context, view, cursor, columnIndex, R.string.label_revisits);
                    } else if (columnIndex == columnIndexBibleStudies) {
                        return bindCountCellRes(context, view, cursor, columnIndex, R.string.label_bajesoz);
                    } else if (columnIndex == columnIndexPioneerReport) {
                        // The PioneerReport integer is shown through its lookup label and hidden
                        // when that label is blank.
                        return bindLookupCell(context, view, cursor, columnIndex);
                    } else if (columnIndex == columnIndexNotes
                            || columnIndex == columnIndexNotesPredication
                            || columnIndex == columnIndexNotesCredits
                            || columnIndex == columnIndexNotesCredits + 1) {
                        // The notes positions only toggle visibility on blank text; returning
                        // false lets the adapter set the text.
                        view.setVisibility(StringUtils.isBlank(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
                    }
                    // Let the adapter handle other columns
                    return false;
                }
            });
            return adapter;
        }
    }

    /**
     * Builds the Runnable that startExport runs on its thread. It loads the contact photo, builds
     * the workbook through buildExportUri, derives an int id from the publisher id, date and
     * option with encodeYearId, and passes the Uri, header text, icon, photo, notification channel
     * and tempToDelete to FileUtils.shareXlsx. Any exception is passed to ErrorReporter with the
     * host activity instead of escaping the thread.
     */
    private static Runnable createExportTask(
            ReportArgs.Publisher pub,
            FileUtils.ShareAction shareAction,
            Activity host,
            String fileName,
            CalendarDate startDate,
            int reportOption,
            String[] tempToDelete) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    long contactId = pub.getId();
                    Bitmap contactPhoto = ReportArgs.loadContactPhoto(contactId, host);
                    String header = ReportArgs.describeTimeType(startDate, reportOption, host).toString();
                    Uri workbookFileUri = buildExportUri(pub, shareAction, host, fileName, startDate, reportOption);
                    int subject = ReportArgs.encodeYearId(contactId, startDate, reportOption);
                    FileUtils.shareXlsx(shareAction, workbookFileUri, host, fileName, header, subject, R.drawable.report_icon, contactPhoto, ReportArgs.getServiceReportsChannel(host), tempToDelete);
                } catch (Exception e) {
                    ErrorReporter.report(e, host);
                }
            }
        };
    }

    /**
     * Opens a ReportDatabase for the publisher, queries the period's rows, builds the column spec
     * and row handler, and writes the sheet through FileUtils.exportSpreadsheet. It returns null
     * when the query gives no cursor or when an exception is caught and reported. The finally
     * block closes the database helper on every path, including the early null return.
     */
    private static Uri exportReport(ReportArgs.Publisher pub, FileUtils.ShareAction shareAction, Activity activity, String fileName, CalendarDate startDate, int reportOption) {
        ReportDatabase db = new ReportDatabase(activity, true, pub);
        try {
            db.prepare();
            // The third argument is false only for option 2, the per-day export, and true for
            // every other option.
            Cursor mainCursor = db.queryReportCursor(startDate, reportOption, reportOption != 2);
            if (mainCursor == null) {
                return null;
            }

            // Read preferences and determine layout
            boolean includeMonthlyNotes = GeneralPreferenceFragment.IsLegacyFieldsEnabled(activity);
            boolean isDailyReport = reportOption == 2;

            // Columns appear in the sheet in the order of the addColumn calls below, so moving a
            // call moves its column.
            ReportColumns columnSpec = new ReportColumns(activity, mainCursor);
            SheetRowHandler rowStyle;

            if (isDailyReport) {
                boolean shortMonthLayout;
                // Decide which optional columns are needed
                boolean showMinutesColumn = false;
                boolean showGroupColumn = false;
                // Scans every row once. The group column is shown when any row's idGroup differs
                // from the first row's value: ids 4, 4, 7 show it, while 4, 4, 4 do not. Minutes
                // is shown when any row has more than 0 minutes. The cursor then moves back to the
                // first row so the export starts at the top. An empty cursor leaves both flags
                // false.
                if (mainCursor.moveToFirst()) {
                    int idGroupColumnIndex = mainCursor.getColumnIndexOrThrow("idGroup");
                    int minutesColumnIndex = mainCursor.getColumnIndexOrThrow("Minutes");
                    long previousGroupId = mainCursor.getLong(idGroupColumnIndex);
                    do {
                        long groupId = mainCursor.getLong(idGroupColumnIndex);
                        if (previousGroupId != groupId) {
                            showGroupColumn = true;
                        }
                        int minutes = mainCursor.getInt(minutesColumnIndex);
                        if (minutes > 0) {
                            showMinutesColumn = true;
                        }
                    } while (mainCursor.moveToNext());
                    mainCursor.moveToFirst();
                }
                // The short layout leaves out Placements, Video and ReturnVisits. It is used when
                // isHoursOnly holds for the start date and the legacy-fields preference is off.
                shortMonthLayout = ReportArgs.isHoursOnly(startDate) && !includeMonthlyNotes;
                // The Year column takes its title from a string, and DayofWeek gets no title; the
                // daily handler writes the weekday text for each row.
                columnSpec.addColumnTitled("Year", activity.getString(R.string.label_note_year), 1.4f);
                columnSpec.addUntitledColumn("DayofWeek", 0.8f);
                if (!shortMonthLayout) {
                    columnSpec.addColumn("Placements", R.string.column_books, 1.2f);
                    columnSpec.addColumn("Video", R.string.column_video, 1.2f);
                }
                columnSpec.addColumn("Hours", R.string.label_hours_to_show, 1.1f);
                if (showMinutesColumn) {
                    columnSpec.addColumn("Minutes", R.string.column_minutes, 1.1f);
                }
                if (showGroupColumn) {
                    columnSpec.addColumn("GroupDesc", R.string.label_group, 3.5f);
                }
                if (!shortMonthLayout) {
                    columnSpec.addColumn("ReturnVisits", R.string.column_revisits, 1.2f);
                }
                columnSpec.addColumn("BibleStudies", R.string.column_bible_studies, 1.2f);
                rowStyle = createDailyStyle(activity, shortMonthLayout);
            } else { // Monthly
                boolean shortMonthLayout;
                boolean showPredication = false;
                boolean showCredits = false;
                boolean showOthers = false;
                // Checks positions 12, 13 and 14 in every row, and adds each notes column only if
                // at least one row has a non-null value there. These are positions, not names, so
                // they depend on the monthly query's column order. The cursor then moves back to
                // the first row.
                if (mainCursor.moveToFirst()) {
                    do {
                        if (!mainCursor.isNull(12)) {
                            showPredication = true;
                        }
                        if (!mainCursor.isNull(13)) {
                            showCredits = true;
                        }
                        if (!mainCursor.isNull(14)) {
                            showOthers = true;
                        }
                    } while (mainCursor.moveToNext());
                    mainCursor.moveToFirst();
                }
                // Here the short layout depends on isNoHoursCredit and the legacy-fields
                // preference, and leaves out the same three count columns as the daily layout.
                shortMonthLayout = ReportArgs.isNoHoursCredit(startDate) && !includeMonthlyNotes;
                columnSpec.addColumn("Month", R.string.label_month, 1.7f);
                if (!shortMonthLayout) {
                    columnSpec.addColumn("Placements", R.string.column_books, 1.2f);
                    columnSpec.addColumn("Video", R.string.column_video, 1.2f);
                }
                columnSpec.addColumn("Hours", R.string.label_hours_to_show, 1.1f);
                if (!shortMonthLayout) {
                    columnSpec.addColumn("ReturnVisits", R.string.column_revisits, 1.2f);
                }
                columnSpec.addColumn("BibleStudies", R.string.column_bible_studies, 1.2f);
                // PioneerReport is added to every monthly sheet, whatever the row contents.
                columnSpec.addColumn("PioneerReport", R.string.label_pioneer_report, 0.8f);
                if (showPredication) {
                    columnSpec.addColumn("NotesPredication", R.string.report_notes_pred, 3.5f);
                }
                if (showCredits) {
                    columnSpec.addColumn("NotesCredits", R.string.report_notes_cred, 3.5f);
                }
                if (showOthers) {
                    columnSpec.addColumn("NotesOthers", R.string.report_notes_others, 3.5f);
                }
                rowStyle = createMonthlyStyle(pub, activity, startDate);
            }
            // The distance column is added only when a distance unit is set (1 miles, 2 km). It is
            // added after both layouts' columns, so Notes, added next, is always last.
            int unitLabelId = ReportArgs.getPrefDistance(PreferenceManager.getDefaultSharedPreferences(activity));
            if (unitLabelId != 0) {
                columnSpec.addColumn("Miles", ReportArgs.getDistanceUnitRes(unitLabelId), 1.1f);
            }
            // Notes is always the last column added, with the widest width of 5.
            columnSpec.addColumn("Notes", R.string.label_notes, 5f);

            // Prepare worksheet output
            String header = ReportArgs.describeTimeType(startDate, reportOption, activity).toString();
            // The header is the same period description used by the share step. The notification
            // id comes from the share action, and the handler chosen above controls how each cell
            // and the totals row are written.
            return FileUtils.exportSpreadsheet(activity, FileUtils.getNotificationId(shareAction), null, fileName, header, mainCursor, columnSpec, rowStyle);
        } catch (Exception ex) {
            ErrorReporter.report(ex, activity);
        } finally {
            db.closeHelper();
        }
        return null;
    }

    /**
     * Builds the workbook on a background thread and shares it.
     */
    public static void startExport(ReportArgs.Publisher pub, FileUtils.ShareAction shareAction, CharSequence fileName, Activity host, CalendarDate startDate, int reportOption, String... tempToDelete) {
        // fileName is cast to String, so it must be a String at runtime. The thread is started and
        // not joined, so this method returns before the export finishes.
        Thread workerThread = new Thread(createExportTask(pub, shareAction, host, (String) fileName, startDate, reportOption, tempToDelete));
        workerThread.start();
    }

    /**
     * Per-day sheet handler. onFirstRow creates the styles, looks up the column indices and starts
     * a fresh GroupReport. shouldSkip adds up hours per group and option as data cells pass
     * through. writeRow then writes the totals row from that state. Only group is recreated in
     * onFirstRow; hasHours, spanHours and firstOption keep their values for the life of this
     * instance.
     */
    private static SheetRowHandler createDailyStyle(Context context, boolean shortLayout) {
        return new SheetRowHandler() {
            // Passed to setSpan for each totals cell.
            private final int spanColumns = 6;
            private ReportDatabase.GroupReport group;
            private int idGroupColumn;
            private int groupDescColumn;
            private int optionColumn;
            private CellStyle valueStyle;
            private CellStyle bulletStyle;
            private boolean hasHours = false;
            private boolean spanHours = true;
            private int firstOption = -1;

            @Override
            public boolean shouldSkip(ExcelSheet sheet, Cursor cursor, int columnIndex, int rowIndex, ExcelSheet.ImportRow row) {
                // Returning true means the cell is left out or has already been written here. Zero
                // counts and zero minutes are left out, and DayofWeek is written as the long
                // weekday name of the row's date.
                if (columnIndex == cursor.getColumnIndex("Video")
                        || columnIndex == cursor.getColumnIndex("Placements")
                        || columnIndex == cursor.getColumnIndex("ReturnVisits")
                        || columnIndex == cursor.getColumnIndex("BibleStudies")
                        || columnIndex == cursor.getColumnIndex("Miles")) {
                    if (cursor.getInt(columnIndex) == 0) {
                        return true;
                    }
                } else if (columnIndex == cursor.getColumnIndex("DayofWeek")) {
                    CalendarDate date = new CalendarDate(cursor);
                    row.setValue(rowIndex, date.getLongWeekdayName(context));
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("Minutes")) {
                    if (cursor.getInt(columnIndex) == 0) {
                        return true;
                    }
                } else if (columnIndex == cursor.getColumnIndex("Hours")) {
                    // A non-zero duration sets hasHours and tracks whether all rows share the
                    // first Option value; spanHours turns false at the first mismatch, so options
                    // 1, 1, 2 clear it. The duration is then added to the GroupReport entry for
                    // that idGroup, option and description. Returning false lets the default
                    // writer still write the Hours value, while a zero duration is left out.
                    int hours = cursor.getInt(columnIndex);
                    int minutes = cursor.getInt(cursor.getColumnIndexOrThrow("Minutes"));
                    TimeDuration duration = new TimeDuration(hours, minutes);
                    if (duration.toTotalMinutes() > 0) {
                        hasHours = true;
                        // optionColumn, idGroupColumn and group are set in onFirstRow, so it has
                        // to run before any Hours cell reaches this point, or group is null.
                        int option = cursor.getInt(optionColumn);
                        if (firstOption == -1) {
                            firstOption = option;
                        } else if (firstOption != option) {
                            spanHours = false;
                        }
                        ReportDatabase.ReportEntry entry = group.findOrAddEntry(cursor.getLong(idGroupColumn), option, cursor.getString(groupDescColumn));
                        entry.totals.addDuration(duration);
                    } else {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onFirstRow(ExcelSheet sheet, Cursor cursor, int columnIndex, ExcelSheet.Cell cell, ExcelSheet.ImportRow row) {
                // Runs its setup only for the first cell (index 0); the value style copies the
                // current row's style with a two-decimal "0.00" format.
                if (cell.index == 0) {
                    valueStyle = sheet.createStyle(sheet.currentRow());
                    valueStyle.format = sheet.createFormat("0.00");
                    bulletStyle = sheet.createDefaultStyle();
                    bulletStyle.alignment = new HorizontalAlignment(HorizontalAlignment.HorizontalType.Right);
                    group = new ReportDatabase.GroupReport();
                    idGroupColumn = cursor.getColumnIndexOrThrow("idGroup");
                    groupDescColumn = cursor.getColumnIndexOrThrow("GroupDesc");
                    optionColumn = cursor.getColumnIndexOrThrow("Option");
                }
            }

            @Override
            public void writeRow(ExcelSheet sheet, Cursor cursor, int columnIndex, int rowIndex, ExcelSheet.ImportRow row) {
                // With the short layout and no non-zero hours in any row, no totals row is written
                // at all.
                if (shortLayout && !hasHours) {
                    return;
                }
                // The first position of the totals row gets the report label.
                if (rowIndex == 0) {
                    row.setValue(rowIndex, context.getString(R.string.label_report)).applyStyle(sheet.currentRow());
                } else if (columnIndex == cursor.getColumnIndex("Hours")) {
                    // When every row shares one Option, the Hours total is a span cell built from
                    // spanColumns and the previous row index. Otherwise the cell is left blank and
                    // the per-group totals are written under GroupDesc instead.
                    if (spanHours) {
                        row.setSpan(rowIndex, spanColumns, row.index - 1).applyStyle(sheet.currentRow());
                    } else {
                        row.setBlank(rowIndex).applyStyle(sheet.currentRow());
                    }
                } else if (columnIndex == cursor.getColumnIndex("Video")
                        || columnIndex == cursor.getColumnIndex("Placements")
                        || columnIndex == cursor.getColumnIndex("ReturnVisits")
                        || columnIndex == cursor.getColumnIndex("Hours")
                        || columnIndex == cursor.getColumnIndex("Minutes")
                        || columnIndex == cursor.getColumnIndex("Miles")) {
                    // Count and minutes columns get the same span cell as the Hours total.
                    row.setSpan(rowIndex, spanColumns, row.index - 1).applyStyle(sheet.currentRow());
                } else if (columnIndex == cursor.getColumnIndex("GroupDesc")) {
                    row.setBlank(rowIndex).applyStyle(sheet.currentRow());
                    // Extra lines are written only when options differ and at least one entry has
                    // a count above 1. Each entry then gets a new row below the last: column 0
                    // holds a bullet, the formatted total and a trailing space, right-aligned, and
                    // column 1 holds the entry label. For example, entries with counts 3 and 1 add
                    // two rows, while counts 1 and 1 add none. Reassigning row moves each new line
                    // one row further down.
                    if (!spanHours && !group.entries.isEmpty()) {
                        boolean hasMultipleEntries = false;
                        for (ReportDatabase.ReportEntry entry : group.entries) {
                            if (entry.count > 1) {
                                hasMultipleEntries = true;
                                break;
                            }
                        }
                        if (hasMultipleEntries) {
                            for (ReportDatabase.ReportEntry entry : group.entries) {
                                row = sheet.rowAt(row.index + 1);
                                row.setValue(0, "\u2022 " + entry.totals.formatDisplay(context) + " ").applyStyle(bulletStyle);
                                row.setValue(1, entry.label);
                            }
                        }
                    }
                } else {
                    row.setBlank(rowIndex).applyStyle(sheet.currentRow());
                }
            }
        };
    }

    /**
     * Per-month sheet handler. Unlike the daily handler, shouldSkip writes the Hours cell itself
     * and always returns true for it. hasHours records whether any month had minutes, and writeRow
     * uses it to give the Hours total the two-decimal style.
     */
    private static SheetRowHandler createMonthlyStyle(ReportArgs.Publisher pub, Context context, CalendarDate startDate) {
        return new SheetRowHandler() {
            private final int spanColumns = 6;
            private CellStyle totalStyle;
            private CellStyle labelStyle;
            private boolean hasHours = false;

            @Override
            public boolean shouldSkip(ExcelSheet sheet, Cursor cursor, int columnIndex, int rowIndex, ExcelSheet.ImportRow row) {
                if (columnIndex == cursor.getColumnIndex("Video")
                        || columnIndex == cursor.getColumnIndex("Placements")
                        || columnIndex == cursor.getColumnIndex("ReturnVisits")
                        || columnIndex == cursor.getColumnIndex("BibleStudies")
                        || columnIndex == cursor.getColumnIndex("Miles")) {
                    if (cursor.getInt(columnIndex) == 0) {
                        return true;
                    }
                } else if (columnIndex == cursor.getColumnIndex("Minutes")) {
                    if (cursor.getInt(columnIndex) == 0) {
                        return true;
                    }
                } else if (columnIndex == cursor.getColumnIndex("Hours")) {
                    int hours = cursor.getInt(columnIndex);
                    int minutes = cursor.getInt(cursor.getColumnIndexOrThrow("Minutes"));
                    TimeDuration duration = new TimeDuration(hours, minutes);
                    // With non-zero minutes the value is written as float hours from toFloatHours,
                    // with labelStyle's two-decimal format. With whole hours only, it is written
                    // as an int with no extra style; for example 2 h 0 min becomes 2. 0 h 0 min
                    // leaves the cell unwritten.
                    if (duration.minutes != 0) {
                        row.setFloat(rowIndex, duration.toFloatHours()).applyStyle(labelStyle);
                        hasHours = true;
                    } else if (duration.hours != 0) {
                        row.setInt(rowIndex, duration.hours);
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("Month")) {
                    // The month integer is written as its month name instead of a number.
                    row.setValue(rowIndex, DateTimeHelper.getMonthName(context, cursor.getInt(columnIndex)));
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("PioneerReport")) {
                    // The PioneerReport integer is written as the label from getMinutesLabel.
                    row.setValue(rowIndex, ReportArgs.getMinutesLabel(cursor.getInt(columnIndex), context));
                    return true;
                }
                return false;
            }

            @Override
            public void onFirstRow(ExcelSheet sheet, Cursor cursor, int columnIndex, ExcelSheet.Cell cell, ExcelSheet.ImportRow row) {
                // labelStyle starts from the default style but shares totalStyle's "0.00" format,
                // so month cells with minutes and the total use the same number format.
                if (cell.index == 0) {
                    totalStyle = sheet.createStyle(sheet.currentRow());
                    totalStyle.format = sheet.createFormat("0.00");
                    labelStyle = sheet.createDefaultStyle();
                    labelStyle.format = totalStyle.format;
                }
            }

            @Override
            public void writeRow(ExcelSheet sheet, Cursor cursor, int columnIndex, int rowIndex, ExcelSheet.ImportRow row) {
                if (rowIndex == 0) {
                    row.setValue(rowIndex, context.getString(R.string.label_report)).applyStyle(sheet.currentRow());
                } else if (columnIndex == cursor.getColumnIndex("Hours")) {
                    // The Hours total spans from the previous row. It gets the two-decimal
                    // totalStyle only when some month had minutes, so a total of whole hours keeps
                    // the current row's style.
                    ExcelSheet.Cell cell = row.setSpan(rowIndex, spanColumns, row.index - 1);
                    if (hasHours) {
                        cell.applyStyle(totalStyle);
                    } else {
                        cell.applyStyle(sheet.currentRow());
                    }
                } else if (columnIndex == cursor.getColumnIndex("Video")
                        || columnIndex == cursor.getColumnIndex("Placements")
                        || columnIndex == cursor.getColumnIndex("ReturnVisits")
                        || columnIndex == cursor.getColumnIndex("BibleStudies")
                        || columnIndex == cursor.getColumnIndex("Hours")
                        || columnIndex == cursor.getColumnIndex("Minutes")
                        || columnIndex == cursor.getColumnIndex("Miles")) {
                    row.setSpan(rowIndex, spanColumns, row.index - 1).applyStyle(sheet.currentRow());
                } else if (columnIndex == 13) {
                    ReportDatabase.MinuteTotals totals = ReportArgs.loadServiceSummary(pub, context, startDate);
                    if (totals != null) {
                        String pioneerDescription = new TimeDuration(totals.minutes)
                                .formatDisplay(context);
                        String pioneerWorkNotes = StringUtils.format(context, R.string.report_notes_pioneer, pioneerDescription);
                        row.setValue(rowIndex, pioneerWorkNotes).applyStyle(sheet.currentRow());
                    } else {
                        row.setBlank(rowIndex).applyStyle(sheet.currentRow());
                    }
                } else {
                    row.setBlank(rowIndex).applyStyle(sheet.currentRow());
                }
            }
        };
    }

    // Instance data
    private Publisher publisher;
    /**
     * applyState stores calendarDate.copy() here, not the caller's object.
     */
    private CalendarDate reportDate;
    /**
     * The option value that picks the adapter layout through isReportMode and is passed to the
     * loader.
     */
    private int reportType;

    /**
     * Shared by init and updateSelection; it only stores state and neither reloads data nor
     * rebuilds the adapter.
     */
    private void applyState(CalendarDate calendarDate, int reportOption) {
        reportDate = calendarDate.copy();
        reportType = reportOption;
    }

    /**
     * Reloads with the current date and option through the base class, without the reset that
     * updateSelection asks for.
     */
    public void restartLoader() {
        Bundle args = createStateBundle();
        startLoading(false, args);
    }

    /**
     * Same as updateSelection with reloadData true.
     */
    public void selectDate(CalendarDate calendarDate, int reportOption) {
        updateSelection(calendarDate, reportOption, true);
    }

    /**
     * Replaces the list adapter with one built for the current reportType, which is needed when
     * the layout changes.
     */
    public void refreshAdapter() {
        setCursorAdapter(createAdapter());
    }

    /**
     * Does nothing when both the option and the date are unchanged; reportDate must already be
     * set, since isSameAs is called on it. The adapter is rebuilt only when the change crosses
     * between the per-day and per-month layouts, because each binder expects its own columns. With
     * reloadData false the new state is stored, but nothing is queried until a later load.
     */
    public void updateSelection(CalendarDate calendarDate, int reportOption, boolean reloadData) {
        if (reportType != reportOption || !reportDate.isSameAs(calendarDate)) {
            boolean adapterChanged = ReportArgs.isReportMode(reportType) != ReportArgs.isReportMode(reportOption);
            applyState(calendarDate, reportOption);
            if (adapterChanged) {
                refreshAdapter();
            }
            if (reloadData) {
                Bundle args = createStateBundle();
                resetAndLoad(false, false, args);
            }
        }
    }

    /**
     * Sets the publisher and selection without loading anything; it is meant to run before the
     * list is ready, so onListReady finds state in place.
     */
    public void init(Publisher pub, CalendarDate calendarDate, int reportOption) {
        publisher = pub;
        applyState(calendarDate, reportOption);
    }

    public void setPublisher(Publisher pub) {
        publisher = pub;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skipFooterPadding = true;
    }

    @Override
    public void restoreExtras(Bundle extras) {
        // Rebuilds all three fields from the bundle saveExtras writes, so the keys on both sides
        // must match.
        publisher = new Publisher(extras);
        reportDate = new CalendarDate(extras);
        reportType = extras.getInt(ReportArgs.optionKey);
    }

    @Override
    public void onListReady() {
        // The adapter is set before the loader starts, so loaded rows always have a binder for the
        // current layout.
        setCursorAdapter(createAdapter());
        initLoaderOnce(createStateBundle());
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // The bundle carries the date and option from createStateBundle. The publisher is read
        // from the fragment field when the loader is created, so a later setPublisher only applies
        // to loaders created after it.
        return new ReportFragment.ReportCursorLoader(hostContext, publisher, bundle);
    }

    /**
     * Asynchronously loads report rows on a background cursor loader.
     */
    public static final class ReportCursorLoader extends ContextCursorLoader {
        /**
         * These fields are fixed for the life of the loader; a new selection needs a new loader,
         * built from a new bundle.
         */
        private final Publisher publisher;
        private final CalendarDate reportDate;
        private final int reportType;

        public ReportCursorLoader(Context context, Publisher pub, Bundle args) {
            super(context);
            publisher = pub;
            // The date and option are read from the same keys the fragment writes, so the loader
            // does not depend on fragment fields that may change later.
            reportDate = new CalendarDate(args);
            reportType = args.getInt(ReportArgs.optionKey);
        }

        @Override
        public Cursor queryCursor(DbAdapter dbAdapter) {
            // dbAdapter is cast to ReportDatabase, so the base loader must supply one.
            // currentPublisher is set before the query so the rows belong to this loader's
            // publisher.
            ReportDatabase db = (ReportDatabase) dbAdapter;
            db.currentPublisher = publisher;
            return db.queryReportByPeriod(reportDate, reportType);
        }
    }

    @Override
    public void saveExtras(Bundle outState) {
        // publisher must be set by init, setPublisher or restoreExtras before state is saved, or
        // writeToBundle throws NullPointerException.
        publisher.writeToBundle(outState);
        // The date and option go under the keys that restoreExtras and ReportCursorLoader read
        // back.
        reportDate.saveToBundle(outState);
        outState.putInt(ReportArgs.optionKey, reportType);
    }
}
