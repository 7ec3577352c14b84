/*
 * Shows one interested person in tabs: their contact details, a list of their return visits, and,
 * when opened on a return visit, that visit's detail. The options menu, floating button and tab
 * listener all branch on the current tab id (0, 1 or 2), and each launched editor returns through
 * onActivityResult by its request code. The activity keeps a result intent up to date throughout,
 * so the caller always gets the current id, name, favorite flag and refresh flags. One lazily
 * opened ReportDatabase is shared by several actions and closed in onDestroy.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.database.TabPagerAdapter;
import app.database.TabPagerAdapter.TabSelectedListener;
import app.ui.ContactDetailFragment;
import app.ui.EventDetailFragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.BaseListFragment;
import com.service.common.security.BaseSecurityActivity;
import com.service.common.widgets.ButtonContact;
import com.service.reports.ReportArgs.Publisher;

import app.files.FileUtils.ShareAction;

import util.ErrorReporter;
import util.StringUtils;

import androidx.core.view.MenuItemCompat;

public class InterestedDetailActivity extends BaseSecurityActivity
		implements BaseListFragment.ItemCallbacks {
	
	/**
	 * Row id of the interested person; restored from saved state or launch extras and copied into
	 * the adapter for the return visit list.
	 */
	private long interestedId;
	
	/**
	 * Nonzero when the activity is opened on a specific return visit: the tabs become 2 and 1
	 * instead of 0 and 1, a different theme is applied, and deleting this id finishes the
	 * activity.
	 */
	private long returnVisitId;
	
	/**
	 * Nonzero disables the delete item on tab 2 and lets the service item appear there unless
	 * recordService is set.
	 */
	private long serviceId;
	
	private String fullName;
	
	private boolean favorite;
	
	/**
	 * Read from launch extras only and handed on when the detail screen is relaunched.
	 */
	private int student;
	private boolean returnVisitChanged = false;
	private boolean actionBarChanged = false;
	
	/**
	 * Starts as cancelled; finishWithResult switches it to OK, and it survives recreation under
	 * "ResultOk".
	 */
	private int resultCode = Activity.RESULT_CANCELED;
	
	private String actionTitle;
	
	private MenuItem favoriteMenuItem;
	private MenuItem editMenuItem = null;
	private MenuItem deleteMenuItem = null;
	private MenuItem exportMenuItem = null;
	private MenuItem sendMenuItem = null;
	private MenuItem shareMenuItem = null;
	private MenuItem reportMenuItem;
	private MenuItem serviceMenuItem;
	
	private TabsAdapter pagerAdapter;
	
	private ActionBar actionBar;
	private Publisher recordInfo;

	private boolean recordService;

	/**
	 * Row targeted by the popup or context menu; set before any of the items that
	 * onContextItemSelected handles can be chosen.
	 */
	private Bundle selectedBundle;
	
	/**
	 * Request code 1 edits the person (tab 0); request code 3 opens the return visit editor for
	 * this person (tabs 1 and 2). onActivityResult reacts differently to each code.
	 */
	private void startEdit() {
		switch (pagerAdapter.getCurrentTabId()) {
		case 0:
			Bundle bundle = loadInterestedBundle();
			Intent i = new Intent(InterestedDetailActivity.this, InterestedDetailSave.class);
			recordInfo.putInto(i);
			i.putExtra("Student", bundle.getInt("Student"));
			i.putExtra("idGroup", bundle.getLong("idGroup"));
			startActivityForResult(i, 1);
			break;
		case 1:
		case 2:
			i = new Intent(InterestedDetailActivity.this, ReturnVisitDetailSave.class);
			recordInfo.putInto(i);
			i.putExtra("idInterested", interestedId);
			i.putExtra("FullName", fullName);
			startActivityForResult(i, 3);
			break;
		}
	}

	/**
	 * Opens and closes its own database in a finally block instead of the shared one; any
	 * exception is logged and reported as a failed delete.
	 */
	private boolean deleteInterestedRecord() {
		ReportDatabase db = new ReportDatabase(this, false);
		try {
			db.prepare();
			return db.deleteInterested(interestedId);
		} catch (Exception ex) {
			ErrorReporter.logException(ex, this);
			return false;
		} finally {
			db.closeHelper();
		}
	}
	
	private boolean deleteReturnVisitRecord(Bundle bundle) {
		try {
			return openDatabase().deleteReturnVisit(bundle.getLong("_id"));
		} catch (Exception ex) {
			ErrorReporter.logException(ex, this);
			return false;
		}
	}
	
	/**
	 * Only on confirmation, and only if the row was actually deleted, is the result set to OK and
	 * the activity closed.
	 */
	private void confirmDelete() {

		AppUtils.showMessageDialog(this, fullName,
				StringUtils.joinResources(this, 2131820698, 2131821010, 
						2131821011, 2131820742),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (deleteInterestedRecord()) {
							finishWithResult();
							finish();
						}
					}
				});
	}
	
	/**
	 * Tab 1 is the list, where the delete item is hidden, so nothing happens there.
	 */
	private void onDeleteClick() {
		switch (pagerAdapter.getCurrentTabId()) {
		case 0:
			confirmDelete();
			break;
		case 2:
			confirmDeleteReturnVisit(loadReturnVisitBundle());
			break;
		}
	}

	private void confirmDeleteReturnVisit(final Bundle bundle) {

		AppUtils.showWarningDialog(this,
				ReportArgs.getDisplayName(bundle, this, false), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// The result is marked OK before the branch, so the caller refreshes
						// whether the activity closes or only its list is reloaded.
						if (deleteReturnVisitRecord(bundle)) {
							finishWithResult();
							// Deleting the visit this activity was opened on leaves nothing to
							// show, so the activity closes; any other visit is simply removed from
							// the list.
							if (bundle.getLong("_id") == returnVisitId)
								finish();
							else
								pagerAdapter.refreshReturnVisits();
						}
					}
				});
	}
	
	/**
	 * Tab 0 opens the editor with request code 0, carrying the full stored record as extras, and
	 * is skipped if the record can't be loaded; tab 2 opens the return visit detail with request
	 * code 2.
	 */
	private void startCreate() {
		switch (pagerAdapter.getCurrentTabId()) {
		case 0:
			Bundle bundle = loadInterestedBundle();
			if (bundle != null) {
				Intent i = new Intent(InterestedDetailActivity.this, InterestedDetailSave.class);
				recordInfo.putInto(i);
				i.putExtras(bundle);
				startActivityForResult(i, 0);				
			}
			break;
		case 2:
			sendRecord(loadReturnVisitBundle());
			break;
		}
	}
	
	private void sendRecord(Bundle bundle) {

		ReportArgs.startReturnVisitDetail(
				recordInfo, this, this.fullName, bundle, 2, recordService);
	}

	private void exportRecord(ShareAction action) {
		pagerAdapter.dispatchExport(action, fullName);
	}
	
	/**
	 * Result becomes OK only when the database reports the update succeeded.
	 */
	private void saveFavorite() {
		if (openDatabase().setFavorite(interestedId, AppUtils.booleanToInt(favorite))) {
			finishWithResult();
		}
	}
	
	private void shareRecord() {
		pagerAdapter.shareReturnVisit(this);
	}
	
	/**
	 * A null state leaves the fields as they are but still refreshes the icon. Favorite is stored
	 * as an int, where only 1 counts as true.
	 */
	private void restoreFields(Bundle state) {
		
		if (state != null) {
			interestedId = state.getLong("_id");
			fullName = state.getString("FullName");
			favorite = state.getInt("Favorite") == 1;
		}
		
		updateFavoriteIcon();
	}
	
	/**
	 * Both ids default to 0 when the key is absent, which the rest of the class treats as no
	 * return visit and no service.
	 */
	private void restoreIds(Bundle state) {
		
		returnVisitId = state.getLong("idReturnVisit", 0);
		serviceId = state.getLong("idService", 0);
	}
	
	private void addReturnVisitMenu(Menu menu) {
		
		ReturnVisitsListActivity.addMenuItems(this, menu, selectedBundle);
	}
	
	private Bundle loadInterestedBundle () {
		return ReportArgs.loadInterestedRecord(interestedId, this);
	}
	
	private Bundle loadReturnVisitBundle () {
		return ReportArgs.loadServiceRecord(returnVisitId, this);
	}
	
	/**
	 * Wraps readContactBitmap with a database that is prepared here and always closed in the
	 * finally block.
	 */
	public static Bitmap getInterestedBitmap(long interestedId, Activity activity) {
		
		ReportDatabase db = new ReportDatabase(activity, true);
		try {
			db.prepare();
			return readContactBitmap(interestedId, db, activity);
		} finally {
			db.closeHelper();
		}
	}

	/**
	 * Returns null without the contacts permission, so callers must handle a missing photo.
	 */
	public static Bitmap readContactBitmap(long interestedId, ReportDatabase db, Activity activity) {
		if (!AppUtils.hasPermission(activity, Manifest.permission.READ_CONTACTS)) return null;
		
		return ButtonContact.getPhoto(activity, db.getInterestedThumbnail(interestedId));
	}
	
	private ReportDatabase database;
	
	/**
	 * Created and prepared on first use, then reused until onDestroy closes it; every later caller
	 * gets the same instance.
	 */
	private ReportDatabase openDatabase() {
		
		if (database == null) {
			database = new ReportDatabase(this, false, recordInfo);
			database.prepare();
		}
		return database;
	}
	
	/**
	 * Loads the record for the given service id; if none is found, an error message is shown and
	 * nothing is opened. The editor is started with request code 4.
	 */
	private void openPublisher(long idService) {
		
		Bundle bundle = ReportArgs.loadInterestedBundle(idService, this);
		
		if (bundle == null) {
			ErrorReporter.showMessage(this, 2131820635);
			return;
		}
		
		// a record of another publisher is opened with that publisher's info
		Publisher publisher = bundle.getLong("idPublisher") != recordInfo.getId() ? 
				new Publisher(this, bundle.getLong("idPublisher"), recordInfo) : recordInfo;
		
		ReportArgs.startServiceDetailEdit(publisher, this, bundle, 4);
	}

	/**
	 * Does nothing until the menu exists; onCreateOptionsMenu calls it again once the item is
	 * created.
	 */
	private void updateFavoriteIcon() {
		if (favoriteMenuItem == null) return;
		
		favoriteMenuItem.setIcon(favorite ? 2131230947 : 2131230946);
	}

	/**
	 * Until the menu is inflated, the item fields are null, so the method returns early;
	 * onCreateOptionsMenu repeats the call for the tab already selected. On tab 2, delete is
	 * enabled only when serviceId is 0, and the service item shows only when serviceId is nonzero
	 * and recordService is false.
	 */
	private void updateMenuStateFor(int pageId) {
		if (editMenuItem == null) return;
		
		switch (pageId) {
		case 1:
			exportMenuItem.setVisible(true);
			setTitleRes(2131820982, true);
			serviceMenuItem.setVisible(false);
			reportMenuItem.setVisible(false);
			favoriteMenuItem.setVisible(false);
			shareMenuItem.setVisible(false);
			break;
		case 0:
			applyMenuTitles(actionTitle, false);
			serviceMenuItem.setVisible(false);
			reportMenuItem.setVisible(false);
			favoriteMenuItem.setVisible(true);
			shareMenuItem.setVisible(false);
			break;
		case 2:
			setTitleRes(2131820982, false);
			favoriteMenuItem.setVisible(false);
			shareMenuItem.setVisible(true);
			reportMenuItem.setVisible(true);
			if (serviceId == 0) {
				deleteMenuItem.setEnabled(true);
				serviceMenuItem.setVisible(false);
			} else {
				deleteMenuItem.setEnabled(false);
				serviceMenuItem.setVisible(!recordService);
			}
			break;
		}
	}

	/**
	 * Rebuilds the result intent from current fields; the two refresh flags and idReturnVisit are
	 * added only when set, so callers see them as absent otherwise.
	 */
	private void setResultData() {
		Intent intent = new Intent();
		intent.putExtra("_id", interestedId);
		intent.putExtra("FullName", fullName);
		intent.putExtra("Favorite", AppUtils.booleanToInt(favorite));

		if (returnVisitChanged)
			intent.putExtra("ReturnVisitRefresh", returnVisitChanged);

		if (actionBarChanged)
			intent.putExtra("ActionBarRefresh", actionBarChanged);
		
		if (returnVisitId != 0)
			intent.putExtra("idReturnVisit", returnVisitId);
		
		setResult(resultCode, intent);
	}

	private void finishWithResult() {
		resultCode = Activity.RESULT_OK;
		setResultData();
	}

	private void setTitleRes(int titleRes, boolean listMode) {
		applyMenuTitles(getString(titleRes), listMode);
	}

	/**
	 * Needs fab and the menu items to exist; it is reached only through updateMenuStateFor, after
	 * onCreateOptionsMenu. List mode shows export and hides edit, delete and send, and switches
	 * the button icon.
	 */
	private void applyMenuTitles(String title, boolean listMode) {
		editMenuItem.setTitle(getResources().getString(2131820804, title));
		deleteMenuItem.setTitle(getResources().getString(2131820806, title));
		deleteMenuItem.setVisible(!listMode);
		editMenuItem.setVisible(!listMode);
		exportMenuItem.setVisible(listMode);
		sendMenuItem.setVisible(!listMode);
		fab.setIcon(listMode ? 2131230872 : 2131230869);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Missing extras are replaced by an empty bundle, so every later read gets defaults (0,
		// false, null) instead of failing.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null)
			bundle = new Bundle();
		
		recordInfo = new Publisher(bundle);
		recordService = bundle.getBoolean("RecordService", false);
		student = bundle.getInt("Student");
		
		super.onCreate(savedInstanceState);
		// After recreation, the saved ids and flags win over the launch extras.
		if (savedInstanceState != null) {
			returnVisitChanged = savedInstanceState.getBoolean("ReturnVisitRefresh");
			actionBarChanged = savedInstanceState.getBoolean("ActionBarRefresh", false);
			resultCode = savedInstanceState.getInt("ResultOk");
			
			restoreFields(savedInstanceState);
			restoreIds(savedInstanceState);
		} else {
			restoreFields(bundle);
			restoreIds(bundle);
		}

		if (returnVisitId != 0)
			setTheme(2131886514);

		AppUtils.setupToolbarWithResTitle(this, 2131492911, 2131820968, true);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
		// The launch extra, not the field, picks the title; any nonzero value selects the second
		// string.
		if (bundle.getInt("Student") == 0) {
			actionTitle = getString(2131820968);
		} else {
			actionTitle = getString(2131820991);
		}
		
		actionBar.setTitle(actionTitle);
		actionBar.setSubtitle(fullName);

		fab = findViewById(R.id.btInsert);
		fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// the edit item is visible on every tab except the return visit list
				if (editMenuItem.isVisible()) {
					startCreate();
				} else {
					startEdit();
				}
				
			}
		});

		// The ids must be copied before tabs are added, because the adapter builds fragment
		// arguments from them.
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new TabsAdapter(this, pager, recordInfo, bundle);
		pagerAdapter.returnVisitId = returnVisitId;
		pagerAdapter.interestedId = interestedId;
		
		if (returnVisitId != 0) {
			pagerAdapter.addTabRes(2131820982, 2);
			pagerAdapter.addTabRes(2131820987, 1);
			pagerAdapter.selectTab(0);
		} else {
			pagerAdapter.addTabRes(2131820613, 0);
			pagerAdapter.addTabRes(2131820987, 1);
			pagerAdapter.selectTab(0);
		}

		// Called before any action so that even backing out returns the current id, name and
		// favorite flag, with the code still cancelled.
		setResultData();
		
		pagerAdapter.setTabListener(new TabSelectedListener() {

			@Override
			public void onTabSelected(int position, int tab, boolean userInit, boolean pending) {
				updateMenuStateFor(tab);
			}
		});
		this.HandleEdgeToEdge35ViewpagerFab();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(2131558403, menu);
		// Fields are bound by item id: editMenuItem is the share_item entry and sendMenuItem the
		// report_item entry, matching the cases in onOptionsItemSelected.
		editMenuItem = menu.findItem(R.id.share_item);
		deleteMenuItem = menu.findItem(R.id.delete_item);
		exportMenuItem = menu.findItem(R.id.export_item);
		sendMenuItem = menu.findItem(R.id.report_item);
		shareMenuItem = menu.add(0, 22, 121, 2131821003);
		MenuItemCompat.setShowAsAction(shareMenuItem, MenuItem.SHOW_AS_ACTION_NEVER);
		
		reportMenuItem = menu.add(0, 15, 0, 2131820968);
		reportMenuItem.setIcon(2131230915);
		MenuItemCompat.setShowAsAction(reportMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		// Order is one past the delete item, so it sits directly after delete in the overflow.
		serviceMenuItem = menu.add(0, 14, deleteMenuItem.getOrder() + 1,
				getString(2131820811, getString(2131821054)));
		MenuItemCompat.setShowAsAction(serviceMenuItem, MenuItem.SHOW_AS_ACTION_NEVER );
		
		favoriteMenuItem = menu.add(0, 2, 0, 2131820760);
		MenuItemCompat.setShowAsAction(favoriteMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS );
		
		updateFavoriteIcon();
		// The tab was selected in onCreate while the items were still null, so its menu state is
		// applied now.
		updateMenuStateFor(pagerAdapter.getCurrentTabId());

		return true;
	}
	
	@Override
	public void onDestroy() {
		ReportDatabase db = database;
		if (db != null) {
			db.closeHelper();
			database = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The base class gets first chance at every item; the plain numbers below are the ids
		// given to the items added in onCreateOptionsMenu.
		if (super.onOptionsItemSelected(item))
			return true;
		
		switch (item.getItemId()) {
		
		case R.id.share_item:
			startEdit();
			return true;
		case R.id.delete_item:
			onDeleteClick();
			return true;
		case 14:
			openPublisher(serviceId);
			return true;
		case android.R.id.home:
			finish();
			return true;
		case R.id.export_item:
			exportRecord(ShareAction.Export);
			return true;
		case R.id.report_item:
			exportRecord(ShareAction.Send);
			return true;

		case 15:
			ReportArgs.startInterestedDetail(
					recordInfo, this, interestedId, fullName, student, AppUtils.booleanToInt(favorite), 0);
			return true;
		case 2131296400:
			exportRecord(ShareAction.Share);
			return true;
		case 22:
			shareRecord();
			return true;
		// Toggles locally, updates the icon, then writes to the database.
		case 2:
			favorite = !favorite;
			updateFavoriteIcon();
			saveFavorite();
			return true;
		}
		
		return false;
	}

	/**
	 * Holds the three possible tab fragments and routes activity actions to whichever one matches
	 * the current tab id. The fragment fields stay null until created, so every dispatch checks
	 * for null and does nothing when the fragment is missing.
	 */
	public static class TabsAdapter extends TabPagerAdapter {
		
		private ContactDetailFragment detailFragment = null;
		private InterestedReportFragment listFragment = null;
		private EventDetailFragment returnVisitFragment = null;
		
		private final Publisher recordInfo;
		
		/**
		 * Public fields set by the activity after construction and before any tab is added;
		 * fragments built later read them.
		 */
		public long returnVisitId;
		public long interestedId;
		
		public TabsAdapter(AppCompatActivity activity, ViewPager pager,
				Publisher recordInfo, Bundle bundle) {
			super(activity, pager);
			
			// savedState, used as the detail fragment's arguments in createFragment, is filled
			// from the launch extras here.
			setSavedState(bundle);
			this.recordInfo = recordInfo;
		}

		@Override
		public Fragment createFragment(int position) {

			// Cases 0, 1 and 2 match the tab ids given to addTabRes; any other value gets an empty
			// Fragment.
			switch (position) {
			case 0:
				detailFragment = new ContactDetailFragment();
				detailFragment.setArguments(savedState);
				return detailFragment;
			case 1:
				listFragment = new InterestedReportFragment();
				listFragment.initFromBundle(recordInfo, buildReturnVisitArgs());
				return listFragment;
			case 2:
				returnVisitFragment = new EventDetailFragment();
				returnVisitFragment.setArguments(buildDetailArgs());
				return returnVisitFragment;			
			}
			
			return new Fragment();
		}

		/**
		 * Fragments handed over by the base adapter, not built by createFragment, are stored here
		 * too, so the dispatch methods can still reach them.
		 */
		@Override
		public void setFragmentTabId(Fragment fragment, int position) {
			
			switch (position) {
			case 0:
				detailFragment = (ContactDetailFragment) fragment;
				break;
			case 1:
				listFragment = (InterestedReportFragment) fragment;
				break;
			case 2:
				returnVisitFragment = (EventDetailFragment) fragment;
				break;
			}
		}
		
		private Bundle buildDetailArgs() {
			
			Bundle b = new Bundle();
			recordInfo.writeToBundle(b);
			
			b.putLong("_id", returnVisitId);
			return b;			
		}
		
		private Bundle buildReturnVisitArgs() {
			
			Bundle b = new Bundle();
			
			b.putLong("idInterested", interestedId);
			
			return b;
		}
		
		/**
		 * Tab 0 shares the contact, tab 1 starts a report for the list, tab 2 opens the detail
		 * dialog; rootFolder is the person's full name as passed by exportRecord.
		 */
		public void dispatchExport(ShareAction action, String rootFolder) {
			switch (getCurrentTabId()) {
			case 0:
				if (detailFragment != null)
					detailFragment.shareContact(action, rootFolder);
				break;
			case 1:
				if (listFragment != null)
					listFragment.startReportThread(action, rootFolder);
				break;
			case 2:
				if (returnVisitFragment != null)
					returnVisitFragment.openDetailDialog(action, rootFolder);
				break;
			}
		}

		public void notifyInterestedChanged(long interestedId) {

			if (detailFragment != null) {
				detailFragment.setItemId(interestedId);
			}
		}

		public void notifyReturnVisitChanged(long returnVisitId) {

			if (returnVisitFragment != null) {
				returnVisitFragment.setItemId(returnVisitId);
			}
		}
		
		public void refreshReturnVisits() {

			if (listFragment != null) {
				listFragment.reloadCursor();
			}
		}
		
		public void shareReturnVisit(Activity activity) {
			
			if (returnVisitFragment != null)
				returnVisitFragment.exportEvent(activity);
		}

		/**
		 * Returns 0 when the list fragment hasn't been created.
		 */
		public long getClickedId(View view) {
			
			return listFragment == null ? 0 : listFragment.getItemIdForView(view);
		}
	}
	
	public void HeaderClickHandler(View view) {
	}


	/**
	 * Loads the row behind the clicked list view and shows the same item set as the context menu,
	 * routing choices through onContextItemSelected, so both menus share one handler and
	 * selectedBundle.
	 */
	public void EditClickHandler(View view) {
		
		selectedBundle = ReportArgs.loadServiceRecord(pagerAdapter.getClickedId(view), this);
		
		if (selectedBundle == null) return;
		
		PopupMenu popup = new PopupMenu(this, view);
		addReturnVisitMenu(popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return InterestedDetailActivity.this.onContextItemSelected(item);
			}
			
		});
		popup.show();
	}

	/**
	 * A tap on a list row opens that return visit's detail with request code 2.
	 */
	@Override
	public void onItemClicked(Cursor cursor, View view, int position, boolean rightSide) {
		
		selectedBundle = AppUtils.cursorRowToBundle(cursor);
		
		sendRecord(selectedBundle);
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		
		selectedBundle = ReportArgs.loadServiceFromMenu(menuInfo, this);
		
		if (selectedBundle != null) {
			menu.setHeaderTitle(ReportArgs.getDisplayName(selectedBundle, this, false));
			addReturnVisitMenu(menu);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// The action bar flag is copied even for cancelled results, because it is checked before
		// the result code.
		Bundle bundle = data != null ? data.getExtras() : null;
		
		if (bundle != null && bundle.getBoolean("ActionBarRefresh", false)) {
			actionBarChanged = true;
			setResultData();
		}
		
		if (resultCode != Activity.RESULT_OK) return;
		
		// Request codes: 0 from startCreate, 1 and 3 from startEdit, 2 from sendRecord and row
		// taps, 4 from openPublisher.
		switch (requestCode) {
		case 3:
			// When the activity shows a specific visit, it switches to the id the editor returned
			// and clears serviceId, which re-enables delete on tab 2.
			if (returnVisitId != 0) {
				returnVisitId = bundle.getLong("_id");
				serviceId = 0;
			}
			// falls through
		case 2:
		case 4:
			returnVisitChanged = true;
			pagerAdapter.notifyReturnVisitChanged(returnVisitId);
			pagerAdapter.refreshReturnVisits();
			// Name and favorite may have changed with the visit, so they are reloaded from the
			// database.
			restoreFields(ReportArgs.loadInterestedRecord(interestedId, this));
			actionBar.setSubtitle(fullName);
			finishWithResult();
			break;
		// After editing the person, a fresh detail activity is launched and this one closes with
		// an OK result.
		case 1:
			restoreFields(bundle);
			ReportArgs.startInterestedDetail(
					recordInfo, this, interestedId, fullName, student, AppUtils.booleanToInt(favorite), 0);
			finishWithResult();
			finish();
			break;
		case 0:
			restoreFields(bundle);
			updateFavoriteIcon();
			actionBar.setSubtitle(fullName);
			pagerAdapter.notifyInterestedChanged(interestedId);
			finishWithResult();
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		outState.putInt("ResultOk", resultCode);
		outState.putBoolean("ReturnVisitRefresh", returnVisitChanged);
		outState.putBoolean("ActionBarRefresh", actionBarChanged);
		outState.putLong("_id", interestedId);
		outState.putString("FullName", fullName);
		outState.putInt("Favorite", AppUtils.booleanToInt(favorite));
		outState.putLong("idReturnVisit", returnVisitId);
		outState.putLong("idService", serviceId);
	}
	
	/**
	 * Every case except the default reads selectedBundle, which EditClickHandler or
	 * onItemContextMenu set just before; unhandled ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		
		switch (item.getItemId()) {
		case 11:
			sendRecord(selectedBundle);
			return true;
		case 12:
			confirmDeleteReturnVisit(selectedBundle);
			return true;
		case 14:
			openPublisher(selectedBundle.getLong("idService"));
			return true;
		case 21:
			EventDetailFragment.showDetailDialog(this, ShareAction.Share,
					ReportArgs.getInterestedTitle(selectedBundle, this), selectedBundle);
			return true;
		case 22:
			EventDetailFragment.exportIcs(this, ShareAction.Export, selectedBundle);
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Assigned in onCreate and used by applyMenuTitles, which runs only after the menu exists, so
	 * it is never read before being set.
	 */
	FloatingActionButton fab;
}
