/*
 * Hosts a two-tab editor for an interested entry: tab 0 is an InterestedDetailFragment, and tab 1,
 * added only for a new item, is a ReturnVisitEditFragment. Both fragments take the same extras
 * bundle as their arguments. The activity routes menu actions, activity results and permission
 * results through InterestedPagerAdapter, which holds the live fragment references and coordinates
 * validation and saving across the tabs. A favorite flag lives on the activity, is toggled from a
 * menu item and survives recreation through the saved-instance bundle. A refresh flag goes back to
 * the caller in the result intent, and onCreate may also show a consent dialog driven by shared
 * preferences.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import country.CountryCodeProvider;
import app.database.TabPagerAdapter;
import androidx.core.view.MenuItemCompat;
import util.ErrorReporter;
import util.StringUtils;

import com.service.common.AppUtils;
import com.service.common.BaseItemActivity;

/**
 * Implements AppUtils.GroupNameListener so that onNewGroup can create a group through the detail
 * fragment.
 */
public class InterestedDetailSave extends BaseItemActivity implements AppUtils.GroupNameListener {
	/**
	 * Held as a boolean here but written to bundles as an int under "Favorite"; see
	 * onSaveInstanceState and loadFavoriteState.
	 */
	public boolean favorite;
	private ReportArgs.Publisher publisher;
	/**
	 * Set to true when a new group is created; returned as the "ActionBarRefresh" extra and kept
	 * across recreation.
	 */
	public boolean refreshNeeded = false;
	
	private InterestedPagerAdapter pagerAdapter;
	
	/**
	 * Null until onCreateOptionsMenu runs, which is why applyFavoriteMenuState checks it before
	 * use.
	 */
	private MenuItem favoriteMenuItem;

	/**
	 * Keeps the fragment instances for tab ids 0 and 1 so the activity can forward calls to them.
	 * createFragment fills them when a fragment is first built, and setFragmentTabId fills them
	 * when the base adapter reports an existing fragment for a tab id.
	 */
	public static class InterestedPagerAdapter extends TabPagerAdapter {
		private InterestedDetailFragment interestedFragment = null;
		private ReturnVisitEditFragment newInterestedFragment = null;
		
		public InterestedPagerAdapter(AppCompatActivity act, ViewPager pager, Bundle extras) {
			super(act, pager);
			// The activity extras become savedState, the argument bundle shared by both fragments.
			setSavedState(extras);
		}
		
        @Override
		public Fragment createFragment(int page) {
        	switch(page) {
        	case 0:
        		interestedFragment = new InterestedDetailFragment();
        		interestedFragment.setArguments(savedState);
        		return interestedFragment;
        	case 1:
        		// The flag is written into the shared savedState bundle itself, not a copy, right
        		// before that bundle becomes this fragment's arguments.
        		savedState.putBoolean("InterestedNew", true);
        		this.newInterestedFragment = new ReturnVisitEditFragment();
        		newInterestedFragment.setArguments(savedState);
        		return newInterestedFragment;
        	default:
        		// Tab ids other than 0 and 1 get an empty placeholder fragment.
        		return new Fragment();
        	}
        }
        
        @Override
		public void setFragmentTabId(Fragment fragment, int tabId) {
        	// Other tab ids are ignored; the casts expect tabs 0 and 1 to hold the fragment types
        	// built in createFragment.
        	switch(tabId) {
        	case 0:
    			interestedFragment = (InterestedDetailFragment)fragment;
        		break;
        	case 1:
        		newInterestedFragment = (ReturnVisitEditFragment)fragment;
        	}
        }
        
        public void reloadInterestedFragment() {
        	if(interestedFragment != null)
        		interestedFragment.refreshContact();
        }
        
        /**
         * Returns -1 when the detail fragment has not been created, otherwise whatever createGroup
         * returns.
         */
        public long addInterested(String name) {
        	if(interestedFragment != null)
        		return interestedFragment.createGroup(name);
        	return -1;
        }
        
        public boolean hasUnsavedChanges() {
        	return interestedFragment.hasUnsavedChanges();
        }
        
        public void resetContact() {
        	if(interestedFragment != null)
        		interestedFragment.resetContact();
        }
        
        public void forwardActivityResultToInterested(int resultCode, Intent data) {
        	if(interestedFragment != null)
        		interestedFragment.onContactResult(resultCode, data);        	
        }
        
        public void forwardActivityResultToNew(int resultCode, Intent data) {
        	if(interestedFragment != null)
        		interestedFragment.onPlaceResult(resultCode, data);
        }
        
