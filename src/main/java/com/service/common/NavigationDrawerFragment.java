/*
 * Shows a list of publisher entries as a navigation drawer and forwards item clicks and long
 * clicks to the host activity through NavigationDrawerCallbacks. The activity must call setUp once
 * its layout exists, so the container and DrawerLayout are found, and then setItems to install the
 * adapter. setUpNavigationList builds the ActionBarDrawerToggle only when a DrawerLayout is
 * present; without one, the list behaves as a fixed panel. currentPosition is the selection state
 * that all the selection methods share, and it is saved across recreation. The drawer opens by
 * itself on first use until a drawer opening has been recorded in default shared preferences.
 */
package com.service.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.database.PublisherEntries;

import java.util.List;

public class NavigationDrawerFragment extends Fragment {
	public interface NavigationDrawerCallbacks {
		void onDrawerItemSelected(PublisherEntries.PublisherEntry item);
		boolean onDrawerItemLongClick(PublisherEntries.PublisherEntry item);
	}

	/**
	 * Set in onAttach from the host activity and cleared in onDetach; every use checks it for
	 * null.
	 */
	private NavigationDrawerCallbacks callbacks;
	/**
	 * Stored even when no toggle exists yet, so a toggle built later in setUpNavigationList starts
	 * with a matching indicator state.
	 */
	private boolean drawerLocked = false;

	private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;

	private DrawerLayout drawerLayout;
	private ListView drawerListView;
	private View drawerContainerView;
    /**
     * When false, tapping an item leaves the drawer open.
     */
    public boolean closeOnSelect = true;

	/**
	 * The last checked position, or INVALID_POSITION after clearSelection. It starts at 0 so the
	 * first row is selected by default, and it is written to the saved state.
	 */
	private int currentPosition = 0;
	/**
	 * Read from preferences in onCreate; it becomes true the first time the drawer opens.
	 */
	private boolean userLearnedDrawer;
    /**
     * True when the fragment was recreated from saved state, which suppresses the first-run
     * auto-open.
     */
    private boolean restoredFromState;

	private PublisherEntries adapter;

