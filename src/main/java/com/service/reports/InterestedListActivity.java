/*
 * Shows people in tabs of StudentListFragment (tab 0 interested, tab 1 students), plus an
 * InterestedReportFragment of visits as tab 2, all served by ListPagerAdapter. The extras are read
 * once in onCreate and fix the tabs, the first tab shown and the mode: browsing, single selection
 * or multiple selection. The adapter keeps a reference to each page by tab id, so the search box,
 * the view menu, the done item and reloads reach every list that is added. Taps arrive through
 * ItemCallbacks and either end the activity with a result or open the person's details. An OK
 * result from details reloads the lists.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.database.TabPagerAdapter;
import app.files.FileUtils.ShareAction;
import app.ui.StudentListFragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.BaseListFragment;
import com.service.common.security.BaseSecurityActivity;

import util.StringUtils;

/**
 * The interested people and the Bible students, one StudentListFragment tab each. Opened from the
 * main screen to browse, or for a result: "ForSelection" returns the tapped person's "_id" and
 * "FullName", "ForMultiSelection" returns the checked ids in "ListIds" with the given "IdParent".
 * "Interested" and "Student" choose the tabs (both when absent), "BibleStudy" opens on the
 * students. "ReturnVisits" adds a tab of the visits on the given date that no service holds yet;
 * picking one returns its "_id" with "ReturnVisits" 1.
 */
public class InterestedListActivity extends BaseSecurityActivity implements BaseListFragment.ItemCallbacks {
	/**
	 * Set only when the extras carry "publishers"; while null, the add button stays hidden and the
	 * details screen gets a null publisher.
	 */
	private ReportArgs.Publisher publisher;
	private boolean forSelection;
	/**
	 * In multiple selection, taps are ignored and the done menu item returns the checked ids
	 * instead.
	 */
	private boolean multiSelection;
	private ListPagerAdapter pagerAdapter;

	/**
	 * Tab ids 0 and 1 index the lists array; tab id 2 is the visits page, held apart in visits.
	 */
	public static class ListPagerAdapter extends TabPagerAdapter {
		/**
		 * Indexed by tab id. An entry stays null until its tab's page is created or recorded, and
		 * for a tab that was never added.
		 */
		private final StudentListFragment[] lists = new StudentListFragment[2];
		private InterestedReportFragment visits;
		private final boolean multiSelection;
		private final ReportArgs.Publisher publisher;

		public ListPagerAdapter(AppCompatActivity activity, ViewPager pager, boolean multiSelection,
				ReportArgs.Publisher publisher, Bundle extras) {
			super(activity, pager);
			this.multiSelection = multiSelection;
			this.publisher = publisher;
			// The activity's extras become savedState, which the visits page is initialized from
			// when it is created.
			setSavedState(extras);
		}

		@Override
		public Fragment createFragment(int tabId) {
			if (tabId == 2) {
				visits = new InterestedReportFragment();
				visits.initFromBundle(publisher, savedState);
				return visits;
			}
			StudentListFragment list = new StudentListFragment();
			Bundle args = new Bundle();
			// Tab id 1 lists the Bible students and tab id 0 the interested people.
			args.putBoolean(StudentListFragment.STUDENT_KEY, tabId == 1);
			list.setArguments(args);
			// Sorted and indexed by name, every group (-2), every person.
			list.setState("FullName", "FullName", -2, 0, multiSelection);
			lists[tabId] = list;
			return list;
		}

		@Override
		public void setFragmentTabId(Fragment page, int tabId) {
			if (tabId == 2)
				visits = (InterestedReportFragment) page;
			else
				lists[tabId] = (StudentListFragment) page;
		}

		public StudentListFragment getCurrentList() {
			// Null on the visits tab, so the menu actions that need a list skip it there.
			return getCurrentTabId() == 2 ? null : lists[getCurrentTabId()];
		}

		public void setSearch(String text) {
			// Each loop checks isAdded as well as null, so a list that exists but is not attached
			// is left alone.
			for (StudentListFragment list : lists)
				if (list != null && list.isAdded())
					list.setSearch(text);
		}

		public void setViewItem(int viewItem) {
			for (StudentListFragment list : lists)
				if (list != null && list.isAdded())
					list.applyArguments("FullName", "FullName", -2, viewItem);
		}

		/**
		 * The checked people of both tabs, as comma-separated ids.
		 */
		public String getCheckedIds() {
			// Each added list's checked summary is joined onto the running string with a comma, so
			// checks from both tabs are returned together.
			String ids = "";
			for (StudentListFragment list : lists)
				if (list != null && list.isAdded())
					ids = StringUtils.join(ids, ",", list.getCheckedSummary());
			return ids;
		}

		public void reload() {
			for (StudentListFragment list : lists)
				if (list != null && list.isAdded())
					list.reloadStudents();
		}
	}

