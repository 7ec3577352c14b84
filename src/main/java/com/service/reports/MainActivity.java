/*
 * Runs the main report screen: a background loader builds the publisher drawer list, a two-tab
 * pager shows the summary (tab 0) and detail (tab 1) fragments, and a toolbar spinner chooses the
 * period. Loader 0 runs PublisherCursorLoader and hands its result to onPublishersLoaded, which
 * fills the drawer and passes the selected entry to handlePublisherSelected; a changed publisher
 * is saved to the "main" preferences and pushed into ReportPagerAdapter. The adapter forwards
 * publisher, date and refresh requests to whichever fragments exist and queues refreshes for
 * fragments not yet bound. Dates live in startMonth and startYear, with the period id choosing
 * between them, while backHandler records the prior period so back can return to it. List clicks
 * and context menus store a row bundle in savedArgs that later menu actions read, and activity and
 * permission results are routed by request code.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import app.database.DbAdapter;
import app.database.PublisherEntries;
import app.database.TabPagerAdapter;
import app.database.ToolbarSpinnerAdapter;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.BaseListFragment;
import com.service.common.DateTimeHelper;
import com.service.common.NavigationDrawerFragment;
import com.service.common.preferences.LocalBDPreferenceFragment;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.security.BackPressHandlerActivity;
import com.service.common.widgets.ButtonContact;
import com.service.reports.preferences.GeneralPreferenceFragment;

import drive.backup.DriveBackupManager;

import util.ErrorReporter;
import util.StringUtils;

import menubar.MenuBar;
import menubar.MenuEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The loader callbacks are used as raw types, so onLoadFinished receives an Object and casts it to
 * PublisherListResult; the same instance is also the DbAdapter, OK-click and reloadable listener
 * passed to the helpers below.
 */
public class MainActivity extends BackPressHandlerActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, BaseListFragment.ItemCallbacks, DetailReportFragment.ReportCallbacks, LoaderManager.LoaderCallbacks, DbAdapter.Callback, AppUtils.OnOkClickedListener, AppUtils.Reloadable {
	private final int pageCount = 2;
	private NavigationDrawerFragment drawerFragment;
	private ToolbarSpinnerAdapter periodAdapter;
	private ReportPagerAdapter pagerAdapter;
	//--- current period ---
	private DateTimeHelper.CalendarDate startMonth;
	/**
	 * Period ids 5 and 6 read and step through startYear, while every other id uses startMonth
	 * (see getMonthForPeriod); both are written to and restored from the instance state under the
	 * suffixes "Month" and "Year".
	 */
	private DateTimeHelper.CalendarDate startYear;
	//--- active publishers ---
	private ReportArgs.Publisher publisherSettings = null;
	/**
	 * Set from the "_id" extra of request 10 so the next drawer load selects the newly added
	 * publisher; applyPublisherSelection resets it to 0, and a value of 0 or less makes
	 * onPublishersLoaded fall back to publisherSettings' id.
	 */
	private long publisherId = 0;
	/**
	 * Mirrors the loader's hasEntries, which is true only when the enabled-publishers cursor
	 * returned at least one row; it decides single or multiple choice and the placeholder
	 * selection in onPublishersLoaded.
	 */
	private boolean hasPublishers = false;
	/**
	 * Built in onCreate with id -9 and hidden; onPublishersLoaded inserts this same object into
	 * every loaded list, and reload() makes it visible.
	 */
	private PublisherEntries.PublisherEntry allPublishersItem;
	private String fileName;
	//--- pending notes span ---
	private ReportArgs.DateSpan pendingNotesSpan;
	/**
	 * Row bundle of the last summary item that was clicked or long-pressed; the context actions
	 * read its "Year" and "Month" ints, and it stays null until tab 0 has produced one.
	 */
	private Bundle savedArgs;
	private List periodList = null;
	/**
	 * Holds this activity and is passed by reloadLoader when restarting loader 0.
	 */
	private LoaderManager.LoaderCallbacks loaderCallbacks;
	private final ReportBackHandler backHandler = new ReportBackHandler();
	/**
	 * Cached copy of the "learned_detail" preference, so the preference is written at most once
	 * per instance.
	 */
	private boolean learnedDetail = false;
	private FloatingActionButton addButton;
	
	/**
	 * Builds the drawer rows off the main thread: optional database rows first, then fixed action
	 * entries with negative ids that onDrawerItemSelected dispatches on. The activity field is
	 * volatile and onCreate reassigns it when a loader survives recreation, so a background load
	 * uses the current activity.
	 */
	public static final class PublisherCursorLoader extends AsyncTaskLoader {
		private volatile Activity activity;
		
		public PublisherCursorLoader(Activity activity) {
			super(activity);
			this.activity = activity;
		}
		
