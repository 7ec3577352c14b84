/*
 * Lists contacts through a cursor-backed adapter and exports them. onListReady builds the adapter
 * and starts the loader with a state bundle; ContactCursorLoader reads the sort key, search text
 * and group id from that bundle and queries getPublishersByFilter. setSearch, applyArguments and
 * setState change the shared sortOrder, searchQuery, indexColumn and groupId fields, and the first
 * two reload. startExport runs the export on a new thread with values copied at call time; that
 * thread opens its own ReportDatabase and hands the cursor to FileUtils.shareCursorWithTitle.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import adapters.DataAdapter;

import app.database.DbAdapter;
import app.database.ReportCursorAdapter;
import app.database.ReportLoaderHelper;
import app.files.FileUtils;

import com.service.common.AppUtils;
import com.service.common.ContextCursorLoader;
import com.service.common.BaseListFragment;
import com.service.reports.ReportDatabase;
import com.service.reports.ReportArgs;

import util.ErrorReporter;
import util.StringUtils;

import excel.ReportColumns;

public class ContactListFragment extends BaseListFragment
        implements LoaderManager.LoaderCallbacks {

    private ReportLoaderHelper loader;
    private ReportCursorAdapter adapter;

    /**
     * Binds IdContact, FullName and Notes to three views in the row layout and passes indexColumn
     * to the adapter. Contacts permission is read once here, so a change in permission takes
     * effect only when the adapter is rebuilt.
     */
    private ReportCursorAdapter createAdapter() {

        final boolean hasContactsPermission = AppUtils.hasPermission(hostContext, android.Manifest.permission.READ_CONTACTS);

        // Used to populate from the Cursor
        String[] dbColumns = new String[] {
                "IdContact",
                "FullName",
                "Notes"
        };

        // Views the columns are bound to
        int[] viewIds = new int[]{
                2131296516,
                2131296625,
                2131296658
        };

        // Create the cursor adapter that binds the columns to the row layout
        ReportCursorAdapter newAdapter =
                new ReportCursorAdapter(hostContext, 2131492981, null,
                                dbColumns, viewIds, 0, indexColumn);

        newAdapter.setViewBinder(new DataAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                // The IdContact branch returns true whether or not a thumbnail is loaded; without
                // permission the badge view is left as it is. Every other column falls through to
                // false.
                if (columnIndex == cursor.getColumnIndex("IdContact")) {

                    if (hasContactsPermission) {
                        String contactId = cursor.getString(columnIndex);
                        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has
                        // no thumbnailUri column.
                        String thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumbnailUri"));
                        // The anonymous binder reaches this fragment's loader through the static
                        // loaderOf accessor.
                        loaderOf(ContactListFragment.this).loadThumbnail(view, contactId, thumbUrl);
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("Notes")) {

                    String value = cursor.getString(columnIndex);
                    // Null or empty notes hide the view. The branch still returns false, so the
                    // view is not reported as handled here.
                    if (StringUtils.isEmpty(value)) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });

        return newAdapter;
    }

    /**
     * Accessor the view binder uses to reach the fragment's ReportLoaderHelper.
     */
    static ReportLoaderHelper loaderOf(ContactListFragment contactListFragment) {
        return contactListFragment.loader;
    }

    /**
     * Every input is a final copy, so the task uses the values captured when startExport ran, not
     * later field changes. The query passes an empty filter string, so the current search text
     * does not narrow the export. Any exception goes to ErrorReporter, and the database helper is
     * closed in finally on every path.
     */
    private Runnable buildContactExportTask(final FileUtils.ShareAction action, final int viewId, final Activity host, final String invitation, final String optional, final String sortOrder, final long groupId) {

        return new Runnable() {
            @Override
            public void run() {

                ReportDatabase db = new ReportDatabase(host, true);

                try {
                    db.prepare();

                    Cursor cursor = db.getPublishersByFilter(sortOrder, "", new AppUtils.GroupFilter(groupId));

                    ReportColumns exportHeader = new ReportColumns(host, cursor);
                    // Only first and last name columns are declared for this export.
                    exportHeader.addColumn("FirstName", 2131820824, 3);
                    exportHeader.addColumn("LastName", 2131820826, 3);

                    int notificationTitle = 2131230930;
                    FileUtils.shareCursorWithTitle(action, cursor, exportHeader, null, null, host, invitation, optional,
                            ReportArgs.encodeStudyId(groupId, viewId),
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
        // The helper is created here, before onListReady or the view binder can use it.
        loader = new ReportLoaderHelper(hostContext);
    }

    public void setSearch(String filterBy) {
        // Text equal to the current query is ignored, so repeating the same search does not
        // reload.
        if (!searchQuery.equals(filterBy)) {

            searchQuery = filterBy;
            reloadContacts();
        }
    }
    
    public void startExport(FileUtils.ShareAction action, int resId, CharSequence subject, CharSequence details) {

        // The casts require subject and details to be String or null; any other CharSequence
        // throws ClassCastException before the thread starts.
        Thread thread = new Thread(buildContactExportTask(action, resId, getActivity(), (String) subject, (String) details, this.sortOrder, groupId));
        thread.start();
    }

    public void reloadContacts() {
        startLoading(false, createStateBundle());
    }

    public void applyArguments(String sortKey, String searchKey, long itemGroupId) {

        // groupId is always updated and the list always reloads, but the index column changes only
        // when the sort key differs; setFilter stores searchKey as indexColumn.
        groupId = itemGroupId;
        if (!sortOrder.equals(sortKey)) {

            sortOrder = sortKey;
            setFilter(searchKey);
        }

        reloadContacts();
    }

    public void rebuildAdapter() {
        // The thumbnail helper is reset before a new adapter replaces the current one.
        loader.reset();
        adapter = createAdapter();
        setCursorAdapter(adapter);
    }

    @Override
    public void restoreExtras(Bundle bundle) {
    }

    @Override
    public void saveExtras(Bundle bundle) {
    }

    @Override
    public void onListReady() {

        adapter = createAdapter();
        setCursorAdapter(adapter);

        initLoaderOnce(createStateBundle());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ContactCursorLoader(hostContext, args);
    }

    /**
     * Stores the values without reloading; they take effect on the next adapter build or load.
     */
    public void setState(String defaultKey, String indexKey, long group, boolean countMap) {
        sortOrder = defaultKey;
        indexColumn = indexKey;
        groupId = group;
        multiSelect = countMap;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper is reset once the view is gone, so no rows remain tied to it.
        loader.reset();
    }

    /**
     * Takes its settings from the bundle at construction into final fields, so querying with
     * different settings needs a loader built from a new bundle.
     */
    public static final class ContactCursorLoader extends ContextCursorLoader {

        private final String sortKey;
        private final String filterText;
        private final long groupId;

        public ContactCursorLoader(Context context, Bundle args) {
            super(context);

            sortKey = args.getString(sortKeyName);
            filterText = args.getString(searchKeyName);
            groupId = args.getLong(groupIdKeyName);
        }

        @Override
        public Cursor queryCursor(DbAdapter adapter) {
            ReportDatabase database = (ReportDatabase) adapter;
            AppUtils.GroupFilter groupFilter = new AppUtils.GroupFilter(groupId);
            return database.getPublishersByFilter(sortKey, filterText, groupFilter);
        }
    }

    /**
     * Stores the key, and when an adapter already exists passes it on, so the current list picks
     * it up without waiting for createAdapter.
     */
    private void setFilter(String group) {
        indexColumn = group;

        ReportCursorAdapter theAdapter = adapter;
        if (theAdapter != null) {
            theAdapter.setIndexColumn(group);
        }
    }
}
