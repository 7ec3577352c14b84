/*
 * Wraps one app-wide SQLite database for subclasses: it opens and upgrades the file through a
 * nested SQLiteOpenHelper, builds SQL fragments (column lists, ORDER BY clauses, joins, date
 * filters, accent-insensitive GLOB name filters) and offers small query, insert, update and delete
 * helpers. The helpers that write through the adapter's own database call scheduleBackup when a
 * row changes, which notifies the sync manager and, when auto backup is on, queues a delayed
 * backup or marks one pending for close. Filter SQL and filter arguments come in matched pairs
 * (buildFilterSql with getFilterArgs, each condition builder with its args helper), and their
 * placeholder order must stay aligned. Static helpers copy the database file out for backup and
 * write a file, stream or Uri back over it for restore, after the application has closed its
 * connection.
 */
package app.database;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import app.files.FileUtils;
import com.service.common.AppApplication;
import com.service.common.AppUtils;
import com.service.common.BackupHelper;
import com.service.common.BoolResIds;
import com.service.common.DateTimeHelper;
import com.service.common.ResourceIds;
import com.service.common.preferences.ImportPreferenceFragmentBase;
import com.service.common.preferences.LocalBDPreferenceFragment;
import com.service.common.widgets.ButtonContact;
import drive.backup.DriveBackupManager;
import util.ErrorReporter;
import util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses supply loading, maintenance, shortcut trimming and the create and upgrade steps used
 * by DatabaseHelper; a subclass must call openVersion before using the query helpers, because they
 * read the database field that openDatabase sets.
 */
public abstract class DbAdapter implements AppUtils.DatabaseUpgradeCallback {

    /**
     * Passed through the restore methods to the application's onDatabaseRestored, which decides
     * when to report success or failure.
     */
    public interface Callback {
        void onSuccess();
        void onError();
    }

	/**
	 * Context given to the constructor; used for resources, preferences, the database name and the
	 * helper, and for error reporting.
	 */
	protected final Context appContext;
	private boolean readOnly;
	/**
	 * True only when the default online account preference and the online auto-backup preference
	 * are both set.
	 */
	private boolean onlineAutoBackup = false;
	private boolean localAutoBackup = false;
	/**
	 * Set by scheduleBackup when no Handler exists (adapter built off the main thread); close and
	 * closeHelper then run the backup synchronously before releasing the database.
	 */
	private boolean backupPending = false;
	/**
	 * Created only when the constructor runs on the main thread, so delayed backups are posted to
	 * that thread's looper.
	 */
	private Handler handler = null;
	/**
	 * Stays null when the adapter is read-only or BackupHelper reports that it is not available;
	 * scheduleBackup checks for null before notifying.
	 */
	private BackupHelper syncManager = null;
	/**
	 * Only created when online auto backup is on; autoBackup uses it under the same flag, so the
	 * two must stay in step.
	 */
	private DriveBackupManager onlineBackupClient;
	/**
	 * Set by openDatabase and cleared by close; the query helpers that go through queryIfOpen or
	 * rawQueryIfOpen return null when it is null or closed.
	 */
	protected SQLiteDatabase database;
	private DatabaseHelper dbHelper = null;
	/**
	 * Same instance is removed and re-posted on every change, which is what lets removeCallbacks
	 * cancel the earlier pending backup.
	 */
	private Runnable backupRunnable;
	/**
	 * Thrown from onDowngrade and caught by type in openDatabase, which must test for it before
	 * the broader SQLiteException.
	 */
	private static class DowngradeException extends SQLiteException {
        public DowngradeException(String message) {
            super(message);
        }
    }

	/**
	 * Posted on the main-thread Handler; run does no I/O itself but starts BackupThreadRunnable on
	 * a new thread so the file copy stays off the UI thread.
	 */
	protected static class AutoBackupRunnable implements Runnable {

		protected final DbAdapter dbAdapter;
		protected final Context context;

		AutoBackupRunnable(DbAdapter dbAdapter, Context context) {
			this.dbAdapter = dbAdapter;
			this.context = context;
		}

		public void run() {
			new Thread(new BackupThreadRunnable(this)).start();
		}

	}

	/**
	 * Body of the worker thread: calls autoBackup on the adapter with the application context
	 * captured when the runnable was built.
	 */
	protected static class BackupThreadRunnable implements Runnable {

		final AutoBackupRunnable autoBackup;

		BackupThreadRunnable(AutoBackupRunnable autoBackup) {
			this.autoBackup = autoBackup;
		}

		public void run() {
			autoBackup.dbAdapter.autoBackup(autoBackup.context);
		}
	}

	/**
	 * Accumulates column expressions for a SELECT; toArray gives one "expr AS alias" string per
	 * column for SQLiteDatabase.query and toString joins them for raw SQL.
	 */
	public static class ColumnBuilder {

        public class ColumnEntry {
            private String table;
            private String column;
            private String alias;

            public ColumnEntry(String table, String column, String alias) {
                this.table = table;
                this.column = column;
                this.alias = alias;
            }

            /**
             * Renders "table.column AS alias", or "column AS alias" when table is null, as for
             * raw, null and Sum expressions.
             */
            public String toString() {
                StringBuilder sb = new StringBuilder();
                if (table != null) {
                    sb.append(table).append(".");
                }
                sb.append(column).append(" AS ").append(alias);
                return sb.substring(0);
            }
        }

        private String table;
        /**
         * Raw list of ColumnEntry objects; the casts in toArray and toString rely on nothing else
         * being added.
         */
        private List columns;

        public ColumnBuilder() {
            this(null);
        }

        public ColumnBuilder(String table) {
            this.table = table;
            columns = new ArrayList();
        }

        /**
         * Uses the builder's default table and the column name as its own alias, e.g.
         * addColumn("City") on table T gives "T.City AS City".
         */
        public void addColumn(String name) {
            addAliasedColumn(name, name);
        }

        public void addAliasedColumn(String name, String alias) {
            addTableColumn(table, name, alias);
        }

        public void addTableColumn(String table, String column, String alias) {
            columns.add(new ColumnEntry(table, column, alias));
        }

        /**
         * Adds a literal null column under an alias, so a query can line up column counts with
         * another that has that column.
         */
        public void addNullColumn(String alias) {
            columns.add(new ColumnEntry(null, "null", alias));
        }

        /**
         * Adds the street, city and the two latitude/longitude corner pairs, each qualified by the
         * builder's table and aliased to itself.
         */
        public void addAddressColumns() {
            addColumn("Street");
            addColumn("City");
			addColumn("dbl_NE_Latitude");
			addColumn("dbl_NE_Longitude");
			addColumn("dbl_SW_Latitude");
			addColumn("dbl_SW_Longitude");
        }

        /**
         * The expression is emitted verbatim with no table prefix, so callers can pass functions
         * or computed SQL.
         */
        public void addRawColumn(String column, String alias) {
            columns.add(new ColumnEntry(null, column, alias));
        }

        public void addSumOf(String column) {
            addSumAs(column, column);
        }

        public void addSumAs(String column, String alias) {
            addSumColumn(table, column, alias);
        }

        /**
         * Wraps the optionally qualified column in Sum(), e.g. table T, column Amount, alias Total
         * gives "Sum(T.Amount) AS Total"; the entry itself has no table so no second prefix is
         * added.
         */
        public void addSumColumn(String table, String column, String alias) {
            columns.add(new ColumnEntry(null, "Sum(" + qualifyColumn(table, column) + ")", alias));
        }

        public void addDateColumnsDefault() {
            addDateColumnsAs("");
        }

        public void addDateColumnsAs(String suffix) {
            addDateColumns(table, suffix);
        }

        /**
         * Adds Year, Month and Day columns with the same suffix on name and alias, e.g. suffix
         * "End" gives YearEnd, MonthEnd, DayEnd.
         */
        public void addDateColumns(String table, String suffix) {
            addTableColumn(table, "Year" + suffix, "Year" + suffix);
            addTableColumn(table, "Month" + suffix, "Month" + suffix);
            addTableColumn(table, "Day" + suffix, "Day" + suffix);
        }

        /**
         * Converts each entry to its string form in insertion order, matching what
         * SQLiteDatabase.query expects for its columns argument.
         */
        public String[] toArray() {
            List temp = new ArrayList();
            for (ColumnEntry column : (List<ColumnEntry>) columns)
                temp.add(column.toString());
            return toStringArray(temp);
        }

        /**
         * Each entry is preceded by ", " and the first character is cut, so the result keeps one
         * leading space; it expects at least one column, since substring(1) on an empty builder
         * throws.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (ColumnEntry column : (List<ColumnEntry>) columns) {
                sb.append(", ").append(column.toString());
            }
            return sb.substring(1);
        }
    }

    /**
     * Builds a comma-separated ORDER BY clause; entries added without an explicit direction use
     * the one fixed at construction.
     */
    public static class OrderBuilder {

        private String table;
        private boolean ascending;
        /**
         * Either an empty string for ascending or " DESC", appended straight after the column or
         * collation.
         */
        private String direction;
        private List entries;

        public OrderBuilder(String table, boolean ascending) {
            this.table = table;
            this.ascending = ascending;
            direction = directionOf(ascending);
            entries = new ArrayList();
        }

        /**
         * Ascending is SQLite's default, so no keyword is needed for it.
         */
        private static String directionOf(boolean ascending) {
            if (ascending)
                return "";
            return " DESC";
        }

        public void addColumn(String column) {
            addTableColumn(table, column);
        }

        public void addTableColumn(String table, String column) {
            entries.add(new OrderEntry(table, column, direction));
        }

        /**
         * Lets one entry sort against the builder's default direction, e.g. newest date first but
         * names A to Z.
         */
        public void addTableColumnSorted(String table, String column, boolean ascending) {
            entries.add(new OrderEntry(table, column, directionOf(ascending)));
        }

        public void addColumnSorted(String column, boolean ascending) {
            entries.add(new OrderEntry(table, column, directionOf(ascending)));
        }

        public void addDate(String suffix) {
            addTableDate(table, suffix);
        }

        /**
         * A null suffix is turned into an empty string by DateOrderEntry, so the plain
         * Year/Month/Day columns are used.
         */
        public void addTableDate(String table, String suffix) {
            entries.add(new DateOrderEntry(table, suffix, direction));
        }

        public void addDateTime(String table) {
            addTableDateTime(table, "");
        }

        /**
         * Orders by Year, Month, Day and then Hour, all in the builder's default direction; the
         * Hour column gets no suffix.
         */
        public void addTableDateTime(String table, String suffix) {
            addTableDate(table, suffix);
            addTableColumn(table, "Hour");
        }

        /**
         * Reads the last-name-first preference each time it is called, so the order follows the
         * current setting.
         */
        public void addTableName(Context context, String table, boolean withMiddleName) {
            entries.add(new NameOrderEntry(table, !isLastNameFirst(context), withMiddleName, direction));
        }

        public void addName(Context context, boolean withMiddleName) {
            addTableName(context, table, withMiddleName);
        }

        public void addFirstNameFirst(boolean withMiddleName) {
            entries.add(new NameOrderEntry(table, true, withMiddleName, direction));
        }

        public void addLastNameFirst(boolean withMiddleName) {
            entries.add(new NameOrderEntry(table, false, withMiddleName, direction));
        }

        public void addLocalizedColumn(String column) {
            addTableLocalizedColumn(table, column);
        }

