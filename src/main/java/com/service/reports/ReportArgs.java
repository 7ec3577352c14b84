/*
 * Static helpers for the reports screens. They build integer ids for notifications and requests,
 * load single database rows as Bundles, build Intents that start the detail activities with the
 * current Publisher attached, format titles and labels, and bind list rows for interested people.
 * The record loaders follow one order: construct ReportDatabase, call prepare, run one query and
 * copy the cursor row into a Bundle. They then close cursor and database in finally, and on any
 * exception they log it and return null. The static selectedIds string is shared state:
 * handleListResult fills it from a list result, and saveAndLink or handleListResult clear it once
 * the ids are applied. LastState and Publisher carry screen state through Bundles, Intents and
 * preferences, and DateSpan pairs a date with a credit type for labels.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.widgets.ButtonContact;
import com.service.reports.preferences.GeneralPreferenceFragment;

import adapters.DataAdapter;
import app.database.ReportCursorAdapter;
import app.database.ReportLoaderHelper;
import app.database.ToolbarSpinnerAdapter;
import notifications.NotificationBuilder;
import rules.ReportRules;
import util.ErrorReporter;
import util.StringUtils;

import java.text.DateFormat;

/**
 * Reports module view/helper functions and parameter passing
 **/
abstract public class ReportArgs {
    public static String optionKey = "Option";
    /**
     * Ids chosen in the last list selection, kept between handleListResult and saveAndLink; an
     * empty string means nothing is pending.
     */
    public static String selectedIds = "";
    public static int unsetValue = -1;
    public static int reminderNotificationId = -2;
    public static int reminderSnoozeRequest = -4;
    public static int reminderOpenRequest = -5;
    public static int videoCode = -6;
    public static int hourCode = -7;
    public static int dayCode = -8;
    public static int bibleStudyCode = -9;

    /**
     * The code is offset plus groupId times 100 plus itemId, then hashed together with groupId;
     * with offset 140000, groupId 3 and itemId 5 the code is 140305. The cast applies to groupId
     * before the multiply. itemId must stay below 100 so that the codes of neighbouring groups
     * stay apart.
     */
    private static int encodeIdWithOffset(int offset, long groupId, int itemId) {
        return AppUtils.hashIdWithCode(groupId, offset + (int) groupId * 100 + itemId);
    }

    /**
     * Uses base 140000, so address 2 with publisher 7 yields the code 140207 before hashing.
     */
    public static int encodeServiceId(long addressId, int publisherId) {
        return encodeIdWithOffset(140000, addressId, publisherId);
    }

    /**
     * Year records use base 2100000 in the date hash, so they differ from month records, which use
     * base 110000 in the same helper.
     */
    public static int encodeYearId(long publisherId, DateTimeHelper.CalendarDate date, int id) {
        return AppUtils.computeDateHash(publisherId, 2100000, date, id);
    }

    /**
     * The code is 2200000 plus creditId, hashed with publisherId as the first argument.
     */
    public static int encodeStudyId(long publisherId, int creditId) {
        return AppUtils.hashIdWithCode(publisherId, 2200000 + creditId);
    }

    /**
     * The conditional binds publisherId only to its second branch: minutesOnly gives code 2300000,
     * otherwise 2400000 plus publisherId. The first argument is monthId plus creditId times 10, so
     * monthId 3 with creditId 2 gives 23.
     */
    public static int encodeReportId(long publisherId, int creditId, boolean minutesOnly, int monthId) {
        return AppUtils.hashIdWithCode(monthId + creditId * 10, (int) (minutesOnly ? 2300000 : 2400000 + publisherId));
    }

    /**
     * minutesOnly gives code 2600000; otherwise publisherId plus 2700000 is computed as a long and
     * then cast to int. The id itself is the first argument.
     */
    public static int encodeCreditId(long publisherId, int id, boolean minutesOnly) {
        return AppUtils.hashIdWithCode(id, (int) (minutesOnly ? 2600000L : publisherId + 2700000L));
    }

    /**
     * The month id is hashed with base 100000; the single-id encoders below differ only in the
     * base they pass.
     */
    public static int encodeVisitId(long monthId) {
        return AppUtils.hashIdWithCode(monthId, 100000);
    }

    public static int encodeMonthId(long publisherId, DateTimeHelper.CalendarDate date, int id) {
        return AppUtils.computeDateHash(publisherId, 110000, date, id);
    }

    /** Title of a return visit's shared calendar file. */
    public static String getEventTitle(long visitId) {
        // The id is placed between a fixed prefix and the ".ics" extension, so id 42 gives
        // "ReturnVisit42.ics".
        return "ReturnVisit" + visitId + ".ics";
    }

    /** Notification channel of the calendar export. */
    public static String getExportChannel(Activity activity) {
        // Reuses the service reports channel rather than registering a separate one.
        return getServiceReportsChannel(activity);
    }

    public static int encodePlacementId(long monthId) {
        return AppUtils.hashIdWithCode(monthId, 130000);
    }

    public static int encodeHoursId(long monthId) {
        return AppUtils.hashIdWithCode(monthId, 200000);
    }

    public static int encodeVideoId(long monthId) {
        return AppUtils.hashIdWithCode(monthId, 205000);
    }

    public static int encodeAddressId(long addressId) {
        return AppUtils.hashIdWithCode(addressId, 170000);
    }

    public static int encodeContactId(long addressId, int publisherId) {
        return encodeIdWithOffset(160000, addressId, publisherId);
    }

