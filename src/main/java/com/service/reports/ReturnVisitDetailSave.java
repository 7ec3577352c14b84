package com.service.reports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.service.common.BaseItemActivity;

/**
 * Edit screen for one return visit. It hosts ReturnVisitEditFragment with the launch extras as its
 * arguments; the fragment saves the visit and sets the result itself.
 */
public class ReturnVisitDetailSave extends BaseItemActivity {
	private ReturnVisitEditFragment editFragment;

	@Override
	protected void finishAfterConfirm() {
		this.finish();
	}

	@Override
	public boolean hasUnsavedChanges() {
		return editFragment != null && editFragment.hasUnsavedChanges();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1 is the person picker or person editor, 2 the picker of a visit not yet linked to a service.
		if ((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK && data != null)
			editFragment.onPickerResult(data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showTitle(R.layout.return_visit_detail_save, R.string.return_visit);
		if (savedInstanceState == null) {
			editFragment = new ReturnVisitEditFragment();
			editFragment.setArguments(extras);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, editFragment).commitNow();
		}
		else
			editFragment = (ReturnVisitEditFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		HandleEdgeToEdge35();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_return_visit_save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId()) {
		case R.id.buttonSave:
			editFragment.onSaveClicked();
			return true;
		case R.id.buttonCancel:
		case android.R.id.home:
			confirmExit();
			return true;
		}
		return false;
	}
}