	/**
	 * Acts only on API 35 and above. The root gets bottom padding only if a DrawerLayout exists,
	 * and the list gets left and top padding; both are recomputed on each insets pass. setUp
	 * assigns drawerLayout before calling this, so isDrawerPresent already holds the right answer.
	 */
	private void setupInsets(final View rootView) {
		if (Build.VERSION.SDK_INT >= 35) {
			View listView = rootView.findViewById(android.R.id.list);
			final AppUtils.InsetsPadding rootPadding = new AppUtils.InsetsPadding(rootView);
			if (isDrawerPresent())
				rootPadding.enableBottomPadding();
			final AppUtils.InsetsPadding listPadding = new AppUtils.InsetsPadding(listView);

			listPadding.enableLeftPadding().enableTopPadding();

			rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
					rootPadding.apply(systemBars);
					listPadding.apply(systemBars);

					// Passes the insets on to the view's own handling, so the root's default inset
					// processing still takes place.
					return v.onApplyWindowInsets(insets);
				}
			});

			rootView.requestApplyInsets();
		}
	}

	/**
	 * Assumes the host is an AppCompatActivity; any other activity causes a ClassCastException
	 * here.
	 */
	private androidx.appcompat.app.ActionBar getActionBar() {
		return ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Layouts.fragmentNavigationDrawer, container, false);

		// The local variable and the field refer to the same ListView; the selection methods use
		// the field.
		ListView drawerListView = this.drawerListView = (ListView) view.findViewById(android.R.id.list);
        drawerListView.setDividerHeight(0);

		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		drawerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Long clicks that arrive before setItems or after detach are not consumed.
				if ((callbacks != null) && (adapter != null))
					return callbacks.onDrawerItemLongClick(adapter.getItem(position));
				else
					return false;
			}
		});

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back and reselects the position.
		outState.putInt("selected_navigation_drawer_position", currentPosition);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the first chance at the item, so the home button opens and closes the
		// drawer while a toggle exists.
		if ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item))
			return true;

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Checks the row, closes the drawer unless closeOnSelect is off, and then notifies the
	 * activity. When onCreate calls this before the view exists, setItemChecked only records the
	 * position, and the callback is skipped because the adapter is still null.
	 */
	private void selectItem(int position) {
		setItemChecked(position, true);

		if ((drawerLayout != null) && closeOnSelect)
			closeDrawer();

		if ((callbacks != null) && (adapter != null))
            callbacks.onDrawerItemSelected(adapter.getItem(position));
	}

	/**
     * Configura o drawer usando o container padrão do menu.
     * 
	 * @param activity
	 *            Atividade do fragmento
	 */	
	public void setUp(final Activity activity) {
		setUp(activity, Ids.navigationDrawer);
	}
	
	/**
	 * @param activity
	 *            Atividade do fragmento
	 * @param fragmentId
	 *            Id do fragmento do menu
	 */
	public void setUp(final Activity activity, final int fragmentId) {
		// Must run after the activity's content view is set. A layout without Ids.drawerLayout
		// leaves drawerLayout null, which later turns off the toggle and the first-run auto-open.
		drawerContainerView = activity.findViewById(fragmentId);
		drawerLayout = (DrawerLayout) activity.findViewById(Ids.drawerLayout);
		setupInsets(drawerContainerView);
	}
	
	/**
	 * drawerListView is used without a null check here, so onCreateView must already have run.
	 */
	public void clearSelection() {
		drawerListView.clearChoices();
		drawerListView.setSelection(AdapterView.INVALID_POSITION);
		currentPosition = AdapterView.INVALID_POSITION;
	}

    /**
     * Requires a DrawerLayout; selectItem checks for one before calling this.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerContainerView);
    }
    
    public boolean isDrawerEnabled() {
    	// True only after setItems has built a toggle and the drawer is not locked.
    	return !drawerLocked && (drawerToggle != null);
    }
	
	/**
	 * With nothing selected, this returns INVALID_POSITION, which is -1; that is why
	 * getPositionForId warns when asked for id -1.
	 */
	public long getSelectedItemId() {
		PublisherEntries.PublisherEntry i = getSelectedItem();
		
		if (i != null)
			return i.getId();
		else
			return AdapterView.INVALID_POSITION;
	}
	
	/**
	 * Returns the entry only when currentPosition is inside the list and that row is still
	 * checked; an out-of-range or unchecked position gives null.
	 */
	public PublisherEntries.PublisherEntry getSelectedItem() {		
		if ((currentPosition != AdapterView.INVALID_POSITION) && (drawerListView != null) && (currentPosition < drawerListView.getCount()))
			if (drawerListView.isItemChecked(currentPosition))
				return (PublisherEntries.PublisherEntry) drawerListView.getItemAtPosition(currentPosition);
		
		return null;
	}
	
	/**
	 * Obtem a posicao do item a partir de seu id.
	 * 	
	 * @param id
	 * 		Id do item
	 *                
	 * @return Posicao do item com o id informado ou -1 se nao encontrado
	 */
	public int getPositionForId(long id) {
		if (id == -1)
			Log.e("AVISO!", "O id -1 \u00e9 reservado para outros items");

		// A linear scan of the adapter items; if ids are duplicated, the first match wins.
		for (int i = 0; i <= drawerListView.getCount() - 1; i++)
			if (((PublisherEntries.PublisherEntry) drawerListView.getItemAtPosition(i)).getId() == id)
				return i;

		return -1;
	}
	
	public boolean isDrawerPresent() {
		return drawerLayout != null;
	}

    public void notifyDataChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
    
    public void enableMultipleChoice() {
    	drawerListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    }
    
    public void enableSingleChoice() {
    	drawerListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }
    
    /**
     * An unknown id maps to -1, which setItemChecked rejects, so the method returns false.
     */
    public boolean selectItemById(long id, boolean checked) {
    	return setItemChecked(getPositionForId(id), checked);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at once if the host activity does not implement the callbacks interface.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	/**
	 * Only checking a row moves currentPosition; unchecking leaves it in place, so getSelectedItem
	 * then returns null for that row. Returns true only when the position is not INVALID_POSITION
	 * and the list exists.
	 */
	public boolean setItemChecked(int position, boolean checked) {
		if (position != AdapterView.INVALID_POSITION) {
			if (checked)
			    currentPosition = position;

			if (drawerListView != null) {
				drawerListView.setItemChecked(position, checked);
				
				return true;
			}
		}
		
		return false;
	}
	
	public void setDrawerLocked(boolean lock) {
		if (drawerLayout != null) {
			// Locking keeps the drawer closed and hides the toggle indicator; unlocking restores
			// both.
			drawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
			if (drawerToggle != null)
				drawerToggle.setDrawerIndicatorEnabled(!lock);
		}
		
		drawerLocked = lock;
	}

	/**
	 * Passes INVALID_POSITION, so setUpNavigationList finds the row by id instead; for example,
	 * selectedId 7 at index 3 checks row 3.
	 */
	public void setItems(List<PublisherEntries.PublisherEntry> data, long selectedId) {
		setUpNavigationList(data, AdapterView.INVALID_POSITION, selectedId);
	}

	private void setUpNavigationList(List<PublisherEntries.PublisherEntry> data, int selectedPosition, long selectedId) {
		// Sem drawer, o item de cabeçalho do app é desativado
		if (((drawerLayout == null) && (data.get(0).getType() == PublisherEntries.ItemType.AppHeader)))
            data.get(0).setVisible(false);

		androidx.appcompat.app.ActionBar bar = getActionBar();

		// Define o adapter da lista do drawer
		drawerListView.setAdapter((adapter = new PublisherEntries(bar.getThemedContext(), data)));

		if (selectedPosition >= 0)
			setItemChecked(selectedPosition, true);
		else
			setItemChecked(getPositionForId(selectedId), true);

		// The home button is enabled even without a drawer; with no toggle, onOptionsItemSelected
		// passes it to the superclass.
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		
		// Quando presente, instancia a ActionBarDrawerToggle e conecta o drawer ao layout
		if (drawerLayout != null) {
			// Built anew on each setItems call and registered as the drawer listener below,
			// replacing any earlier toggle.
			drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(getActivity(),
									drawerLayout,
									ResourceIds.drawerOpen,
									ResourceIds.drawerClose) {
									
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);

					// The open callback can run after the fragment is detached, when getActivity
					// would return null.
					if (!NavigationDrawerFragment.this.isAdded()) 
						return;
					
					// The field is updated before the asynchronous apply, so later openings skip
					// the preference write.
					if (!userLearnedDrawer) {
						userLearnedDrawer = true;
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
						sp.edit().putBoolean("pnavigation_drawer_learned", true).apply();
					}
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
				}
			};

			drawerToggle.setDrawerIndicatorEnabled(!drawerLocked);

			// Pre-expande o drawer pela primeira vez para o usuario descobrir
            if (!userLearnedDrawer && !restoredFromState)
				drawerLayout.openDrawer(drawerContainerView);

			// Difere a sincronizacao do indicador ate o drawer estar pronto
			drawerLayout.post(new Runnable() {
				@Override
				public void run() {
                    drawerToggle.syncState();
				}
			});
			
			// Registering the toggle as the listener keeps the indicator in step as the drawer
			// slides open and closed.
			drawerLayout.setDrawerListener(drawerToggle);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		userLearnedDrawer = sp.getBoolean("pnavigation_drawer_learned", false);

		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            restoredFromState = true;
		}

		// Seleciona a posição atual (a primeira por padrão)
		selectItem(currentPosition);
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        // Passa qualquer mudanca de configuracao para o toggle do drawer
		if (drawerToggle != null)
			drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that list events after detach do not reach an activity that has gone.
		callbacks = null;
	}
}