        public void addTableLocalizedColumn(String table, String column) {
            entries.add(new OrderEntry(table, column, direction, true));
        }

        /**
         * Each entry is prefixed with a comma and the first one dropped; with no entries it
         * returns an empty string instead of failing.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (OrderEntry entry : (List<OrderEntry>) entries) {
                sb.append(",");
                sb.append(entry.toString());
            }
            if (sb.length() == 0)
                return "";
            return sb.substring(1);
        }

        /**
         * Expands into two or three ORDER BY terms using localized collation, in first-middle-last
         * or last-middle-first order.
         */
        private static class NameOrderEntry extends OrderEntry {
            private boolean firstNameFirst;
            private boolean withMiddleName;

            public NameOrderEntry(String table, boolean firstNameFirst, boolean withMiddleName, String direction) {
                super(table, null, direction);
                this.firstNameFirst = firstNameFirst;
                this.withMiddleName = withMiddleName;
            }

            /**
             * Example with table P, first name first, middle name and DESC: "P.FirstName COLLATE
             * LOCALIZED  DESC,P.MiddleName COLLATE LOCALIZED  DESC,P.LastName COLLATE LOCALIZED
             * DESC".
             */
            public String toString() {
                StringBuilder sb = new StringBuilder();
                if (firstNameFirst) {
                    sb.append(prefix).append("FirstName").append(" COLLATE LOCALIZED ").append(direction).append(",");
                    if (withMiddleName) {
                        sb.append(prefix).append("MiddleName").append(" COLLATE LOCALIZED ").append(direction).append(",");
                    }
                    sb.append(prefix).append("LastName").append(" COLLATE LOCALIZED ").append(direction);
                } else {
                    sb.append(prefix).append("LastName").append(" COLLATE LOCALIZED ").append(direction).append(",");
                    if (withMiddleName) {
                        sb.append(prefix).append("MiddleName").append(" COLLATE LOCALIZED ").append(direction).append(",");
                    }
                    sb.append(prefix).append("FirstName").append(" COLLATE LOCALIZED ").append(direction);
                }
                return sb.toString();
            }
        }

        /**
         * Expands into Year, Month and Day terms so dates stored in three columns sort
         * chronologically.
         */
        private static class DateOrderEntry extends OrderEntry {
            private String suffix;

            public DateOrderEntry(String table, String suffix, String direction) {
                super(table, null, direction);
                if (suffix == null)
                    this.suffix = "";
                else
                    this.suffix = suffix;
            }

            /**
             * Example with table T, suffix "" and DESC: "T.Year DESC,T.Month DESC,T.Day DESC".
             */
            public String toString() {
                return prefix + "Year" + suffix + direction + "," + prefix + "Month" + suffix + direction + "," + prefix + "Day" + suffix + direction;
            }
        }

        /**
         * Base ORDER BY term; subclasses reuse prefix and direction but override toString, so
         * their column stays null.
         */
        private static class OrderEntry {
            private boolean localized = false;
            private String table;
            protected String prefix;
            private String column;
            protected String direction;

            /**
             * An empty or null table gives no prefix, so the term is an unqualified column.
             */
            public OrderEntry(String table, String column, String direction) {
                this.table = table;
                if (StringUtils.isEmpty(table))
                    prefix = "";
                else
                    prefix = table + ".";
                this.column = column;
                this.direction = direction;
            }

            public OrderEntry(String table, String column, String direction, boolean localized) {
                this(table, column, direction);
                this.localized = localized;
            }

            /**
             * With localized set the term reads "column COLLATE LOCALIZED " followed by the
             * direction, so names sort by the device locale.
             */
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append(prefix);
                sb.append(column);
                if (localized)
                    sb.append(" COLLATE LOCALIZED ");
                return sb.append(direction).toString();
            }
        }
    }

