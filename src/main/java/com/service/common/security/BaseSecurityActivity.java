/*
 * Base for screens that sit behind the app PIN: each resume and each menu selection calls
 * AuthenticationActivity.validateSecurity, and the result from the PIN screen is handled by
 * onActivityResultSecurity. If the PIN screen was cancelled, the calling screen finishes; if the
 * app data was reset, it restarts with its original intent. It also has helpers for loaders,
 * result extras, margins, and window insets on drawer layouts.
 */
package com.service.common.security;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.AppUtils;
import com.service.common.Dimens;
import com.service.common.EdgeToEdgeActivity;
import com.service.common.Ids;
import com.service.common.NavigationDrawerFragment;

public abstract class BaseSecurityActivity extends EdgeToEdgeActivity
{
	/**
	 * Returns true when the result came from the PIN screen (request code 7667), so callers know
	 * it was handled. RESULT_OK without the "DataReset" extra leaves the activity as it is.
	 */
	public static boolean onActivityResultSecurity(final Activity activity, int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 7667)
		{
			if (resultCode == Activity.RESULT_CANCELED)
			{
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
			}
			else if (resultCode == Activity.RESULT_OK)
			{
				if (data != null)
				{
					Bundle resultBundle = data.getExtras();

					if (resultBundle != null)
					{
						if (resultBundle.getBoolean("DataReset", false))
						{
							// The same intent is used again so the restarted screen gets its
							// original extras after the data was wiped.
							Intent intent = activity.getIntent();

							activity.setResult(Activity.RESULT_OK);
							activity.finish();
							activity.startActivity(intent);
						}
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Reads the "_id" long from the result extras; Bundle.getLong gives 0 when the key is absent.
	 */
	public long getReturnExtraId(Intent data)
	{
		Bundle returnData = this.getReturnExtras(data);
		return returnData.getLong("_id");
	}

	protected NavigationDrawerFragment getNavigationDrawerFragment()
	{
		// Returns null when the layout has no navigation drawer; otherwise the drawer is set up
		// before it is returned.
		NavigationDrawerFragment fragment = (NavigationDrawerFragment)
			getSupportFragmentManager().findFragmentById(Ids.navigationDrawer);

		if (fragment != null)
			fragment.setUp(this);

		return fragment;
	}

	protected <D> void initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback)
	{
		Loader<?> loader = getSupportLoaderManager().initLoader(id, args, callback);
		// initLoader returns the existing loader when the id is already in use, and forceLoad
		// makes it load again anyway.
		loader.forceLoad();
	}

	protected <D> void restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback)
	{
		AppUtils.initLoader(this, id, args, callback);
	}

	protected void destroyLoader(int id)
	{
		this.getSupportLoaderManager().destroyLoader(id);
	}

	/**
	 * On Android 15 or later spreads the system bar and keyboard insets over the drawer or root
	 * layout. The fragment container gets bottom padding so it grows with the keyboard; the bottom
	 * bar, margin views and toolbar get side and top insets.
	 */
	protected void HandleEdgeToEdge35Drawer()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			View contentView = this.findViewById(Ids.drawerLayout);

			if (contentView == null)
				contentView = this.findViewById(Ids.rootLayout);
			if (contentView == null)
				return;

			final AppUtils.InsetsPadding fragmentPadding = new AppUtils.InsetsPadding(contentView, Ids.fragmentContainer);
			fragmentPadding.enableBottomPadding();

			final AppUtils.InsetsPadding bottomPadding = new AppUtils.InsetsPadding(contentView, Ids.bottomBar);
			bottomPadding.enableLeftPadding().enableRightPadding();

			final AppUtils.InsetsMargin leftMargin = new AppUtils.InsetsMargin(contentView, Ids.leftMarginView);
			leftMargin.enableLeftMargin().enableRightMargin();

			final AppUtils.InsetsMargin rightMargin = new AppUtils.InsetsMargin(contentView, Ids.rightMarginView);
			rightMargin.enableRightMargin();

			final AppUtils.InsetsPadding toolbarPadding = new AppUtils.InsetsPadding(contentView, Ids.toolbar);
			toolbarPadding.enableRightPadding().enableLeftPadding().enableTopPadding();

			contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
			{
				@NonNull
				@Override
				public WindowInsets onApplyWindowInsets(@NonNull View view, @NonNull WindowInsets windowInsets)
				{
					Insets systemBarInsets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());

					fragmentPadding.apply(systemBarInsets);
					bottomPadding.apply(systemBarInsets);
					leftMargin.apply(systemBarInsets);
					rightMargin.apply(systemBarInsets);
					toolbarPadding.applyToolbar(systemBarInsets);

					return view.onApplyWindowInsets(windowInsets);
				}
			});

			contentView.requestApplyInsets();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		BaseSecurityActivity.onActivityResultSecurity(this, requestCode, resultCode, data);
	}

	public float getMarginCard()
	{
		return this.getResources().getDimension(Dimens.activityMargin) + this.getResources().getDimension(Dimens.cardMargin);
	}

	public float getMarginList()
	{
		return this.getResources().getDimension(Dimens.listMargin);
	}

	public Bundle getReturnExtras(Intent data)
	{
		Bundle extras = data != null ? data.getExtras() : null;

		if (extras == null)
		{
			extras = new Bundle();
		}

		return extras;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.ValidateSecurity();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// When validation launched the PIN screen, this returns true and the menu item is not
		// handled.
		return !this.ValidateSecurity() || super.onOptionsItemSelected(item);
	}

	public boolean ValidateSecurity()
	{
		return AuthenticationActivity.validateSecurity(this);
	}
}