    public static int encodeNotesId(long recordId) {
        return AppUtils.hashIdWithCode(recordId, 180000);
    }

    /**
     * Builds the database with false, where the record loaders pass true, then calls prepare
     * followed by loadData. finally closes it even when either call throws, and the exception
     * still reaches the caller.
     */
    public static void resetCounters(Context context) {
        ReportDatabase db = new ReportDatabase(context, false);
        try {
            db.prepare();
            db.loadData();
        } finally {
            db.close();
        }
    }

    /**
     * Keeps the group and date a screen last showed, so they survive a Bundle round trip and can
     * be applied back to the toolbar spinner and the current date.
     */
    public abstract static class LastState {
        public boolean lastChanged = false;
        public long lastGroup;
        public DateTimeHelper.CalendarDate lastDate;
        public long changedPeriod;

        /**
         * The defaults are lastChanged false, lastGroup 2 and changedPeriod 0. A CalendarDate is
         * always built here, even though saveTo writes one only when lastDate was non-null.
         */
        public void restoreFrom(Bundle savedInstanceState) {
            // changedPeriod is read from the key "lastGrouplastChanged", the same key saveTo
            // writes, so the two methods must keep that key in step.
            setState(savedInstanceState.getBoolean("lastChanged", false),
                    savedInstanceState.getLong("lastGroup", 2),
                    new DateTimeHelper.CalendarDate(savedInstanceState, "lastDate"),
                    savedInstanceState.getLong("lastGrouplastChanged"));
        }

        /**
         * Copies year, month and day into the caller's date object in place, so every holder of
         * mCurrentDate sees the restored values. lastDate must be non-null here. The method then
         * clears lastChanged and selects lastGroup in the adapter, passing true.
         */
        public void applyTo(ToolbarSpinnerAdapter groupAdapter, DateTimeHelper.CalendarDate mCurrentDate) {
            mCurrentDate.year = lastDate.year;
            mCurrentDate.month = lastDate.month;
            mCurrentDate.day = lastDate.day;
            lastChanged = false;
            groupAdapter.selectId(lastGroup, true);
        }

        /**
         * Writes the keys restoreFrom reads. The date is stored with the suffix "lastDate" only
         * when one is set.
         */
        public void saveTo(Bundle outState) {
            outState.putBoolean("lastChanged", lastChanged);
            outState.putLong("lastGroup", lastGroup);
            outState.putLong("lastGrouplastChanged", changedPeriod);
            if (lastDate != null)
                lastDate.saveToBundleWithSuffix(outState, "lastDate");
        }

        /**
         * Assigns all four fields together; lastDate is kept by reference, not copied.
         */
        public void setState(boolean lastChanged, long lastGroup, DateTimeHelper.CalendarDate lastDate, long changedPeriod) {
            this.lastChanged = lastChanged;
            this.lastGroup = lastGroup;
            this.lastDate = lastDate;
            this.changedPeriod = changedPeriod;
        }
    }

    /**
     * The publisher goes in under "publishers" through putInto. "Month" is added only when month
     * is non-null, so the started activity can tell a whole-year request from a single month.
     */
    public static void startYearMonthActivity(Intent intent, Publisher publisher, Activity context, int year, Integer month, int requestCode) {
        publisher.putInto(intent);
        intent.putExtra("Year", year);
        if (month != null)
            intent.putExtra("Month", month);
        context.startActivityForResult(intent, requestCode);
    }

    public static void startServiceDetail(Publisher publisher, Activity activity, int year, Integer month, int requestCode) {
        // Opens ServiceDetailSave for the given year and optional month and waits for its result.
        startYearMonthActivity(new Intent(activity, ServiceDetailSave.class), publisher, activity, year, month, requestCode);
    }

