/*
 * Base fragment that keeps an item id and a tab index across recreation. onCreate reads the id
 * from the saved state when there is one, and otherwise from the arguments. onSaveInstanceState
 * writes both values back under the same keys. setItemId stores a new id and then calls the
 * subclass's refreshData.
 */
package com.service.common;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class ItemFragment extends Fragment {

	private static String tabKey = "keyTab";

	public int tabIndex;
	public long itemId;

	protected Context context;
	protected Bundle args;

	protected abstract void refreshData();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("_id", itemId);
		outState.putInt(tabKey, tabIndex);
	}

	public void setItemId(long id) {
		this.itemId = id;
		refreshData();
	}

	protected boolean hasNoId() {
		return itemId == -1;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		long id;
		if (savedInstanceState != null) {
			// The saved state is also kept as args, so the "_id" read below comes from what
			// onSaveInstanceState stored.
			args = savedInstanceState;
			tabIndex = savedInstanceState.getInt(tabKey);
		} else {
			args = getArguments();
		}
		if (args == null) {
			id = -1;
		} else {
			// A missing "_id" key, or no bundle at all, gives -1, which hasNoId treats as having
			// no item.
			id = args.getLong("_id", -1);
		}
		this.itemId = id;
    }

}
