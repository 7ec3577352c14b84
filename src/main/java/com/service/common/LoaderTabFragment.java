/*
 * Base fragment for tabbed screens backed by loader id 0. onCreate restores the selected tab and
 * lets the subclass restore its own state. saveState writes both for onSaveInstanceState and for
 * createState, which builds loader arguments. The loader starts either through
 * AppUtils.initFragmentLoader or once through ensureLoader. loaderCallbacks is passed as it
 * stands, so a subclass has to assign it before either start method runs.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

public abstract class LoaderTabFragment extends Fragment {

	private static String tabKey = "keyTab";

	public int selectedTab;
	public boolean skipSetup = false;

	/**
	 * Set on the first ensureLoader call and never cleared here, so later calls do nothing for the
	 * life of this instance.
	 */
	private boolean loaderStarted = false;

	protected Context context;
	protected Activity activity;
	protected LoaderManager.LoaderCallbacks loaderCallbacks;

	public abstract void restoreState(Bundle savedInstanceState);
	public abstract void saveExtraState(Bundle outState);

	public void saveState(Bundle outState) {
		outState.putInt(tabKey, selectedTab);
		saveExtraState(outState);
	}

	/**
	 * Builds a new Bundle holding the same data that onSaveInstanceState writes, so a loader can
	 * get the current tab and extra state as its arguments.
	 */
	protected Bundle createState() {
		Bundle outState = new Bundle();
		saveState(outState);
		return outState;
	}

	protected void startLoader(Bundle state) {
		AppUtils.initFragmentLoader(this, 0, state, loaderCallbacks);
	}

	protected void ensureLoader(Bundle state) {
		// Without this guard every call would run forceLoad again and restart the load.
		if (!loaderStarted) {
			loaderStarted = true;
			//An existing loader with the same ID will be used, if one already exists.
			getLoaderManager().initLoader(0, state, loaderCallbacks).forceLoad();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// When skipSetup is true, AppUtils.applyInsetsToView is not called for this view.
		if (!skipSetup) {
			AppUtils.applyInsetsToView(view, Ids.insetViewId);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = activity = getActivity();
		if (savedInstanceState != null) {
			// If the key is absent, selectedTab keeps its current value, but restoreState still
			// receives the bundle.
			if (savedInstanceState.containsKey(tabKey)) {
				selectedTab = savedInstanceState.getInt(tabKey);
			}
			restoreState(savedInstanceState);
		}
    }

}