		@Override
		public PublisherListResult loadInBackground() {
			PublisherListResult result = new PublisherListResult();
			result.items = new ArrayList<PublisherEntries.PublisherEntry>();
			result.hasEntries = false;
			// The ReportDatabase helper is opened here and always closed in the finally block,
			// whether or not the query succeeds.
			ReportDatabase dbHelper = new ReportDatabase(activity, true);
			Cursor cursor = null;
			try {
				// If prepare throws, neither the "All entries" row nor any publisher row is added,
				// but the fixed tail entries below are still appended, so the drawer never comes
				// back empty.
				dbHelper.prepare();
				//---first entry - All entries ---
				PublisherEntries.PublisherEntry pub = new PublisherEntries.PublisherEntry(activity.getString(R.string.all_entries_title), true);
				result.items.add(pub);
				//---publishers headers ---------------------------------------
				cursor = dbHelper.getEnabledPublishers();
				// The sub-header row and hasEntries are added only when the cursor has at least
				// one row, so an empty table yields no header.
				if (cursor != null && cursor.moveToFirst()) {
					pub = new PublisherEntries.PublisherEntry(activity.getString(R.string.app_sub_publishers));
					result.items.add(pub);
					result.hasEntries = true;
					//--- helper variables ---
					final int idIndex = cursor.getColumnIndex("_id");
					final int fullNameIndex = cursor.getColumnIndex("FullName");
					final int thumbnailIndex = cursor.getColumnIndex("thumbnailUri");
					//--- has permission ---
					int hasPermission = -1;
					//--- loop sub items ---
					do {
						//--- add ---
						pub = new PublisherEntries.PublisherEntry((int)cursor.getLong(idIndex), cursor.getString(fullNameIndex), R.drawable.service_report);
						//---load the contact photo ---
						if (!cursor.isNull(thumbnailIndex)) {
							//---determine permission state ---
							if (hasPermission == -1) {
								// hasPermission is tri-state: -1 not yet checked, 0 denied, 1
								// granted. It is checked only when the first row with a thumbnail
								// appears, so lists with no photos never query the permission.
								hasPermission = AppUtils.hasPermission(activity, Manifest.permission.READ_CONTACTS) ? 1 : 0;
							}
							if (hasPermission == 1) {
								pub.setImage(ButtonContact.getPhoto(activity, cursor.getString(thumbnailIndex)));
							}
						}
						//---add entry ---
						result.items.add(pub);
					} while (cursor.moveToNext());
					//--- request permission ---
					if (hasPermission == 0) {
						// The request is made at most once per load, after the loop, and only if
						// some row had a thumbnail while the permission was missing. Request 21 is
						// answered in onRequestPermissionsResult by reloading loader 0, which runs
						// this method again.
						AppUtils.requestPermissions(activity, 21, Manifest.permission.READ_CONTACTS);
					}
				}
			} catch (Exception e) {
				// A failure is logged and whatever rows were already added are kept in the result.
				ErrorReporter.logException(e, activity);
			} finally {						
				if (cursor != null) {
					cursor.close();
				}
				dbHelper.closeHelper();
			}
			// The tail always ends with -3 (add publisher), -2 (manage publishers), a no-argument
			// entry, an optional -8 backup entry and finally -10 help. For example, a list of 8
			// entries makes onPublishersLoaded insert allPublishersItem at index 7, just before
			// the help entry.
			result.items.add(new PublisherEntries.PublisherEntry(-3, activity.getString(R.string.app_new_publisher, ""), R.drawable.ic_person_add));
			result.items.add(new PublisherEntries.PublisherEntry(-2, activity.getString(R.string.app_manage_publishers), R.drawable.ic_people));
			result.items.add(new PublisherEntries.PublisherEntry());
			if (AppUtils.isOnlineBackupMenuEnabled(activity)) {
				result.items.add(new PublisherEntries.PublisherEntry(-8, activity.getString(R.string.online_backup_title), R.drawable.ic_backup_drawer));
			}
			result.items.add(new PublisherEntries.PublisherEntry(-10, activity.getString(R.string.app_help), R.drawable.ic_about));
			return result;
		}
	}
	
	/**
	 * Keeps references to the fragments it creates or is handed for tab 0 (summary) and tab 1
	 * (detail). Refresh calls that arrive while a fragment is null set a pending flag, and
	 * setFragmentTabId replays that refresh once the fragment is bound.
	 */
	public static class ReportPagerAdapter extends TabPagerAdapter {
		/**
		 * currentPeriod and currentMonth are read only in createFragment; onCreate sets them
		 * before selectTab so the first fragments start on the chosen period.
		 */
		public long currentPeriod;
		public DateTimeHelper.CalendarDate currentMonth;
		private ReportFragment summaryFragment = null;
		private DetailReportFragment detailFragment = null;
		private ReportArgs.Publisher publisherSettings;
		/**
		 * Passed to detail fragments created later; enableDetailFlag sets it and onCreate sets it
		 * from the notify extra.
		 */
		public boolean detailFlag;
		private boolean summaryPending = false;
		private boolean detailPending = false;
		private boolean summaryStatePending = false;
		
		public ReportPagerAdapter(AppCompatActivity activity, ViewPager viewPager, ReportArgs.Publisher publisher) {
			super(activity, viewPager);
			this.publisherSettings = publisher;
		}
		
		/**
		 * Tab index 0 gives a summary fragment and 1 a detail fragment, each initialised with the
		 * stored publisher, month and period (narrowed to int); any other index gets a plain
		 * Fragment.
		 */
		@Override
		public Fragment createFragment(int index) {
			switch (index) {
				case 0 -> {
					summaryFragment = new ReportFragment();
					summaryFragment.init(publisherSettings, currentMonth, (int)currentPeriod);
					return summaryFragment;
				}
				case 1 -> {
					detailFragment = new DetailReportFragment();
					detailFragment.initWithArgs(publisherSettings, currentMonth, (int)currentPeriod, detailFlag);
					return detailFragment;
				}
				default -> {
					return new Fragment();
				}
			}
		}
		
		/**
		 * The publisher is set before any pending refresh runs, so a queued restartLoader or
		 * refreshNow works with the current publisher; each pending flag is cleared after use so
		 * it fires only once.
		 */
		@Override
		public void setFragmentTabId(Fragment fragment, int tabId) {
			switch (tabId) {
				case 0:
					summaryFragment = (ReportFragment)fragment;
					summaryFragment.setPublisher(publisherSettings);
					if (summaryPending) {
						summaryFragment.restartLoader();
						summaryPending = false;
					}
					if (summaryStatePending) {
						summaryFragment.refreshAdapter();
						summaryStatePending = false;
					}
					break;
				case 1:
					detailFragment = (DetailReportFragment) fragment;
					detailFragment.setPublisher(publisherSettings);
					if (detailPending) {
						detailFragment.refreshNow();
						detailPending = false;
					}
			}
		}
		
		/**
		 * Does nothing while no detail fragment is bound; unlike the refresh methods, nothing is
		 * queued for later.
		 */
		public void rerunDetailTabExport() {
			if (detailFragment != null) {
				detailFragment.rerunPendingExport();
			}
		}
		
		/**
		 * Summary first, then detail; each part either runs now or is queued through its pending
		 * flag.
		 */
		public void refreshAllTabs() {
			refreshSummaryTab();
			refreshDetailTabNow();
		}
		
		/**
		 * Only fragments that already exist receive the new date; nothing is queued, and
		 * currentMonth and currentPeriod are left unchanged.
		 */
		public void updateDate(DateTimeHelper.CalendarDate date, int period) {
			if (summaryFragment != null) {
				summaryFragment.selectDate(date, period);
			}
			if (detailFragment != null) {
				detailFragment.setDate(date, period);
			}
		}
		
		public void refreshSummaryTab() {
			if (summaryFragment != null) {
				summaryFragment.restartLoader();
			} else {
				summaryPending = true;
			}
		}
		
		public void refreshDetailTabNow() {
			if (detailFragment != null) {
				detailFragment.refreshNow();
			} else {
				detailPending = true;
			}
		}
		
		/**
		 * Uses its own pending flag, separate from summaryPending, so a queued adapter refresh and
		 * a queued loader restart can both be replayed.
		 */
		public void resumeSummaryTab() {
			if (summaryFragment != null) {
				summaryFragment.refreshAdapter();
			} else {
				summaryStatePending = true;
			}
		}
		
		/**
		 * This and the detail-tab helpers below are no-ops while no detail fragment is bound.
		 */
		public void reloadDetailTab() {
			if (detailFragment != null) {
				detailFragment.reload();
			}
		}
		