    public static void startServiceDetailEdit(Publisher publisher, Activity activity, Bundle record, int requestCode) {
        // Ids that ReportDatabase reports as temporary are ignored: nothing starts and no message
        // is shown. Otherwise every extra of the record is copied into the intent next to the
        // publisher.
        if (!ReportDatabase.isTemporaryId(record.getLong("_id"))) {
            Intent intent = new Intent(activity, ServiceDetailSave.class);
            publisher.putInto(intent);
            intent.putExtras(record);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    // Gets text string for a selected hours option
    public static String getHoursLabel(int option, Context context) {
        // Options 1 to 3 map to string resources. Any other option returns an empty string, unlike
        // getMinutesLabel, which returns null.
        switch (option) {
            case 1:
                return context.getString(R.string.title_hours_placements);
            case 2:
                return context.getString(R.string.title_hours_video);
            case 3:
                return context.getString(R.string.title_hours_own);
            default:
                return "";
        }
    }

    // Gets text string for a selected minutes option
    public static String getMinutesLabel(int option, Context context) {
        // Uses the same option numbering as getHoursLabel, but an unknown option returns null, so
        // callers must check before using the text.
        switch (option) {
            case 1:
                return context.getString(R.string.title_minutes_placements);
            case 2:
                return context.getString(R.string.title_minutes_video);
            case 3:
                return context.getString(R.string.title_minutes_own);
        }
        return null;
    }

    /**
     * Reads one interested person with their group through getInterestedWithGroup. The returned
     * Bundle holds the first row; on an exception it is logged and null is returned.
     */
    public static Bundle loadInterestedRecord(long recordId, Context context) {
        ReportDatabase db = new ReportDatabase(context, true);
        Cursor recordCursor = null;
        try {
            db.prepare();
            recordCursor = db.getInterestedWithGroup(recordId);
            return AppUtils.cursorRowToBundle(recordCursor);
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        } finally {
            if (recordCursor != null)
                recordCursor.close();
            db.close();
        }
        return null;
    }

    public static Bundle loadInterestedFromMenuInfo(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        // menuInfo must be an AdapterContextMenuInfo; its row id is used as the record id for
        // getInterestedWithGroup.
        return loadInterestedRecord(((AdapterView.AdapterContextMenuInfo) menuInfo).id, context);
    }

    /**
     * Loads the publisher row by id with the same close-and-log pattern. The Publisher(Context,
     * long, boolean) constructor relies on this method.
     */
    public static Bundle loadPublisherRecord(long publisherId, Context context) {
        ReportDatabase db = new ReportDatabase(context, true);
        Cursor recordCursor = null;
        try {
            db.prepare();
            recordCursor = db.getPublisherCursor(publisherId);
            return AppUtils.cursorRowToBundle(recordCursor);
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        } finally {
            if (recordCursor != null)
                recordCursor.close();
            db.close();
        }
        return null;
    }

    public static Bundle loadPublisherFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        return loadPublisherRecord(((AdapterView.AdapterContextMenuInfo) menuInfo).id, context);
    }

    /**
     * Runs getReturnVisits for the id and holds the result in arguments, so the single return
     * after finally gives either the row Bundle or null.
     */
    public static Bundle loadServiceRecord(long recordId, Context context) {
        Bundle arguments;
        ReportDatabase db = new ReportDatabase(context, true);
        Cursor recordCursor = null;
        try {
            db.prepare();
            recordCursor = db.getReturnVisits(recordId);
            arguments = AppUtils.cursorRowToBundle(recordCursor);
        } catch (Exception e) {
            arguments = null;
            ErrorReporter.logException(e, context);
        } finally {
            if (recordCursor != null)
                recordCursor.close();
            db.close();
        }
        return arguments;
    }

    public static Bundle loadServiceFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        return loadServiceRecord(((AdapterView.AdapterContextMenuInfo) menuInfo).id, context);
    }

