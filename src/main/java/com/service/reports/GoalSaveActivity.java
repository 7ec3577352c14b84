/*
 * Hosts the goal-period editor, where a toolbar spinner lists twelve months of the school year and
 * a two-tab pager holds a month page and a week page. onCreate reads the intent extras into a
 * publisher and two date spans, then fills and preselects the spinner before building the pager. A
 * spinner choice pushes a new start date into the month page and into firstPeriod, and a tab
 * change refreshes the toolbar subtitle. Accept finishes with a result only when both pages are
 * idle and valid. The monthSelected flag survives recreation through the saved instance state.
 */
package com.service.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.database.TabPagerAdapter;
import app.database.ToolbarSpinnerAdapter;

import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.EdgeToEdgeActivity;

import util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public class GoalSaveActivity extends EdgeToEdgeActivity implements PeriodFragment.PageListener {
    private boolean monthSelected;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        extras = getIntent().getExtras();
        publisher = new ReportArgs.Publisher(extras);
        // The theme must be applied before super.onCreate, because the base class builds the
        // window from it.
        if(!publisher.isFromMain()) setTheme(R.style.AppTheme_Green);
        super.onCreate(savedInstanceState);
        AppUtils.setupToolbarWithResTitle(this, R.layout.toolbar_spinner, R.string.goal, true);
        this.findViewById(R.id.place_pending).setVisibility(View.GONE);

        CalendarDate calendarDate = new CalendarDate(extras);
        // Options 2 and 6 are the same values createFragment passes to the month and week pages.
        firstPeriod = new ReportArgs.DateSpan(calendarDate, 2);
        secondPeriod = new ReportArgs.DateSpan(calendarDate, 6);
        int command = extras.getInt(ReportArgs.optionKey);
        // A launch option of 6 opens on the week tab at index 1, and any other value opens on the
        // month tab.
        int selectedPage = command == 6 ? 1 : 0;
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        goalPicker = new ToolbarSpinnerAdapter(this, "goal");
        goalPicker.setSelectionListener(new ToolbarSpinnerAdapter.ItemChosenListener() {
            @Override
            public void onItemChosen(int pos, long id, boolean setupOnly) {
                // Selections reported with setupOnly set leave the month page and title unchanged,
                // as does the list's first selection when the spinner reports it before the pager exists.
                if(setupOnly || pagerAdapter == null) return;
                // The chosen item's id and the school year give the new start date for the month
                // page.
                CalendarDate chosenDate = ServiceDetailSave.createStartDate(id, calendarDate.getSchoolYear());
                pagerAdapter.applyEntry(chosenDate);
                // firstPeriod is kept in step with the choice so that updateTitle shows the chosen
                // month on the month tab.
                firstPeriod.month = chosenDate.month;
                firstPeriod.year = chosenDate.year;
                updateTitle(pagerAdapter.getCurrentTabId());
            }
        });

        periodItems = new ArrayList<>();
        // The returned index points at the list entry for the launch date's month, so the spinner
        // opens on it.
        int itemIndex = fillPeriodItems(this, calendarDate, periodItems);
        goalPicker.setListWithTitle(getString(R.string.goal), periodItems);
        goalPicker.setSelectedPosition(itemIndex, true);

        ViewPager pager = (ViewPager) this.findViewById(R.id.view_pager);
        pagerAdapter = new PeriodPagerAdapter(this, pager, publisher, calendarDate);
        // Tab ids 0 and 1 must match the cases in createFragment and setFragmentTabId and the
        // month test in updateTitle.
        pagerAdapter.addTabRes(R.string.month, 0);
        pagerAdapter.addTabRes(R.string.week_short, 1);
        pagerAdapter.selectTab(selectedPage);
        pagerAdapter.setTabListener(new TabPagerAdapter.TabSelectedListener() {
            @Override
            public void onTabSelected(int position, int tab, boolean userInit, boolean pending) {
                updateTitle(tab);
            }
        });
        HandleEdgeToEdge35ViewpagerFab();
    }


    public static class PeriodPagerAdapter extends TabPagerAdapter {
        /**
         * Either page may still be null if it has not been built, and the checks below treat a
         * null page as idle and valid.
         */
        private PeriodFragment weekFragment = null;
        private PeriodFragment monthFragment = null;
        private ReportArgs.Publisher settings;
        private CalendarDate state;

        public PeriodPagerAdapter(AppCompatActivity activity, ViewPager pager, ReportArgs.Publisher settings, CalendarDate state) {
            super(activity, pager);
            this.settings = settings;
            this.state = state;
        }

        /**
         * Every page receives the same publisher settings and start date, and differs only in its
         * option value.
         */
        private Bundle buildArgs(int option) {
            Bundle bundle = new Bundle();
            settings.writeToBundle(bundle);
            state.saveToBundle(bundle);
            bundle.putInt(ReportArgs.optionKey, option);
            return bundle;
        }

        /**
         * A page counts as busy only when it exists and reports that it is not idle.
         */
        private boolean fragmentsIdle() {
            if(monthFragment != null && !monthFragment.isIdle()) return false;
            return weekFragment == null || weekFragment.isIdle();
        }

        @Override
        public Fragment createFragment(int position) {
            switch(position) {
                case 0:
                    monthFragment = new PeriodFragment();
                    monthFragment.setArguments(buildArgs(2));
                    return monthFragment;
                case 1:
                    weekFragment = new PeriodFragment();
                    weekFragment.setArguments(buildArgs(6));
                    return weekFragment;
                // Only two tabs are added, so this branch is a fallback that yields a plain page.
                default:
                    return new Fragment();
            }
        }

        @Override
        public void setFragmentTabId(Fragment fragment, int tabId) {
            // The casts assume the fragments registered under tabs 0 and 1 are PeriodFragments.
            switch(tabId) {
                case 0:
                    monthFragment = (PeriodFragment) fragment;
                    break;
                case 1:
                    weekFragment = (PeriodFragment) fragment;
                    break;
            }
        }

        public boolean canFinish() {
            // Busy pages are checked before validity, so a page still working blocks accept even
            // if its current data is valid.
            if(!fragmentsIdle()) return false;
            boolean monthValid = monthFragment == null || monthFragment.isValid();
            boolean weekValid = weekFragment == null || weekFragment.isValid();
            return monthValid && weekValid;
        }

        /**
         * Only the month page takes the spinner's date, and the week page keeps its own start.
         */
        public void applyEntry(CalendarDate state) {
            if(monthFragment != null) {
                monthFragment.applyDate(state);
            }
        }

    }

    private ToolbarSpinnerAdapter goalPicker;
    private PeriodPagerAdapter pagerAdapter;
    private ReportArgs.Publisher publisher;
    private ReportArgs.DateSpan firstPeriod;
    private ReportArgs.DateSpan secondPeriod;
    private ActionBar actionBar;
    private List periodItems;
    private Bundle extras;

    // Lists months 8..11 of the school year, then 0..7 of the following year; returns the index of the state's month.
    private static int fillPeriodItems(Context context, CalendarDate state, List periodItems) {
        // For example, a launch month of 9 is the second entry and returns 1, while a month of 2
        // falls in the second loop at index 6. A month outside 0..11 matches nothing and leaves
        // the index at 0.
        String currentYear = String.valueOf(state.getSchoolYear());
        int currentIndex = 0;
        int j = 0;

        for(int i = 8; i < 12; ++i) {
            AppUtils.GroupFilter groupFilter = new AppUtils.GroupFilter(i, formatMonthLabel(context, i, currentYear));
            periodItems.add(groupFilter);
            if (i == state.month) currentIndex = j;
            ++j;
        }

        currentYear = String.valueOf(state.getSchoolYear() + 1);
        boolean firstOfGroup = true;

        for(int i = 0; i < 8; ++i) {
            // firstOfGroup is true only for month 0, which marks where the following year's group
            // starts in the list.
            AppUtils.GroupFilter groupFilter = new AppUtils.GroupFilter(i, formatMonthLabel(context, i, currentYear), firstOfGroup);
            periodItems.add(groupFilter);
            if(i == state.month) currentIndex = j;
            firstOfGroup = false;
            ++j;
        }

        return currentIndex;
    }

    private static String formatMonthLabel(Context context, int month, String schoolYear) {
        return DateTimeHelper.formatMonthWithText(context, month, schoolYear).toString();
    }

    /**
     * The month tab shows firstPeriod's label and keeps the spinner only until monthSelected is
     * set. The week tab shows secondPeriod and always hides the spinner.
     */
    private void updateTitle(int tabId) {
        String label;
        boolean spinnerVisible;
        if (tabId == 0) {
            label = firstPeriod.toLabel(this);
            spinnerVisible = !monthSelected;
        } else {
            label = secondPeriod.toLabel(this);
            spinnerVisible = false;
        }

        goalPicker.setVisibleWithSubtitle(spinnerVisible, label);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_period_goal_task_edit, menu);
        // The subtitle is refreshed once the menu exists, so it matches whichever tab the pager
        // opened on.
        updateTitle(pagerAdapter.getCurrentTabId());
        return true;
    }

    @Override
    public void onDestroy() {
        if(goalPicker != null) goalPicker.clear();
        periodItems.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the base class handles are consumed first and are not matched against this menu.
        if(super.onOptionsItemSelected(item)) return true;
        switch(item.getItemId()) {
            case R.id.action_accept:
                if(pagerAdapter.canFinish()) {
                    // The value -1 equals RESULT_OK, and the empty intent carries no data back to
                    // the caller.
                    setResult(-1, new Intent());
                    this.finish();
                    return true;
                } else {
                    // When a page is busy or invalid, an error is shown and the activity stays
                    // open.
                    ErrorReporter.showError(this);
                    return true;
                }
            case R.id.action_cancel:
                cancelAndFinish();
                return true;
            default:
                return false;
        }
    }

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The "Month" key must match the key written in onSaveInstanceState, so the spinner stays
        // hidden after recreation.
        monthSelected = savedInstanceState.getBoolean("Month");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("Month", monthSelected);
    }

    @Override
    public void onPageChanged(int option) {
        // Option 2 permanently hides the spinner on the month tab, while every page change hides it
        // for now.
        if(option == 2) monthSelected = true;
        goalPicker.setSpinnerVisible(false);
    }
}
