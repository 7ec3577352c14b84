/*
 * Keeps an ordered list of tabs (id, title, insertion index, visibility) that backs a ViewPager
 * and, when the action bar is in tab mode, mirrors each tab as an action bar tab. Subclasses
 * supply fragments by tab id through createFragment and setFragmentTabId. Pages are numbered by
 * counting visible tabs in list order, and fragment identity is keyed by tab id through getItemId.
 * Programmatic moves go through setCurrentTab, which clears userSelect around the pager call so
 * onPageSelected can tell them from swipes and sync the action bar and its spinner.
 */
package app.database;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.service.common.BaseListFragment;
import com.service.common.Ids;
import com.service.common.ItemFragment;
import com.service.common.LoaderTabFragment;
import com.service.common.TabStateFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pager adapter that keeps a list of tabs for a ViewPager and, when the
 * action bar uses tab navigation, mirrors them as action bar tabs.
 */
public abstract class TabPagerAdapter extends FragmentPagerAdapter
        implements ViewPager.OnPageChangeListener {
    public FragmentActivity host;
    public Bundle savedState;
    private ActionBar actionBar = null;
    private ViewPager pager;
    private ViewParent contentParent = null;
    /**
     * Holds TabInfo entries in the order they were added; a tab's position is its rank among
     * visible entries.
     */
    private List tabs = new ArrayList();
    /**
     * Kept equal to tabs.size() by addTab and clearTabs, and returned by getCount.
     */
    private int tabCount = 0;
    /**
     * False only while setCurrentTab moves the pager, so onPageSelected can tell a programmatic
     * move from a swipe or tab tap.
     */
    private boolean userSelect = true;
    /**
     * Set before a programmatic move and reported to the listener by the next onPageSelected,
     * which then clears it.
     */
    private boolean pendingScroll = false;
    private TabSelectedListener tabListener;

    /**
     * Registers itself as the pager's adapter and page listener, so the pager is driven by this
     * object from construction on.
     */
    public TabPagerAdapter(AppCompatActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        host = activity;
        this.pager = pager;
        this.pager.setAdapter(this);
        this.pager.setOnPageChangeListener(this);
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            // The action bar is kept only in tab navigation mode; otherwise actionBar stays null
            // and every action bar sync is skipped.
            if (bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                actionBar = bar;
                // The parent of the content view is searched later by findSpinner, which skips the
                // content subtree itself.
                contentParent = host.findViewById(android.R.id.content).getParent();
            }
        }
    }

    private void addActionBarTab(TabInfo tab) {
        if (actionBar != null) {
            ActionBar.Tab aTab = actionBar.newTab().setText(tab.title);
            aTab.setTabListener(new ActionBar.TabListener() {
                @Override
                public void onTabSelected(ActionBar.Tab t, FragmentTransaction ft) {
                    // A tab tap moves the pager with userSelect still true, so onPageSelected does
                    // not push the selection back to the action bar.
                    pager.setCurrentItem(t.getPosition());
                }

                @Override
                public void onTabUnselected(ActionBar.Tab t, FragmentTransaction ft) {
                }

                @Override
                public void onTabReselected(ActionBar.Tab t, FragmentTransaction ft) {
                }
            });
            actionBar.addTab(aTab, tab.index);
        }
    }

    /**
     * Depth-first search returning the first Spinner found, without descending into the
     * android.R.id.content container.
     */
    private static Spinner findSpinner(Object root) {
        Spinner result = null;
        if (root instanceof Spinner) {
            result = (Spinner) root;
        } else if (root instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) root;
            if (container.getId() != android.R.id.content) {
                for (int i = 0; i < container.getChildCount(); i += 1) {
                    if ((result = findSpinner(container.getChildAt(i))) != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    public void setCurrentTab(int position, boolean showActionBar) {
        if (!showActionBar) {
            host.findViewById(Ids.tab_strip).setVisibility(View.GONE);
        }
        // setCurrentItem fires onPageSelected synchronously when the page changes, so the flag
        // must be false during that call and restored after.
        userSelect = false;
        pendingScroll = true;
        pager.setCurrentItem(position);
        userSelect = true;
        // Makes the pager re-query getItemPosition for its existing fragments.
        notifyDataSetChanged();
    }

    public void addTabRes(int titleRes, int id) {
        addTab(host.getString(titleRes), id);
    }

    public void addTab(String title, int id) {
        // The index is the tab's insertion slot in the list and is also where the action bar tab
        // is inserted.
        TabInfo tab = new TabInfo(id, title, tabs.size());
        tabCount += 1;
        tabs.add(tab);
        addActionBarTab(tab);
    }

    public abstract Fragment createFragment(int position);

    public abstract void setFragmentTabId(Fragment page, int tabId);

    public int getCurrentPosition() {
        return pager.getCurrentItem();
    }

    public int getCurrentTabId() {
        return getTabId(getCurrentPosition());
    }

    public CharSequence getCurrentTitle() {
        return getPageTitle(getCurrentPosition());
    }

    public TabInfo getTabAt(int position) {
        // Starts at -1 so the first visible tab matches position 0.
        int visibleCount = -1;
        for (Iterator i = tabs.iterator(); i.hasNext(); ) {
            TabInfo tab = (TabInfo) i.next();
            if (tab.visible) {
                visibleCount += 1;
                if (visibleCount == position) {
                    return tab;
                }
            }
        }
        return null;
    }

    /**
     * With visible ids 5, 7, 9, id 9 gives 2; an unknown id gives -1, which equals
     * PagerAdapter.POSITION_UNCHANGED.
     */
    public int getPositionForId(int id) {
        int visibleCount = 0;
        for (Iterator i = tabs.iterator(); i.hasNext(); ) {
            TabInfo tab = (TabInfo) i.next();
            if (tab.id == id) {
                if (tab.visible) {
                    return visibleCount;
                }
                // Found disabled position
                return -2;
            }
            if (tab.visible) {
                visibleCount += 1;
            }
        }
        return -1;
    }

    public void scrollToPage(int position) {
        pendingScroll = true;
        pager.setCurrentItem(position, true);
    }

    public void scrollToPageDelayed(final int position) {
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                scrollToPage(position);
            }
        }, 500);
    }

    public void setTabListener(TabSelectedListener tabSelected) {
        tabListener = tabSelected;
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only programmatic moves are mirrored to the action bar and its spinner; user moves
        // already came from them.
        if (!userSelect && actionBar != null) {
            actionBar.setSelectedNavigationItem(position);
            Spinner spinner = findSpinner(contentParent);
            if (spinner != null) {
                spinner.setSelection(position);
            }
        }
        if (tabListener != null) {
            tabListener.onTabSelected(position, getTabId(position), userSelect, pendingScroll);
        }
        // Cleared after each callback so only the first selection after a requested scroll reports
        // it as pending.
        pendingScroll = false;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public int getItemPosition(Object item) {
        if (item instanceof BaseListFragment) {
            return getPositionForId(((BaseListFragment) item).tab);
        } else if (item instanceof LoaderTabFragment) {
            return getPositionForId(((LoaderTabFragment) item).selectedTab);
        } else if (item instanceof ItemFragment) {
            return getPositionForId(((ItemFragment) item).tabIndex);
        } else if (item instanceof TabStateFragment) {
            return getPositionForId(((TabStateFragment) item).tabIndex);
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int visibleCount = 0;
        for (Iterator i = tabs.iterator(); i.hasNext(); ) {
            TabInfo tab = (TabInfo) i.next();
            if (tab.visible) {
                if (position == visibleCount) {
                    return tab.title;
                }
                visibleCount += 1;
            }
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter reuses an existing fragment found by getItemId, so the tab id is
        // reapplied on every instantiation, not only when getItem creates one.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof BaseListFragment) {
            setFragmentTabId(fragment, ((BaseListFragment) fragment).tab);
        } else if (fragment instanceof LoaderTabFragment) {
            setFragmentTabId(fragment, ((LoaderTabFragment) fragment).selectedTab);
        } else if (fragment instanceof ItemFragment) {
            setFragmentTabId(fragment, ((ItemFragment) fragment).tabIndex);
        } else if (fragment instanceof TabStateFragment) {
            setFragmentTabId(fragment, ((TabStateFragment) fragment).tabIndex);
        } else {
            throw new IllegalStateException("Fragment must implement ListFragmentBase or FragmentBase.");
        }
        return fragment;
    }

    @Override
    public Fragment getItem(int pos) {
        TabInfo tab = getTabAt(pos);
        // The factory receives the tab id, not the position: with ids 10, 20, 30, getItem(1) calls
        // createFragment(20).
        Fragment fragment = createFragment(tab.id);
        if(fragment instanceof BaseListFragment) {
            BaseListFragment clf = (BaseListFragment)fragment;
            clf.tab = tab.id;
       } else if(fragment instanceof LoaderTabFragment) {
            LoaderTabFragment ltf = (LoaderTabFragment)fragment;
            ltf.selectedTab = tab.id;
        } else if(fragment instanceof ItemFragment) {
            ItemFragment ltf = (ItemFragment) fragment;
            ltf.tabIndex = tab.id;
        } else if(fragment instanceof TabStateFragment) {
            TabStateFragment ltf = (TabStateFragment)fragment;
            ltf.tabIndex = tab.id;
        }
        return fragment;
    }

    @Override
    public long getItemId(int position) {
        TabInfo tab = getTabAt(position);
        // Keying fragments by tab id lets a fragment stay attached to its tab when positions
        // shift.
        return tab != null ? tab.id : -1;
    }
    public void clearTabs() {
        // The current position is stored under "LastTab" in the default shared preferences before
        // the tabs are dropped.
        int position = getCurrentPosition();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LastTab", position);
        editor.apply();
        tabs.clear();
        tabCount = 0;
        if (actionBar != null) {
            actionBar.removeAllTabs();
        }
    }

    protected int getTabId(int position) {
        TabInfo tab = getTabAt(position);
        // Returns 0 when no visible tab exists at the position.
        return tab == null ? 0 : tab.id;
    }

    public void setSavedState(Bundle newState) {
        savedState = newState;
    }

    public void selectTab(int position) {
        // The tab strip is hidden when there is at most one tab.
        setCurrentTab(position, getCount() > 1);
    }

    public interface TabSelectedListener {
        /**
         * userInit is false for moves made through setCurrentTab; pending is true when the move
         * followed setCurrentTab or scrollToPage.
         */
        public void onTabSelected(int position, int tab, boolean userInit, boolean pending);
    }

    private class TabInfo {
        public int id;
        public String title;
        public int index;
        public boolean visible;

        public TabInfo(int id, String title, int index) {
            this.id = id;
            this.title = title;
            this.index = index;
            this.visible = true;
        }
    }
}