		public void confirmDetailTabDeleteLatestDay() {
			if (detailFragment != null) {
				detailFragment.confirmDeleteLatestDay();
			}
		}

		public void runDetailTabSendAction(int actionId, boolean include) {
			if (detailFragment != null) {
				detailFragment.runSendAction(actionId, include);
			}
		}

		public void sendDetailTabReport() {
			if (detailFragment != null) {
				detailFragment.sendReport();
			}
		}

		/**
		 * The flag reaches detail fragments created later, and an existing detail fragment is
		 * marked with pendingRefresh instead of being refreshed here.
		 */
		public void enableDetailFlag() {
			detailFlag = true;
			if (detailFragment != null) {
				detailFragment.pendingRefresh = true;
			}
		}

		/**
		 * The publisher is also stored so that fragments created or bound later receive it through
		 * createFragment or setFragmentTabId.
		 */
		public void setPublisherSettings(ReportArgs.Publisher publisher) {
			this.publisherSettings = publisher;
			if (summaryFragment != null) {
				summaryFragment.setPublisher(publisher);
			}
			if (detailFragment != null) {
				detailFragment.setPublisher(publisher);
			}
		}
	}
	
	/**
	 * Each change of the stored back state re-evaluates custom back handling through
	 * setCustomBackHandlingEnabled. applyTo also pushes the stored lastGroup period to the
	 * subtitle and tabs through updatePeriod.
	 */
	private class ReportBackHandler extends ReportArgs.LastState {
		@Override
		public void applyTo(ToolbarSpinnerAdapter spinnerAdapter, DateTimeHelper.CalendarDate date) {
			super.applyTo(spinnerAdapter, date);
			// backHandler is the outer field and refers to this same instance, so lastGroup here
			// is the value just applied by super.applyTo.
			updatePeriod(backHandler.lastGroup);
			setCustomBackHandlingEnabled();
		}

		@Override
		public void setState(boolean enabled, long groupId, DateTimeHelper.CalendarDate date, long period) {
			super.setState(enabled, groupId, date, period);
			setCustomBackHandlingEnabled();
		}
	}
	
	/**
	 * A selected-period id of -1 (nothing selected) is passed on as is.
	 */
	private boolean isReportModeActive() {
		return ReportArgs.isReportMode((int)getSelectedPeriodId());
	}
	
	private void restoreLatestBackup() {
		new DriveBackupManager(this, this).restoreLatest();
	}
	
	//--- Set learned details ---
	private void setLearnedDetailFlag() {
		if (!learnedDetail) {
			getSharedPreferences("main", MODE_PRIVATE).edit().putBoolean("learned_detail", true).apply();
			learnedDetail = true;
		}
	}
	
	//--- Title Drop Down updated ---
	private void refreshHeader(long selectedGroup) {
		// The title shows the app name as the empty label and the formatted span of the date that
		// belongs to the group, then selects that group among periodList.
		final DateTimeHelper.CalendarDate date = getMonthForPeriod(selectedGroup);
		//--- Update navigation ---
		final String emptyLabel = getString(R.string.app_name);
		final String currentLabel = DateTimeHelper.formatSpanMode(this, date, (int)selectedGroup).toString();
		periodAdapter.setTitlesItemsSelect(emptyLabel, currentLabel, periodList, selectedGroup);
	}
	
	/**
	 * Updates only the subtitle text, leaving the spinner's items and selection as they are.
	 */
	private void refreshAdapterItem(long selectedGroup) {
		final DateTimeHelper.CalendarDate date = getMonthForPeriod(selectedGroup);
		//--- Update navigation ---
		final String currentLabel = DateTimeHelper.formatSpanMode(this, date, (int)selectedGroup).toString();
		periodAdapter.setSubtitleText(currentLabel);
	}
	
	//--- Active publishers update ---
	private boolean applyPublisherSelection(PublisherEntries.PublisherEntry pub) {
		//--- check publisher ---
		if (publisherSettings == null || !isSamePublisher(pub)) {
			//--- assign publisher ---
			publisherSettings = createPublisherSettings(pub);
			//--- clear publisher specific settings ---
			publisherId = 0;
			//--- update application details ---
			final SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
			// Persisting to "main" lets onCreate rebuild the same publisher through
			// Publisher(prefs) when no "publishers" extra is passed.
			publisherSettings.saveToPrefs(prefs);
			// assign publishers to the adapter
			pagerAdapter.setPublisherSettings(publisherSettings);
			//--- changed ---
			return true;
		} else {
			//--- not changed ---
			return false;
		}
	}
	
	/**
	 * Starts the service detail screen with request 6, whose OK result refreshes all tabs. In
	 * report mode both year and month come from startMonth. Otherwise month stays null and the
	 * year is startYear.year for period 5, or startYear.getSchoolYear() for any other period.
	 */
	private void showReportDialog() {
		if (publisherSettings.canDisplay(this)) {
			// Both tabs take the same path; any other tab id does nothing.
			switch (pagerAdapter.getCurrentTabId()) {
				case 0:
				case 1: {
					int year;
					Integer month = null;
					if (isReportModeActive()) {
						year = startMonth.year;
						month = startMonth.month;
					} else {
						if (getSelectedPeriodId() == 5) {
							year = startYear.year;
						} else {
							year = startYear.getSchoolYear();
						}
					}
					ReportArgs.startServiceDetail(publisherSettings, this, year, month, 6);
				}
				break;
			}
		}
	}
	
	/**
	 * Without publishers the selection is cleared. Otherwise the publisher's row is selected by
	 * id, falling back to row 2; in a loader list such as [All entries, header, first publisher,
	 * …] that is the first publisher row.
	 */
	private void updateDrawerState() {
		if (!hasPublishers) {
			//--- clear the selection ---
			drawerFragment.clearSelection();
		} else {
			if (!publisherSettings.hasId() || !drawerFragment.selectItemById(publisherSettings.getId(), true)) {
				drawerFragment.setItemChecked(2, true);
			}
		}
	}
	
	/**
	 * Tabs are refreshed only when the delete reports success; a failure or exception leaves them
	 * untouched.
	 */
	private void deleteSelectedDayAndRefresh() {
		if (deleteSelectedDay()) {
			pagerAdapter.refreshAllTabs();
		}
	}
	