	/**
	 * The list filters on each keystroke. Returning true on submit marks the submit as handled
	 * here.
	 */
	private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String newText) {
			pagerAdapter.setSearch(newText);
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			pagerAdapter.setSearch(query);
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Without extras, the defaults apply: both person tabs are shown, no visits tab, and the
		// activity is in browsing mode.
		if (extras == null)
			extras = new Bundle();
		if (extras.containsKey("publishers"))
			publisher = new ReportArgs.Publisher(extras);
		forSelection = extras.getBoolean("ForSelection");
		multiSelection = extras.getBoolean("ForMultiSelection");

		AppUtils.setupToolbarWithResTitle(this, R.layout.interested_pager, R.string.interested, false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		pagerAdapter = new ListPagerAdapter(this, (ViewPager) findViewById(R.id.pager), multiSelection, publisher, extras);
		if (extras.getBoolean("Interested", true))
			pagerAdapter.addTabRes(R.string.interested, 0);
		if (extras.getBoolean("Student", true))
			pagerAdapter.addTabRes(R.string.bibleStudent, 1);
		if (extras.getBoolean("ReturnVisits"))
			pagerAdapter.addTabRes(R.string.return_visits, 2);
		// The tab ids are turned into positions because a hidden tab shifts the later ones. For
		// example, with Interested false and ReturnVisits true, the tabs are 1 and 2, and the
		// visits tab sits at position 1, not 2.
		pagerAdapter.selectTab(extras.getBoolean("ReturnVisits") ? pagerAdapter.getPositionForId(2)
				: extras.getBoolean("BibleStudy") ? pagerAdapter.getPositionForId(1) : 0);

		// A new person can be added while browsing.
		FloatingActionButton fab = findViewById(R.id.btInsert);
		// The details screen gets its publisher from putInto, so the button needs one. It is also
		// hidden whenever a selection is being made.
		if (publisher == null || forSelection || multiSelection) {
			fab.setVisibility(View.GONE);
		} else {
			fab.setIcon(R.drawable.ic_add);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(InterestedListActivity.this, InterestedDetailSave.class);
					publisher.putInto(intent);
					// The current tab id is sent as "Student" (0 or 1 on the person tabs).
					intent.putExtra("Student", pagerAdapter.getCurrentTabId());
					// onActivityResult reloads on any OK result, whatever the request code.
					startActivityForResult(intent, 1);
				}
			});
		}
		HandleEdgeToEdge35ViewpagerFab();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.interested_list, menu);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menuSearch));
		if (searchView != null)
			searchView.setOnQueryTextListener(searchListener);
		// The done item only makes sense when rows can be checked.
		menu.findItem(R.id.menuSelectDone).setVisible(multiSelection);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base activity gets the first chance at every item.
		if (super.onOptionsItemSelected(item))
			return true;
		StudentListFragment list = pagerAdapter.getCurrentList();
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menuSelectDone:
			Intent intent = new Intent();
			intent.putExtra("ListIds", pagerAdapter.getCheckedIds());
			// The caller's IdParent is echoed back unchanged, or -2 when the caller gave none.
			intent.putExtra("IdParent", getIntent().getLongExtra("IdParent", -2));
			setResult(Activity.RESULT_OK, intent);
			finish();
			return true;
		case R.id.menuViewAll:
		case R.id.menuViewFavorites:
		case R.id.menuViewScheduled:
		case R.id.menuViewUnscheduled:
			item.setChecked(true);
			// 0 every person, 1 favorites, 2 with a next visit, 3 without one.
			pagerAdapter.setViewItem(id == R.id.menuViewFavorites ? 1 : id == R.id.menuViewScheduled ? 2
					: id == R.id.menuViewUnscheduled ? 3 : 0);
			return true;
		case R.id.exportNames:
		case R.id.exportList:
		case R.id.shareNames:
		case R.id.shareList:
			if (list != null) {
				// The tab title is given both as the export's title and as its subject.
				String title = pagerAdapter.getCurrentTitle().toString();
				list.startStudentExport(id == R.id.exportNames || id == R.id.exportList ? ShareAction.Export : ShareAction.Share,
						id, title, title);
			}
			return true;
		case R.id.exportMap:
			// The checked people in multiple selection, else everyone in the list.
			if (list != null)
				list.startItemExport(ShareAction.Export, list.getCheckedSummary());
			return true;
		}
		return false;
	}

	/**
	 * Browsing opens the person. A single selection returns the person, while in multiple
	 * selection a tap only checks the row.
	 */
	@Override
	public void onItemClicked(Cursor cursor, View view, int position, boolean checked) {
		// A null cursor ends the call without any action.
		if (cursor == null || multiSelection)
			return;
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		// Rows on the visits tab are visits, not people, so they go back as a visit.
		if (pagerAdapter.getCurrentTabId() == 2) {
			returnVisit(id);
			return;
		}
		String fullName = cursor.getString(cursor.getColumnIndex("FullName"));
		if (forSelection) {
			Intent intent = new Intent();
			intent.putExtra("_id", id);
			intent.putExtra("FullName", fullName);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			// Request code 2 brings the details result back to onActivityResult.
			ReportArgs.startInterestedDetail(publisher, this, id, fullName,
					cursor.getInt(cursor.getColumnIndex("Student")), cursor.getInt(cursor.getColumnIndex("Favorite")), 2);
		}
	}

	private void returnVisit(long visitId) {
		Intent intent = new Intent();
		intent.putExtra("_id", visitId);
		// ReturnVisits 1 tells the caller that "_id" is a visit; a person pick carries FullName
		// instead.
		intent.putExtra("ReturnVisits", 1);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * The button of a visit row picks that visit too.
	 */
	public void EditClickHandler(View view) {
		// visits stays null until the visits tab's page has been created or recorded.
		if (pagerAdapter.visits != null)
			returnVisit(pagerAdapter.visits.getItemIdForView(view));
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	}

	/**
	 * A person added, changed or deleted reloads the lists, and the caller is told to refresh.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			pagerAdapter.reload();
			// The main screen is told to refresh because a person was added, changed or deleted.
			setResult(Activity.RESULT_OK, new Intent().putExtra("ActionBarRefresh", true));
		}
	}
}
