/*
 * Hosts a single ContactListFragment of publishers in the fragment container; the search box and
 * the menu act directly on it. A tap loads the publisher's record by its "_id" and opens the
 * details with request code 1. On an OK result, the list reloads and the OK is passed on to the
 * caller.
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

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import app.files.FileUtils.ShareAction;
import app.ui.ContactListFragment;

import com.service.common.AppUtils;
import com.service.common.BaseListFragment;
import com.service.common.security.BaseSecurityActivity;

/**
 * The enabled publishers, or the disabled ones from the menu, with a search and the export of
 * their names. A tap opens the publisher's details; any change there is handed back to the main
 * screen.
 */
public class PublisherListActivity extends BaseSecurityActivity implements BaseListFragment.ItemCallbacks {
	/**
	 * Created on the first start, and found again in the container after the activity is
	 * recreated.
	 */
	private ContactListFragment list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setupToolbarWithResTitle(this, R.layout.publisher_list, R.string.publishers, false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// commitNow attaches the fragment at once, so later menu and search calls on list reach an
		// added fragment.
		if (savedInstanceState == null) {
			list = new ContactListFragment();
			// Sorted and indexed by name, every group (-2).
			list.setState("FullName", "FullName", -2, false);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, list).commitNow();
		} else
			list = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.publisher_list, menu);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menuSearch));
		if (searchView != null)
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					list.setSearch(newText);
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					list.setSearch(query);
					return true;
				}
			});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.exportNames || id == R.id.shareNames) {
			String title = getString(R.string.publishers);
			list.startExport(id == R.id.exportNames ? ShareAction.Export : ShareAction.Share, id, title, title);
			return true;
		} else if (id == R.id.menuDisabled) {
			// The item works as a toggle. Group -3 shows the disabled publishers, and -2 brings
			// back every group.
			item.setChecked(!item.isChecked());
			list.applyArguments("FullName", "FullName", item.isChecked() ? -3 : -2);
			return true;
		}
		return false;
	}

	@Override
	public void onItemClicked(Cursor cursor, View view, int position, boolean checked) {
		// A null cursor opens nothing. Otherwise the record is loaded again from the database by
		// id, not read from the row.
		if (cursor != null)
			ReportArgs.startPublisherDetail(ReportArgs.loadPublisherRecord(cursor.getLong(cursor.getColumnIndex("_id")), this), this, 1);
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			list.reloadContacts();
			// The result carries no data; it only tells the main screen to refresh.
			setResult(Activity.RESULT_OK);
		}
	}
}