    /**
     * Backup setup only happens for writable adapters; read-only ones leave the handler, sync
     * manager and backup flags unset, so scheduleBackup does nothing beyond its null checks.
     */
    public DbAdapter(Context context, boolean readOnly) {

        this.appContext = context;
        this.readOnly = readOnly;

        if (!readOnly) {

            // BackupHelper.tryCreate runs only after the availability check.
            if (BackupHelper.isAvailable())
                syncManager = BackupHelper.tryCreate(context);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);

            // The local flag falls back to a boolean resource when the preference was never saved.
            localAutoBackup = sp.getBoolean("prefDBLocalBackupAuto", context.getResources().getBoolean(BoolResIds.prefDBLocalBackupAuto));
            onlineAutoBackup = sp.getBoolean("prefDBOnlineAccountDefault", false) && sp.getBoolean("prefDBOnlineBackupAuto", false);

            if (hasAutoBackup()) {

                // Switches to the application context so the runnable and the Drive client do not
                // hold the caller's context.
                context = context.getApplicationContext();

                if (onlineAutoBackup) {
                    onlineBackupClient = new DriveBackupManager(context);
                }

                // new Handler() binds to the current thread's looper, so it is only created on the
                // main thread; elsewhere scheduleBackup falls back to backupPending.
                if (ErrorReporter.isMainThread()) {
                    handler = new Handler();
                    backupRunnable = new AutoBackupRunnable(this, context);
                }

            }

        }

    }

    /**
     * The name comes from a string resource, with a fixed fallback name if that resource is empty;
     * getDatabaseFile uses the same name so backups and restores hit the opened file.
     */
    private static String getDatabaseName(Context context) {
        String dbName = context.getString(ResourceIds.db_name);
        if (StringUtils.isEmpty(dbName))
            dbName = "datas";
        return dbName;
    }

    /**
     * Hooks implemented by each app's adapter; only loadData and trimShortcuts are called from
     * this class (verifyDatabase and the shortcut helpers).
     */
    public abstract boolean loadData();

    public abstract boolean isSyncEnabled();
    public abstract boolean isEnabled();
    public abstract void setBackupEnabled(boolean val);
    public abstract void trimShortcuts();
    public abstract boolean runMaintenance();

    /**
     * Creates the helper for the given schema version and opens the database; returns this even
     * when opening failed, so the database field may still be null.
     */
    public DbAdapter openVersion(int version) {
        return openDatabase(version);
    }

    /**
     * Bridges SQLiteOpenHelper callbacks to the adapter: creation adds the shared security tables,
     * upgrades run one adapter step per version, downgrades are refused.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private final Context context;
        private final DbAdapter adapter;
        private final int version;

        DatabaseHelper(DbAdapter adapter, String name, int version) {
            super(adapter.appContext, name, null, version);
            context = adapter.appContext;
            this.adapter = adapter;
            this.version = version;
        }

        /**
         * Creates the security and data-reset tables before the adapter's own tables; a
         * SQLException is only logged, so the helper still records the new version.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            try {

                DbAdapter.createSecurityTables(db);

                adapter.onDatabaseCreate(db);

            } catch (SQLException e) {
                ErrorReporter.logException(e);
            }

        }

        /**
         * Lets the adapter veto the upgrade first; if refused, no step runs, though
         * SQLiteOpenHelper still stores newVersion.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (!adapter.onUpgradeAllowed(db, oldVersion, newVersion))
                return;

            Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will ???");

            // Runs each intermediate step in order, e.g. 3 to 5 runs steps 4 and 5; a failing step
            // is reported and the loop goes on to the next.
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                try {
                    adapter.onUpgradeStep(db, i);
                } catch (Exception e) {
                    ErrorReporter.report(e, context);
                }
            }

        }

        /**
         * Throws so openDatabase can clear app data and close the activity instead of using a
         * schema newer than the code.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            throw new DowngradeException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
        }
    }

    /**
     * Appends each value in order; a null array leaves the list unchanged.
     */
    public void addAll(List list, String... newValues) {
        if (newValues != null) {
            for (String value : newValues)
                list.add(value);
        }
    }

    /**
     * Three arguments year, month, day, in the order buildYmdCondition and buildDateCondition use.
     */
    protected static String[] dateArgs(DateTimeHelper.CalendarDate date) {
        return new String[] {
                String.valueOf(date.year),
                String.valueOf(date.month),
                String.valueOf(date.day)
        };
    }

    /**
     * Arguments year, year, month for buildYearMonthCondition's "Year>? Or (Year=? And Month>=?)"
     * pattern.
     */
    protected static String[] dateRangeStartArgs(DateTimeHelper.CalendarDate date) {
        return new String[] {
                String.valueOf(date.year),
                String.valueOf(date.year),
                String.valueOf(date.month)
        };
    }

    /**
     * Yields "Trim(IfNull(a.First,'') || ' ' || IfNull(a.Last,''))" with the field order swapped
     * when last name comes first, so a missing part leaves no stray space.
     */
    protected static String buildDisplayNameSql(Context context, String tableAlias) {
        boolean lastFirst = isLastNameFirst(context);
        String firstField = "FirstName";
        String lastField = "LastName";
        if (lastFirst) {
            String temp = lastField;
            lastField = firstField;
            firstField = temp;
        }
        return "Trim(IfNull(" +
                tableAlias +
                "." +
                firstField +
                ",'') || ' ' || IfNull(" +
                tableAlias +
                "." +
                lastField +
                ",''))";
    }

    protected String displayNameSql(String tableAlias) {
        return buildDisplayNameSql(appContext, tableAlias);
    }

    /**
     * When last name comes first the three fields rotate to Last, First, Middle; the middle and
     * last parts each bring their own leading space only when not null.
     */
    protected static String buildFullNameSql(Context context, String tableAlias) {
        boolean lastFirst = isLastNameFirst(context);
        String firstField = "FirstName";
        String middleField = "MiddleName";
        String lastField = "LastName";
        if (lastFirst) {
            String temp = middleField;
            middleField = firstField;
            firstField = lastField;
            lastField = temp;
        }
        // Because "' ' || null" is null in SQLite, IfNull turns an absent middle or last name into
        // an empty string instead of an extra space.
        String sql = new String("Trim(IfNull(") +
                tableAlias +
                "." +
                firstField +
                ",'') " +
                "||  IfNull(' ' || " +
                tableAlias +
                "." +
                middleField +
                ", '') " +
                "||  IfNull(' ' || " +
                tableAlias +
                "." +
                lastField +
                ", ''))";
        return sql;
    }

    protected String fullNameSql(String tableAlias) {
        return buildFullNameSql(appContext, tableAlias);
    }

    /**
     * Wraps the date and filter type into a DateSpan and delegates to buildFilterSql; the matching
     * arguments come from getFilterArgsFor.
     */
    public String getFilterSql(String tableAlias, DateTimeHelper.CalendarDate date, int filtertype) {
        return getFilterSql(tableAlias, "", date, filtertype);
    }

    public String getFilterSql(String tableAlias, String tableSuffix, DateTimeHelper.CalendarDate date, int filtertype) {
        return buildFilterSql(tableAlias, tableSuffix, new DateTimeHelper.DateSpan(date, filtertype));
    }

    /**
     * Uses "<" with sameValue, so the day test becomes "<=" while year and month stay strict.
     */
    protected static StringBuilder buildBeforeOrEqualDateCondition(String tableAlias, String tableSuffix) {
        return buildYearMonthDayCondition(tableAlias, tableSuffix, "<", true);
    }

    protected static StringBuilder buildAfterOrEqualDateCondition(String tableAlias, String tableSuffix) {
        return buildYearMonthDayCondition(tableAlias, tableSuffix, ">", true);
    }

    /**
     * sameValue false keeps the day test strict, so the given day itself is excluded.
     */
    protected static StringBuilder buildAfterDateCondition(String tableAlias, String tableSuffix) {
        return buildYearMonthDayCondition(tableAlias, tableSuffix, ">", false);
    }

    /**
     * Combines on-or-after and on-or-before conditions, which needs twelve arguments: six for the
     * start date and six for the end date.
     */
    private String buildBetweenCondition(String tableAlias, String tableSuffix) {
        StringBuilder sb = buildAfterOrEqualDateCondition(tableAlias, tableSuffix);
        sb.append(" AND ").append(buildBeforeOrEqualDateCondition(tableAlias, tableSuffix));
        return sb.toString();
    }

    /**
     * Six arguments for buildYearMonthDayCondition, in placeholder order: year, then year and
     * month, then year, month and day.
     */
    protected static String[] fullDateArgs(DateTimeHelper.CalendarDate date) {
        return new String[] {
                String.valueOf(date.year),
                String.valueOf(date.year),
                String.valueOf(date.month),
                String.valueOf(date.year),
                String.valueOf(date.month),
                String.valueOf(date.day)
        };
    }

    /**
     * Produces "(Y<? Or (Y=? And M<?) Or (Y=? And M=? And D<=?))" for "<"; this compares dates
     * stored in separate Year, Month and Day columns lexicographically.
     */
    private static StringBuilder buildYearMonthDayCondition(String tableAlias, String tableSuffix, String comparator, boolean sameValue) {
        String yearColumn = tableAlias + "." + "Year" + tableSuffix;
        String monthColumn = tableAlias + "." + "Month" + tableSuffix;
        String dayColumn = tableAlias + "." + "Day" + tableSuffix;
        StringBuilder sb = new StringBuilder();
        sb.append(" (")
                .append(yearColumn).append(comparator).append("?").append(" Or (").append(yearColumn).append("=?")
                .append(" And ").append(monthColumn).append(comparator).append("?)")
                .append(" Or (").append(yearColumn).append("=?")
                .append(" And ").append(monthColumn).append("=?")
                .append(" And ").append(dayColumn).append(comparator).append(sameValue ? "=" : "").append("?)")
                .append(")");
        return sb;
    }

    protected StringBuilder buildDateCondition(String tableAlias) {
        return buildYmdCondition(tableAlias, "");
    }

    /**
     * Exact match on all three date columns; arguments come from dateArgs.
     */
    protected StringBuilder buildYmdCondition(String tableAlias, String tableSuffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(" (")
                .append(tableAlias).append(".").append("Year").append(tableSuffix).append("=?")
                .append(" AND ")
                .append(tableAlias).append(".").append("Month").append(tableSuffix).append("=?")
                .append(" AND ")
                .append(tableAlias).append(".").append("Day").append(tableSuffix).append("=?")
                .append(")");
        return sb;
    }

    /**
     * Like buildYearMonthDayCondition but stops at month, with sameValue making the month test
     * inclusive.
     */
    private static StringBuilder buildYearMonthCondition(String tableAlias, String tableSuffix, String comparator, boolean sameValue) {
        String yearColumn = tableAlias + "." + "Year" + tableSuffix;
        String monthColumn = tableAlias + "." + "Month" + tableSuffix;
        StringBuilder sb = new StringBuilder();
        sb.append(" (")
                .append(yearColumn).append(comparator).append("?")
                .append(" Or (")
                .append(yearColumn).append("=?")
                .append(" And ")
                .append(monthColumn).append(comparator).append(sameValue ? "=" : "").append("?)")
                .append(")");
        return sb;
    }

    protected static StringBuilder buildBeforeYearMonth(String tableAlias) {
        return buildBeforeYearMonthWithSuffix(tableAlias, "");
    }

    protected static StringBuilder buildBeforeYearMonthWithSuffix(String tableAlias, String tableSuffix) {
        return buildYearMonthCondition(tableAlias, tableSuffix, "<", true);
    }

    protected static StringBuilder buildAfterYearMonth(String tableAlias) {
        return buildAfterYearMonthWithSuffix(tableAlias, "");
    }

    protected static StringBuilder buildAfterYearMonthWithSuffix(String tableAlias, String tableSuffix) {
        return buildYearMonthCondition(tableAlias, tableSuffix, ">", true);
    }

    /**
     * Passes a null alias, so the joined table is referenced by its own name in the ON clause.
     */
    protected static StringBuilder innerJoin(String tableName, String joinTable, String column, String joinColumn) {
        return innerJoinAs(tableName, joinTable, null, column, joinColumn);
    }

    protected static StringBuilder innerJoinAs(String tableName, String joinTable, String joinAlias, String column, String joinColumn, String... extraColumns) {
        return buildJoin("   INNER JOIN ", tableName, joinTable, joinAlias, column, joinColumn, extraColumns);
    }

    protected static StringBuilder leftJoin(String tableName, String joinTable, String column, String joinColumn) {
        return leftJoinAs(tableName, joinTable, null, column, joinColumn);
    }

    protected static StringBuilder leftJoinAs(String tableName, String joinTable, String joinAlias, String column, String joinColumn, String... extraColumns) {
        return buildJoin("   LEFT OUTER JOIN ", tableName, joinTable, joinAlias, column, joinColumn, extraColumns);
    }

    /**
     * Builds " JOIN t AS a ON table.col=a.joinCol", adding one AND term per pair of extra columns;
     * extraColumns must have an even length or the last pair reads past the array.
     */
    private static StringBuilder buildJoin(String joinType, String tableName, String joinTable, String joinAlias, String column, String joinColumn, String... extraColumns) {
        StringBuilder sb = new StringBuilder();
        sb.append(joinType);
        sb.append(joinTable);
        if (joinAlias != null) {
            sb.append(" AS ").append(joinAlias);
            joinTable = joinAlias;
        }
        sb.append(" ON ")
                .append(tableName).append(".").append(column)
                .append("=")
                .append(joinTable).append(".").append(joinColumn);
        // extra columns come in pairs: own column, joined column
        for (int i = 0; i < extraColumns.length; i += 2) {
            sb.append(" AND ")
                    .append(tableName).append(".").append(extraColumns[i])
                    .append("=")
                    .append(joinTable).append(".").append(extraColumns[i + 1]);
        }
        return sb;
    }

    /**
     * Deletes the first four characters, i.e. the " AND" that the filter builders put in front of
     * each condition, leaving the condition to stand as the first WHERE term.
     */
    protected StringBuilder removeLeadingAnd(StringBuilder sb) {
        if (sb != null && sb.length() >= 5)
            sb.delete(0, 4);
        return sb;
    }

    /**
     * Returns null instead of throwing when the database is closed or not yet opened; the count
     * and find helpers then fall back to their defaults.
     */
    public Cursor queryFiltered(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return queryIfOpen(database, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Returns a fragment beginning with " AND " (or empty for an unknown mode, or for modes 101
     * and 102 with both dates unset), meant to follow an existing WHERE condition; getFilterArgs
     * must be called with the same DateSpan so the placeholders and arguments line up.
     */
    public String buildFilterSql(String tableAlias, String tableSuffix, DateTimeHelper.DateSpan dateSpan) {
        StringBuilder sb = new StringBuilder();

        switch (dateSpan.mode) {
            // Single day: Year, Month and Day equal to the span's date.
            case 0:
                sb.append(" AND ").append(buildYmdCondition(tableAlias, tableSuffix));
                break;
            // Seven-day window: from the date to six days later, as supplied by shiftedDateArgs.
            case 1:
                sb.append(" AND ").append(buildBetweenCondition(tableAlias, tableSuffix));
                break;
            // Whole month: Year and Month equal, two arguments.
            case 2:
                sb.append(" AND ")
                        .append(tableAlias).append(".").append("Year").append(tableSuffix).append("=?")
                        .append(" AND ")
                        .append(tableAlias).append(".").append("Month").append(tableSuffix).append("=?");
                break;
            // Modes 3, 4 and 8 cover the date's month plus the previous 2, 5 or 1 months;
            // getFilterArgs uses the same offsets.
            case 3:
                sb.append(getDateRangeSql(tableAlias, tableSuffix, -2, dateSpan.date));
                break;
            case 4:
                sb.append(getDateRangeSql(tableAlias, tableSuffix, -5, dateSpan.date));
                break;
            case 5:
                sb.append(" AND ")
                        .append(tableAlias).append(".").append("Year").append(tableSuffix).append("=?");
                break;
            // Month 8 is the cut-over: rows from month 8 onward of the first year plus rows before
            // month 8 of the next year.
            case 6:
                sb.append(" AND ((")
                        .append(tableAlias).append(".").append("Year").append(tableSuffix).append("=?")
                        .append(" AND ")
                        .append(tableAlias).append(".").append("Month").append(tableSuffix).append(">=8")
                        .append("  ) OR (")
                        .append(tableAlias).append(".").append("Year").append(tableSuffix).append("=?")
                        .append(" AND ")
                        .append(tableAlias).append(".").append("Month").append(tableSuffix).append("<8")
                        .append("       ))");
                break;
            case 8:
                sb.append(getDateRangeSql(tableAlias, tableSuffix, -1, dateSpan.date));
                break;
            // Like mode 6 but adds a whole middle year, covering the months from 8 in the year
            // before through month 7 of the year after.
            case 9:
                sb.append(" AND ((")
                        .append(tableAlias).append(".").append("Year").append(tableSuffix).append("=?")
                        .append(" AND ")
                        .append(tableAlias).append(".").append("Month").append(tableSuffix).append(">=8")
                        .append("  ) OR (")
                        .append(tableAlias).append(".").append("Year").append(tableSuffix).append("=?")
                        .append(" AND ")
                        .append(tableAlias).append(".").append("Month").append(tableSuffix).append("<8")
                        .append("  ) OR (")
                        .append(tableAlias).append(".").append("Year").append(tableSuffix).append("=?")
                        .append("       ))");
                break;
            // On or after the span's month: arguments year, year, month from dateRangeStartArgs.
            case 10:
            case 11:
                sb.append(" AND ").append(buildAfterYearMonthWithSuffix(tableAlias, tableSuffix));
                break;
            // modes 101 and 102 filter between an optional start and an optional end date
            case 101:
            case 102:
                if (!dateSpan.date.isUnset())
                    sb.append(" AND ").append(buildAfterOrEqualDateCondition(tableAlias, tableSuffix));
                if (!dateSpan.endDate.isUnset())
                    sb.append(" AND ").append(buildBeforeOrEqualDateCondition(tableAlias, tableSuffix));
                break;
        }

        return sb.toString();
    }

    /**
     * Matches the filter against the display name or, when full, the first-middle-last expression
     * built from the user's name-order preference.
     */
    protected String buildNameFilter(String tableAlias, String filter, boolean full) {
        String fieldsSql;
        if (full) {
            fieldsSql = fullNameSql(tableAlias);
        } else {
            fieldsSql = displayNameSql(tableAlias);
        }

        return buildGlobFilter(filter, fieldsSql);
    }

    /**
     * Builds " AND (lower(f1) GLOB 'p1' Or lower(f1) GLOB 'p2' ...)" over every field expression
     * and pattern; an empty filter or no fields yields an empty string.
     */
    public String buildGlobFilter(String filter, String... fieldsSql) {
        StringBuilder filterBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(filter))
        {
            String pattern = normalizeForSearch(filter);
            List conditions = new ArrayList();
            // Length is taken on the raw filter: under three characters only a prefix match is
            // tried, so "ab" matches values starting with those letters.
            if (filter.length() < 3) {
                conditions.add(pattern + "*");
            } else if (filter.endsWith(" ")) {
                conditions.add("*" + pattern.replace(" ", " *"));
                conditions.add("*" + pattern.trim().replace(" ", " *"));
            } else {
                // Otherwise the pattern may appear anywhere, and each inner space becomes " *" so
                // words typed in order match with other text between them.
                conditions.add("*" + pattern.replace(" ", " *") + "*");
            }
            int i = 0;
            // Emits one Or term per field and condition, fields outer and conditions inner; each
            // term starts with " Or".
            while (true) {
                if (i < fieldsSql.length) {
                    for (Object o : conditions) {
                        String condition = (String) o;
                        filterBuilder.append(" ");
                        filterBuilder.append("Or");
                        filterBuilder.append(" ");
                        filterBuilder.append("lower(").append(fieldsSql[i]).append(")");
                        filterBuilder.append(" ");
                        filterBuilder.append("GLOB");
                        filterBuilder.append(" ");
                        filterBuilder.append("'").append(condition).append("'");
                    }
                    i++;
                } else {
                    break;
                }
            }
            // Deleting three characters removes the first " Or", so the group starts with "
            // lower(".
            if (filterBuilder.length() > 0) {
                filterBuilder.delete(0, 3);
                filterBuilder.insert(0, " AND (").append(")");
            }
        }
        return filterBuilder.toString();
    }

    /**
     * GLOB is case sensitive, so the text is lowercased and each listed letter becomes a bracket
     * class of its accented forms; none of the later groups' letters occur in an earlier group's
     * class, so classes do not nest, and new groups must keep that.
     */
    private String normalizeForSearch(String filter) {
        if (filter == null)
            return "";
        filter = filter.trim().toLowerCase();
        filter = filter.replaceAll("[aáàäâãă]", "\\[aáàäâãă\\]");
        filter = filter.replaceAll("[eéèëêě]", "\\[eéèëêě\\]");
        filter = filter.replaceAll("[ií" +
                "ìïî]", "\\[ií" +
                "ìïî\\]");
        filter = filter.replaceAll("[oóòöôõ]", "\\[oóòöôõ\\]");
        filter = filter.replaceAll("[uúùüûů]", "\\[uúùüûů\\]");
        filter = filter.replaceAll("[sšș]", "\\[sšș\\]");
        filter = filter.replaceAll("[zž]", "\\[zž\\]");
        filter = filter.replaceAll("[cč]", "\\[cč\\]");
        filter = filter.replaceAll("[yý]", "\\[yý\\]");
        filter = filter.replaceAll("[rř]", "\\[rř\\]");
        filter = filter.replaceAll("[nň]", "\\[nň\\]");
        filter = filter.replaceAll("[dď]", "\\[dď\\]");
        filter = filter.replaceAll("[tť\u021b]", "\\[tť\u021b\\]");
        // Doubles quotes because the pattern is placed inside a single-quoted SQL literal rather
        // than bound as an argument.
        filter = filter.replace("'", "''");
        // Wraps GLOB wildcards typed by the user in brackets so they match literally; this runs
        // after the letter classes, whose brackets are not affected.
        filter = filter.replace("*", "[*]");
        filter = filter.replace("?", "[?]");

        return filter;
    }

    /**
     * Moves a copy of the date back by pastMonths (a negative number) so the caller's date is not
     * changed, then builds a month-range condition from that month to the date's month.
     */
    public String getDateRangeSql(String tableAlias, String tableSuffix, int pastMonths, DateTimeHelper.CalendarDate date) {
        DateTimeHelper.CalendarDate previousMonth = date.copy();
        previousMonth.addMonths(pastMonths);
        return buildDateRangeCondition(tableAlias, tableSuffix, previousMonth, date);
    }

    /**
     * The SQL shape depends on whether the range crosses a year boundary; rangeArgs makes the same
     * year test so the argument count matches, three or six.
     */
    private String buildDateRangeCondition(String tableAlias, String tableSuffix, DateTimeHelper.CalendarDate previousMonth, DateTimeHelper.CalendarDate date) {
        if (tableSuffix == null)
            tableSuffix = "";
        StringBuilder sb = new StringBuilder();
        // Same year: e.g. month 3 with pastMonths -2 gives year Y, months 1 to 3, as "Year=? AND
        // Month>=? AND Month<=?".
        if (previousMonth.year == date.year) {
            sb.append(" AND ");
            sb.append(tableAlias).append(".").append("Year").append(tableSuffix).append("=?");
            sb.append(" AND ");
            sb.append(tableAlias).append(".").append("Month").append(tableSuffix).append(">=?");
            sb.append(" AND ");
            sb.append(tableAlias).append(".").append("Month").append(tableSuffix).append("<=?");
        } else {
            // Crossing years: e.g. month 2 of year Y with pastMonths -5 starts at month 9 of Y-1,
            // giving "((Year=Y-1 AND Month>=9) OR Year>Y-1) AND ((Year=Y AND Month<=2) OR
            // Year<Y)".
            sb.append(" AND ");
            sb.append("(");
            sb.append("(");
            sb.append(tableAlias).append(".").append("Year").append(tableSuffix).append("=?");
            sb.append(" AND ");
            sb.append(tableAlias).append(".").append("Month").append(tableSuffix).append(">=?");
            sb.append(")");
            sb.append(" OR ");
            sb.append(tableAlias).append(".").append("Year").append(tableSuffix).append(">?");
            sb.append(")");
            sb.append(" AND ");
            sb.append("(");
            sb.append("(");
            sb.append(tableAlias).append(".").append("Year").append(tableSuffix).append("=?");
            sb.append(" AND ");
            sb.append(tableAlias).append(".").append("Month").append(tableSuffix).append("<=?");
            sb.append(")");
            sb.append(" OR ");
            sb.append(tableAlias).append(".").append("Year").append(tableSuffix).append("<?");
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Returns arguments in the same order as buildFilterSql's placeholders for each mode; every
     * branch must change together with its SQL case.
     */
    public String[] getFilterArgs(DateTimeHelper.DateSpan dateSpan) {
        switch (dateSpan.mode) {
            case 0:
                return dateArgs(dateSpan.date);
            case 1:
                return shiftedDateArgs(dateSpan.date);
            case 2:
                return new String[]
                        {
                                AppUtils.integerToString(dateSpan.date.year),
                                AppUtils.integerToString(dateSpan.date.month)
                        };
            case 3:
                return getDateArgsWithOffset(-2, dateSpan.date);
            case 4:
                return getDateArgsWithOffset(-5, dateSpan.date);
            case 5:
                return new String[]{AppUtils.integerToString(dateSpan.date.year)};
            // Arguments are the school year from the span's date and the following year, for the
            // two Year placeholders of mode 6.
            case 6: {
                int schoolYear = dateSpan.date.getSchoolYear();
                return new String[] {AppUtils.integerToString(schoolYear),
                                     AppUtils.integerToString(schoolYear + 1)};
            }
            case 8:
                return getDateArgsWithOffset(-1, dateSpan.date);
            // Arguments are the year before, the year after and the school year itself, matching
            // the three Year placeholders of mode 9 in order.
            case 9: {
                int year = dateSpan.date.getSchoolYear();
                return new String[]{AppUtils.integerToString(year - 1), AppUtils.integerToString(year + 1), AppUtils.integerToString(year)};
            }
            case 10:
            case 11:
                return dateRangeStartArgs(dateSpan.date);
            // modes 101 and 102 filter between an optional start and an optional end date
            case 101:
            case 102: {
                // Six arguments for each date that is set, start first, matching the conditions
                // buildFilterSql adds in the same order.
                ArrayList list = new ArrayList();
                if (!dateSpan.date.isUnset())
                    addAll((List) list, fullDateArgs(dateSpan.date));
                if (!dateSpan.endDate.isUnset())
                    addAll((List) list, fullDateArgs(dateSpan.endDate));
                return toStringArray(list);
            }
        }

        // Modes without a case, such as 7, add no SQL and get null, which SQLite treats as no
        // arguments.
        return null;
    }

    public String[] getFilterArgsFor(DateTimeHelper.CalendarDate date, int filtertype) {
        return getFilterArgs(new DateTimeHelper.DateSpan(date, filtertype));
    }

    /**
     * Six arguments for the date followed by six for the date six days later, matching
     * buildBetweenCondition's two halves.
     */
    private String[] shiftedDateArgs(DateTimeHelper.CalendarDate date) {
        DateTimeHelper.CalendarDate from = date.copy();
        from.addDays(6);
        return joinArrays(fullDateArgs(date), fullDateArgs(from));
    }

    public String[] getDateArgsWithOffset(int pastMonths, DateTimeHelper.CalendarDate to) {
        DateTimeHelper.CalendarDate from = to.copy();
        from.addMonths(pastMonths);
        return rangeArgs(from, to);
    }

    /**
     * Must choose the same branch as buildDateRangeCondition: three arguments in one year, six
     * arguments in the order from.year, from.month, from.year, to.year, to.month, to.year
     * otherwise.
     */
    private String[] rangeArgs(DateTimeHelper.CalendarDate from, DateTimeHelper.CalendarDate to) {
        if (from.year == to.year) {
            return new String[] {
                    AppUtils.integerToString(from.year),
                    AppUtils.integerToString(from.month),
                    AppUtils.integerToString(to.month)
            };
        } else {
            return new String[] {
                    AppUtils.integerToString(from.year),
                    AppUtils.integerToString(from.month),
                    AppUtils.integerToString(from.year),
                    AppUtils.integerToString(to.year),
                    AppUtils.integerToString(to.month),
                    AppUtils.integerToString(to.year)
            };


        }

    }

    /**
     * Null on either side returns the other array itself, not a copy; otherwise the result holds
     * arr1 followed by arr2.
     */
    public static String[] joinArrays(String[] arr1, String[] arr2) {
        if (arr2 == null)
            return arr1;
        if (arr1 == null)
            return arr2;
        String[] result = new String[arr1.length + arr2.length];
        int i = 0;
        for (String s : arr1) {
            result[i] = s;
            ++i;
        }
        for (String s : arr2) {
            result[i] = s;
            ++i;
        }return result;
    }

    /**
     * A null table leaves the column unqualified.
     */
    protected static String qualifyColumn(String table, String c) {
        if (table == null) {
            return c;
        } else {
            return table + "." + c;
        }
    }

    /**
     * Looks up by the Name column; the returned 0 means no match or a null name.
     */
    public Long findIdByName(String table, String name) {
        return findIdByColumn(table, "Name", name);
    }

    protected long findIdByColumn(String table, String column, String value) {
        return findIdByColumnWhere(table, column, value, null);
    }

    /**
     * Appends an optional extra condition with AND; value is bound as an argument but where is
     * inserted as SQL text, and a null value skips the query and returns 0.
     */
    protected long findIdByColumnWhere(String table, String column, String value, String where) {
        long id = 0;
        if (value != null) {
            String filter = column + " = ?";
            if (where != null)
                filter += " AND " + where;
            id = findFirstId(table, filter, new String[]{value});
        }
        return id;
    }

    /**
     * Clears the table before inserting so it holds at most one credential row; the password value
     * is stored as passed.
     */
    public void setDataResetPassword(String encodedPassword, String salt) {
        clearDataReset();
        ContentValues values = new ContentValues();
        values.put("Password", encodedPassword);
        values.put("Salt", salt);
        insert("datareset", values);
    }

    public void setSecurityPassword(String encodedPassword, String salt) {
        clearSecurity();
        ContentValues values = new ContentValues();
        values.put("Password", encodedPassword);
        values.put("Salt", salt);
        insert("security", values);
    }

    public void clearDataReset() {
        clearTable("datareset");
    }

    public void clearSecurity() {
        clearTable("security");
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return rawQueryIfOpen(database, sql, selectionArgs);
    }

    /**
     * Returns null instead of throwing when the database is missing or closed; callers must check
     * before reading.
     */
    public static Cursor rawQueryIfOpen(SQLiteDatabase database, String sql, String[] selectionArgs) {
        if (database != null && database.isOpen())
            return database.rawQuery(sql, selectionArgs);
        return null;
    }

    /**
     * Uses a COUNT query through countRowsArgs, which returns 0 when no cursor comes back, so a
     * closed database reports the table as empty.
     */
    public boolean isTableEmpty(String tableName) {
        String sql = "SELECT Count(*) FROM " + tableName;
        int count = countRowsArgs(sql, null);
        return count == 0;
    }

    /**
     * Builds a new helper each call; getWritableDatabase or getReadableDatabase triggers onCreate,
     * onUpgrade or onDowngrade as the stored version requires.
     */
    private DbAdapter openDatabase(int version) {

        dbHelper = new DatabaseHelper(this, getDatabaseName(appContext), version);
        try {
            if (readOnly) {
                database = dbHelper.getReadableDatabase();
            } else {
                database = dbHelper.getWritableDatabase();
                // SQLite ships with foreign key enforcement off, so it is turned on per
                // connection, only on writable ones.
                database.execSQL("PRAGMA foreign_keys = ON");
            }
        } catch (DowngradeException e) {
            // Downgrade recovery: tell the user, wipe the app's data so the next start rebuilds
            // the database, and finish the current activity if one is found.
            ErrorReporter.showMessage(appContext, ResourceIds.message_er_downgrade_database);
            AppUtils.clearAppData(appContext);
            Activity activity = ErrorReporter.getActivity(appContext, false);
            if (activity != null)
                activity.finish();
        } catch (SQLiteException e) {
            ErrorReporter.report(e, appContext);
        }
        return this;
    }

    /**
     * Same null and closed guard as rawQueryIfOpen, but for a structured query with distinct,
     * group, having, order and limit.
     */
    public static Cursor queryIfOpen(SQLiteDatabase database, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor result = null;
        if (database != null && database.isOpen())
            result = database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        return result;
    }

    /**
     * Runs a pending backup before closing the helper; unlike close it leaves the database field
     * set.
     */
    public void closeHelper() {
        if (backupPending) {
            backupPending = false;
            autoBackup(appContext);
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * A pending backup is run on the calling thread before the connection goes, so writes made
     * without a Handler are still backed up.
     */
    public void close() {
        if (backupPending) {
            backupPending = false;
            autoBackup(appContext);
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Returns null for null or empty text and trimmed text otherwise; whitespace-only text is
     * trimmed to an empty string, not null.
     */
    protected String trimOrNull(String text) {
        return StringUtils.isEmpty(text) ? null : text.trim();
    }

    /**
     * Collects the group filter's arguments first and then the non-null extras; tableAlias is not
     * used.
     */
    protected String[] buildArgs(String tableAlias, AppUtils.GroupFilter filter, String... additionalArgs) {
        List filters = new ArrayList();
        if (filter != null)
            filter.addFilterArgs(filters);
        for (String s : additionalArgs)
            if (s != null)
                filters.add(s);
        return toStringArray(filters);
    }

    protected String[] buildNamedArgs(String tableAlias, String... additionalArgs) {
        return buildArgs(tableAlias, null, additionalArgs);
    }

    /**
     * Same null handling as joinArrays: a null second array returns first unchanged.
     */
    public static String[] concatArgs(String[] first, String... second) {
        return joinArrays(first, second);
    }

    /**
     * The first argument is run as complete SQL by countRowsArgs, which reads the first column of
     * the first row.
     */
    protected int countRowsWithList(String tableName, List filters) {
        return countRowsArgs(tableName, toStringArray(filters));
    }

    protected int countRowsArgs(String sql, String[] args) {
        return readFirstInt(rawQuery(sql, args));
    }

    protected int countRows(String tableName, String columnName, String selection, String[] selectionArgs) {
        return countRowsWithLimit(tableName, columnName, selection, selectionArgs, 0);
    }

    protected int countRowsWithLimit(String tableName, String columnName, String selection, String[] selectionArgs, int defaultValue) {
        return countRowsQuery(tableName, columnName, selection, selectionArgs, null, null, defaultValue);
    }

    /**
     * Reads an integer from the first column of the first row; defaultValue is returned when there
     * is no row or no cursor.
     */
    protected int countRowsQuery(String tableName, String columnName, String selection, String[] selectionArgs, String orderBy, String limit, int defaultValue) {
        return readFirstIntOr(queryFiltered(false, tableName, new String[]{columnName}, selection, selectionArgs, null, null, orderBy, limit), defaultValue);
    }

    private int readFirstInt(Cursor cursor) {
        return readFirstIntOr(cursor, 0);
    }

    /**
     * Closes the cursor on every path, including when getInt throws.
     */
    private int readFirstIntOr(Cursor cursor, int defaultValue) {
        try {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return defaultValue;
    }

    /**
     * Appends a WHERE clause on the table's _id to the caller's builder, so the same StringBuilder
     * cannot be reused for another id.
     */
    protected Cursor queryById(String tableName, StringBuilder sql, long id) {
        return appendIdWhere(tableName, sql, String.valueOf(id));
    }

    protected Cursor queryWithArgsList(String sql, List filters) {
        return queryFirstRow(sql, toStringArray(filters));
    }

    public Cursor queryWithList(String sql, List filters) {
        return rawQuery(sql, toStringArray(filters));
    }

    protected boolean updateWhereList(String tableName, ContentValues values, String where, List filters) {
        return updateWhere(tableName, values, where, toStringArray(filters));
    }

    /**
     * db.insert returns -1 on failure, in which case no backup is scheduled.
     */
    protected long insertRow(SQLiteDatabase db, String table, ContentValues values) {
        long result = db.insert(table, null, values);
        if (result != -1)
            scheduleBackup();
        return result;
    }

    protected long insert(String table, ContentValues values) {
        return insertRow(database, table, values);
    }

    /**
     * Null stays null so SQLite gets no arguments; otherwise the list must hold only strings or
     * toArray throws ArrayStoreException.
     */
    protected static String[] toStringArray(List filters) {
        return filters == null ? null : (String[]) filters.toArray(new String[0]);
    }

    private Cursor queryByColumn(String tableName, String[] columns, String columnName, String valueObj, String groupBy, String orderBy) {
        String column = columnName + "=?";
        return queryRows(tableName, columns, column, new String[] { valueObj }, groupBy, orderBy);
    }

    protected Cursor queryRows(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        return queryTable(database, tableName, columns, selection, selectionArgs, groupBy, orderBy);
    }

    protected String queryStringValue(String tableName, String columnName, String selection, String[] selectionArgs) {
        return queryStringValueDefault(tableName, columnName, selection, selectionArgs, "");
    }

    protected String queryStringValueDefault(String tableName, String columnName, String selection, String[] selectionArgs, String orderBy) {
        return queryFirstString(database, tableName, columnName, selection, selectionArgs, orderBy);
    }

    protected Cursor queryRowsWithList(String tableName, String[] columns, String selection, List filters, String groupBy, String orderBy) {
        return queryRows(tableName, columns, selection, toStringArray(filters), groupBy, orderBy);
    }

    protected Cursor queryRowByColumn(String tableName, String[] columns, String columnName, long valueObj) {
        return queryByColumn(tableName, columns, columnName, String.valueOf(valueObj), null, null);
    }

    protected Cursor queryRowById(String tableName, String[] columns, long id) {
        return queryRowByColumn(tableName, columns, "_id", id);
    }

    /**
     * Queries db directly with no open check; its groupBy parameter is passed to SQLite as ORDER
     * BY and orderBy as LIMIT, which getNameList relies on to sort by Name.
     */
    protected Cursor queryTable(SQLiteDatabase database, String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        // The cursor is moved to its first row before returning, so callers test with isFirst
        // rather than moveToFirst.
        Cursor cursor = database.query(false, tableName, columns, selection, selectionArgs, null, null, groupBy, orderBy);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    protected static boolean updateRows(SQLiteDatabase db, String table, ContentValues values, String where, String... args) {
        boolean changed = db.update(table, values, where, args) > 0;
        return changed;
    }

    /**
     * Schedules a backup only when at least one row changed.
     */
    protected boolean updateWhere(String tableName, ContentValues values, String where, String... args) {
        boolean changed = updateRows(database, tableName, values, where, args);
        if (changed)
            scheduleBackup();
        return changed;
    }

    protected Cursor queryFirstRow(String sql, String[] args) {
        Cursor cursor = rawQuery(sql, args);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * Placeholder form keeps the id bound; the cursor is already on its first row.
     */
    protected Cursor appendIdWhere(String tableName, StringBuilder sql, String idStr) {
        sql.append(" WHERE ").append(tableName).append(".").append("_id").append("=?");
        return queryFirstRow(sql.toString(), new String[]{idStr});
    }

    protected static boolean updateByColumn(SQLiteDatabase db, String table, ContentValues values, String column, long value) {
        return updateRows(db, table, values, column + "=?", AppUtils.toStringOrNull(value));
    }

    protected boolean updateByColumnInTable(String table, ContentValues values, String column, long value) {
        return updateWhere(table, values, column + "=?", AppUtils.toStringOrNull(value));
    }

    protected static boolean updateById(SQLiteDatabase db, String table, ContentValues values, long id) {
        return updateByColumn(db, table, values, "_id", id);
    }

    protected boolean updateByIdInTable(String table, ContentValues values, long id) {
        return updateByColumnInTable(table, values, "_id", id);
    }

    protected boolean updateName(String table, long id, String name) {
        return updateByIdInTable(table, nameValues(name), id);
    }

    /**
     * Deletes with the adapter's database and schedules a backup only when something was removed.
     */
    protected boolean deleteRows(String table, String where, String[] args) {
        boolean changed = database.delete(table, where, args) > 0;
        if (changed)
            scheduleBackup();
        return changed;
    }

    protected boolean deleteWhereList(String tableName, String where, List filters) {
        return deleteRows(tableName, where, toStringArray(filters));
    }

    protected boolean deleteByColumn(String tableName, String columnName, long valueObj) {
        return deleteRows(tableName, columnName + "=?", new String[]{AppUtils.toStringOrNull(valueObj)});
    }

    protected boolean deleteById(String tableName, long id) {
        return deleteByColumn(tableName, "_id", id);
    }

    /**
     * Null where and args delete every row of the table.
     */
    protected boolean clearTable(String tableName) {
        return deleteRows(tableName, null, null);
    }

    /**
     * LIMIT 1 on the _id column; returns 0 when no row matches or the database is closed.
     */
    protected long findFirstId(String tableName, String selection, String[] selectionArgs) {
        return readFirstLong(queryFiltered(false, tableName, new String[]{"_id"}, selection, selectionArgs, null, null, null, "1"));
    }

    protected long findLongWithList(String tableName, String columnName, String selection, List filters, long defaultValue) {
        return findLong(tableName, columnName, selection, toStringArray(filters), defaultValue);
    }

    protected long findLong(String tableName, String columnName, String selection, String[] selectionArgs, long defaultValue) {
        return readFirstLongOr(queryFiltered(false, tableName, new String[]{columnName}, selection, selectionArgs, null, null, null, "1"), defaultValue);
    }

    private static long readFirstLong(Cursor cursor) {
        return readFirstLongOr(cursor, 0L);
    }

    /**
     * Closes the cursor in all cases and returns defaultValue when there is no row.
     */
    private static long readFirstLongOr(Cursor cursor, long defaultValue) {
        try {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return defaultValue;
    }

    public boolean setIdGroup(String tableName, String ids, long idGroup) {
        return updateIdGroup(tableName, ids, idGroup, "idGroup");
    }

    /**
     * ids must be a ready comma-separated list, e.g. "4,7,9", and is inserted into the SQL text;
     * an empty string changes nothing and returns false, and this path runs execSQL directly so no
     * backup is scheduled.
     */
    public boolean updateIdGroup(String tableName, String ids, long idGroup, String idGroupColumnName) {
        try {
            if (ids.length() > 0) {
                String sql = "UPDATE " + tableName + " Set " + idGroupColumnName + "=" + idGroup + " Where _id IN (" + ids + ")";
                database.execSQL(sql);
                return true;
            }
        } catch (SQLException e) {
            ErrorReporter.report(e, appContext);
        }
        return false;
    }

    /**
     * Returns the array repeated twice, e.g. [a,b] becomes [a,b,a,b], for queries that use the
     * same placeholders in two places.
     */
    protected String[] duplicateArray(String[] from) {
        int size = from.length;
        String[] temp = new String[size * 2];
        for (int i = 0; i < size; ++i) {
            temp[i] = from[i];
            temp[i + size] = from[i];
        }
        return temp;
    }

    /**
     * Reads the size first so the loop only copies the original items, e.g. [a,b] becomes
     * [a,b,a,b].
     */
    public void duplicateListItems(List list) {
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            String child = (String) list.get(i);
            list.add(child);
        }
    }

    /**
     * Runs raw SQL with or without bind parameters; on success a backup is scheduled, any
     * exception is logged and false returned.
     */
    protected boolean execSql(String sql, Object[] params) {
        try {
            if (params == null) {
                database.execSQL(sql);
            } else {
                database.execSQL(sql, params);
            }
            scheduleBackup();
            return true;
        } catch (Exception e) {
            ErrorReporter.logException(e);
            return false;
        }
    }

    public Cursor queryPosition(String table, String orderField, CharSequence value, long id) {
        return queryPositionOf(table, new String[]{"_id"}, orderField, value, id);
    }

    /**
     * Returns the _id of a row whose orderField equals value, preferring the row with the given
     * id; an empty or null value returns 0 without querying.
     */
    public long getPosition(String table, String orderField, CharSequence value, long id) {
        if (value != null && value.length() > 0)
            return readFirstLong(queryPosition(table, orderField, value, id));
        return 0L;
    }

    public long getPositionOf(String table, CharSequence value, long id) {
        return getPosition(table, displayNameSql(table), value, id);
    }

    /**
     * Returns null when the database is closed, nothing matches or the value is null; the cursor
     * is closed in every case.
     */
    protected static String queryFirstString(SQLiteDatabase database, String table, String column, String selection, String[] args, String orderBy) {
        Cursor cursor = DbAdapter.queryIfOpen(database, false, table, new String[]{column}, selection, args, null, null, orderBy, "1");
        String s = null;

        try {
            if (cursor != null)
                if (cursor.moveToFirst())
                    s = cursor.getString(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return s;
    }

    /**
     * orderField is placed as SQL before "= ?", so it can be a column or an expression such as the
     * display-name SQL.
     */
    public Cursor queryPositionOf(String table, String[] columns, String orderField, CharSequence currentValue, long currentId) {
        String where = orderField + " = ?";
        // the row with the current id comes first
        String orderBy ="Case When " + "_id" + "=" + String.valueOf(currentId) + " Then 0 Else 1 End";

        return queryFiltered(false, table, columns, where, new String[]{currentValue.toString()}, null, null, orderBy, "1");
    }

    public Cursor queryAllNames(String tableName) {
        return queryNamesWithFilter(tableName, "", "");
    }

    /**
     * No extra rows are added to the name list; extraColumns and extraUnionColumns are appended
     * raw after the base columns.
     */
    public Cursor queryNamesWithFilter(String tableName, String extraColumns, String extraUnionColumns) {
        return queryNameList(tableName, false, false, false, false, ResourceIds.label_item_all, extraColumns, extraUnionColumns);
    }

    public Cursor queryNames(String tableName) {
        return queryNamesSorted(tableName, true);
    }

    public Cursor queryNamesSorted(String tableName, boolean includeNone) {
        return queryNamesWithSuffix(tableName, includeNone, "", "");
    }

    /**
     * Adds the "unset" row, and the "none" row when includeNone is set.
     */
    public Cursor queryNamesWithSuffix(String tableName, boolean includeNone, String extraColumns, String extraUnionColumns) {
        return queryNameList(tableName, false, true, includeNone, false, ResourceIds.label_item_all, extraColumns, extraUnionColumns);
    }

    private Cursor queryNameList(String tableName, boolean includeAll, boolean includeUnset, boolean includeNone, boolean includeOther, int allCaptionResId, String extraColumns, String extraUnionColumns) {
        return queryOrderedNames(tableName, includeAll, includeUnset, includeNone, includeOther, allCaptionResId, ResourceIds.label_item_none, ResourceIds.label_item_unset, extraColumns, extraUnionColumns);
    }

    /**
     * Unions table rows (idGroup 2) with optional synthetic rows: All as -2 with group 0, None as
     * 0 with group 1, Unset as -2 with group 3 and Other as -3 with group 4, so ordering by
     * idGroup places them around the real names.
     */
    protected String buildNameSelectSql(String tableName, boolean includeAll, boolean includeUnset, boolean includeNone, boolean includeOther, int allCaptionResId, int noneLabelResId, int unsetLabelResId, String extraColumns, String extraUnionColumns) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append("_id").append(",");
        sql.append("Name").append(",");
        sql.append("Name").append(" AS ").append("Caption").append(",");
        sql.append(" 2 AS ").append("idGroup");
        // extraColumns is appended straight after idGroup, so it must start with a comma;
        // extraUnionColumns must supply the same number of columns for each synthetic row.
        sql.append(extraColumns);
        sql.append(" FROM ").append(tableName);
        // The label strings are put into single-quoted literals as they are, without going through
        // escapeQuotes.
        if (includeAll) {
            sql.append(" UNION ALL SELECT ");
            sql.append(-2);
            sql.append(", ").append(" '").append(appContext.getString(ResourceIds.label_item_all)).append("',");
            sql.append(" '").append(appContext.getString(allCaptionResId)).append("',");
            sql.append(" 0 ");
            sql.append(extraUnionColumns);
        }
        if (includeNone) {
            sql.append(" UNION ALL SELECT ");
            sql.append("0, ").append(" '").append(appContext.getString(noneLabelResId)).append("',");
            sql.append(" '").append(appContext.getString(noneLabelResId)).append("',");
            sql.append(" 1 ");
            sql.append(extraUnionColumns);
        }
        if (includeUnset) {
            sql.append(" UNION ALL SELECT ");
            sql.append(-2).append(", ").append(" '").append(appContext.getString(unsetLabelResId)).append("',");
            sql.append(" '").append(appContext.getString(unsetLabelResId)).append("',");
            sql.append(" 3 ");
            sql.append(extraUnionColumns);
        }
        if (includeOther) {
            sql.append(" UNION ALL SELECT ");
            sql.append(-3).append(", ").append(" '").append(appContext.getString(ResourceIds.label_item_none2)).append("',");
            sql.append(" '").append(appContext.getString(ResourceIds.label_item_none2)).append("',");
            sql.append(" 4 ");
            sql.append(extraUnionColumns);
        }
        return sql.toString();
    }

    protected Cursor queryOrderedNames(String tableName, boolean includeAll, boolean includeUnset, boolean includeNone, boolean includeOther, int allCaptionResId, int noneLabelResId, int unsetLabelResId, String extraColumns, String extraUnionColumns) {
        String sql = buildNameSelectSql(tableName, includeAll, includeUnset, includeNone, includeOther, allCaptionResId, noneLabelResId, unsetLabelResId, extraColumns, extraUnionColumns);
        // Sort by group first, then by Name within the table rows.
        sql += " ORDER BY " + "idGroup" + "," + "Name";
        return rawQuery(sql, new String[] {});
    }

    /**
     * Builds an in-memory list in the order All (-2), None (0) when fullNames is set, the extra
     * filters, the table rows sorted by Name, and Other (-3) last.
     */
    public List getNameList(String tableName, boolean fullNames, int noneLabelResId, AppUtils.GroupFilter... additionalFilters) {
        List temp = new ArrayList();
        temp.add(new AppUtils.GroupFilter(-2L, appContext.getString(ResourceIds.label_item_all)));
        if (fullNames)
            temp.add(new AppUtils.GroupFilter(0L, appContext.getString(noneLabelResId)));
        if (additionalFilters.length > 0)
            for (AppUtils.GroupFilter filter: additionalFilters)
                temp.add(filter);
        Cursor cursor = null;
        try {
            // Through queryTable, "Name" is the ORDER BY and the empty string the LIMIT.
            cursor = queryRows(tableName, new String[]{"_id", "Name"}, "", null, "Name", "");
            if (cursor != null && cursor.moveToFirst()) {
                int pos1 = cursor.getColumnIndex("_id");
                int pos2 = cursor.getColumnIndex("Name");
                boolean first = true;
                do {
                    // The third argument is true only for the first table row; it is also true on
                    // the trailing Other entry.
                    temp.add(new AppUtils.GroupFilter(cursor.getLong(pos1), cursor.getString(pos2), first));
                    first = false;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Added even when the table is empty or the cursor is null.
        temp.add(new AppUtils.GroupFilter(-3L, appContext.getString(ResourceIds.label_item_none2), true));
        return temp;
    }

    public List getNameListWithDefaults(String tableName, boolean fullNames, AppUtils.GroupFilter... additionalFilters) {
        return getNameList(tableName, fullNames, ResourceIds.label_item_none, additionalFilters);
    }

    public List getNameListWithAll(String tableName, AppUtils.GroupFilter... additionalFilters) {
        return getNameListWithDefaults(tableName, true, additionalFilters);
    }

    /**
     * Requires the contacts permission; links unlinked rows to contacts first, then stores each
     * linked contact's photo Uri, or null when there is none, in thumbnailUri.
     */
    protected boolean syncContactThumbnails(Context context, SQLiteDatabase database, String tableName) {
        if (!AppUtils.hasPermission(context, "android.permission.READ_CONTACTS"))
            return false;
        // Runs before the thumbnail query so rows that just got an IdContact also get their
        // thumbnail.
        linkContacts(context, database, tableName);
        Cursor cursor = null;

        try {
            boolean valid = true;
            int pos1, pos2;

            String where = " Not " +
                    "IdContact" +
                    " Is null ";

            ColumnBuilder columns = new ColumnBuilder(tableName);
            columns.addColumn("_id");
            columns.addColumn("IdContact");

            cursor = database.query(tableName,
                    columns.toArray(),
                    where, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                pos1 = cursor.getColumnIndex("_id");
                pos2 = cursor.getColumnIndex("IdContact");
                do {
                    String contactId = cursor.getString(pos2);
                    ContentValues values = new ContentValues();
                    // IdContact is parsed as a Uri; ButtonContact.getPhotoUri returns the photo
                    // for that contact or null.
                    Uri photoUri = ButtonContact.getPhotoUri(context, AppUtils.parseUriOrNull(contactId));
                    if (photoUri == null) {
                        values.put("thumbnailUri", (String) null);
                    } else {
                        values.put("thumbnailUri", photoUri.toString());
                    }
                    updateById(database, tableName, values, cursor.getLong(pos1));
                } while (cursor.moveToNext());
            } else {
                // No linked rows means false, which is also returned after any exception.
                valid = false;
            }
            return valid;
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Looks up a contact by email and mobile phone for every row with no IdContact, but only when
     * the table has at least one of those columns; returns true only if such rows were found and
     * processed.
     */
    protected boolean linkContacts(Context context, SQLiteDatabase database, String tableName) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            boolean hasEmail = false;
            boolean hasPhone = false;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String columnName = cursor.getString(1);
                    if ("Email".equals(columnName)) {
                        hasEmail = true;
                    } else if ("PhoneMobile".equals(columnName)) {
                        hasPhone = true;
                    }
                } while (cursor.moveToNext());
            }

            // Closed and cleared here so the finally block does not close it a second time after
            // the cursor is reused below.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            if (hasEmail || hasPhone) {
                String where = "IdContact" +
                        " Is null ";

                ColumnBuilder columns = new ColumnBuilder(tableName);
                columns.addColumn("_id");
                if (hasEmail) {
                    columns.addColumn("Email");
                }
                if (hasPhone) {
                    columns.addColumn("PhoneMobile");
                }

                cursor = database.query(tableName,
                        columns.toArray(),
                        where, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int pos1 = cursor.getColumnIndex("_id");
                    int emailIdx = hasEmail ? cursor.getColumnIndex("Email") : -1;
                    int phoneIdx = hasPhone ? cursor.getColumnIndex("PhoneMobile") : -1;

                    do {
                        String email = (emailIdx != -1) ? cursor.getString(emailIdx) : null;
                        String phone = (phoneIdx != -1) ? cursor.getString(phoneIdx) : null;

                        // A null result is written as NULL, so rows without a match stay eligible
                        // for the next run.
                        String contactId = ImportPreferenceFragmentBase.getContactUri(context, email, phone);

                        ContentValues values = new ContentValues();
                        if (contactId == null) {
                            values.putNull("IdContact");
                        } else {
                            values.put("IdContact", contactId);
                        }
                        updateById(database, tableName, values, cursor.getLong(pos1));
                    } while (cursor.moveToNext());
                    return true;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Rewrites every row with trimmed name parts, turning empty values into NULL; errors are
     * reported and stop the loop.
     */
    protected void trimNameColumns(Context context, SQLiteDatabase database, String tableName, boolean hasMiddleName) {
        Cursor cursor = null;
        try {
            ColumnBuilder columns = new ColumnBuilder(tableName);
            columns.addColumn("_id");
            columns.addColumn("FirstName");
            columns.addColumn("LastName");
            if (hasMiddleName) {
                columns.addColumn("MiddleName");
            }

            cursor = database.query(tableName,
                    columns.toArray(),
                    null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int pos1 = cursor.getColumnIndex("_id");
                int firstIdx = cursor.getColumnIndex("FirstName");
                int lastIdx = cursor.getColumnIndex("LastName");
                int middleIdx = hasMiddleName ? cursor.getColumnIndex("MiddleName") : -1;

                do {
                    ContentValues values = new ContentValues();
                    values.put("FirstName", trimOrNull(cursor.getString(firstIdx)));
                    values.put("LastName", trimOrNull(cursor.getString(lastIdx)));
                    if (hasMiddleName) {
                        values.put("MiddleName", trimOrNull(cursor.getString(middleIdx)));
                    }
                    updateById(database, tableName, values, cursor.getLong(pos1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns an already positioned cursor over the stored credential; no row means no password
     * was set.
     */
    public Cursor getSecurityCredentials() {
        return queryRows("security",
                new String[]{
                        "Password",
                        "Salt"},
                "", new String[]{}, "", "");
    }

    public Cursor getDataResetCredentials() {
        return queryRows("datareset",
                new String[]{
                        "Password",
                        "Salt"},
                "", new String[]{}, "", "");
    }

    /**
     * Returns false at once when READ_CONTACTS is granted; otherwise it returns true if any row
     * has a non-null IdContact.
     */
    protected boolean hasContactIds(Context context, SQLiteDatabase database, String tableName) {

        if (AppUtils.hasPermission(context, "android.permission.READ_CONTACTS"))
            return false;

        boolean hasIds = false;

        Cursor cursor = null;
        try {
            String where = " Not " +
                    "IdContact" +
                    " Is null ";
            cursor = database.query(tableName,
                    new String[]{
                            "_id"
                    },
                    where,
                    null, null, null, null,
                    "1");
            if (cursor != null && cursor.moveToFirst())
                hasIds = true;
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return hasIds;
    }

    /**
     * Splits a single full-name string into parts, following the user's name-order preference.
     */
    public static class NameParts {
        public String lastName;
        public String middleName;
        public String firstName;

        public NameParts(
                Context context,
                String fullname,
                boolean hasMiddleName) {
            if (fullname == null)
                fullname = "";
            fullname = fullname.trim();
            // Splits on single spaces, so repeated spaces yield empty pieces; an empty input gives
            // one empty piece, which in first-name-first order becomes an empty first name.
            String pieces[] = fullname.split(" ");
            StringBuilder newName;

            if (isLastNameFirst(context)) {
                switch (pieces.length) {
                    case 2: {
                        // no puede haber segundo nombre
                        firstName = pieces[1];
                        lastName = pieces[0];
                        break;
                    }
                    case 1: {
                        firstName = null;
                        lastName = pieces[0];
                        break;
                    }
                    default: {
                        // Three or more pieces: without a middle name the first half goes to the
                        // last name, e.g. "A B C D" gives last name "A B" and first name "C D";
                        // with a middle name, one piece becomes last, the inner pieces middle and
                        // the final piece first.
                        int pos = hasMiddleName ? 1 : pieces.length / 2;
                        newName = new StringBuilder();
                        for (int i = 0; i <= pos - 1; ++i) {
                            newName.append(pieces[i]).append(" ");
                        }
                        lastName = newName.toString().trim();
                        if (hasMiddleName) {
                            pos = 1;
                            newName = new StringBuilder();
                            // Collects pieces from index 1 up to the second-to-last as the middle
                            // name; the last piece is then used alone for the other part.
                            for (int i = pos; i <= pieces.length - 2; ++i) {
                                newName.append(pieces[i]).append(" ");
                            }
                            middleName = newName.toString().trim();
                            pos = pieces.length -1;
                        }
                        newName = new StringBuilder();
                        for (int i = pos; i <= pieces.length -1; ++i) {
                            newName.append(pieces[i]).append(" ");
                        }
                        firstName = newName.toString().trim();

                        break;
                    }
                }

            } else {
                switch (pieces.length) {
                    case 1: {
                        firstName = pieces[0];
                        lastName = null;
                        break;
                    }
                    case 2: {
                        // no puede haber segundo nombre
                        firstName = pieces[0];
                        lastName = pieces[1];
                        break;
                    }
                    default: {
                        // Mirror of the last-name-first case: "A B C D" without middle name gives
                        // first "A B" and last "C D"; with middle name it gives first "A", middle
                        // "B C" and last "D".
                        int pos = hasMiddleName ? 1 : pieces.length / 2;
                        newName = new StringBuilder();
                        for (int i = 0; i <= pos - 1; ++i) {
                            newName.append(pieces[i]).append(" ");
                        }
                        firstName = newName.toString().trim();
                        if (hasMiddleName) {
                            pos = 1;
                            newName = new StringBuilder();
                            for (int i = pos; i <= pieces.length - 2; ++i) {
                                newName.append(pieces[i]).append(" ");
                            }
                            middleName = newName.toString().trim();
                            pos = pieces.length -1;
                        }
                        newName = new StringBuilder();
                        for (int i = pos; i <= pieces.length -1; ++i) {
                            newName.append(pieces[i]).append(" ");
                        }
                        lastName = newName.toString().trim();
                        break;
                    }
                }
            }
        }
    }

    /**
     * A saved preference wins; otherwise a boolean resource gives the default, so it can differ
     * per locale or build.
     */
    public static boolean isLastNameFirst(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefConfLastNameFirst", context.getResources().getBoolean(BoolResIds.prefConfLastNameFirst));
    }

    /**
     * Removes the dynamic shortcut whose id is the number as text, then trims when the dynamic
     * plus manifest count still equals the per-activity limit.
     */
    @TargetApi(25)
    protected void removeShortcut(long shortcutId) {
        try {
            if (Build.VERSION.SDK_INT >= 25) {

                ShortcutManager shortcutManager = appContext.getSystemService(ShortcutManager.class);

                List ids = Arrays.asList(
                        String.valueOf(shortcutId));
                shortcutManager.removeDynamicShortcuts(ids);

                // Counts dynamic and manifest shortcuts together, since both count against the
                // per-activity limit.
                boolean trimNeeded = shortcutManager.getDynamicShortcuts().size() +
                        shortcutManager.getManifestShortcuts().size() ==
                        shortcutManager.getMaxShortcutCountPerActivity();
                if (trimNeeded)
                    trimShortcuts();

            }
        } catch (Exception e) {
            ErrorReporter.report(e, appContext);
        }
    }

    /**
     * Adds the shortcut only when there is room; at the limit it calls trimShortcuts instead and
     * this shortcut is not added. Unlike removeShortcut it does not check the SDK level itself.
     */
    @TargetApi(25)
    protected void addShortcut(ShortcutInfo shortcut) {
        if (shortcut == null)
            return;
        try {
            ShortcutManager shortcutManager = appContext.getSystemService(ShortcutManager.class);

            // Same dynamic plus manifest count as removeShortcut, tested against the limit with
            // "<".
            boolean hasRoom = shortcutManager.getDynamicShortcuts().size() +
                    shortcutManager.getManifestShortcuts().size() <
                    shortcutManager.getMaxShortcutCountPerActivity();

            if (hasRoom) {

                List shortcuts = Arrays.asList(shortcut);

                shortcutManager.addDynamicShortcuts(shortcuts);

            } else
                trimShortcuts();

        } catch (Exception e) {
            ErrorReporter.report(e, appContext);
        }
    }

    /**
     * IF EXISTS makes a missing table a no-op; other errors are only logged.
     */
    protected static void dropTable(SQLiteDatabase db, String table) {
        try {
            String sql = "  DROP TABLE if exists " + table;
            db.execSQL(sql);
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * Plain ALTER TABLE ADD; errors such as an existing column are left to the caller.
     */
    protected void addColumn(SQLiteDatabase database, String tableName, String columnName, String columnType) {
        String sql = "ALTER TABLE " + tableName + " ADD " + columnName + " " + columnType;
        database.execSQL(sql);
    }

    protected void addNullableColumn(SQLiteDatabase database, String tableName, String columnName) {
        addIntegerColumn(database, tableName, columnName, true);
    }

    protected void addIntegerColumn(SQLiteDatabase database, String tableName, String columnName, boolean isNullable) {
        addColumn(database, tableName, columnName, "integer " + (isNullable ? "null" : "not null"));
    }

    /**
     * Rebuilds a table by copying into tmp, dropping the original and renaming, the usual way to
     * change a SQLite table's columns; selectFields and insertFields must list matching columns in
     * the same order.
     */
    protected void recreateTable(SQLiteDatabase db, String tableName, String selectFields, String insertFields, String createSql) {
        // Drops any tmp table left by an earlier run so the CREATE below does not fail.
        dropTable(db, "tmp");

        String sql = " Create table tmp " + createSql;
        db.execSQL(sql);

        sql = "INSERT INTO tmp (" + insertFields + ")  SELECT " + selectFields + " FROM " + tableName;
        db.execSQL(sql);

        sql = "  DROP TABLE " + tableName;
        db.execSQL(sql);

        sql = " ALTER TABLE tmp RENAME TO " + tableName;
        db.execSQL(sql);

    }

    /**
     * Looks the name up in sqlite_master with type table, so views and indexes of that name do not
     * count.
     */
    protected boolean tableExists(SQLiteDatabase database, String tableName) {
        Cursor cursor = null;
        try {
            cursor = database.query("sqlite_master",
                    new String[]{"name"},
                    "type=? AND name=?", new String[]{"table", tableName},
                    "", "", "", "1");

            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private ContentValues nameValues(String name) {
        ContentValues values = new ContentValues();
        values.put("Name", name != null ? name.trim() : name);
        return values;
    }

    protected long insertName(String tableName, String name) {
        return insert(tableName, nameValues(name));
    }

    /**
     * Both tables hold a password value and salt; onCreate runs this before the adapter's own
     * tables.
     */
    public static void createSecurityTables(SQLiteDatabase database) {
        database.execSQL("create table security(Password text not null, Salt text not null)");
        database.execSQL("create table datareset(Password text not null, Salt text not null)");
    }

    /**
     * Deletes the rows of every table listed in sqlite_master, the security tables included;
     * tables are kept.
     */
    public void clearAllTables() {

        Cursor cursor = null;

        try {
            cursor = queryByColumn("sqlite_master",
                    new String[]{"name"},
                    "type", "table", "", "");

            // isFirst works because queryTable already moved the cursor to its first row.
            if (cursor != null && cursor.isFirst()) {
                do {
                    String table = cursor.getString(0);
                    clearTable(table);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public String getEscapedString(int resId) {
        return getResourceEscaped(appContext, resId);
    }

    public static String getResourceEscaped(Context context, int resId) {
        return escapeQuotes(context.getString(resId));
    }

    /**
     * Doubles single quotes so text can go inside a quoted SQL literal; null stays null.
     */
    public static String escapeQuotes(String text) {
        if (text == null) {
            return null;
        }
        text = text.replace("'", "''");
        return text;
    }

    @TargetApi(25)
    public static void reportShortcutUsedById(Context context, long shortcutId) {
        reportShortcutUsed2(context, String.valueOf(shortcutId));
    }

    /**
     * Reports usage only on API 25 or later; any exception from the shortcut service is reported
     * rather than thrown.
     */
    @TargetApi(25)
    public static void reportShortcutUsed2(Context context, String shortcutId) {
        try {
            if (Build.VERSION.SDK_INT >= 25) {

                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

                shortcutManager.reportShortcutUsed(shortcutId);
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
    }

    /**
     * Asks the application object, so the context must belong to an AppApplication.
     */
    public static boolean isBackupRunning(Context context) {
        return ((AppApplication) context.getApplicationContext()).isBackupRunning(context);
    }

    /**
     * Wraps the target file in a BackupResult so the same copy logic serves file and Uri backups.
     */
    public static boolean backupToFile(Context context, boolean fromPref, boolean showMessage, File target) {
        LocalBDPreferenceFragment.BackupResult result = new LocalBDPreferenceFragment.BackupResult();
        result.backupFile = target;
        return performBackup(context, fromPref, showMessage, result);
    }

    /**
     * Copies the database file to result's file or, when that is null, to its Uri; returns true
     * only after a successful copy, then records the time in result.date.
     */
    public static boolean performBackup(Context context, boolean fromPref, boolean showMessage, LocalBDPreferenceFragment.BackupResult result)
    {
        try {
            // A running backup skips this one; the message is shown only for requests not coming
            // from the preference path.
            if (isBackupRunning(context)) {
                if (!fromPref)
                    ErrorReporter.showMessage(context, ResourceIds.message_backup_running);
            }
            else {

                try {
                    File source = getDatabaseFile(context);
                    File target = result.backupFile;
                    if (target != null) {
                        boolean success = FileUtils.copyFile(source, target, context, !fromPref);
                        if (!success) {
                            // A failed file copy during automatic backup, with the app in the
                            // foreground, asks the user whether to turn local auto backup off.
                            if (fromPref && (!AppUtils.isInBackground(context))) {
                                String message = StringUtils.formatResource(context,
                                        ResourceIds.message_backup_disabled,
                                        ResourceIds.mncd_backup);
                                if (ErrorReporter.askConfirmation(context, message)) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                    editor.putBoolean("prefDBLocalBackupAuto", false);
                                    editor.apply();
                                }
                            }
                            return false;
                        }
                    } else {
                        Uri uri = result.backupUri;
                        if (uri != null) {

                            boolean success = FileUtils.copyFileToUri(source, uri, context, !fromPref);
                            if (!success)
                                return false;

                            // On API 30 and later a MediaStore entry gets its modification time
                            // refreshed, in seconds as that column expects, and its favorite flag
                            // cleared.
                            if (result.fromMediaStore &&
                                    Build.VERSION.SDK_INT >= 30) {
                                ContentValues cv = new ContentValues();
                                cv.put("date_modified", System.currentTimeMillis() / 1000L);
                                cv.put("is_favorite", 0);
                                context.getContentResolver().update(result.backupUri, cv, null);
                            }
                        } else {
                            ErrorReporter.showMessage(context, StringUtils.format(context.getString(ResourceIds.message_backup_error2), result.getPath()));
                            return false;
                        }
                    }

                    // Only reached after a successful copy, so the date marks the last good
                    // backup.
                    result.date = System.currentTimeMillis();

                    if (showMessage)
                        ErrorReporter.showMessage(context, StringUtils.format(context.getString(ResourceIds.message_backup_made), result.getPath()));
                    return true;
                } catch (Exception e) {
                    ErrorReporter.report(e, context);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
        return false;
    }

    public static File getDatabaseFile(Context context) {
        return context.getDatabasePath(getDatabaseName(context));
    }

    /**
     * Has the application close its database so the file can be overwritten without an open
     * connection.
     */
    private static void prepareBackup(Activity context) {
        ((AppApplication) context.getApplicationContext()).closeDatabase();
    }

    private static void notifyRestored(Activity activity, Callback callback) {
        ErrorReporter.showMessage(activity, ResourceIds.message_restore_ok);

        ((AppApplication) activity.getApplicationContext()).onDatabaseRestored(activity, callback);
    }

    /**
     * Opens the Uri through the ContentResolver and restores from its stream; the stream is closed
     * quietly in all cases, and a null Uri returns false.
     */
    public static boolean restoreFromUri(Activity context, Callback callback, Uri fileUri) {
        boolean success = false;

        if (fileUri != null) {
            InputStream input = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                input = resolver.openInputStream(fileUri);
                success = restoreFromInput(context, callback, input);
            } catch (Exception e) {
                ErrorReporter.report(e, context);
            } finally {
                FileUtils.closeQuietly(input);
            }
        }
        return success;
    }

    /**
     * Closes the database, writes the stream over the database file and on success shows a message
     * and passes control to the application's restore handling.
     */
    private static boolean restoreFromInput(Activity activity, Callback callback, InputStream backupInput) {
        try {
            prepareBackup(activity);
            File target = getDatabaseFile(activity);
            boolean success = FileUtils.saveStreamToFile(backupInput, target, activity, true);
            if (success) {
                notifyRestored(activity, callback);
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, activity);
        }
        return false;
    }

    /**
     * Checks that the backup exists before closing the database, so a missing file leaves the
     * current data untouched and shows its path.
     */
    public static boolean restoreFromFile(Activity activity, Callback callback, File backupFile) {

        try {
            if (backupFile.exists()) {
                prepareBackup(activity);
                File target = getDatabaseFile(activity);
                boolean success = FileUtils.copyFile(backupFile, target, activity, true);
                if (success) {
                    notifyRestored(activity, callback);
                    return true;
                }
            } else
                ErrorReporter.showMessage(activity, StringUtils.format(activity.getString(ResourceIds.message_backup_not_found), backupFile.getAbsolutePath()));
        } catch (Exception e) {
            ErrorReporter.report(e, activity);
        }
        return false;
    }

    /**
     * Same order as the other restores: close the database, overwrite its file from the in-memory
     * stream, then notify.
     */
    public static boolean restoreFromStream(Activity activity, Callback callback, ByteArrayOutputStream backupStream) {

        try {
            prepareBackup(activity);
            File target = getDatabaseFile(activity);
            boolean success = FileUtils.writeStreamToFile(
                    backupStream,
                    target,
                    activity,
                    true);
            if (success) {
                notifyRestored(activity, callback);
                return true;
            }

        } catch (Exception e) {
            ErrorReporter.report(e, activity);
        }
        return false;
    }


    /**
     * Opens a writable adapter through the application, runs loadData to exercise the schema and
     * data, and closes it even on failure; a SQLException is reported, not thrown.
     */
    public static void verifyDatabase(Context context) {
        DbAdapter dbAdapter = null;
        try {
            dbAdapter = ((AppApplication) context.getApplicationContext()).createDatabase(context, false);
            dbAdapter.loadData();
        } catch (SQLException e) {
            ErrorReporter.report(e, context);
        } finally {
            if (dbAdapter != null)
                dbAdapter.close();
        }
    }

    private boolean hasAutoBackup() {
        return localAutoBackup || onlineAutoBackup;
    }

    /**
     * Called after each successful write: sync gets notified, and with a Handler the backup is
     * pushed back to 2 seconds after the latest change, so a burst of writes yields one backup.
     */
    private void scheduleBackup() {
        if (syncManager != null)
            syncManager.notifyDataChanged();
        if (hasAutoBackup()) {
            if (handler != null) {
                // Removing first cancels the earlier post, which makes this a debounce instead of
                // queuing one backup per write.
                handler.removeCallbacks(backupRunnable);
                handler.postDelayed(backupRunnable, 2000L);
            } else {
                // Without a Handler the backup waits until close or closeHelper runs it on the
                // closing thread.
                backupPending = true;
            }
        }
    }

    /**
     * Runs on the worker thread from BackupThreadRunnable or synchronously from close; the local
     * copy goes to the Uri chosen by GetBackupUri, and the online part only sets the Drive
     * client's auto-backup flag.
     */
    private void autoBackup(Context context) {
        Log.w("Backup!", "Backup auto");
        if (localAutoBackup)
            performBackup(context, true, false, LocalBDPreferenceFragment.GetBackupUri(context));
        if (onlineAutoBackup)
            onlineBackupClient.setAutoBackup(true);

    }

}