    public static Bundle loadInterestedFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        // Unlike loadInterestedFromMenuInfo, this goes through loadInterestedBundle, which runs
        // queryService rather than getInterestedWithGroup. populateContextMenu uses this one for
        // the visit history menu.
        return loadInterestedBundle(((AdapterView.AdapterContextMenuInfo) menuInfo).id, context);
    }

    /**
     * Copies the row that queryService returns for the id; logs and returns null on failure.
     */
    public static Bundle loadInterestedBundle(long recordId, Context context) {
        ReportDatabase mReportDatabase = new ReportDatabase(context, true);
        Cursor detailCursor = null;
        try {
            mReportDatabase.prepare();
            detailCursor = mReportDatabase.queryService(recordId);
            return AppUtils.cursorRowToBundle(detailCursor);
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        } finally {
            if (detailCursor != null)
                detailCursor.close();
            mReportDatabase.close();
        }
        return null;
    }

    /**
     * Copies the row that queryReturnVisits returns for the id; logs and returns null on failure.
     */
    public static Bundle loadReturnVisitRecord(long recordId, Context context) {
        Cursor loadedData = null;
        ReportDatabase db = new ReportDatabase(context, true);
        try {
            db.prepare();
            loadedData = db.queryReturnVisits(recordId);
            return AppUtils.cursorRowToBundle(loadedData);
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        } finally {
            if (loadedData != null)
                loadedData.close();
            db.close();
        }
        return null;
    }

    /**
     * There is no catch here: an exception from prepare or the lookup reaches the caller, while
     * finally still closes the database.
     */
    public static Bitmap loadContactPhoto(long contactId, Activity activity) {
        ReportDatabase db = new ReportDatabase(activity, true);
        try {
            db.prepare();
            return loadContactPhotoWith(contactId, db, activity);
        } finally {
            db.close();
        }
    }

    /**
     * Takes a database the caller has already prepared, so one open database can be reused.
     * Without READ_CONTACTS it returns null without querying. Otherwise it passes the stored
     * thumbnail URI to ButtonContact.getPhoto.
     */
    public static Bitmap loadContactPhotoWith(long contactId, ReportDatabase db, Activity activity) {
        if (AppUtils.hasPermission(activity, android.Manifest.permission.READ_CONTACTS)) {
            String photoUri = db.getPublisherThumbnail(contactId);
            return ButtonContact.getPhoto(activity, photoUri);
        }
        return null;
    }

    // Title of a month record: month and year
    public static String getMonthYearTitle(Bundle record, Context context) {
        // Bundle.getInt gives 0 for a missing "Year" or "Month" key.
        int Year = record.getInt("Year");
        int Month = record.getInt("Month");
        return DateTimeHelper.formatMonthYear(context, Month, Year).toString();
    }

    // Title of a visit record: date with duration
    public static String getReturnVisitTitle(Bundle record, Context context) {
        // The date comes from the record's own fields. Missing "Hours" or "Minutes" read as 0,
        // giving a zero duration.
        DateTimeHelper.CalendarDate date = new DateTimeHelper.CalendarDate(record);
        int Hours = record.getInt("Hours");
        int Minutes = record.getInt("Minutes");
        return formatTimeTitle(date, Hours, Minutes, context);
    }

    public static String formatTimeTitle(DateTimeHelper.CalendarDate date, int hours, int minutes, Context context) {
        // Builds the short weekday name, a space, the day number with its localized suffix, a
        // space, then the duration formatted for display.
        return date.getShortWeekdayName(context) + " " + date.day + context.getString(R.string.suffix_day) + " " + new DateTimeHelper.TimeDuration(hours, minutes).formatDisplay(context);
    }

    /**
     * An unset date counts as a no-credit period. Otherwise the period type derived from year and
     * month decides.
     */
    public static boolean isNoHoursCredit(DateTimeHelper.CalendarDate date) {
        if (date.isUnset())
            return true;
        int interval = ReportRules.getPeriodType(date.year, date.month);
        return ReportRules.isNoCreditPeriod(interval);
    }

    /**
     * Only checks that the package is installed; launchSecretaryReport targets the same package
     * name.
     */
    public static boolean isSecretaryInstalled(Context context) {
        final String PACKAGE_NAME = "com.service.secretary";
        return AppUtils.isPackageInstalled(context, PACKAGE_NAME);
    }

    public static boolean isReportMode(int sendOption) {
        // Only send option 2 counts as report mode.
        return sendOption == 2;
    }

    // Display distance unit string for distance preference setting KM/MI
    public static int getDistanceUnitRes(int PrefDistance) {
        // 1 means miles; every other value, including the default 0, selects kilometers.
        return (PrefDistance == 1) ? R.string.text_miles : R.string.text_kilometers;
    }

    /**
     * Reads "prefDistance" from the default shared preferences and maps it to a preference string,
     * not to the unit strings of getDistanceUnitRes.
     */
    public static int getDistanceLabelId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return getDistanceStringRes(getPrefDistance(sharedPreferences));
    }

    public static int getPrefDistance(SharedPreferences sharedPref) {
        // Returns 0 when the preference was never written, and 0 maps to kilometers.
        return sharedPref.getInt("prefDistance", 0);
    }

    public static int getDistanceStringRes(int prefDistance) {
        return (prefDistance == 1) ? R.string.preference_miles : R.string.preference_kilometers_summary;
    }

    /**
     * An unset date is treated as hours-only. Otherwise ReportRules decides from year and month.
     */
    public static boolean isHoursOnly(DateTimeHelper.CalendarDate currentDate) {
        if (currentDate.isUnset())
            return true;
        return ReportRules.isHoursOnly(currentDate.year, currentDate.month);
    }

    /**
     * Does nothing when the package has no launch intent. Otherwise the report goes into a nested
     * Bundle under "ReportArgs", and "Report" true is set on the intent.
     */
    public static void launchSecretaryReport(Activity context, Publisher publisher, ReportDatabase.ReportDetail serviceRecord, ReportDatabase.DayRecord dayRecord) {
        final String PACKAGE_NAME = "com.service.secretary";
        Intent secretaryIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
        if (secretaryIntent != null) {
            // Starts the target in its own task, clears activities above it and keeps it out of
            // the recents list.
            secretaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            secretaryIntent.putExtra("Report", true);
            Bundle reportData = new Bundle();
            reportData.putLong("idPublisher", publisher.getId());
            reportData.putString("Name", publisher.getFullName());
            // The service date's fields are written by CalendarDate.saveToBundle straight into the
            // same report Bundle.
            serviceRecord.service.saveToBundle(reportData);
            reportData.putInt("PioneerReport", dayRecord.kind);
            // For a period that is not hours-only, placements, videos, hours, minutes and return
            // visits are sent. For an hours-only period only hours are sent, and only when
            // dayRecord.kind is 1 or more. Bible studies, miles, both credit counts and notes go
            // in every case.
            if (!isHoursOnly(serviceRecord.service)) {
                reportData.putInt("Placements", serviceRecord.placements);
                reportData.putInt("Video", serviceRecord.videos);
                reportData.putInt("Hours", serviceRecord.total.hours);
                reportData.putInt("Minutes", serviceRecord.total.minutes);
                reportData.putInt("ReturnVisits", serviceRecord.returnVisits);
            } else if (dayRecord.kind >= 1)
                reportData.putInt("Hours", serviceRecord.total.hours);
            reportData.putInt("BibleStudies", serviceRecord.bibleStudies);
            reportData.putInt("Miles", serviceRecord.miles);
            reportData.putInt("HoursCreditLimited", serviceRecord.getFirstTypeCount());
            reportData.putInt("HoursCreditLimitless", serviceRecord.getSecondTypeCount());
            reportData.putString("Notes", serviceRecord.title);
            secretaryIntent.putExtra("ReportArgs", reportData);
            context.startActivity(secretaryIntent);
        }
    }

    /**
     * Builds the interested list adapter with a custom binder. from and to are parallel arrays:
     * each column at a position binds to the view id at the same position, so both must keep the
     * same length and order. Contact permission and the date format are read once here and reused
     * for every row.
     */
    public static ReportCursorAdapter createInterestedAdapter(final Context context, final ReportLoaderHelper photoLoader, String filter) {
        String[] from = {"Day", "IdContact", "FullName", "Street", "City", "Favorite", "BibleStudy", "Description",
                "DescriptionNext", "Day".concat("Next")};
        int[] to = {2131296609, 2131296516, 2131296625, 2131296675, 2131296606, 2131296267, 2131296694, 2131296615,
                2131296616, 2131296611};
        final boolean canReadContacts = AppUtils.hasPermission(context, "android.permission.READ_CONTACTS");
        final DateFormat dateFormat = DateTimeHelper.getDateFormat(context);
        ReportCursorAdapter adapter = new ReportCursorAdapter(context, 2131492980, null, from, to, 0, filter);
        adapter.setViewBinder(new DataAdapter.ViewBinder() {
            // Returning true means the binder has set the view itself; returning false lets the
            // adapter apply its default text binding. Columns are matched by name on each call.
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The contact column drives the photo loader with the contact value and the
                // thumbnailUri column. Without permission the view is left as it is but still
                // reported as handled.
                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                    if (canReadContacts)
                        photoLoader.loadThumbnail(view, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndexOrThrow("thumbnailUri")));
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("Day")) {
                    // Joins the weekday and localized date with the "Hour" column. An unset date
                    // contributes an empty string, and when both parts are empty the view is
                    // hidden.
                    DateTimeHelper.CalendarDate date = new DateTimeHelper.CalendarDate(cursor);
                    String dayText = StringUtils.joinNonEmpty(!date.isUnset() ? date.getShortWeekdayName(context).concat(" ").concat(date.getLocalizedDate(context)) : "",
                            cursor.getString(cursor.getColumnIndexOrThrow("Hour")));
                    if (StringUtils.isEmpty(dayText)) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(dayText);
                    }
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("Day".concat("Next"))) {
                    // Reads the date columns with the "Next" suffix and formats them with the
                    // shared dateFormat, not with getLocalizedDate as the "Day" column does.
                    DateTimeHelper.CalendarDate nextDate = new DateTimeHelper.CalendarDate(cursor, "Next");
                    if (nextDate.isUnset()) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        String nextText = nextDate.getShortWeekdayName(context).concat(" ").concat(nextDate.formatWith(dateFormat));
                        ((TextView) view).setText(nextText);
                    }
                    return true;
                }
                // Street and City are hidden when empty and otherwise shown with their raw text.
                if (columnIndex == cursor.getColumnIndex("Street")) {
                    if (StringUtils.isEmpty(cursor.getString(columnIndex))) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(cursor.getString(columnIndex));
                    }
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("City")) {
                    if (StringUtils.isEmpty(cursor.getString(columnIndex))) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(cursor.getString(columnIndex));
                    }
                    return true;
                }
                // A Favorite of 0 picks the first drawable; any other value picks the second.
                if (columnIndex == cursor.getColumnIndex("Favorite")) {
                    ((ImageView) view).setImageResource(cursor.getInt(columnIndex) == 0 ? 2131230879 : 2131230878);
                    return true;
                }
                // An empty description hides the view. A Bible study row (BibleStudy 1) gets
                // formatted text, and any other non-empty description falls through to the final
                // false, so the adapter binds the raw text.
                if (columnIndex == cursor.getColumnIndex("Description")) {
                    if (StringUtils.isEmpty(cursor.getString(columnIndex))) {
                        view.setVisibility(View.GONE);
                        return true;
                    }
                    view.setVisibility(View.VISIBLE);
                    // Bible study descriptions get their own formatting
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("BibleStudy")) == 1) {
                        String description = cursor.getString(columnIndex);
                        ((TextView) view).setText(ReportFormatter.formatBibleStudy(context, description));
                        return true;
                    }
                } else if (columnIndex == cursor.getColumnIndex("DescriptionNext") || columnIndex == cursor.getColumnIndex("Hour")
                        || columnIndex == cursor.getColumnIndex("HourNext")) {
                    // isNull is tested first, so length is never called on a null string. A null
                    // or empty value hides the view; otherwise it is shown and left to default
                    // binding.
                    if (cursor.isNull(columnIndex) || cursor.getString(columnIndex).length() == 0) {
                        view.setVisibility(View.GONE);
                        return true;
                    }
                    view.setVisibility(View.VISIBLE);
                } else if (columnIndex == cursor.getColumnIndex("BibleStudy")) {
                    // The BibleStudy column only toggles visibility: visible for 1, gone for any
                    // other value.
                    view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.GONE);
                    return true;
                }
                // Reached for columns not handled above, for descriptions that are not Bible
                // studies and for visible "DescriptionNext", "Hour" or "HourNext" values.
                return false;
            }
        });
        return adapter;
    }

    // Gets the display name, prefixed with date and hour unless only the name is wanted
    public static String getDisplayName(Bundle record, Context context, boolean trackNames) {
        // With trackNames true the result is only "FullName", which may be null. Otherwise the
        // localized date and "Hour" are joined by joinNonEmpty, and that text is joined with the
        // name through joinWithSeparator.
        String name;
        if (!trackNames) {
            final DateTimeHelper.CalendarDate detailDate = new DateTimeHelper.CalendarDate(record);
            String detailMonth = detailDate.getLocalizedDate(context);
            name = StringUtils.joinNonEmpty(detailMonth, record.getString("Hour"));
            name = StringUtils.joinWithSeparator(context, name, record.getString("FullName"));
        } else {
            name = record.getString("FullName");
        }
        return name;
    }

    public static String getInterestedTitle(Bundle record, Context context) {
        String fullName = record.getString("FullName");
        // An empty name falls back to a formatted resource string. Either way the result is cut to
        // 22 characters by StringUtils.truncate.
        return StringUtils.truncate(StringUtils.isEmpty(fullName) ? context.getString(2131820811, context.getString(2131820968)) : fullName, 22);
    }

    public static Intent createInterestedIntent(Publisher publisher, Context context, long id, String fullname, int student, int favorite, long returnVisitId, long serviceId, boolean showSecretary) {
        // The intent carries the publisher, record id, name, Student and Favorite values, the
        // visit and service ids, and showSecretary under "RecordService". The caller starts it.
        Intent intent = new Intent(context, InterestedDetailActivity.class);
        publisher.putInto(intent);
        intent.putExtra("_id", id);
        intent.putExtra("FullName", fullname);
        intent.putExtra("Student", student);
        intent.putExtra("Favorite", favorite);
        intent.putExtra("idReturnVisit", returnVisitId);
        intent.putExtra("idService", serviceId);
        intent.putExtra("RecordService", showSecretary);
        return intent;
    }

    public static NotificationBuilder.Entry newVisitKey(long id) {
        // The key pairs the fixed tag "ReturnVisit" with the record id.
        return new NotificationBuilder.Entry("ReturnVisit", id);
    }

    public static void openInterestedDetail(Publisher publisher, Activity activity, long recordId, int requestCode) {
        // Returns silently when the record cannot be loaded. Missing "Student" or "Favorite"
        // values read as 0.
        Bundle record = loadInterestedRecord(recordId, activity);
        if (record == null)
            return;
        String fullName = record.getString("FullName");
        int student = record.getInt("Student");
        int favorite = record.getInt("Favorite");
        startInterestedDetail(publisher, activity, recordId, fullName, student, favorite, requestCode);
    }

    public static Intent buildInterestedListIntent(Publisher publisher, Context context) {
        // Opens the interested list in selection mode, with the Interested and Student flags both
        // set to true.
        Intent intent = new Intent(context, InterestedListActivity.class);
        publisher.putInto(intent);
        intent.putExtra("ForSelection", true);
        intent.putExtra("Interested", true);
        intent.putExtra("Student", true);
        return intent;
    }

    public static void startInterestedDetail(Publisher publisher, Activity activity, long id, String fullName, int student, int favorite, int requestCode) {
        Intent intent = new Intent(activity, InterestedDetailActivity.class);
        intent.putExtra("_id", id);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Student", student);
        intent.putExtra("Favorite", favorite);
        publisher.putInto(intent);
        // A requestCode of 0 means a plain start with no result; any other value, negatives
        // included, starts the activity for a result.
        if (requestCode == 0)
            activity.startActivity(intent);
        else
            activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The db must already be prepared by the caller. A returned -1 means no group row, and then
     * pending ids stay in selectedIds. When ids are pending and the insert succeeded, they go with
     * the new id to deleteInterested and selectedIds is cleared, whatever that call returns.
     */
    public static long saveAndLink(String fullName, ReportDatabase db) {
        long contactId = db.insertInterestedGroup(fullName);
        if (selectedIds.length() != 0 && contactId != -1) {
            db.deleteInterested(selectedIds, contactId);
            selectedIds = "";
        }
        return contactId;
    }

    public static String getServiceReportsChannel(Context context) {
        // The two channels share the app name and icon and differ only in their id and in the last
        // argument.
        return AppUtils.getNotificationChannel(context, "ServiceReports+", R.string.app_name, R.drawable.ic_date_range_white_36dp, -30);
    }

    public static String getReminderChannel(Context context) {
        return AppUtils.getNotificationChannel(context, "Reminder", R.string.app_name, R.drawable.ic_date_range_white_36dp, -40);
    }

    public static void startPublisherDetail(Bundle publisherRecord, Activity activity, int requestCode) {
        // A null record does nothing, so the direct result of loadPublisherRecord can be passed
        // in.
        if (publisherRecord == null) return;
        Intent intent = new Intent(activity, PublisherDetailSave.class);
        intent.putExtras(publisherRecord);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * data must carry extras, and "ListIds" replaces selectedIds before any check. An "IdParent"
     * of -2 skips everything and leaves the ids pending.
     */
    public static void handleListResult(int requestCode, int resultCode, Intent data, Activity activity) {
        selectedIds = data.getExtras().getString("ListIds");
        long contactId = data.getExtras().getLong("IdParent");
        if (contactId != -2L) {
            ReportDatabase db = new ReportDatabase(activity, false);
            try {
                db.prepare();
                // Only request 1015 touches the database. If deleteInterested fails there, the
                // early return still runs finally and closes the database, but no message is shown
                // and the ids stay pending. On success, on any other request code, or after a
                // reported exception, the message is shown and selectedIds is cleared.
                if (requestCode == 1015) {
                    // ids stay selected for a later link when this one fails
                    if (!db.deleteInterested(selectedIds, contactId))
                        return;
                    GeneralPreferenceFragment.OpenListGroupsInterested(activity);
                }
            } catch (Exception e) {
                ErrorReporter.report(e, activity);
            } finally {
                db.close();
            }
            ErrorReporter.showMessage(activity, 2131820690);
            selectedIds = "";
        }
    }

    public static void startReturnVisitWithInterested(Publisher publisher, Activity activity, long recordId, long visitId, long id, int requestCode, boolean secretary) {
        // Nothing starts when the record is null. visitId and id become the "idReturnVisit" and
        // "idService" extras.
        Bundle record = loadInterestedRecord(recordId, activity);
        if (record != null)
            activity.startActivityForResult(createInterestedIntent(publisher, activity, recordId, record.getString("FullName"), record.getInt("Student"),
                    record.getInt("Favorite"), visitId, id, secretary), requestCode);
    }

    public static void startReturnVisitFromBundle(Publisher publisher, Activity activity, Bundle record, int requestCode, boolean showSecretary) {
        // The name comes from a separate lookup by "idInterested". It is null when that lookup
        // fails and is passed on anyway.
        startReturnVisitDetail(publisher, activity, getInterestedName(record.getLong("idInterested"), activity), record, requestCode, showSecretary);
    }

    public static void startReturnVisitDetail(Publisher publisher, Activity activity, String personName, Bundle record, int requestCode, boolean showSecretary) {
        // Loads a Publisher for the record's own "idPublisher" from the database and keeps the
        // fromMain flag of the given publisher.
        Publisher detailPublisher = new Publisher(activity, record.getLong("idPublisher"), publisher);
        Intent intent = new Intent(activity, ReturnVisitDetailSave.class);
        detailPublisher.putInto(intent);
        // "FullName" is written into the caller's Bundle itself, so the record passed in is
        // changed.
        record.putString("FullName", personName);
        intent.putExtras(record);
        intent.putExtra("RecordService", showSecretary);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns whatever getInterestedValue yields, or null after logging an exception. The database
     * is closed on both paths.
     */
    public static String getInterestedName(long contactId, Context context) {
        ReportDatabase db = new ReportDatabase(context, true);
        try {
            db.prepare();
            return db.getInterestedValue(contactId);
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
            return null;
        } finally {
            db.close();
        }
    }

    /**
     * With histGroup the row is loaded through queryService as a visit: the header shows its date
     * and duration, with item 11 to edit and item 12 to delete. Otherwise the month record for
     * selectedDate is loaded and items 10, 17 and 18 are added. A null record leaves the menu
     * untouched. The record is returned so the caller can use it when an item is picked.
     */
    public static Bundle populateContextMenu(Publisher publisher, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, boolean histGroup, DateTimeHelper.CalendarDate selectedDate, Context context) {
        Bundle record;
        if (histGroup) {
            record = loadInterestedFromMenu(menuInfo, context);
            if (record != null) {
                menu.setHeaderTitle(getReturnVisitTitle(record, context));
                String visit = context.getString(R.string.label_visit).toLowerCase();
                menu.add(Menu.NONE, 11, Menu.NONE, context.getString(R.string.prompt_edit, visit));
                // The visit delete label is cut to 22 characters and the month delete label to 24.
                menu.add(Menu.NONE, 12, Menu.NONE, StringUtils.truncate(context.getString(R.string.prompt_delete_x, visit), 22));
            }
        } else {
            record = loadInterestedFromMenuFor(publisher, menuInfo, context, selectedDate);
            if (record != null) {
                menu.setHeaderTitle(getMonthYearTitle(record, context));// set menu title
                menu.add(Menu.NONE, 10, Menu.NONE, context.getString(2131820811, context.getString(R.string.label_hours).toLowerCase()));
                menu.add(Menu.NONE, 17, Menu.NONE, context.getString(R.string.prompt_email));
                menu.add(Menu.NONE, 18, Menu.NONE, StringUtils.truncate(context.getString(R.string.prompt_delete_month), 24));
            }
        }
        return record;
    }

    private static Bundle loadInterestedFromMenuFor(Publisher publisher, ContextMenu.ContextMenuInfo menuInfo, Context context, DateTimeHelper.CalendarDate selectedDate) {
        return loadInterestedFor(publisher, ((AdapterView.AdapterContextMenuInfo) menuInfo).id, context, selectedDate);
    }

    private static Bundle loadInterestedFor(Publisher publisher, long serviceRecordId, Context context, DateTimeHelper.CalendarDate selectedDate) {
        // This database is built with the publisher, and queryFirstReport runs for the row id and
        // selected date; errors are logged and give null.
        ReportDatabase db = new ReportDatabase(context, true, publisher);
        Cursor dateCursor = null;
        try {
            db.prepare();
            dateCursor = db.queryFirstReport(serviceRecordId, selectedDate);
            return AppUtils.cursorRowToBundle(dateCursor);
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        } finally {
            if (dateCursor != null)
                dateCursor.close();
            db.close();
        }
        return null;
    }

    public static ReportDatabase.MinuteTotals loadServiceSummary(Publisher publisher, Context context, DateTimeHelper.CalendarDate date) {
        ReportDatabase db = new ReportDatabase(context, true, publisher);
        try {
            db.prepare();
            // Returns the buildPeriodQuery totals directly, or null after logging an exception.
            return db.buildPeriodQuery(date);
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
            return null;
        } finally {
            db.close();
        }
    }

    private static CharSequence buildTimeLabel(int monthsBefore, DateTimeHelper.CalendarDate date, Context context) {
        // The date is copied before shifting, so the caller's date does not move. monthsBefore is
        // negative: -4 starts the label four months before date. The label is the "since" text, a
        // space, then the "until" text.
        DateTimeHelper.CalendarDate previousMonth = date.copy();
        previousMonth.addMonths(monthsBefore);
        String startDate = DateTimeHelper.formatMonthAndYear(context, previousMonth).toString();
        String endDate = DateTimeHelper.formatMonthAndYear(context, date).toString();
        StringBuilder builder = new StringBuilder(context.getString(R.string.prefix_since_start, startDate));
        builder.append(" ").append(context.getString(R.string.prefix_date_until, endDate));
        return builder;
    }

    public static CharSequence describeTimeType(DateTimeHelper.CalendarDate startDate, int creditTypeId, Context context) {
        // Type 2 formats the single month. Types 3 and 4 build a label ending at startDate and
        // starting four or six months earlier. Type 6 gives the school year label, and any other
        // id gives an empty string.
        switch (creditTypeId) {
            case 2:
                return DateTimeHelper.formatMonthAndYear(context, startDate);
            case 3:
                return buildTimeLabel(-4, startDate, context);
            case 4:
                return buildTimeLabel(-6, startDate, context);
            case 6:
                return startDate.getSchoolYearLabel();
            default:
                return "";
        }
    }

    /**
     * Pairs a year and month with a credit type; kind 6 marks a school year, whose month is
     * negative.
     */
    public static class DateSpan {
        public final int kind;
        public final int type;
        public final DateTimeHelper.CalendarDate date;
        public int year;
        public int month;

        public DateSpan(int year, int month) {
            this.year = year;
            this.month = month;
            // A negative month selects kind 6, and the date then falls back to month 8, day 1 of
            // that year. kind and type are always equal.
            kind = month >= 0 ? 2 : 6;
            type = kind;
            date = new DateTimeHelper.CalendarDate(year, month >= 0 ? month : 8, 1);
        }

        public DateSpan(DateTimeHelper.CalendarDate date, int creditTypeId) {
            kind = creditTypeId;
            type = kind;
            this.date = date;
            // For type 6 the year comes from getSchoolYear and the month is set to -1, matching
            // the first constructor's negative month for school years. Other types copy year and
            // month, and date is kept by reference.
            if (creditTypeId == 6) {
                year = date.getSchoolYear();
                month = -1;
            } else {
                year = date.year;
                month = date.month;
            }
        }

        public boolean isSpan() {
            return kind == 6;
        }

        public String toLabel(Context context) {
            StringBuilder creditBuilder = new StringBuilder();
            // A school year prints the year, " - ", then the next year; any other kind prints the
            // formatted month and year.
            if (isSpan()) {//school year
                creditBuilder.append(year)
                        .append(" - ")
                        .append(year + 1);
            } else {
                creditBuilder.append(DateTimeHelper.formatMonthYear(context, month, year));
            }
            return creditBuilder.toString();
        }
    }

    /**
     * Identifies the selected publisher by id, name and a fromMain flag. It travels as a nested
     * Bundle under "publishers" in intents and saved state, or as flat keys in SharedPreferences.
     */
    public static class Publisher {
        private long id;
        private String fullName;
        private boolean fromMain;

        public void writeToBundle(Bundle outState) {
            outState.putBundle("publishers", toBundle());
        }

        public void putInto(Intent intent) {
            intent.putExtra("publishers", toBundle());
        }

        public boolean isFromMain() {
            return fromMain;
        }

        public long getId() {
            return id;
        }

        public String getFullName() {
            return fullName;
        }

        /**
         * The keys "_id", "FullName" and "fromMain" are the ones readBundle, readPersistable and
         * the preferences constructor read back.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putLong("_id", id);
            bundle.putString("FullName", fullName);
            bundle.putBoolean("fromMain", fromMain);
            return bundle;
        }

        public boolean canDisplay(Context context) {
            return true;
        }

        public boolean hasId() {
            // -1 marks "no publisher"; the preferences constructor uses it when no id is stored.
            return id != -1;
        }

        // Restores publisher info from saved state
        public void restore(Bundle savedInstanceState) {
            // The nested Bundle is tried first. Without one, on API 22 and later the same key is
            // read as a PersistableBundle. On older releases with no nested Bundle the fields keep
            // their prior values.
            Bundle bundle = savedInstanceState.getBundle("publishers");
            if (bundle != null)
                readBundle(bundle, bundle.getBoolean("fromMain"));
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                readPersistable((PersistableBundle) savedInstanceState.get("publishers"));
        }

        public boolean ensureHasId(Context context) {
            // With no id it shows a message and returns false, so callers can stop early.
            if (hasId())
                return true;
            ErrorReporter.showMessage(context, R.string.main_publisher_missing);
            return false;
        }

        public Publisher(Context context, long id, Publisher publisher) {
            // Loads the row for id and copies fromMain from the given publisher.
            this(context, id, publisher.isFromMain());
        }

        public Publisher(Context context, long id, boolean fromMain) {
            // Loads the publisher row through loadPublisherRecord and takes "_id" and "FullName"
            // from it.
            this(loadPublisherRecord(id, context), fromMain);
        }

        public Publisher(long id, String fullName, boolean fromMain) {
            this.id = id;
            this.fullName = fullName;
            this.fromMain = fromMain;
        }

        public Publisher(SharedPreferences sharedPref) {
            // Missing preferences give id -1, an empty name and fromMain true.
            id = sharedPref.getLong("_id", -1);
            fullName = sharedPref.getString("FullName", "");
            fromMain = sharedPref.getBoolean("fromMain", true);
        }

        public void saveToPrefs(SharedPreferences sharedPref) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("_id", id);
            editor.putString("FullName", fullName);
            editor.putBoolean("fromMain", fromMain);
            // apply writes asynchronously, so the values may reach storage after this method
            // returns.
            editor.apply();
        }

        public Publisher(Bundle row, boolean fromMain) {
            readBundle(row, fromMain);
        }

        public Publisher(Bundle row) {
            // Expects the saved-state layout that restore reads, with a "publishers" entry.
            restore(row);
        }

        private void readPersistable(PersistableBundle persistableBundle) {
            id = persistableBundle.getLong("_id");
            fullName = persistableBundle.getString("FullName");
            fromMain = persistableBundle.getBoolean("fromMain");
        }

        private void readBundle(Bundle row, boolean fromMain) {
            // fromMain comes from the argument, not the row; restore passes the Bundle's own flag.
            id = row.getLong("_id");
            fullName = row.getString("FullName");
            this.fromMain = fromMain;
        }
    }
}
