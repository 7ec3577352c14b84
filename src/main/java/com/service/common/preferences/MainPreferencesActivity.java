/*
 * Hosts the settings screens, either as a menu pane plus a detail pane or as a chain of
 * single-pane activities. In two panes, onPreferenceClick swaps the detail fragment in place and
 * remembers the last base-level entry. When a nested screen is on show, back returns to that entry
 * instead of closing the activity. Back is caught through onKeyDown, and on Android 13 and later
 * through a callback registered only between onStart and onStop. In one pane, each click starts a
 * child copy of this activity whose action is the clicked key. A restart request from a child
 * travels up through onActivityResult.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.ActionBar;

import com.service.common.AppUtils;
import com.service.common.AppApplication;
import com.service.common.BoolResIds;
import com.service.common.BackupHelper;
import com.service.common.Ids;
import com.service.common.Layouts;
import com.service.common.ResourceIds;
import com.service.common.security.BaseSecurityActivity;

import util.StringUtils;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPreferencesActivity extends BaseSecurityActivity {

	/**
	 * Created only when BackupHelper reports it is available; stays null otherwise, which
	 * backupManagerDataChanged tolerates.
	 */
	private BackupHelper backupManager;
    /**
     * Read by MainPreferencesFragment. Only a top-level launch, one with no intent action, can set
     * it true, so child activities started from single-pane mode are always single-pane.
     */
    public boolean useTwoPanes = false;
	/**
	 * The fragment currently shown: the detail pane in two panes, the main area otherwise.
	 * onActivityResult and onRequestPermissionsResult forward to it, so it must be updated on
	 * every replace.
	 */
	public PreferenceFragmentBase mPreference;
	/**
	 * Title and key of the last base-level click in two-pane mode, used as the back target. They
	 * stay null in single-pane mode, so back is never captured there.
	 */
	private CharSequence fragmentBaseTitle = null;
	private String fragmentBaseKey = null;
	/**
	 * False only while a nested screen (baseFragment false) is on show. Together with a non-null
	 * base title, it decides CaptureOnBackPressed.
	 */
	private boolean lastBaseFragment = true;
	/**
	 * Mirrors whether backInvokedCallback is registered, so register and unregister each run at
	 * most once per change.
	 */
	private boolean isCustomBackEnabled = false;
	private ActionBar actionBar;
	private static final String KEY_SubTitle = "SubTitle";
	private OnBackInvokedCallback backInvokedCallback;

   /**
    * Lets the anonymous back callback reach the private CustomOnBackPressed.
    */
   static void invokeCustomOnBackPressed(
            MainPreferencesActivity activity) {
       activity.CustomOnBackPressed();
    }
	
	private boolean CaptureOnBackPressed(){
		// Example: a base click on one entry, then a nested click, leaves a non-null title and
		// lastBaseFragment false, so back is captured.
		return fragmentBaseTitle!=null && !lastBaseFragment;
	}
	
    private void CustomOnBackPressed(){
		// Re-clicks the stored base entry. That resets the subtitle, reloads the base fragment
		// into contentSec and, through setCustomBackHandlingEnabled, stops capturing back.
		onPreferenceClick(fragmentBaseTitle, fragmentBaseKey, true);
	}

    private void HandleEdgeToEdge35() {
        // On API 35 and later, pads the toolbar and content views by the system bar insets.
        if (Build.VERSION.SDK_INT >= 35) {
            View contentToolbar = findViewById(Ids.contentToolbar);
            View toolbar = findViewById(Ids.toolbar);
            View contentMain = findViewById(Ids.contentMain);
            View contentSec = findViewById(Ids.contentSec);
            if (contentMain != null && contentToolbar != null && toolbar != null) {
                // Base paddings are captured once, outside the listener, so each inset pass adds
                // to the layout values rather than to the previous result; otherwise repeated
                // passes would keep growing the padding.
                final int paddingLeftContentToolbar = contentToolbar.getPaddingLeft();
                final int paddingTopContentToolbar = contentToolbar.getPaddingTop();
                final int paddingRightContentToolbar = contentToolbar.getPaddingRight();
                final int paddingBottomContentToolbar = contentToolbar.getPaddingBottom();
                final int paddingLeftToolbar = toolbar.getPaddingLeft();
                final int paddingTopToolbar = toolbar.getPaddingTop();
                final int paddingRightToolbar = toolbar.getPaddingRight();
                final int paddingBottomToolbar = toolbar.getPaddingBottom();
                final int paddingLeft = contentMain.getPaddingLeft();
                final int paddingTop = contentMain.getPaddingTop();
                final int paddingRight = contentMain.getPaddingRight();
                final int paddingBottom = contentMain.getPaddingBottom();
                final int paddingLeftSec = contentSec != null ? contentSec.getPaddingLeft() : 0;
                final int paddingTopSec = contentSec != null ? contentSec.getPaddingTop() : 0;
                final int paddingRightSec = contentSec != null ? contentSec.getPaddingRight() : 0;
                final int paddingBottomSec = contentSec != null ? contentSec.getPaddingBottom() : 0;
                contentMain.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                        // The top inset goes to the toolbar container and the side insets to the
                        // toolbar and panes; the bottom inset is not applied. Example: insets of
                        // left 48, right 0, top 24, with a contentMain left padding of 16, give
                        // contentMain a left padding of 64 and raise the contentToolbar top
                        // padding by 24.
                        Insets systemBarsInsets = windowInsets.getInsets(WindowInsets.Type.systemBars());
                        int top = systemBarsInsets.top;
                        int left = systemBarsInsets.left;
                        int right = systemBarsInsets.right;
                        contentToolbar.setPadding(paddingLeftContentToolbar,
                                paddingTopContentToolbar + top, paddingRightContentToolbar,
                                paddingBottomContentToolbar);
                        toolbar.setPadding(paddingLeftToolbar + left,
                                paddingTopToolbar, paddingRightToolbar + right,
                                paddingBottomToolbar);
                        // In two panes the left inset goes to the menu pane and the right inset to
                        // the detail pane; in one pane, contentMain takes both.
                        if (contentSec != null) {
                            contentMain.setPadding(paddingLeft + left,
                                    paddingTop, paddingRight,
                                    paddingBottom);
                            contentSec.setPadding(paddingLeftSec, paddingTopSec,
                                    paddingRightSec + right, paddingBottomSec);
                        } else
                            contentMain.setPadding(paddingLeft + left, paddingTop, paddingRight+right, paddingBottom);
                        // Hands the insets on to the view's own handling instead of consuming them
                        // here.
                        return view.onApplyWindowInsets(windowInsets);
                    }
                });
                // Asks for an insets pass so the listener runs for the current window.
                contentMain.requestApplyInsets();
            }
        }
    }

	private void PrepareBackInvokedCallback(){
		// The callback exists only on Android 13 and later; older versions catch back in
		// onKeyDown.
		if (AppUtils.isAndroid13OrLater()){
			backInvokedCallback = new OnBackInvokedCallback() {

				@Override
				public void onBackInvoked() {
                    invokeCustomOnBackPressed(MainPreferencesActivity.this);
				}
			};
		}
	}

	/**
	 * Null maps to the top-level menu. Keys not listed here go to the application's
	 * createPreferenceFragment.
	 */
	private PreferenceFragmentBase getFragment(String key) {
        if (key == null)
		    return new MainPreferencesFragment();
        else if (key.equals(MainPreferencesFragment.ACTION_PREFS_LANGUAGES))
            return new LanguagePreferenceFragment();
        else if (key.equals(MainPreferencesFragment.ACTION_PREFS_ONLINEBD))
            return new OnlineBDPreferenceFragment();
        else if (key.equals(MainPreferencesFragment.ACTION_PREFS_LOCALBD))
            return new LocalBDPreferenceFragment();
        else if (key.equals(MainPreferencesFragment.ACTION_PREFS_SECURITY))
            return new SecurityPreferenceFragment();
        else if (key.equals(MainPreferencesFragment.ACTION_PREFS_ABOUT))
            return new AboutPreferenceFragment();
        // Lets the application supply its own screens; the application object must be an
        // AppApplication.
        PreferenceFragmentBase fragment = ((AppApplication)getApplicationContext()).createPreferenceFragment(key);
        // An unknown key shows the top-level menu instead of an empty screen.
        return fragment != null ? fragment : new MainPreferencesFragment();
    }

	private void setCustomBackHandlingEnabled(){
		// Registers or unregisters the back callback depending on whether a nested two-pane screen
		// is on show.
		setCustomBackHandlingEnabled(CaptureOnBackPressed());		
	}
	
	/**
	 * Notifies the backup service of a data change; does nothing when backup was unavailable at
	 * creation.
	 */
	protected void backupManagerDataChanged(){
		if (backupManager != null)
			backupManager.notifyDataChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Answered by a child MainPreferencesActivity started from single-pane mode.
            case MainPreferencesFragment.REQUEST_PREFERENCE_SCREEN:
                // On a child's restart request, this instance passes the same result to its own
                // caller, finishes and starts again with its original intent. Every level launched
                // with this request code repeats this, so the restart climbs to the top.
                if (data!=null && data.getBooleanExtra(PreferenceFragmentBase.KEY_RESTART_ACTIVITY, false)) {
					Intent intent = getIntent();
                    setResult(resultCode, data);
					finish();
					startActivity(intent);
				}
                break;
            default:
                // Any other request code belongs to the current fragment.
                if (mPreference!=null) mPreference.onActivityResult(requestCode, resultCode, data);
        }
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        // A null action marks the top-level launch. A child started by onPreferenceClick carries
        // the clicked key as its action and stays single-pane.
        if (action == null) useTwoPanes = getResources().getBoolean(BoolResIds.useTwoPanesRes);
        AppUtils.setupToolbarWithResTitle(this, useTwoPanes ?
                Layouts.prefsTwoPane :
                Layouts.prefsSinglePane,
                ResourceIds.preferencesTitle,
                false);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The subtitle extra is the title passed by the parent; a top-level launch has none.
            actionBar.setSubtitle(getIntent().getStringExtra(KEY_SubTitle));
        }
		
		if (BackupHelper.isAvailable())
			backupManager = new BackupHelper(this);

        // After recreation the fragment manager has already restored the fragments, so the current
        // one is recovered instead of adding a second. getFragments needs API 26; below that, a
        // new fragment replaces the restored one.
        if (savedInstanceState!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<Fragment> fragments = getFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    // The last one is the screen on show: in two panes the menu comes first.
                    if (fragment instanceof PreferenceFragmentBase) {
                        mPreference = (PreferenceFragmentBase) fragment;
                    }
                }
            }
        }
        // Covers the first launch and any restore where no fragment was found; the action picks
        // the screen, and null gives the top-level menu.
        if (mPreference==null) {
            mPreference = getFragment(action);
            getFragmentManager().beginTransaction().replace(Ids.contentMain, mPreference).commit();
        }
        // Must follow setupToolbarWithResTitle, because it looks views up by id.
        HandleEdgeToEdge35();
        // Only creates the callback; onStart, which runs after onCreate, registers it when needed.
        PrepareBackInvokedCallback();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On a nested two-pane screen, back returns to its base screen instead of leaving the
		// activity.
		if (AppUtils.isBackKey(keyCode) && CaptureOnBackPressed()) {
			CustomOnBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow acts as back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		      return true;
		    }
	    return super.onOptionsItemSelected(item);
	}
	
	public boolean onPreferenceClick(Preference preference) {
		// Clicks from the top-level menu always count as base-level.
		return onPreferenceClick(preference.getTitle(), preference.getKey(), true);
	}
	
	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The current fragment may have asked for the permission, so it gets the result.
		if (mPreference!=null) mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A recreated instance clears the restart flag that the previous instance had set.
        if (savedInstanceState.getBoolean(PreferenceFragmentBase.KEY_RESTART_ACTIVITY))
            PreferenceFragmentBase.setActivityRestart(this, false);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Carries a pending restart request across recreation so onRestoreInstanceState sees it.
		if (PreferenceFragmentBase.isActivityRestart(this))
            outState.putBoolean(PreferenceFragmentBase.KEY_RESTART_ACTIVITY, true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration waits for onStart and is dropped in onStop, so only a started instance
		// intercepts back.
		setCustomBackHandlingEnabled();
	}

	@Override
	protected void onStop() {
		super.onStop();
		setCustomBackHandlingEnabled(false);
	}

	private void setCustomBackHandlingEnabled(boolean enabled){
		// Does nothing before Android 13 or when no callback was created.
		if (AppUtils.isAndroid13OrLater() && backInvokedCallback != null){
			if (enabled && !isCustomBackEnabled) {
				getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
						OnBackInvokedDispatcher.PRIORITY_DEFAULT,
						backInvokedCallback);
				isCustomBackEnabled = true;
			} else if (!enabled && isCustomBackEnabled) {
				getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
				isCustomBackEnabled = false;
			}
				
		}
	}
	
	/**
	 * A base click stores title and key as the back target. A nested click extends the subtitle as
	 * "current / title". Both replace contentSec. Single-pane mode starts a child with
	 * REQUEST_PREFERENCE_SCREEN so restart requests come back here. Always reports the click as
	 * handled.
	 */
	public boolean onPreferenceClick(CharSequence title, String key, boolean baseFragment) {
		if (useTwoPanes){
			// In two panes the click replaces the detail pane inside this activity.
			lastBaseFragment = baseFragment;
			if (lastBaseFragment){
				fragmentBaseTitle = title;
				fragmentBaseKey = key;
				if (actionBar != null)
					actionBar.setSubtitle(title);
			} else {
				if (actionBar != null)
					actionBar.setSubtitle(StringUtils.join((String) actionBar.getSubtitle(), " / ", (String) title));
			}
            // Updated so forwarded results and permission callbacks reach the new detail screen.
            mPreference = getFragment(key);
            getFragmentManager().beginTransaction().replace(Ids.contentSec, mPreference).commit();
		} else {
			//Open a new activity to show the preferences contained in the selected fragment
			Intent intent = new Intent(this, MainPreferencesActivity.class);
			// The key becomes the child's action, which its onCreate hands to getFragment; a
			// non-null action also keeps the child single-pane.
			intent.setAction(key);
			intent.putExtra(KEY_SubTitle, title);
			startActivityForResult(intent, MainPreferencesFragment.REQUEST_PREFERENCE_SCREEN);
		}
		// Re-evaluated after every click: a nested click starts capturing back, a base click stops
		// it.
		setCustomBackHandlingEnabled();
		return true;
	}

}