	/**
	 * Returns false when prepare or the delete throws, after logging; the helper is closed on
	 * every path.
	 */
	private boolean deleteSelectedDay() {
		//--- declarations ---
		final ReportDatabase db = new ReportDatabase(this, false, publisherSettings);
		boolean result = false;
		//-- try to update db and handle exceptions ---
		try {
			//--- prepare database ---
			db.prepare();
			//--- update data ---
			result = db.deleteServiceBundle(savedArgs);
		} catch (Exception e) {
			//--- report errors ---
			ErrorReporter.logException(e, this);
		} finally {
			//--- close db ---
			db.closeHelper();
		}
		//--- return result ---
		return result;
	}
	
	/**
	 * Only the summary tab asks for confirmation; on any other tab the action does nothing.
	 */
	private void confirmDelete() {
		//--- selected tab ---
		switch (pagerAdapter.getCurrentTabId()) {
			case 0:
				showConfirmDialog();
				break;
			default:
				break;
		}
	}
	
	/**
	 * The dialog title is built from savedArgs, and confirming runs the delete followed by the
	 * conditional refresh.
	 */
	private void showConfirmDialog() {
		final CharSequence title = ReportArgs.getReturnVisitTitle(savedArgs, this);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteSelectedDayAndRefresh();
			}
		};
		AppUtils.showWarningDialog(this, title.toString(), listener);
	}
	
	/**
	 * Acts only on the summary tab, where savedArgs holds the last chosen row.
	 */
	private void restoreStateIfIdle() {
		//--- selected tab ---
		switch (pagerAdapter.getCurrentTabId()) {
			case 0:
				restoreState();
				break;
			default:
				break;
		}
	}
	
	private void restoreState() {
		restoreFromBundle(savedArgs);
	}
	
	/**
	 * A null bundle does nothing. In report mode the row opens for editing with request 5, whose
	 * OK result refreshes all tabs; otherwise the view jumps to day 1 of the row's "Year"/"Month".
	 */
	private void restoreFromBundle(Bundle args) {
		if (args != null) {
			if (isReportModeActive()) {
				ReportArgs.startServiceDetailEdit(publisherSettings, this, args, 5);
			} else {
				//--- set date ---
				setCurrentMonth(new DateTimeHelper.CalendarDate(args.getInt("Year"), args.getInt("Month"), 1));
			}
		}
	}
	
	//--- create publisher settings ---
	private ReportArgs.Publisher createPublisherSettings(PublisherEntries.PublisherEntry pub) {
		// Drawer entries become publisher settings with the third argument fixed to true.
		return new ReportArgs.Publisher(pub.getId(), pub.getName(), true);
	}
	
	/**
	 * getCurrentMonth returns the startYear or startMonth object itself, so the step changes the
	 * stored date in place. For example, period 6 moves one year forward and period 2 moves one
	 * month forward; updatePeriod then shows the changed date.
	 */
	private void nextPeriod() {
		//--- add months or years ---
		final DateTimeHelper.CalendarDate date = getCurrentMonth();
		final long currentPeriod = getSelectedPeriodId();
		switch ((int)currentPeriod) {
			case 5:
			case 6:
				date.addYears(1);
				break;
			default:
				date.addMonths(1);
				break;
		}
		updatePeriod(currentPeriod);
	}
	
	/**
	 * Mirrors nextPeriod with negative steps and the same in-place change to the stored date.
	 */
	private void previousPeriod() {
		//--- previous months or years ---
		final DateTimeHelper.CalendarDate date = getCurrentMonth();
		final long currentPeriod = getSelectedPeriodId();
		switch ((int)currentPeriod) {
			case 5:
			case 6:
				date.addYears(-1);
				break;
			default:
				date.addMonths(-1);
				break;
		}
		updatePeriod(currentPeriod);
	}
	
	/**
	 * The dialog shows the saved notes for the span and reports back through onOkClicked with
	 * param 0. There is no catch, so a database exception propagates after the helper is closed.
	 */
	private void showNotesDialog(ReportArgs.DateSpan span) {
		if (publisherSettings.canDisplay(this)) {
			//--- Notes ---
			this.pendingNotesSpan = span;
			// The span is kept in pendingNotesSpan so that onOkClicked saves the notes for the same
			// span.
			final ReportDatabase db = new ReportDatabase(this, false, publisherSettings);
			try {
				//--- read database ---
				db.prepare();
				//--- query data ---
				AppUtils.showMultiLineEditTextDialog(db.buildNotesText(span), span.toLabel(this), getString(R.string.save_notes), this, 0, this);
			} finally {
				//--- close db ---
				db.closeHelper();
			}
		}
	}
	
	/**
	 * Loads the publisher's record by id and opens its detail screen with request 9, whose OK
	 * result reloads the drawer.
	 */
	public void showPublisherDetails(ReportArgs.Publisher publisher) {
		ReportArgs.startPublisherDetail(ReportArgs.loadPublisherRecord(publisher.getId(), this), this, 9);
	}
	
	//--- open help ---
	private void showHelpPage() {
		// Request 207 is handled in onActivityResult by markRatedIfOld, whatever the result code.
		AppUtils.startReviewActivityForResult(this, 207);
	}
	
	//--- refresh data ---
	private void updatePeriod(long period) {
		// The subtitle is updated before the tabs, and the date passed on is chosen from the
		// period id by getMonthForPeriod.
		refreshAdapterItem(period);
		pagerAdapter.updateDate(getMonthForPeriod(period), (int)period);
	}
	
	/**
	 * Restarts loader 0 so the drawer list is rebuilt by PublisherCursorLoader.
	 */
	private void reloadLoader() {
		restartLoader(0, null, loaderCallbacks);
	}
	
	// --- handle publisher selected ---
	private void handlePublisherSelected(PublisherEntries.PublisherEntry publisher) {
		//--- update publishers ---
		if (publisher != null) {
			//--- apply changes ---
			if (applyPublisherSelection(publisher)) {
				//--- refresh application ---
				pagerAdapter.refreshAllTabs();
			}
		}
	}
	
	/**
	 * Returns true only when the dialog was shown; the dialog cannot be cancelled, and its yes
	 * button asks for notification permission.
	 */
	private boolean showRemindDialog() {
		//--- is enabled? ---
		if (GeneralPreferenceFragment.IsRemindReportEnabled(this)) {
			//--- draw dialog ---
			if (AppUtils.isRatingDue(this, 3)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(AppUtils.getInfoIcon(this)).setTitle(R.string.remind_report_title).setMessage(R.string.remind_report_confirm).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						AppUtils.requestNotificationPermission(MainActivity.this);
					}
				}).setNegativeButton(R.string.no_thanks, null).show();
				//--- problem ---
				return true;
			}
		}
		//--- no problem ---
		return false;
	}
	
	/**
	 * When there are no return visits, "AlarmReturnVisits" is set without asking, so the dialog is
	 * never offered later. When there are some, the flag is set only on yes, so "no thanks" lets
	 * the dialog appear again on a later start.
	 */
	private boolean showAlarmDialog() {
		//--- shared pref ---
		final SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
		if (!prefs.getBoolean("AlarmReturnVisits", false)) {
			if (hasReturnVisits()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(AppUtils.getInfoIcon(this)).setTitle(R.string.return_visits_title).setMessage(R.string.return_visits_confirm).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						AppUtils.requestNotificationPermissionCode(MainActivity.this, 3728);
						//--- remember ---
						prefs.edit().putBoolean("AlarmReturnVisits", true).apply();
					}
				}).setNegativeButton(R.string.no_thanks, null).show();
				//--- problem ---
				return true;
			} else {
				//--- always set it to done ---
				prefs.edit().putBoolean("AlarmReturnVisits", true).apply();
			}
		}
		//--- no problem ---
		return false;
	}
	
	//--- dialogs ---
	private boolean checkStartupDialogs() {
		//--- first check permission ---
		if (AppUtils.hasNotificationPermission(this)) {
			return false;
		}
		//--- alerts ---
		return showRemindDialog() || showAlarmDialog();
	}
	
	/**
	 * Reads the preference only while the cached flag is false, and scrolls to page 0 when the
	 * user has not yet visited it.
	 */
	private void loadLearnedDetailFlag() {
		//--- first load preferences ---
		if (!learnedDetail) {
			learnedDetail = getSharedPreferences("main", MODE_PRIVATE).getBoolean("learned_detail", false);
		}
		//--- need to introduce ---
		if (!learnedDetail) {
			pagerAdapter.scrollToPageDelayed(0);
		}
	}
	
	/**
	 * Returns the stored object, not a copy; callers that keep it must copy it, as setCurrentMonth
	 * does.
	 */
	private DateTimeHelper.CalendarDate getCurrentMonth() {
		return getMonthForPeriod(getSelectedPeriod().id);
	}
	
	private DateTimeHelper.CalendarDate getMonthForPeriod(long period) {
		switch ((int)period) {
			case 5:
			case 6:
				return startYear;
			default:
				return startMonth;
		}
	}
	
	private AppUtils.GroupFilter getSelectedPeriod() {
		return periodAdapter.getSelectedItem();
	}
	
	/**
	 * No selected item gives -1, which getMonthForPeriod maps to startMonth.
	 */
	private long getSelectedPeriodId() {
		final AppUtils.GroupFilter group = getSelectedPeriod();
		return group == null ? -1 : group.id;
	}
	
	/**
	 * The previous state is recorded first, with a copy of the current date and period 2, before
	 * startMonth is replaced; the copy keeps the recorded date from changing when next or previous
	 * later steps the live object in place. The spinner and tabs then switch to
	 * backHandler.changedPeriod, and the detail tab reloads.
	 */
	private void setCurrentMonth(DateTimeHelper.CalendarDate date) {
		backHandler.setState(true, getSelectedPeriodId(), getCurrentMonth().copy(), 2);
		this.startMonth = date;
		//--- update navigation ---
		periodAdapter.selectId(backHandler.changedPeriod, true);
		//--- tab pager adapter ---
		updatePeriod(backHandler.changedPeriod);
		pagerAdapter.reloadDetailTab();
	}
	
	private boolean isRestoringFile() {
		return LocalBDPreferenceFragment.RestoringFile(this, getIntent());
	}
	
	//--- should we notify ---
	private boolean hasReturnVisits() {
		final ReportDatabase db = new ReportDatabase(this, true);
		//--- try to update db and handle exceptions ---
		try {
			//--- prepare database ---
			db.prepare();
			//--- update data ---
			return db.hasReturnVisits();
		} catch (Exception e) {
			//--- report errors ---
			ErrorReporter.logException(e, this);
		} finally {
			//--- close db ---
			db.closeHelper();
		}
		//--- default ---
		return false;
	}
	
	//--- side menu ---
	private void setupSideMenu() {
		MenuBar menubar = new MenuBar(this, null);
		FrameLayout ll = findViewById(R.id.adLayout);
		ll.addView(menubar);
		ll.setBackgroundResource(R.color.ad_background);
		ll.setVisibility(View.VISIBLE);
		View pagerView = findViewById(R.id.pager);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)pagerView.getLayoutParams();
		lp.addRule(RelativeLayout.ABOVE, ll.getId());
		pagerView.setLayoutParams(lp);
		menubar.setOnMenuItemSelectedListener(new MenuBar.OnItemSelectedListener() {
			@Override
			public void onMenuItemSelected(MenuEntry item) {
				switch (item.getId()) {
					case 104:
						pagerAdapter.confirmDetailTabDeleteLatestDay();
						break;
					case 101:
						//--- report mode ---
						if (isReportModeActive()) {
							// In report mode the detail tab only sends its report. Otherwise the flag is
							// set and the current month is applied again, which also records back
							// state.
							pagerAdapter.sendDetailTabReport();
						} else {
							pagerAdapter.enableDetailFlag();
							setCurrentMonth(startMonth);
						}
						break;
					case 102: //--- interested list ---
						openInterestedList();
						break;
					case 103: //--- return visits ---
						openReturnVisitsList();
						break;
				}
			}
		});
		menubar.addItem(101, R.string.app_detail_month, R.drawable.ic_menu_refresh2);
		menubar.addItem(102, R.string.menu_interested, R.drawable.ic_interested);
		menubar.addItem(103, R.string.return_visits_title, R.drawable.ic_return_visits);
		menubar.addItem(104, R.string.msg_delete_last_activity, R.drawable.forget);
	}
	
	/**
	 * Opens the list with the publisher packed into the intent; request 4 refreshes all tabs on an
	 * OK result.
	 */
	private void openInterestedList() {
		if (publisherSettings.canDisplay(this)) {
			//--- intent ---
			Intent intent = new Intent(this, InterestedListActivity.class);
			//--- pack details ---
			publisherSettings.putInto(intent);
			startActivityForResult(intent, 4);
		}
	}
	
	private void restoreStateFromMenu() {
		//--- selected tab ---
		switch (pagerAdapter.getCurrentTabId()) {
			case 0:
				restoreState();
				break;
			default:
				break;
		}
	}
	
	private void openReturnVisitsList() {
		if (publisherSettings.canDisplay(this)) {
			//--- intent ---
			Intent intent = new Intent(this, ReturnVisitsListActivity.class);
			//--- pack details ---
			publisherSettings.putInto(intent);
			startActivityForResult(intent, 4);
		}
	}
	
	/**
	 * Back is taken over only while the back handler holds a recorded change.
	 */
	@Override
	protected boolean CaptureOnBackPressed() {
		//--- flag ---
		return backHandler.lastChanged;
	}
	
	/**
	 * Restores the recorded period using the date stored for its group.
	 */
	@Override
	protected void CustomOnBackPressed() {
		backHandler.applyTo(periodAdapter, getMonthForPeriod(backHandler.lastGroup));
	}
	
	/**
	 * Negative ids are actions, and their row is selected by id without taking the publisher
	 * selection away; choosing a different publisher unchecks the current one's row first. Id -9,
	 * which is also allPublishersItem's id, calls checkInAppUpdate, while ids 0 and above, and any
	 * unlisted negative id, go to handlePublisherSelected.
	 */
	@Override
	public void onDrawerItemSelected(PublisherEntries.PublisherEntry pub) {
		if (pub.getId() < 0) {
			drawerFragment.selectItemById(pub.getId(), false);
		} else if (!isSamePublisher(pub)) {
			drawerFragment.setItemChecked(getCurrentPublisherPosition(), false);
		}
		switch (pub.getId()) {
			//--- backup ---
			case -8:
				restoreLatestBackup();
				break;
			//--- add publisher ---
			case -3:
				startActivityForResult(new Intent(this, PublisherDetailSave.class), 10);
				break;
			//--- publishers list ---
			case -2:
				startActivityForResult(new Intent(this, PublisherListActivity.class), 8);
				break;
			//--- help page ---
			case -10:
				showHelpPage();
				break;
			//--- in app update ---
			case -9:
				AppUtils.checkInAppUpdate(this);
				break;
			default:
				handlePublisherSelected(pub);
				break;
		}
	}
	
	//--- publisher list ---
	public static class PublisherListResult {
		List items;
		boolean hasEntries;
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onPublishersLoaded(loader, (PublisherListResult)data);
	}
	
	/**
	 * The publisher comes from the "publishers" extra or else the "main" preferences. The months
	 * come from saved state or today. A notify extra moves both dates back one month and forces
	 * period 2 with the detail flag; otherwise the startup dialogs run unless a file is being
	 * restored.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//--- layout ---
		AppUtils.setupToolbarWithResTitle(this, R.layout.activity_main, R.string.app_name, true);
		//--- intent ---
		final Bundle extras = getIntent().getExtras();
		//--- Restore publisher info ---
		if (extras != null && extras.containsKey("publishers")) {
			//--- Extract publisher info ---
			publisherSettings = new ReportArgs.Publisher(extras);
		}
		if (publisherSettings == null) {
			//--- Looks for application settings ---
			final SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
			publisherSettings = new ReportArgs.Publisher(prefs);
		}
		//--- Restore months ---
		boolean showRemind = false;
		if (savedInstanceState != null) {
			startMonth = new DateTimeHelper.CalendarDate(savedInstanceState, "Month");
			startYear = new DateTimeHelper.CalendarDate(savedInstanceState, "Year");
			fileName = savedInstanceState.getString("FileName");
			//--- last state ---
			this.backHandler.restoreFrom(savedInstanceState);
		} else {
			final DateTimeHelper.CalendarDate today = DateTimeHelper.getToday();
			startMonth = today.copy();
			startYear = today.copy();
			if (extras != null && extras.getBoolean("com.service.report.notify", false)) {
				//---previous month ---
				startMonth.addMonths(-1);
				// startYear also moves back one month, so a reminder in January lands in the prior
				// year on both dates.
				startYear.addMonths(-1);
				showRemind = true;
			} else {
				if (!isRestoringFile()) {
					if (!AppUtils.showStartupDialogs(this, savedInstanceState, false, AppUtils.ReportType.Territory, AppUtils.ReportType.MeetingSchedule, AppUtils.ReportType.Secretary, AppUtils.ReportType.Toolmaps, AppUtils.ReportType.WaterMeter)) {
						//--- alarms and reminders ---
						checkStartupDialogs();
					}
				}
			}
		}
		//--- Initialize period ---
		AppUtils.GroupFilter newElement;
		//--- spinner ---
		periodList = new ArrayList();
		// The spinner always lists period 2 first, then period 6 when "prefYear" is 0 and period 5
		// otherwise.
		newElement = new AppUtils.GroupFilter(2, getString(R.string.doc_initialize_detail));
		periodList.add(newElement);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		//--- add school years ---
		if (prefs.getInt("prefYear", 0) == 0) {
			newElement = new AppUtils.GroupFilter(6, getString(R.string.period_service));
		} else {
			newElement = new AppUtils.GroupFilter(5, getString(R.string.period_service));
		}
		periodList.add(newElement);
		//--- initialize ---
		pagerAdapter = new ReportPagerAdapter(this, (ViewPager)findViewById(R.id.pager), publisherSettings);
		//--- page handler ---
		pagerAdapter.addTabRes(R.string.service_reports, 0);
		pagerAdapter.addTabRes(R.string.title_detail_section, 1);
		//--- adapter ---
		periodAdapter = new ToolbarSpinnerAdapter(this, pagerAdapter, 2, "main");
		periodAdapter.setSelectionListener(new ToolbarSpinnerAdapter.ItemChosenListener() {
			@Override
			public void onItemChosen(int option, long id, boolean recreating) {
				// Selections replayed during recreation are ignored, and the id is saved under
				// slot 0 only while the detail tab is current.
				if (!recreating) {
					updatePeriod(id);
					if (pagerAdapter.getCurrentTabId() == 1) {
						periodAdapter.saveId(0, ((AppUtils.GroupFilter)periodList.get(option)).id);
					}
				}
			}
		});
		//--- initial period ---
		if (showRemind) {
			pagerAdapter.currentPeriod = 2;
		} else {
			if (backHandler.lastChanged) {
				pagerAdapter.currentPeriod = backHandler.changedPeriod;
			} else {
				pagerAdapter.currentPeriod = periodAdapter.getDefaultId();
			}
		}
		// Set after currentPeriod and before selectTab, so the fragments created for the first tab
		// get a matching date.
		pagerAdapter.currentMonth = getMonthForPeriod(pagerAdapter.currentPeriod);
		pagerAdapter.detailFlag = showRemind;
		//--- select details page ---
		pagerAdapter.selectTab(1);
		//--- Navigation drawer ---
		drawerFragment = getNavigationDrawerFragment();
		//--- selection changed ---
		pagerAdapter.setTabListener(new TabPagerAdapter.TabSelectedListener() {
			@Override
			public void onTabSelected(int position, int tab, boolean userInit, boolean pending) {
				//--- remember the user has learned this ---
				if (!pending && tab == 0) {
					setLearnedDetailFlag();
				}
			}
		});
		//--- Title Drop Down ---
		refreshHeader(pagerAdapter.currentPeriod);
		//--- floating button ---
		addButton = findViewById(R.id.fabAdd);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showReportDialog();
			}
		});
		final Resources res = getResources();
		final Drawable roundButtonIcon = res.getDrawable(R.drawable.ic_service_report);
		// Hidden at first; reload() makes it visible, and onPublishersLoaded inserts it into every
		// loaded list.
		allPublishersItem = new PublisherEntries.PublisherEntry(-9, getString(R.string.publishers_all_publishers), roundButtonIcon);
		allPublishersItem.setVisible(false);
		// --- initialize bottom menu ---
		setupSideMenu();
		//--- initialize loader ---
		loaderCallbacks = this;
		// A loader kept across recreation still points at the old activity, so it is repointed
		// before initLoader can deliver or start a load.
		final Loader publisherLoader = LoaderManager.getInstance(this).getLoader(0);
		if (publisherLoader instanceof PublisherCursorLoader) {
			((PublisherCursorLoader)publisherLoader).activity = this;
		}
		initLoader(0, null, this);
		HandleEdgeToEdge35Drawer();
	}
	
	//--- menu ---
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		// Destroying loader 0 here stops a pending load from calling back into this finished
		// activity.
		destroyLoader(0);
		if (periodAdapter != null) {
			periodAdapter.clear();
		}
		if (pagerAdapter != null) {
			pagerAdapter.clearTabs();
		}
		super.onDestroy();
	}
	
	/**
	 * The base class handles an item first. Home finishes the activity only when the drawer is
	 * disabled, and otherwise falls through to return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//--- custom ---
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		//--- handled ---
		switch (item.getItemId()) {
			//---navigation ---
			case R.id.menu_previous:
				//--- previous period ---
				previousPeriod();
				return true;
			case R.id.menu_next:
				//--- next period ---
				nextPeriod();
				return true;
			//--- settings, answered as request 0 in onActivityResult ---
			case R.id.menu_settings:
				AppUtils.openSettings(this);
				return true;
			//---application home ---
			case android.R.id.home:
				//--- side menu is not enabled ---
				if (!drawerFragment.isDrawerEnabled()) {
					//--- Leave app without confirmation ---
					finish();
				}
				break;
		}
		//--- default ---
		return false;
	}
	
	/**
	 * Ids 17 and 18 read "Year" and "Month" from savedArgs, so they depend on a prior row click or
	 * context menu on tab 0. Id 18 starts the goal screen with request 2.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		//--- handle context menu ---
		switch (item.getItemId()) {
			case 17:
				//--- notes for the month ---
				showNotesDialog(new ReportArgs.DateSpan(savedArgs.getInt("Year"), savedArgs.getInt("Month")));
				return true;
			case 10:
				restoreStateFromMenu();
				return true;
			case 11:
				restoreStateIfIdle();
				return true;
			case 12:
				confirmDelete();
				return true;
			case 18:
				final DateTimeHelper.CalendarDate goal = new DateTimeHelper.CalendarDate(savedArgs.getInt("Year"), savedArgs.getInt("Month"), 1);
				CardGoal.startGoalSave(publisherSettings, this, goal, 2);
				return true;
		}
		//--- default ---
		return super.onContextItemSelected(item);
	}
	
	//--- list item click ---
	@Override
	public void onItemClicked(Cursor cursor, View view, int position, boolean contextMenu) {
		//--- selected tab ---
		switch (pagerAdapter.getCurrentTabId()) {
			case 0:
				savedArgs = AppUtils.cursorRowToBundle(cursor);
				restoreState();
				break;
			default:
				break;
		}
	}
	
	//--- context menu loading ---
	@Override
	public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		//--- selected tab ---
		switch (pagerAdapter.getCurrentTabId()) {
			case 0:
				savedArgs = ReportArgs.populateContextMenu(publisherSettings, menu, view, menuInfo, isReportModeActive(), getCurrentMonth(), this);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		// The drawer keeps its rows until the next load replaces them; the period spinner is not
		// this loader's data, so a reload must not empty it.
	}
	
	//--- on month selected ---
	@Override
	public void onMonthSelected(DateTimeHelper.CalendarDate date, int period) {
		//--- new note ---
		showNotesDialog(new ReportArgs.DateSpan(date, period));
	}
	
	/**
	 * The span's date is copied so that startMonth does not share an object with the caller's
	 * span.
	 */
	@Override
	public void onDateSpanChanged(DateTimeHelper.DateSpan span) {
		setCurrentMonth(span.date.copy());
	}
	
	//--- detail report refreshed ---
	@Override
	public void onReportRefreshed() {
		pagerAdapter.refreshAllTabs();
	}
	
	/**
	 * Success reloads the drawer and refreshes both tabs, while onError only reloads the drawer.
	 */
	@Override
	public void onSuccess() {
		reloadLoader();
		//--- refresh tabs ---
		pagerAdapter.refreshAllTabs();
	}
	
	@Override
	public void onDetailsRequested() {
		showPublisherDetails(publisherSettings);
	}
	
	@Override
	public void onError() {
		reloadLoader();
	}
	
	//--- save notes ---
	@Override
	public void onOkClicked(int param, String text) {
		// Saves the notes to the span stored by showNotesDialog.
		final ReportDatabase db = new ReportDatabase(this, false, publisherSettings);
		try {
			db.prepare();
			//--- save period ---
			db.saveNotes(text, pendingNotesSpan.year, pendingNotesSpan.month);
		} finally {
			//--- Close database ---
			db.closeHelper();
		}
		//--- refresh tabs ---
		pagerAdapter.refreshAllTabs();
	}
	
	/**
	 * Before onCreate has built allPublishersItem this is a no-op.
	 */
	@Override
	public void reload() {
		if (allPublishersItem != null) {
			allPublishersItem.setVisible(true);
			drawerFragment.notifyDataChanged();
		}
	}
	
	@Override
	public Loader onCreateLoader(int param, Bundle args) {
		return new PublisherCursorLoader(this);
	}
	
	/** The drawer row of the current publisher, found by id and name: "All entries" shares id 0 with "Me". */
	private int getCurrentPublisherPosition() {
		ListView list = (ListView) drawerFragment.getView();
		for (int i = 0; i < list.getCount(); i++) {
			if (isSamePublisher((PublisherEntries.PublisherEntry) list.getItemAtPosition(i))) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Both id and name must match, using StringUtils.isSameText on the name.
	 */
	public boolean isSamePublisher(PublisherEntries.PublisherEntry pub) {
		return pub.getId() == publisherSettings.getId() && StringUtils.isSameText(pub.getName(), publisherSettings.getFullName());
	}
	
	/**
	 * Negative ids are action rows, so they return false and leave the long click unhandled.
	 */
	@Override
	public boolean onDrawerItemLongClick(PublisherEntries.PublisherEntry item) {
		//--- publisher entries only ---
		if (item.getId() >= 0) {
			//--- View publisher details ---
			showPublisherDetails(createPublisherSettings(item));
			return true;
		}
		return false;
	}
	
	/**
	 * Rows from other loaders are ignored. A publisherId above 0 takes priority over the saved
	 * publisher id. When the id is 0 the list is scanned by name as well, and a match past row 0
	 * moves the check from row 0 to it. With publishers, the drawer allows multiple choice and
	 * passes on its selection; without them it uses single choice and selects a placeholder with
	 * id -1 and an empty name.
	 */
	public void onPublishersLoaded(Loader loader, PublisherListResult data) {
		//--- Only process loader 0 ---
		if (loader.getId() == 0) {
			//--- insert before the last entry ---
			data.items.add(data.items.size() - 1, allPublishersItem);
			long selectedItem = publisherId;
			if (selectedItem <= 0) {
				selectedItem = publisherSettings.getId();
			}
			//--- assign items ---
			drawerFragment.setItems(data.items, selectedItem);
			// Id 0 is also the all-entries row's: the default publisher is checked by its name too.
			int current = selectedItem == 0 ? getCurrentPublisherPosition() : -1;
			if (current > 0) {
				drawerFragment.setItemChecked(0, false);
				drawerFragment.setItemChecked(current, true);
			}
			//--- publishers ---
			hasPublishers = data.hasEntries;
			final PublisherEntries.PublisherEntry item = drawerFragment.getSelectedItem();
			if (item == null || item.getId() < 0) {
				//--- update the state ---
				updateDrawerState();
			}
			if (hasPublishers) {
				//--- scoped items are enabled ---
				drawerFragment.enableMultipleChoice();
				PublisherEntries.PublisherEntry pub = drawerFragment.getSelectedItem();
				//--- continue handling ---
				handlePublisherSelected(pub);
			} else {
				drawerFragment.enableSingleChoice();
				//--- continue handling ---
				handlePublisherSelected(new PublisherEntries.PublisherEntry(-1, "", 0));
			}
		}
	}
	
	/**
	 * A null result is replaced by an empty Intent so that later extra lookups still work. The
	 * refresh and restart extras are handled before the request code; a restart finishes, starts
	 * the same intent again and returns. Requests 207 and 0 are handled whatever the result code,
	 * and the cases after the RESULT_OK check run only on success.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//--- no data ---
		if (data == null) {
			//--- default data ---
			data = new Intent();
		} else {
			//---immediate refresh ---
			if (data.getBooleanExtra("ActionBarRefresh", false)) {
				//--- refresh loader ---
				reloadLoader();
			}
			//---advanced refresh ---
			if (data.getBooleanExtra("RefreshService", false)) {
				pagerAdapter.refreshAllTabs();
			}
			//--- complete application restart ---
			if (data.getBooleanExtra(PreferenceFragmentBase.KEY_RESTART_ACTIVITY, false)) {
				//--- intent storage ---
				final Intent intent = getIntent();
				//--- set the result ---
				setResult(resultCode, data);
				//--- close ---
				finish();
				//--- reload ---
				startActivity(intent);
				return;
			}
		}
		//--- handle request codes ---
		switch (requestCode) {
			case 207: {
				AppUtils.markRatedIfOld(this);
				return;
			}
			case 0: {
				pagerAdapter.resumeSummaryTab();
				pagerAdapter.refreshAllTabs();
				//--- refresh loader ---
				reloadLoader();
				return;
			}
		}
		if (requestCode == 9243) {
			AppUtils.notifyReloadable(this, resultCode);
		}
		//--- detect cancel/ok button ---
		if (resultCode != RESULT_OK) {
			return;
		}
		//--- actions ---
		switch (requestCode) {
			case 4:
			case 5:
				pagerAdapter.refreshAllTabs();
				break;
			case 6:
				loadLearnedDetailFlag();
				pagerAdapter.refreshAllTabs();
				break;
			case 1007:
				restoreLatestBackup();
				break;
			case 8:
				pagerAdapter.refreshAllTabs();
				//--- refresh loader ---
				reloadLoader();
				break;
			case 9:
				reloadLoader();
				break;
			case 10:
				//--- update id ---
				publisherId = data.getLongExtra("_id", 0);
				reloadLoader();
				break;
			case 11: {
				pagerAdapter.refreshAllTabs();
				// When the first spinner position is not period 2, the summary tab is refreshed
				// once more after the full refresh.
				if (periodAdapter.getIdForPosition(0) != 2) {
					//--- refresh presentation ---
					pagerAdapter.refreshSummaryTab();
				}
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppUtils.noOpReviewHook(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Uses the same keys that onCreate reads back: the "Month" and "Year" suffixes,
		// "FileName", and the back handler's state.
		super.onSaveInstanceState(outState);
		if (startMonth != null) {
			//--- save month ---
			startMonth.saveToBundleWithSuffix(outState, "Month");
		}
		if (startYear != null) {
			//--- save year ---
			startYear.saveToBundleWithSuffix(outState, "Year");
		}
		//--- filename ---
		outState.putString("FileName", fileName);
		//--- last state ---
		this.backHandler.saveTo(outState);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// process results ---
		if (AppUtils.handlePermissionResult(this, requestCode, grantResults)) {
			switch (requestCode) {
				case 24219:
					AppUtils.requestContactsPermissionAndSync(this);
					reloadLoader();
					break;
				case 21:
					reloadLoader();
					break;
				case 8501:
				case 8502: {
					pagerAdapter.rerunDetailTabExport();
					break;
				}
				//--- setting ---
				case 604:
					pagerAdapter.runDetailTabSendAction(R.string.ns_abbreviation, true);
					break;
				case 704:
					pagerAdapter.runDetailTabSendAction(R.string.label_action_email, true);
					break;
			}
		} else {
			switch (requestCode) {
				case 604:
					pagerAdapter.runDetailTabSendAction(R.string.ns_abbreviation, false);
					break;
				case 704:
					pagerAdapter.runDetailTabSendAction(R.string.label_action_email, false);
					break;
				case 1928:
					GeneralPreferenceFragment.DisabledRemindReport(this);
					break;
				case 8502: {
					pagerAdapter.rerunDetailTabExport();
				}
				break;
				case 24219:
					reloadLoader();
					break;
			}
		}
	}
}
