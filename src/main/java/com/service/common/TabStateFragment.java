/*
 * Base fragment that keeps only a tab index across recreation, writing it in onSaveInstanceState
 * and reading it back in onCreate under the same key.
 */
package com.service.common;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class TabStateFragment extends Fragment {

	private static String tabKey = "keyTab";

	public int tabIndex;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(tabKey, tabIndex);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a first creation there is no saved state, so tabIndex keeps its current value, which
		// is 0 unless it was set earlier.
		if (savedInstanceState != null) {
			tabIndex = savedInstanceState.getInt(tabKey);
		}
    }

}