        /**
         * Saves the detail tab first. Only on success is the new interestedId handed to the
         * return-visit tab (when that tab exists) and the detail fragment's result returned; on
         * failure an error is shown on the host. No validation happens here, so callers run
         * canSaveAll first.
         */
        public void saveInterested() {
	    	if(interestedFragment.saveInterested()) {		    		
	    		if(newInterestedFragment != null) {
	    			newInterestedFragment.onInterestedPicked(interestedFragment.interestedId);
	    		}
	    		interestedFragment.returnResult();
	    	}
	    	else {
	    		ErrorReporter.showError(host);
	    	}	    	
        }
        
        /**
         * Validates tab 0, then tab 1, and scrolls to the first tab that fails so the user lands
         * on the bad fields. Example: a valid detail tab with an invalid return-visit tab scrolls
         * to page 1 and returns false. Tab 1 is skipped when it was never created.
         */
        public boolean canSaveAll() {
	    	if(!interestedFragment.validate()) {
	    		this.scrollToPage(0);
	    		return false;
	    	}
	    	else if(newInterestedFragment != null) {
	    		if(!newInterestedFragment.validateFields()) {
	    			this.scrollToPage(1);
	    			return false;
	    		}	    			
	    	}
	    	return true;
        }
    }
	
	@Override
	public boolean hasUnsavedChanges() {
		return pagerAdapter.hasUnsavedChanges();
	}
    
    /**
     * Carries refreshNeeded back to the calling activity under "ActionBarRefresh".
     */
    public Intent buildResultIntent() {
    	Intent intent = new Intent();
    	intent.putExtra("ActionBarRefresh", refreshNeeded);
    	return intent;
    }
    
    /**
     * Only sets the result, always RESULT_CANCELED plus the refresh flag, and does not close the
     * activity; finishAfterConfirm calls finish() itself afterwards.
     */
    public void finishWithResult() {
    	this.setResult(RESULT_CANCELED, buildResultIntent());
    }
	
