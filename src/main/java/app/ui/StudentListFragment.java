/*
 * Lists interested records filtered by group, item index and a student-only flag, and offers two
 * exports. onCreate reads the student-only flag from the fragment arguments, and saveExtras and
 * restoreExtras keep the item index across saved state. StudentCursorLoader reads the sort key,
 * search text, student flag, group id and item index from a state bundle and queries
 * getInterestedByGroup. startStudentExport shares a column report of the group's records.
 * startItemExport writes the records with coordinates for the checked ids to a KMZ through
 * KmlWriter and shares it. Both exports run on new threads with values captured at call time.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.database.DbAdapter;
import app.database.ReportCursorAdapter;
import app.database.ReportLoaderHelper;
import app.files.FileUtils;
import app.geo.LatLng;
import app.kml.KmlWriter;

import com.service.common.ContextCursorLoader;
import com.service.common.BaseListFragment;
import com.service.reports.ReportDatabase;
import com.service.reports.ReportArgs;

import util.ErrorReporter;

import excel.ReportColumns;

public class StudentListFragment extends BaseListFragment
        implements LoaderManager.LoaderCallbacks {

    /**
     * Bundle key for the student-only flag, used in the fragment arguments, the saved state and
     * the loader bundle.
     */
    public static String STUDENT_KEY = "Student";
    private static String ITEM_KEY = "Item";

    private boolean studentOnly = false;

    private int itemIndex;
    private ReportLoaderHelper loader;
    private ReportCursorAdapter adapter;

    /**
     * Gives the nested StudentCursorLoader the item key used to read the index from its bundle.
     */
    static String getItemKey() {
        return ITEM_KEY;
    }

    /**
     * Runs on a worker thread. It queries the records with coordinates for checkedIds, writes one
     * placemark per row, finishes the KMZ and shares it. The writer, cursor and database helper
     * are released in finally on every path, including the early return after a completed export.
     */
    private Runnable buildExportTask(final FileUtils.ShareAction action, final Activity host, final String checkedIds, final long groupId, final int viewId, final boolean studentFilter) {

        return new Runnable() {
            @Override
            public void run() {

                ReportDatabase db = new ReportDatabase(host, true);
                KmlWriter writer = null;
                Cursor cursor = null;

                try {
                    db.prepare();

                    cursor = db.getInterestedWithCoordinates(checkedIds , groupId, viewId, studentFilter);
                    // moveToFirst returns false on an empty result, so no rows leads to the same
                    // message as a null cursor.
                    if (cursor != null && cursor.moveToFirst()) {

                        // Get the column indexes
                        int columnName = cursor.getColumnIndex("FullName");
                        // Column indexes are looked up once before the loop because they are the
                        // same for every row.
                        int columnStreet = cursor.getColumnIndex("Street");
                        int columnCity = cursor.getColumnIndex("City");
                        int columnNE_Latitude = cursor.getColumnIndex("dbl_NE_Latitude");
                        int columnNE_Longitude = cursor.getColumnIndex("dbl_NE_Longitude");
                        int columnSW_Latitude = cursor.getColumnIndex("dbl_SW_Latitude");
                        int columnSW_Longitude = cursor.getColumnIndex("dbl_SW_Longitude");

                        writer = new KmlWriter();
                        // If begin fails, for lack of permission or of a stream, nothing is
                        // written and no message is shown; control leaves the try and finally
                        // still runs.
                        if (writer.begin(action, host)) {

                            do {

                                // Each row's two corners become a LatLngBounds inside addArea,
                                // whose center is the placemark position.
                                LatLng southwest = new LatLng(cursor.getDouble(columnSW_Latitude), cursor.getDouble(columnSW_Longitude));
                                LatLng northeast = new LatLng(cursor.getDouble(columnNE_Latitude), cursor.getDouble(columnNE_Longitude));

                                String name = cursor.getString(columnName);
                                String street = cursor.getString(columnStreet);
                                String city = cursor.getString(columnCity);

                                writer.addArea(name, street, city, southwest, northeast);

                            } while (cursor.moveToNext());

                            // Sharing happens only when the zip was written; a failed finish has
                            // already reported its error.
                            if (writer.finish()) {
                                String subject = host.getString(2131820973);
                                String optional = host.getString(2131821019);

                                FileUtils.shareKmz(action, writer.getUri(), host, subject, optional,
                                        ReportArgs.encodeCreditId(groupId, viewId, studentFilter),
                                        2131230940, null, ReportArgs.getServiceReportsChannel(host));
                            }
                            // The return still passes through finally, which closes the writer's
                            // stream.
                            return;
                        }
                    } else {
                        ErrorReporter.showMessage(host, 2131820635);
                    }
                } catch (Exception e) {
                    ErrorReporter.report(e, host);
                }
                finally {
                    if (writer != null) {
                        writer.release();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.closeHelper();
                }
            }
        };
    }

    /**
     * Runs on a worker thread and exports every record of the group and item as a column report.
     * The filter string is empty, so the current search text does not narrow it. Any exception
     * goes to ErrorReporter, and the helper is closed in finally.
     */
    private Runnable buildStudentExportTask(final FileUtils.ShareAction action, final int viewId, final Activity host, final String invitation, final String optional, final String sortOrder, final long groupId, final int viewItem, final Boolean studentFilter) {

        return new Runnable() {
            @Override
            public void run() {

                ReportDatabase db = new ReportDatabase(host, true);

                try {
                    db.prepare();

                    Cursor cursor = db.getInterestedByGroup(sortOrder, "", groupId, viewItem, studentFilter);

                    ReportColumns exportHeader = new ReportColumns(host, cursor);

                    // viewId chooses the column set: the two ids tested here get only first and
                    // last name, and any other id gets the phone, email, address and notes columns
                    // as well.
                    if (viewId == 2131296480 || viewId == 2131296493) {

                        exportHeader.addColumn("FirstName", 2131820824, 3);
                        exportHeader.addColumn("LastName", 2131820826, 3);
                    }
                    else {
                        exportHeader.addColumn("FirstName", 2131820824, 2);
                        exportHeader.addColumn("LastName", 2131820826, 2);
                        exportHeader.addColumn("PhoneMobile", 2131821028, 2);
                        exportHeader.addColumn("PhoneHome", 2131821027, 2);
                        exportHeader.addColumn("PhoneWork", 2131821030, 2);
                        exportHeader.addColumn("Email", 2131821132, 2.5f);
                        exportHeader.addColumn("Street", 2131820896, 5);
                        exportHeader.addColumn("City", 2131820722, 2.5f);
                        exportHeader.addColumn("Notes", 2131820842, 6);
                    }

                    int notificationTitle = 2131230936;
                    FileUtils.shareCursorWithTitle(action, cursor, exportHeader, null, null, host, invitation, optional,
                            ReportArgs.encodeReportId(groupId, viewItem, studentFilter, viewId),
                            notificationTitle, null, ReportArgs.getServiceReportsChannel(host));

                } catch (Exception e) {
                    ErrorReporter.report(e, host);
                }
                finally {
                    db.closeHelper();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fastScrollEnabled = true;
        loader = new ReportLoaderHelper(hostContext);

        Bundle bundle = getArguments();
        // The flag is read only when the key is present; otherwise studentOnly stays false.
        if (bundle != null && bundle.containsKey(STUDENT_KEY)) {
            studentOnly = bundle.getBoolean(STUDENT_KEY);
        }
    }

    private void applyFilter(String group) {
        indexColumn = group;

        ReportCursorAdapter theAdapter = adapter;
        if (theAdapter != null) {
            theAdapter.setIndexColumn(group);
        }
    }

    public void setSearch(String filterBy) {
        if (!searchQuery.equals(filterBy)) {

            searchQuery = filterBy;
            reloadStudents();
        }
    }

    public void startStudentExport(FileUtils.ShareAction action, int resId, CharSequence subject, CharSequence details) {

        // Sort order, group, item index and flag are copied now, so later field changes do not
        // affect the running export. The casts require subject and details to be String or null.
        new Thread(buildStudentExportTask(action, resId, getActivity(), (String) subject, (String) details, this.sortOrder, this.groupId, this.itemIndex, studentOnly)).start();
    }

    public void startItemExport(FileUtils.ShareAction action, String checkedIds) {

        // checkedIds is passed unchanged to the coordinates query.
        new Thread(buildExportTask(action, getActivity(), checkedIds, this.groupId, this.itemIndex, this.studentOnly)).start();
    }

    public void reloadStudents() {
        startLoading(false, createStateBundle());
    }

    public void applyArguments(String sortKey, String searchKey, long itemGroupId, int listItemIndex) {

        groupId = itemGroupId;
        // The index column changes only with a new sort key; applyFilter stores searchKey as
        // indexColumn.
        if (!sortOrder.equals(sortKey)) {

            sortOrder = sortKey;
            applyFilter(searchKey);
        }

        // itemIndex is set before createStateBundle runs, so any state the bundle takes from the
        // fields is current.
        itemIndex = listItemIndex;
        resetAndLoad(false, false, createStateBundle());
    }

    public void rebuildAdapter() {
        loader.reset();
        // The thumbnail helper is reset first, then a fresh adapter is built with it and the
        // current index column.
        adapter = ReportArgs.createInterestedAdapter(hostContext, loader, indexColumn);
        setCursorAdapter(adapter);
    }

    @Override
    public void restoreExtras(Bundle bundle) {

        // Bundle.getInt returns 0 when the key is missing, so the index falls back to 0.
        itemIndex = bundle.getInt(ITEM_KEY);
    }

    @Override
    public void saveExtras(Bundle bundle) {

        bundle.putBoolean(STUDENT_KEY, studentOnly);
        bundle.putInt(ITEM_KEY, itemIndex);
    }

    @Override
    public void onListReady() {

        adapter = ReportArgs.createInterestedAdapter(hostContext, loader, indexColumn);
        setCursorAdapter(adapter);

        initLoaderOnce(createStateBundle());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new StudentCursorLoader(hostContext, args);
    }

    /**
     * Stores the values without reloading; they take effect on the next adapter build or load.
     */
    public void setState(String defaultKey, String indexKey, long group, int widgetInterested, boolean countMap) {
        sortOrder = defaultKey;
        groupId = group;
        itemIndex = widgetInterested;
        indexColumn = indexKey;
        multiSelect = countMap;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loader.reset();
    }

    public static final class StudentCursorLoader extends ContextCursorLoader {

        private final String sortKey;
        private final String filterText;
        private final Boolean studentOnly;
        private final long groupId;
        private final int itemId;

        /**
         * Missing keys fall back to Bundle defaults: false for the student flag, 0 for group and
         * item.
         */
        public StudentCursorLoader(Context context, Bundle args) {
            super(context);

            sortKey = args.getString(sortKeyName);
            filterText = args.getString(searchKeyName);
            studentOnly = args.getBoolean(STUDENT_KEY);
            groupId = args.getLong(groupIdKeyName);
            itemId = args.getInt(getItemKey());
        }

        @Override
        public Cursor queryCursor(DbAdapter adapter) {
            ReportDatabase database = (ReportDatabase) adapter;
            return database.getInterestedByGroup(sortKey, filterText, groupId, itemId, studentOnly);
        }
    }
}
