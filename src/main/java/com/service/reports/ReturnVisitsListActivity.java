/*
 * Shows a publisher's return visits in a list filtered by a period chosen in a toolbar spinner and
 * sorted by time or by name. onCreate fills one CalendarDate per period kind, either from saved
 * state or from today, builds the sort clause and hands both to an InterestedReportFragment, which
 * holds the list. Spinner choices, the advance and retreat items and header clicks all end in
 * updatePeriod, which retitles the toolbar and sends the matching date to the fragment. Row clicks
 * and the context and popup menus set selectedRow before any edit, delete, share or export action
 * reads it. Child screens use request code 510, and an OK result from them reloads the list and
 * makes OK this activity's own result, which survives recreation.
 */
package com.service.reports;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.BaseListFragment;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.security.BackPressHandlerActivity;

import app.database.DbAdapter.OrderBuilder;
import app.database.ToolbarSpinnerAdapter;
import app.database.ToolbarSpinnerAdapter.ItemChosenListener;
import util.ErrorReporter;
import app.files.FileUtils.ShareAction;
import app.ui.EventDetailFragment;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.MenuItemCompat;

public class ReturnVisitsListActivity extends BackPressHandlerActivity implements
        BaseListFragment.ItemCallbacks {
    /**
     * Row the row actions work on, as a Bundle. Clicks, the context menu, the popup menu and
     * header clicks set it before an action reads it. After onCreate it is an empty Bundle.
     */
    private Bundle selectedRow;
    /**
     * Built only when the launch extras hold "publishers"; otherwise it stays null. It is handed
     * to the database and to every screen this activity starts.
     */
    private ReportArgs.Publisher publisherParams = null;
    /**
     * Stays 0 until a 510 child screen returns OK. It is saved as "ResultOk" so that a recreated
     * activity sets the same result again.
     */
    private int resultCode = 0;
    private InterestedReportFragment listFragment;
    private MenuItem sortOption1Item;
    private MenuItem sortOption2Item;
    private MenuItem showScheduledItem;
    private SearchView searchView;
    private MenuItem searchMenuItem = null;
    /**
     * Toolbar spinner of period choices. The id of its selected GroupFilter is the period id that
     * periodFor and the step methods switch on.
     */
    private ToolbarSpinnerAdapter listController;
 
    private boolean showScheduled = true;
    /**
     * Flag passed to OrderBuilder; persisted as "sortASC". changeSortOrder derives it from the
     * state of the tapped menu item.
     */
    private Boolean sortAscending = false;
    // 6 sorts by day and hour first, 7 by name first
    private int sortMenuId = 6;
    private List periodItems;
    /**
     * Each period kind keeps its own date, so switching kinds in the spinner returns to where that
     * kind was left. periodFor maps a period id to one of these fields.
     */
    private CalendarDate monthFilter, yearFilter, monthsFilter, dailyFilter, weeklyFilter, scheduledFilter;
    /**
     * Both callbacks pass the text to the fragment as its search text. Submit also clears focus and
     * reports the event as handled.
     */
    private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        
        @Override
        public boolean onQueryTextChange(String newText) {
            sendSearch(newText);
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            sendSearch(query);
            searchView.clearFocus();
            return true;
        }
        
        private void sendSearch(String text) {
            if(listFragment != null) 
                listFragment.setSearchText(text);
        }
    };
    /**
     * Remembers the period that was shown before a header click jumped to a month, so Back can
     * return to it.
     */
    private final SelectionBackHandler selectionHandler = new SelectionBackHandler(); 

    /**
     * Id of the last share or export menu request, kept so a permission result can run it again.
     * Saved as "lastIdMenu"; -1 means none.
     */
    private int lastMenuId = -1;
    
    /**
     * Deletes the visit whose id is selectedRow's "_id", using a database opened for the current
     * publisher. Any exception is reported and counted as false. The finally block closes the
     * database on every path.
     */
    private boolean deleteVisit(){
        ReportDatabase dbr = new ReportDatabase(this, false, publisherParams);
        try {
            dbr.prepare();
            return dbr.deleteReturnVisit(selectedRow.getLong("_id"));
        } catch (Exception e) {
            ErrorReporter.report(e, this);
            return false;
        }
        finally {
            dbr.close();
        }
    }
        
    private void confirmDeleteVisit() {
        showConfirmDialog(getString(R.string.no_return_visits_recorded));
    }

    /**
     * The dialog title is the row's display name. The click listener reloads the list only when
     * the delete returned true.
     */
    private void showConfirmDialog(String message) {
        AppUtils.showMessageDialog(this, ReportArgs.getDisplayName(selectedRow, this, false), 
                message, new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        if (deleteVisit())
                            reloadData();
                    }
                });
    }
    
    /**
     * The intent is built before the lookup, but nothing starts when the interested record is
     * missing. FullName is copied into selectedRow so the detail screen gets it along with every
     * other field of the row.
     */
    private void openVisitDetail() {
        Intent intent = new Intent(this, ReturnVisitDetailSave.class);
        publisherParams.putInto(intent);
        Bundle interested = ReportArgs.loadInterestedRecord(selectedRow.getLong("idInterested"), this);
        if (interested == null)
            return;
        selectedRow.putString("FullName", interested.getString("FullName"));
        intent.putExtras(selectedRow);
        startActivityForResult(intent, 510);
    }
    
    /**
     * Scheduled (1010) is formatted with span mode 0; every other id is passed as its own mode.
     * Example: weekly id 1 gives formatSpanMode(this, weeklyFilter, 1).
     */
    private CharSequence periodTitle(long idItem) {
        CalendarDate filterDate = periodFor(idItem);
        switch ((int) idItem) {
        case 1010:
            return DateTimeHelper.formatSpanMode(this, filterDate, 0);
        default:
            return DateTimeHelper.formatSpanMode(this, filterDate, (int) idItem);
        }
    }

    /**
     * Fixed leading keys come first: idGroup and Header with their own flags, then the Scheduled
     * date, HourScheduled, Year and Month. Only the tie-breakers depend on sortMenuId: 7 orders by
     * FullName, then Day, then Hour. Any other value, including the default 6, orders by Day,
     * Hour, then FullName.
     */
    private String buildQuery() {
        OrderBuilder builder = new OrderBuilder("", sortAscending);
        builder.addColumnSorted("idGroup", true);
        builder.addDate("Scheduled");
        builder.addColumn("HourScheduled");
        builder.addColumn("Year");
        builder.addColumn("Month");
        builder.addColumnSorted("Header", false);
        if (sortMenuId != 7) {
            builder.addColumn("Day");
            builder.addColumn("Hour");
            builder.addColumn("FullName");
        } else {
            builder.addColumn("FullName");
            builder.addColumn("Day");
            builder.addColumn("Hour");
        }
        return builder.toString();
    }

    /**
     * Steps the current period's date forward in place, because currentPeriod returns the field
     * object itself; updatePeriod then sends it to the fragment. Daily (0) and scheduled (1010)
     * move one day and weekly (1) moves seven. Year (6) moves a year. Every other id moves one
     * month, including 2, 3, 4 and -1 when nothing is selected.
     */
    private void advancePeriod() {
        CalendarDate cal = currentPeriod();
        long idItem = currentPeriodId();
        switch ((int) idItem) {
            case 0:
            case 1010:
                cal.addDays(1);
                break;
            case 1:
                cal.addDays(7);
                break;
            case 6:
                cal.addYears(1);
                break;
            default:
                cal.addMonths(1);
                break;
        }
        updatePeriod(idItem);
    }
    
    /**
     * Mirror of advancePeriod with negative steps. For example, weekly moves weeklyFilter back
     * seven days before the list is refreshed.
     */
    private void retreatPeriod() {
        CalendarDate cal = currentPeriod();
        long idItem = currentPeriodId();
        switch ((int) idItem) {
            case 0:
            case 1010:
                cal.addDays(-1);
                break;
            case 1:
                cal.addDays(-7);
                break;
            case 6:
                cal.addYears(-1);
                break;
            default:
                cal.addMonths(-1);
                break;
        }
        updatePeriod(idItem);
    }
    
    /**
     * The spinner's current subtitle, the formatted period, is passed to the report thread as its
     * heading.
     */
    private void dispatchFileAction(ShareAction action) {
        if(listFragment != null) {
            listFragment.startReportThread(action, listController.getDisplaySubtitle().toString());
        }
    }

    /**
     * Runs the share or export stored in lastMenuId. Any other value, including the initial -1,
     * returns false and does nothing, so a permission callback can call this blindly.
     */
    private boolean handleMenuAction() {
        switch (lastMenuId) {
            case R.id.menuShare:
                dispatchFileAction(ShareAction.Share);
                break;
            case R.id.menuExport:
                dispatchFileAction(ShareAction.Export);
                break;
            default: return false;
        }
        return true;
    }

    /**
     * The row is loaded from the menu info. When none is found, selectedRow becomes null and the
     * menu stays empty.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        selectedRow = ReportArgs.loadServiceFromMenu(menuInfo, this);
        if (selectedRow != null) {
            menu.setHeaderTitle(ReportArgs.getDisplayName(selectedRow, this, false));
            addContextMenuItems(menu);
        }
    }

    /**
     * Adds the items shared with other screens. 11 shows return visits. 12 (clear) is added when
     * idService is 0, otherwise 14 (edit service). 21 and 22, share and export, get orders 100 and
     * 101 so they sort last. Example: a row with idService 0 gets 11, 12, 21 and 22.
     */
    public static void addMenuItems(Context context, Menu menu, Bundle bundle) {
        String nameOfVisit = context.getString(R.string.return_visit);
        menu.add(0, 11, 0, context.getString(
                R.string.menu_show_return_visits, nameOfVisit));
        if (bundle.getLong("idService") == 0)
            menu.add(0, 12, 0, context
                    .getString(R.string.menu_clear_return_visits, nameOfVisit));
        else {
            String nameOfService = context.getString(R.string.service_report);
            menu.add(0, 14, 0, context
                    .getString(R.string.menu_edit, nameOfService));
        }
        menu.add(0, 21, 100, R.string.menu_share);
        menu.add(0, 22, 101, R.string.menu_export);
    }

    /**
     * Item 19 is added only when the row's YearNext is nonzero. The ids added here and in
     * addMenuItems are the cases of onContextItemSelected, which both the context menu and the
     * popup use.
     */
    private void addContextMenuItems(Menu menu) {
        if (selectedRow.getInt("YearNext") != 0) {
            menu.add(0, 19, 0, R.string.menu_clear_schedule);
        }
        menu.add(0, 10, 0, getString(R.string.menu_edit,
                getString(R.string.return_visit)));
        addMenuItems(this, menu, selectedRow);
        menu.add(0, 15, 0, ReportArgs.getInterestedTitle(
                selectedRow, this));
    }

    /**
     * Returns the live field, not a copy, so a caller that changes the result moves that period
     * for later use.
     */
    private CalendarDate currentPeriod() {
        long idItem = currentPeriodId();
        return periodFor(idItem);
    }

    /**
     * Ids 3 and 4 share monthsFilter. Id 2, -1 and any unknown id fall back to monthFilter.
     */
    private CalendarDate periodFor(long idItem) {
        switch ((int) idItem) {
        case 0: return dailyFilter;
        case 1: return weeklyFilter;
        case 3:
        case 4: return monthsFilter;
        case 6: return yearFilter;
        case 1010: return scheduledFilter;
        default: return monthFilter;
        }
    }

    private GroupFilter getSelectedPeriod() {
        return listController.getSelectedItem();
    }

    /**
     * Gives -1 when the spinner has no selection, which periodFor treats as monthly.
     */
    private long currentPeriodId() {
        GroupFilter item = getSelectedPeriod(); 
        return item == null ? -1 : item.id;
    }

    /**
     * Starts the editor with the row's interested, visit and service ids. Request code 510 makes a
     * saved change reload this list.
     */
    private void editVisit() {
        ReportArgs.startReturnVisitWithInterested(publisherParams, this,
            selectedRow.getLong("idInterested"), 
                selectedRow.getLong("_id"), 
                selectedRow.getLong("idService"),
                510, false);
    }
    
    /**
     * Opens the person only when ensureHasId returns true for the publisher.
     */
    private void openPersonDetail() {
        if(publisherParams.ensureHasId(this))
            ReportArgs.openInterestedDetail(publisherParams, this,
                selectedRow.getLong("idInterested"), 510);
    }

    /**
     * Looks up a bundle by the row's idService. When it is missing, a confirm dialog is shown
     * instead, and accepting that dialog deletes the visit through deleteVisit.
     */
    private void openService() {
        Bundle interested = ReportArgs.loadInterestedBundle(
            selectedRow.getLong("idService"), this);
        if (interested == null)
            showConfirmDialog(getString(R.string.deleted_publisher) + "\n" + 
                getString(R.string.no_return_visits_recorded));
        else
            ReportArgs.startServiceDetailEdit(publisherParams, this, interested, 510);
    }

    /**
     * The cursor row is copied into selectedRow first, because editVisit reads every id from it.
     */
    @Override
    public void onItemClicked(Cursor cursor, View view, int position, boolean isSelected) {
        selectedRow = AppUtils.cursorRowToBundle(cursor);
        editVisit();
    }

    /**
     * Takes a View so it can be wired as a layout click handler. The record is loaded by the id of
     * the list item the view belongs to. The popup passes clicks to onContextItemSelected, so it
     * acts exactly like the long-press menu.
     */
    public void EditClickHandler(View v) {
        if (listFragment != null) {
            selectedRow = ReportArgs.loadServiceRecord(listFragment.getItemIdForView(v), this);
            if (selectedRow != null){
                PopupMenu popup = new PopupMenu(this, v);
                addContextMenuItems(popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                       return onContextItemSelected(item);
                    }});
                popup.show();
            }
        }
    }

    /**
     * Puts the header row's arguments into selectedRow; onHeaderSelected then jumps to that
     * header's month.
     */
    public void HeaderClickHandler(View v) {
        selectedRow = listFragment.getItemArgumentsForView(v);
        onHeaderSelected();
    }

    /**
     * Starts the editor with only the publisher extras and no row data, so a new visit is created.
     */
    public void createNewVisit() {
        Intent intent = new Intent(this, ReturnVisitDetailSave.class);
        publisherParams.putInto(intent);
        startActivityForResult(intent, 510);
    }

    /**
     * Only code 510 with RESULT_OK reloads the list and marks this activity's result OK; cancelled
     * results change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 510:
                    reloadData();
                    markResultOk(); 
            }
        }
    }

    /**
     * Ids 10 to 19 are consumed here and return true. 21 and 22 run their action and then still
     * fall through to super, whose answer is returned, as it is for unknown ids.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 12:
                confirmDeleteVisit();
                return true;
            case 14:
                openService();
                return true;
            case 15:
                openPersonDetail();
                return true;
            case 10:
                editVisit();
                return true;
            case 11:
                openVisitDetail();
                return true;
            case 19:
                confirmDeleteScheduled();
                return true;
            case 22:
                exportData();
                break;
            case 21:
                shareData();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the period dates must exist before periodFor is used, and preferences must be
     * read before buildQuery. The fragment is set up before fillPeriodOptions sets the spinner's
     * selection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupToolbarWithResTitle(this,
             R.layout.return_visits_layout,R.string.return_visits, false);
        // The launch extras are read only for the publisher.
        selectedRow = getIntent().getExtras();
        if (selectedRow.containsKey("publishers")) {
            publisherParams = new ReportArgs.Publisher(selectedRow);
        }
        // The launch extras are no visit: until a row is chosen, the .ics option finds no next visit.
        selectedRow = new Bundle();
        // Dates are restored under the same suffixes that onSaveInstanceState writes, and the
        // selection handler is restored with them.
        if (savedInstanceState != null) {
            monthFilter = new CalendarDate(savedInstanceState, "Month");
            yearFilter = new CalendarDate(savedInstanceState, "Year");
            monthsFilter = new CalendarDate(savedInstanceState, "Months");
            dailyFilter = new CalendarDate(savedInstanceState, "Daily");
            weeklyFilter = new CalendarDate(savedInstanceState, "Weekly");
            scheduledFilter = new CalendarDate(savedInstanceState, "Scheduled");
            selectionHandler.restoreFrom(savedInstanceState);
        } 
        else {
            CalendarDate today = DateTimeHelper.getToday();
            monthFilter = today.copy();
            yearFilter = today.copy();
            monthsFilter = today.copy();
            dailyFilter = today.copy();
            weeklyFilter = today.copy();
            // The weekly date starts on the Monday of the current week; the others start today.
            weeklyFilter.moveToMonday();
            scheduledFilter = today.copy();
        }
        // The key "returnVisits2" is the same name used for the preferences file in
        // getPreferences.
        listController = new ToolbarSpinnerAdapter(this, 3L, "returnVisits2"); 
        listController.setSelectionListener(new ItemChosenListener() {
            @Override
            public void onItemChosen(int position, long idChoice, boolean setupOnly) {
                // Setup selections are ignored here; only the other choices refresh the period.
                if(setupOnly)
                   return;
                updatePeriod(idChoice);
            }
        });
        // Stored values override the field defaults, which apply only when a key is absent.
        SharedPreferences pref = getPreferences();
        showScheduled = pref.getBoolean("ShowScheduled", showScheduled);
        sortMenuId = pref.getInt("IdMenuSort", sortMenuId);
        sortAscending = pref.getBoolean("sortASC", sortAscending);
        long idItem;
        // When a header jump was restored from saved state, its period is shown again instead of
        // the spinner's default.
        if(selectionHandler.lastChanged) {
            idItem = selectionHandler.changedPeriod;
        } else {
            idItem = listController.getDefaultId();
        }
        listFragment = new InterestedReportFragment();
        listFragment.setupWithQuery(publisherParams, (int) idItem, periodFor(idItem), 
                buildQuery(), showScheduled);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, listFragment);
        ft.commit();
        fillPeriodOptions(idItem);
        
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setIcon(R.drawable.day_add);
        fab.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View view) {
                createNewVisit();
            } 
        });
        HandleEdgeToEdge35ToolbarFab();
    }
      
    private SharedPreferences getPreferences() {
        return getSharedPreferences("returnVisits2", Context.MODE_PRIVATE);
    }

    /**
     * The two sort items are added in code with ids 6 and 7, matching sortMenuId and the cases in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.return_visits_menu, menu);
        searchMenuItem = menu.findItem(R.id.SearchVisit);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if(searchView != null){
            searchView.setOnQueryTextListener(searchListener);
            searchView.setIconifiedByDefault(false);
        }
        showScheduledItem = menu.findItem(R.id.MenuShowSchedule);
        showScheduledItem.setChecked(showScheduled);
        MenuItem menuSort = menu.findItem(R.id.MenuSort);
        SubMenu sub = menuSort.getSubMenu();
        sortOption1Item = sub.add(0, 6, 2, R.string.order_time);
        sortOption2Item = sub.add(0, 7, 2, R.string.order_name);
        sortOption1Item.setCheckable(true);
        sortOption2Item.setCheckable(true);
        MenuItem child = menuSort.getSubMenu().findItem(sortMenuId);
        // When the stored sortMenuId is not found in the submenu, the time sort item is checked
        // instead. updateSortChecks needs both sort items, so it can only run after they are
        // created here.
        updateSortChecks(child != null ? child : sortOption1Item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if(listController != null)
            listController.clear();
        super.onDestroy();
    }
    
    /**
     * searchMenuItem stays null until the options menu is created. Once created, the search key
     * expands the search view only while the item is visible.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && searchMenuItem.isVisible()) {
            MenuItemCompat.expandActionView(searchMenuItem);
            return true;
        }else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Super handles the item first. Home finishes but falls through to return false. MenuReturn
     * sets RESULT_CANCELED before finishing. Share and export store their id first so a permission
     * callback can repeat them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;
        int j = item.getItemId();
        switch (j) {
            case 6:
            case 7:
                changeSortOrder(item);
                return true;
            case R.id.MenuShowSchedule:
                toggleShowScheduled(item);
                return true;
            case R.id.MenuAdvance:
                advancePeriod();
                return true;
            case android.R.id.home:
                finish();
                break;
            case R.id.MenuReturn:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.MenuRetreat:
                retreatPeriod();
                return true;
            
            case R.id.MenuExportIcs:
                exportData();
                return true;
            case R.id.menuExport:
            case R.id.menuShare:
                this.lastMenuId = j;
                handleMenuAction();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * On grant, codes 8501 and 8502 repeat the stored share or export. Code 8502 also repeats it
     * when not every permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allGranted = AppUtils.handlePermissionResult(this, requestCode, grantResults);
        if(allGranted){
            if(requestCode == 8501 ||
                    requestCode == 8502)
                handleMenuAction();
        } else {
            if(requestCode == 8502)
                handleMenuAction();
        }
    }

    /**
     * Restores the stored menu id and result. An OK result is set again because the new activity
     * instance starts without one.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lastMenuId = savedInstanceState.getInt("lastIdMenu");
        resultCode = savedInstanceState.getInt("ResultOk");
        if (resultCode == RESULT_OK)
            returnResult();
    }
    
    /**
     * Needs a nonzero Year in the header. The handler records the current period id, a copy of its
     * date and 2L, then monthFilter moves to day 1 of the header's month. Example: a header with
     * Month 3 sets monthFilter to day 1 of month 3 of that Year. The spinner then selects
     * changedPeriod and the list is refreshed.
     */
    private void onHeaderSelected() {
        if(selectedRow != null && selectedRow.getInt("Year") != 0) {
            selectionHandler.setState(true, currentPeriodId(), currentPeriod().copy(), 
                2L);
            monthFilter = new CalendarDate(selectedRow.getInt("Year"), 
                    selectedRow.getInt("Month"), 1);
            listController.selectId(selectionHandler.changedPeriod, true);
            updatePeriod(selectionHandler.changedPeriod);
        }
    }

    /**
     * Each date is saved only if set, under the suffix onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lastIdMenu", lastMenuId);
        outState.putInt("ResultOk", resultCode);
        if(monthFilter != null)
            monthFilter.saveToBundleWithSuffix(outState, "Month");
        if(yearFilter != null)
            yearFilter.saveToBundleWithSuffix(outState, "Year");
        if(monthsFilter != null)
            monthsFilter.saveToBundleWithSuffix(outState, "Months");
        if(dailyFilter != null)
            dailyFilter.saveToBundleWithSuffix(outState, "Daily");
        if(weeklyFilter != null)
            weeklyFilter.saveToBundleWithSuffix(outState, "Weekly");
        if(scheduledFilter != null)
            scheduledFilter.saveToBundleWithSuffix(outState, "Scheduled");
        selectionHandler.saveTo(outState);
    }

    /**
     * Back is captured only while a header jump is active, so Back first returns to the earlier
     * period.
     */
    @Override
    protected boolean CaptureOnBackPressed() {
        return selectionHandler.lastChanged;
    }

    /**
     * Restores the period and date recorded before the header jump.
     */
    @Override
    protected void CustomOnBackPressed() {
        selectionHandler.applyTo(listController, periodFor(selectionHandler.lastGroup));
    }

    private void reloadData(){
        if(listFragment != null)
            listFragment.reloadCursor();
    }
    
    /**
     * The toolbar subtitle is updated even when no fragment exists yet.
     */
    private void updatePeriod(long idItem){
        listController.setSubtitleText(periodTitle(idItem));
        if(listFragment != null)
            listFragment.updateSelection(periodFor(idItem), (int) idItem, showScheduled);
    }

    private void applySortOrder(String orderBy) {
        if(listFragment != null)
            listFragment.setSortOrder(orderBy);
    }
    
    private void setScheduledVisible(boolean isVisible){
        if(listFragment != null)
            listFragment.setShowScheduled(isVisible);
    }

    /**
     * Same pattern as deleteVisit, but it clears the scheduled next visit of selectedRow's "_id"
     * and leaves the visit itself.
     */
    private boolean clearScheduledVisit() {
        ReportDatabase dbr = new ReportDatabase(this, false, publisherParams);
        try {
            dbr.prepare();
            return dbr.clearNextVisit(selectedRow.getLong("_id"));
        } catch (Exception e) {
            ErrorReporter.report(e, this);
            return false;
        }
        finally {
            dbr.close();
        }
    }

    /**
     * The list reloads only when clearing reports success.
     */
    private void confirmDeleteScheduled() {
        AppUtils.showMessageDialogRes(this, ReportArgs.getDisplayName(selectedRow, this, false),
                R.string.clear_schedule_confirmation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               if(clearScheduledVisit()){
                   reloadData();
               }
            }
        });
    }
    
    /**
     * Uses selectedRow as it stands. From the options menu, before any row is chosen, that is the
     * empty Bundle set in onCreate.
     */
    private void exportData(){
        EventDetailFragment.exportIcs(this, ShareAction.Export, selectedRow); 
    }

    /**
     * The dialog heading is the interested title of selectedRow.
     */
    private void shareData(){
        String header = ReportArgs.getInterestedTitle(selectedRow, this);
        EventDetailFragment.showDetailDialog(this, ShareAction.Share, header, selectedRow);
    }
    
    /**
     * Flips the check mark, stores the new state as "ShowScheduled" and sends it to the fragment.
     */
    private void toggleShowScheduled(MenuItem menuItem) {
        menuItem.setChecked(!menuItem.isChecked());
        showScheduled = menuItem.isChecked();
        SharedPreferences.Editor ed = getPreferences().edit();
        ed.putBoolean("ShowScheduled", showScheduled);
        ed.apply();
        setScheduledVisible(showScheduled);
    }

    /**
     * The arrow icon is shown only when sorting is descending. A tap on the item that has the
     * arrow sorts ascending. A tap on an unchecked item sorts ascending, and a tap on the checked
     * ascending item sorts descending. Example: tap name once and it sorts ascending; tap it again
     * and it sorts descending with the arrow; tap a third time and it sorts ascending again.
     */
    private void changeSortOrder(MenuItem menuItem) {
        sortAscending = menuItem.getIcon() != null || !menuItem.isChecked();
        sortMenuId = menuItem.getItemId();
        String query = buildQuery();
        applySortOrder(query);
        SharedPreferences.Editor ed = getPreferences().edit();
        ed.putInt("IdMenuSort", sortMenuId);
        ed.putBoolean("sortASC", sortAscending);
        ed.apply();
        updateSortChecks(menuItem);
    }
    
    /**
     * Only the chosen item ends checked, and it shows the up arrow only when sorting is
     * descending.
     */
    private void updateSortChecks(MenuItem selectedItem){
        sortOption1Item.setChecked(false);
        sortOption2Item.setChecked(false);
        selectedItem.setChecked(true);
        sortOption1Item.setIcon(null);
        sortOption2Item.setIcon(null);
        if(!sortAscending)
            selectedItem.setIcon(R.drawable.icon_arrow_up);
    }
    
    /**
     * Spinner entries use ids 0 to 4, 6 and 1010, the ids that periodFor, periodTitle and the step
     * methods switch on. The 1010 entry is built with the extra true flag. The subtitle is
     * formatted for the chosen id.
     */
    private void fillPeriodOptions(long selectedId){
        periodItems = new ArrayList();
        periodItems.add(new GroupFilter(0L, getString(R.string.date)));
        periodItems.add(new GroupFilter(1L, getString(R.string.report_weekly)));
        periodItems.add(new GroupFilter(2L, getString(R.string.report_biweekly)));
        periodItems.add(new GroupFilter(3L, getString(R.string.report_2monthly)));
        periodItems.add(new GroupFilter(4L, getString(R.string.report_6monthly)));
        periodItems.add(new GroupFilter(6L, getString(R.string.year)));      
        GroupFilter groupHeader = new GroupFilter(1010L, 
                getString(R.string.this_month), true);
        periodItems.add(groupHeader);
        listController.setTitlesItemsSelect(getString(R.string.return_visits),
                periodTitle(selectedId), periodItems, selectedId);
    }

    /**
     * Sets resultCode with an empty Intent; callers update resultCode first.
     */
    private void returnResult() {
        Intent data = new Intent();
        setResult(resultCode, data);
    }

    private void markResultOk() {
        resultCode = RESULT_OK; 
        returnResult();
    }
    
    /**
     * Wraps the base state so that restoring a period also refreshes the list, and every state
     * change calls setCustomBackHandlingEnabled.
     */
    private class SelectionBackHandler extends ReportArgs.LastState {
        @Override
        public void applyTo(ToolbarSpinnerAdapter adapter, CalendarDate toSelect) {
            super.applyTo(adapter, toSelect);
            updatePeriod(selectionHandler.lastGroup);
            setCustomBackHandlingEnabled();
        }
        @Override
        public void setState(boolean changed, long id, CalendarDate toSelect, long period) {
            super.setState(changed, id, toSelect, period);
            setCustomBackHandlingEnabled();
        }
    }

}