	@Override
	protected void finishAfterConfirm() {
		finishWithResult();
		this.finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 78 goes to the detail fragment's contact handler and 627 to
		// forwardActivityResultToNew; other codes reach only the superclass.
		switch(requestCode) {
        	case 78:
	        	pagerAdapter.forwardActivityResultToInterested(resultCode, data);
	        	break;
	        case 627:
	        	pagerAdapter.forwardActivityResultToNew(resultCode, data);
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The publisher arguments are read from the launching extras first because the theme
		// choice below depends on them.
		publisher = new ReportArgs.Publisher(extras);
		
		if(!publisher.isFromMain())
			setTheme(R.style.Theme_Small_Theme);	
		applyActionBarTitle(2131492911, 2131820968, isNewItem);
				
		findViewById(2131296428).setVisibility(View.GONE);
		
        final ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pagerAdapter = new InterestedPagerAdapter(this, pager, extras);        
        // Tab 0 is always added and tab 1 only for a new item, so when editing an existing item
        // the tab-1 fragment stays null and canSaveAll and saveInterested skip it.
        pagerAdapter.addTabRes(R.string.interestedTabName, 0);
        if(isNewItem)
        	pagerAdapter.addTabRes(R.string.newInterestedTabName, 1);
        
        pagerAdapter.selectTab(0);
        // The favorite button only belongs to the first tab
        pagerAdapter.setTabListener(new TabPagerAdapter.TabSelectedListener() {
        	@Override
			public void onTabSelected(int position, int tab, boolean userInit, boolean pending) {
        		applyFavoriteMenuState(tab);
        	}
        });
        
        // Favorite is taken from the extras only on first creation; after recreation
        // onRestoreInstanceState reads it from the saved bundle instead.
        if(savedInstanceState == null)
			loadFavoriteState(extras);
        
        showGdprConsent();
        HandleEdgeToEdge35ViewpagerFab();
	}
	
	/**
	 * Skips everything once "GDPR_DontShowAgain" is set, which the checkbox view built below
	 * stores. A stored ISFALSE ordinal shows nothing, and a stored ISTRUE ordinal shows an info
	 * dialog with only an OK button. Any other stored value falls back to resolveConsent; a result
	 * that is neither ISFALSE nor ISTRUE shows a yes/no prompt, and the answer is saved as the
	 * matching ordinal.
	 */
	@SuppressWarnings("deprecation")
	private void showGdprConsent() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(!prefs.getBoolean("GDPR_DontShowAgain", false)) {
			int stored = prefs.getInt("GDPR_Europe", 0);
			// A stored answer wins; otherwise the consent state is resolved from the device
			CountryCodeProvider.ConsentState state;
			if(stored == CountryCodeProvider.ConsentState.ISTRUE.ordinal())
				state = CountryCodeProvider.ConsentState.ISTRUE;
			else if(stored == CountryCodeProvider.ConsentState.ISFALSE.ordinal())
				state = CountryCodeProvider.ConsentState.ISFALSE;
			else {
				state = new CountryCodeProvider().resolveConsent(this);
			}
			if(state != CountryCodeProvider.ConsentState.ISFALSE) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this)
					.setIcon(AppUtils.getInfoIcon(this))
					.setTitle(R.string.title_gdpr);
					
				String message;
				if(state != CountryCodeProvider.ConsentState.ISTRUE) {
					message = StringUtils.combine(
							getString(R.string.info_gdpr).concat(" ").concat(getString(R.string.advice_gdpr)), 
							getString(R.string.prompt_gdpr));
					alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PreferenceManager.getDefaultSharedPreferences(InterestedDetailSave.this)
										.edit().putInt("GDPR_Europe", CountryCodeProvider.ConsentState.ISTRUE.ordinal()).apply();
								}
							})
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PreferenceManager.getDefaultSharedPreferences(InterestedDetailSave.this)
										.edit().putInt("GDPR_Europe", CountryCodeProvider.ConsentState.ISFALSE.ordinal()).apply();
								}
							});
				}
				else {
					message = getString(R.string.info_gdpr).concat(" ").concat(getString(R.string.advice_gdpr));
					alert.setPositiveButton(android.R.string.ok, null);
				}
				
				View msgView = AppUtils.buildCheckboxView(this, message, prefs, "GDPR_DontShowAgain");
				// With setCancelable(false) the dialog closes only through one of its buttons.
				alert.setView(msgView)
					.setCancelable(false)
					.show();
			}
		}
	}
	
	/**
	 * Shows the favorite item on tab 0 and hides it on tab 1; any other tab id leaves it as it is.
	 */
	private void applyFavoriteMenuState(int page) {
		if(favoriteMenuItem != null) {
        	switch(page) {
        	case 0:
        		favoriteMenuItem.setVisible(true);
        		break;
        	case 1:
        		favoriteMenuItem.setVisible(false);
        	}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_interested_detail_save, menu);			
		
        // Item id 2 is added in code, not inflated; onOptionsItemSelected matches the same 2 to
        // toggle favorite.
        favoriteMenuItem = menu.add(0, 2, 0, R.string.buttonFavorite);        
        MenuItemCompat.setShowAsAction(favoriteMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        updateFavoriteIcon();
        // Brings visibility in line with the current tab, since tab selection can happen before
        // the menu exists.
        applyFavoriteMenuState(pagerAdapter.getCurrentTabId());
        
       	return true;
	}
	
	@Override
	public long onNewGroup(String name, View view) {
		refreshNeeded = true;
		finishWithResult();
		return pagerAdapter.addInterested(name);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the base activity handles are consumed before the local switch.
		if(super.onOptionsItemSelected(item))
			return true;
	    switch (item.getItemId()) {
	    case R.id.buttonSave:
	    	// Saving runs only after both tabs validate; the item counts as handled either way.
	    	if(pagerAdapter.canSaveAll())
	    		pagerAdapter.saveInterested();
	        return true;	        
	    case 2:
	    	favorite = !favorite;
	    	updateFavoriteIcon();
	    	return true;
	    case R.id.buttonCancel:
	    	confirmExit();
	        return true;
		}
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Only granted results reach the switch: 78 resets the detail fragment's contact and 780
		// reloads it.
		if(AppUtils.handlePermissionResult(this, requestCode, grantResults)) {
			switch(requestCode) {
			case 78:
				pagerAdapter.resetContact();
				break;
			case 780:
				pagerAdapter.reloadInterestedFragment();
				break;
			}
		}		
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
			loadFavoriteState(savedInstanceState);
			refreshNeeded = savedInstanceState.getBoolean("ActionBarRefresh", false);
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as an int through booleanToInt and read back with isOne in loadFavoriteState.
		outState.putInt("Favorite", AppUtils.booleanToInt(favorite));
		outState.putBoolean("ActionBarRefresh", refreshNeeded);
	}
	
	private void loadFavoriteState(Bundle data) {
		// A missing "Favorite" key reads as 0 from getInt.
		favorite = AppUtils.isOne(data.getInt("Favorite"));
	}
	
	private void updateFavoriteIcon() {
		// Needs favoriteMenuItem to be set; it is called from onCreateOptionsMenu after the item
		// is added and from the toggle handler.
		favoriteMenuItem.setIcon(favorite ? R.drawable.baseline_favorite_24 : R.drawable.baseline_favorite_border_24);
	}
}
