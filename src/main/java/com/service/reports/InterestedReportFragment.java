/*
 * Shows an Android list of visit records for one person, one service, a selection view or a date
 * period, and exports the same data as a spreadsheet. Its state (ids, publisher, date, mode, sort,
 * search, scheduled flag) is written with saveExtras and read back by restoreExtras.
 * ReportCursorLoader receives that state as a Bundle and picks one of four queries. buildAdapter
 * picks the row layout and binders from the same fields, so any change to them must be followed by
 * refreshAdapter or a reload. createReportTask reruns the matching query on its own thread and its
 * own database.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import com.service.common.AppUtils;
import com.service.common.ContextCursorLoader;
import com.service.common.BaseListFragment;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.preferences.LanguagePreferenceFragment;
import com.service.reports.ReportArgs.Publisher;

import adapters.DataAdapter;
import app.database.DbAdapter;
import app.database.LongIdChecker;
import app.database.ReportLoaderHelper;
import loader.BaseCursorLoader;
import app.files.FileUtils;
import app.files.FileUtils.ShareAction;
import excel.ExcelWorkbook;
import excel.ExcelWorkbook.ExcelSheet;
import excel.ReportColumns;
import excel.SheetRowHandler;
import util.ErrorReporter;
import util.StringUtils;

public class InterestedReportFragment  extends BaseListFragment implements LoaderManager.LoaderCallbacks
{
	/**
	 * Created in onCreate and reset in onDestroy; the view binder uses it to load contact
	 * thumbnails.
	 */
	private ReportLoaderHelper cursorHelper;

	/**
	 * Non-zero means the list shows the visits of a single person, which takes priority over
	 * idService and forSelection in every branch below.
	 */
	public long idInterested = 0;
	public long idService = 0;
	private boolean forSelection = false;

	private Publisher source;
	/**
	 * Stays null until a date comes from setSelection or from a bundle with a "Day" key.
	 */
	private CalendarDate periodDate = null;
	/**
	 * Query option passed to the database; values above 2 count as extended, see isExtended.
	 */
	private int mode;
	private boolean showScheduled;

	/**
	 * Reloads only when the text really changes, so calling it again with the same key does not
	 * restart the loader.
	 */
	public void setSearchText(String newKey)
	{
		if (!searchQuery.equals(newKey))
		{
			searchQuery = newKey;
			reloadCursor();
		}
	}
	
	/**
	 * Takes its values from the loader arguments when it is created, using the same keys that
	 * saveExtras writes, so each reload must build a new Bundle.
	 */
	public static final class ReportCursorLoader extends ContextCursorLoader
	{
		public final long idInterested;
		public final long idService;
		private final boolean forSelection;
		private final Publisher source;
		private final CalendarDate dayInfo;
		private final int mode;
		private final String searchText;
		private final String sortOrder;
		private final boolean showScheduled;

		public ReportCursorLoader(Context context, Publisher listSource, Bundle args)
		{
			super(context);
			source = listSource;
			idInterested = args.getLong("idInterested");
			idService = args.getLong("idService");
			forSelection = args.getBoolean("ForSelection");
			dayInfo = new CalendarDate(args);
			mode = args.getInt(ReportArgs.optionKey);
			sortOrder = args.getString(sortKeyName);
			searchText = args.getString(searchKeyName);
			showScheduled = args.getBoolean("ShowScheduled");
		}

		/**
		 * Chooses the query in priority order: person id, then service id, then the period query,
		 * or the visits without a service when forSelection is set.
		 */
		@Override
		public Cursor queryCursor(DbAdapter dba)
		{
			ReportDatabase db = (ReportDatabase)dba;
			db.currentPublisher = source;
			Cursor cr = null;
			// The person query is the only one that receives the search text; the service and
			// selection queries ignore it.
			if (idInterested != 0)
			{
				cr = db.queryInterestedReturnVisits(idInterested, searchText);
			}
			else if (idService != 0)
			{
				cr = db.queryGroupRows(idService);
			}
			else
			{
				if (!forSelection)
				{
					// The period query's cursor is returned directly, so the wrap below is reached
					// only by the other three queries, and among them the flag is true only when
					// idInterested is non-zero.
					return db.queryReturnVisitGroups(dayInfo, mode, sortOrder, searchText, showScheduled);
				}
				else
				{
					cr = db.queryReturnVisitsWithoutService(dayInfo);
				}
			}
			// A null result from any query is passed on as null rather than wrapped.
			if (cr == null) return null;

			if (computeInterestedFlag(idInterested, idService, forSelection, mode, showScheduled))
			{
				return new ZeroIdCursor(cr);
			}
			return cr;
		}
	}

	/**
	 * All values are passed in as finals, so the export uses the fragment's state at the moment
	 * the task is made, even if the user changes the list while it runs.
	 */
	private Runnable createReportTask(final Publisher source, final ShareAction mode, final Activity owner, final String fileName, final long idInterested, final CalendarDate dayInfo, final int choiceItem, final String sortKey, final boolean showScheduled)
	{
		return new Runnable() {
			@Override
			public void run() {
				// Opens its own database instance for this thread; the finally block closes it on
				// success and on failure.
				ReportDatabase db = new ReportDatabase(owner, true, source);
				try
				{
					final String sheetName = owner.getString(R.string.str_return_visits);
					final boolean using12hours = LanguagePreferenceFragment.UseFormat12H(owner);
					db.prepare();
					// Handler callbacks share the field cell: onRowStart creates it at the
					// Description column and adds the same object again at DescriptionNext, then
					// shouldSkip writes each text into it via applyTo.
					final SheetRowHandler handler = new SheetRowHandler() {
						ExcelWorkbook.ExcelCell cell;
						@Override
						public void onRowStart(ExcelSheet sheet, Cursor cr, int nColumn, ExcelSheet.ExcelRow row, ExcelSheet.ImportRow newRow)
						{
							if (nColumn == cr.getColumnIndex("Description"))
							{
								// one cell shared by Description and DescriptionNext
								cell = sheet.newCell();
								cell.style = new ExcelWorkbook.CellStyle();
								cell.style.alignment = new ExcelWorkbook.HorizontalAlignment(ExcelWorkbook.HorizontalAlignment.HorizontalType.Left);
								sheet.getRow(row.rowIndex).addCell(cell);
							}
							else if (nColumn == cr.getColumnIndex("DescriptionNext"))
							{
								// merge the "Next visit" title over its three columns, once
								if (row.rowIndex == ReportColumns.FIRST_DATA_ROW)
									sheet.mergeRegion(row.rowIndex - 1, newRow.colIndex - 2, row.rowIndex - 1, newRow.colIndex);
								// The title merge covers colIndex - 2 to colIndex, for example
								// columns 4 to 6 when DescriptionNext is column 6, which matches
								// YearNext, HourNext and DescriptionNext added side by side below.
								sheet.getRow(row.rowIndex).addCell(cell);
							}
						}

						@Override
						public void writeRow(ExcelSheet sheet, Cursor cr, int nColumn, int rowIndex, ExcelSheet.ImportRow newRow) {
						}

						@Override
						public boolean shouldSkip(ExcelSheet sheet, Cursor cr, int nColumn, int colIndex, ExcelSheet.ImportRow newRow)
						{
							if (nColumn == cr.getColumnIndex("Description"))
							{
								newRow.setCell(colIndex, cr.getString(nColumn)).applyTo(cell);
								return true;
							}
							else if (nColumn == cr.getColumnIndex("DescriptionNext"))
							{
								newRow.setCell(colIndex, cr.getString(nColumn)).applyTo(cell);
								return true;
							}
							else if (nColumn == cr.getColumnIndex("Hour") || nColumn == cr.getColumnIndex("HourNext"))
							{
								// Hours are converted with the same 12-hour preference the list
								// uses, so the file and the screen agree.
								newRow.setCell(colIndex, DateTimeHelper.to12HourFormat(cr.getString(nColumn), using12hours));
								return true;
							}
							return false;
						}
					};

					Cursor cr;
					Bitmap logo;
					final int flowId;
					// Search text is empty in both exports, so the file holds every row of the
					// person or period, not only the filtered rows on screen.
					if (idInterested != 0)
					{
						cr = db.queryInterestedReturnVisits(idInterested, "");
						flowId = ReportArgs.encodeVisitId(idInterested);
						logo = InterestedDetailActivity.getInterestedBitmap(idInterested, owner);
					}
					else
					{
						cr = db.queryReturnVisitGroups(dayInfo, choiceItem, sortKey, "", showScheduled);
						flowId = ReportArgs.encodeMonthId(source.getId(), dayInfo, choiceItem);
						logo = null;
					}
					ReportColumns cols = new ReportColumns(owner, cr);
					cols.addColumn("Year", R.string.str_year, 1.5f);
					cols.addColumn("Hour", R.string.str_hour, 1.0f);
					// FullName is only useful when rows come from many people; a person's own
					// report omits it, which moves the later columns one place left.
					if (idInterested == 0)
					{
						cols.addColumn("FullName", R.string.str_full_name, 3f);
					}
					cols.addColumn("Description", R.string.str_description, 6f);
					cols.addColumn("YearNext", R.string.str_next_visit, 1.5f);
					cols.addColumn("HourNext", R.string.str_next_visit, 1.0f);
					cols.addColumn("DescriptionNext", R.string.str_next_visit, 6f);
					cols.addColumn("Notes", R.string.str_notes, 4f);
					// Column titles are resolved from string resources, and the three next-visit
					// columns share one title, which is why the handler merges its cell.
					FileUtils.shareCursorWithTitle(mode, cr, cols, null, handler, owner, sheetName, fileName, flowId, R.drawable.ic_phone_72dp, logo, ReportArgs.getServiceReportsChannel(owner));
				}
				catch (Exception e)
				{
					// Any failure during querying or writing is reported against the activity
					// instead of crashing the worker thread.
					ErrorReporter.report(e, owner);
				}
				finally
				{
					db.closeHelper();
				}
			}
		};
	}

	/**
	 * Indents only the first line by 26 dp converted to pixels; wrapped lines start at the left
	 * edge, since the rest margin is 0.
	 */
	public static SpannableString createIndentedText(Context context, String text) {
		final int margin = AppUtils.dpToPixelsInt(context, 26);
		return (createIndentedSpan(text, margin, 0));
	}

	private static SpannableString createIndentedSpan(String text, int first, int rest) {
		SpannableString spannableString = new SpannableString(text);
		spannableString.setSpan(new LeadingMarginSpan.Standard(first, rest),
				0, text.length(),0);
		return spannableString;
	}


	/**
	 * For example mode 3 with showScheduled false gives true, mode 2 with showScheduled true gives
	 * true, and mode 2 with false gives false.
	 */
	public static boolean isExtended(int mode, boolean showScheduled) {
		return mode > 2 || showScheduled;
	}

	/**
	 * A person list is always flagged; service and selection lists never are; the period list
	 * follows isExtended.
	 */
	private static boolean computeInterestedFlag(long idInterested, long idService, boolean forSelection, int mode, boolean showScheduled) {
		if (idInterested != 0) return true;
		if (idService != 0 || forSelection) return false;
		return isExtended(mode, showScheduled);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The helper needs hostContext, so it is built here rather than at field declaration.
		cursorHelper = new ReportLoaderHelper(hostContext);
		Bundle args = getArguments();
		if (args != null)
		{
			idInterested = args.getLong("idInterested", 0);
			idService = args.getLong("idService", 0);
			forSelection = args.getBoolean("ForSelection", false);
		}
	}

	@Override
	public void restoreExtras(Bundle savedInstanceState)
	{
		// The hosts hand in a bundle with only the person or service id, so the list takes its
		// mode from it, and the publisher only when the bundle holds one.
		if (savedInstanceState.containsKey("publishers")) source = new Publisher(savedInstanceState);
		// The ids and forSelection keep their current values when the bundle lacks them, but mode
		// and showScheduled below fall back to 0 and false.
		idInterested = savedInstanceState.getLong("idInterested", idInterested);
		idService = savedInstanceState.getLong("idService", idService);
		forSelection = savedInstanceState.getBoolean("ForSelection", forSelection);
		// The date is replaced only when the bundle holds a "Day" key. Otherwise the current
		// periodDate is kept.
		if (savedInstanceState.containsKey("Day"))
		{
			periodDate = new CalendarDate(savedInstanceState);
		}
		mode = savedInstanceState.getInt(ReportArgs.optionKey);
		showScheduled = savedInstanceState.getBoolean("ShowScheduled");
	}

	@Override
	public void onListReady()
	{
		// The adapter must exist before the loader starts so the first cursor has somewhere to go.
		setCursorAdapter(buildAdapter());
		initLoaderOnce(createStateBundle());
	}

	/**
	 * The three from/to arrays are parallel: column from[i] is bound to view to[i], so both must
	 * change together; "Day".concat("Next") is the column DayNext.
	 */
	public DataAdapter buildAdapter() {

		String[] from;
		int[] to;
		int layoutId;
		if (idInterested != 0)
		{
			from = new String[] {"Month", "Day", "BibleStudy", "Description", "Notes", "DescriptionNext", "Day".concat("Next")};
			to = new int[] {R.id.groupHeader, R.id.dateTime, R.id.scheduled, R.id.description, R.id.notes, R.id.descriptionNext, R.id.dateTimeNext};
			layoutId = R.layout.row_month_interested;
		}
		else if (idService != 0 || forSelection)
		{
			from = new String[] {"IdContact", "Day", "BibleStudy", "FullName", "Description", "Notes", "DescriptionNext", "Day".concat("Next")};
			to = new int[] { R.id.thumbnail, R.id.dateTime, R.id.scheduled, R.id.fullName, R.id.description, R.id.notes, R.id.descriptionNext, R.id.dateTimeNext};
			layoutId = R.layout.row_interested;
		}
		else
		{
			from = new String[]{"GroupDesc", "IdContact", "Day", "BibleStudy", "FullName", "Description", "Notes", "DescriptionNext", "Day".concat("Next")};
			to = new int[] {R.id.groupHeader, R.id.thumbnail, R.id.dateTime, R.id.scheduled, R.id.fullName, R.id.description, R.id.notes, R.id.descriptionNext, R.id.dateTimeNext};
			layoutId = R.layout.row_interested;
		}

		final boolean hasContactsPermission = AppUtils.hasPermission(hostContext, Manifest.permission.READ_CONTACTS);
		final boolean using12hours = LanguagePreferenceFragment.UseFormat12H(hostContext);
		DataAdapter adapter;
		// The adapter class follows hasInterestedFilter, which is why updateSelection rebuilds the
		// adapter when that flag can flip.
		if (hasInterestedFilter()) adapter = new LongIdChecker(hostContext, layoutId, R.layout.group_generic, null, from, to);
		else adapter = new DataAdapter(hostContext, layoutId, null, from, to, 0);

		// Returning true means the binder filled the view itself; false lets the adapter set the
		// column text by default, as happens for plain descriptions and visible notes.
		adapter.setViewBinder(new DataAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View aView, Cursor aCursor, int nColumn)
			{
				if (nColumn == aCursor.getColumnIndex("IdContact"))
				{
					if (hasContactsPermission)
					{
						cursorHelper.loadThumbnail(aView,aCursor.getString(nColumn), aCursor.getString(aCursor.getColumnIndexOrThrow("thumbnailUri")));
					}
					return true;
				}
				else if (nColumn == aCursor.getColumnIndex("Month"))
				{
					TextView shownText = (TextView)aView;
					shownText.setText(DateTimeHelper.formatMonthYear(hostContext, aCursor.getInt(nColumn), aCursor.getInt(aCursor.getColumnIndexOrThrow("Year"))));
					return true;
				}
				else if (nColumn == aCursor.getColumnIndex("Day"))
				{
					CalendarDate visitDate = new CalendarDate(aCursor);
					// A service list never shows the date, only the hour; an unset date gives an
					// empty date part.
					String text = visitDate.isUnset() || idService != 0? "" : visitDate.getShortWeekdayName(hostContext) + " " + visitDate.getLocalizedDate(hostContext);
					text = StringUtils.joinNonEmpty(text, DateTimeHelper.to12HourFormat(aCursor.getString(aCursor.getColumnIndexOrThrow("Hour")), using12hours));
					// When both date and hour are empty the whole view is hidden instead of
					// showing a blank line.
					if (StringUtils.isEmpty(text)) aView.setVisibility(View.GONE);
					else
					{
						aView.setVisibility(View.VISIBLE);
						((TextView)aView).setText(text);
					}
					return true;
				}
				else if (nColumn == aCursor.getColumnIndex("Day".concat("Next")))
				{
					CalendarDate next = new CalendarDate(aCursor, "Next");
					String text = next.isUnset() ? "" : next.getShortWeekdayName(hostContext) + " " + next.getLocalizedDate(hostContext);
					text = StringUtils.joinNonEmpty(text, DateTimeHelper.to12HourFormat(aCursor.getString(aCursor.getColumnIndexOrThrow("Hour".concat("Next"))), using12hours));
					if (StringUtils.isEmpty(text)) aView.setVisibility(View.GONE);
					else
					{
						aView.setVisibility(View.VISIBLE);
						((TextView)aView).setText(text);
					}
					return true;
				}
				else
				if (nColumn == aCursor.getColumnIndex("Description"))
				{
					// Empty and null descriptions are both hidden; a non-empty one falls through
					// to return false unless it is a person's Bible study row, which gets the
					// indented text.
					if (aCursor.isNull(nColumn) || aCursor.getString(nColumn).isEmpty())
					{
						aView.setVisibility(View.GONE);
						return true;
					}
					else
					{
						aView.setVisibility(View.VISIBLE);
						if (idInterested != 0)
						{
							if (aCursor.getInt(aCursor.getColumnIndexOrThrow("BibleStudy")) == 1)
							{
								String text = aCursor.getString(nColumn);
								((TextView)aView).setText(createIndentedText(hostContext, text));
								return true;
							}
						}
					}
				}
				else
				if (nColumn == aCursor.getColumnIndex("DescriptionNext") || nColumn == aCursor.getColumnIndex("Notes"))
				{
					// Only visibility is set here; returning false afterwards lets the adapter
					// fill in the text.
					if (aCursor.isNull(nColumn) || aCursor.getString(nColumn).isEmpty())
					{
						aView.setVisibility(View.GONE);
						return true;
					}
					else aView.setVisibility(View.VISIBLE);
				}
				else if (nColumn == aCursor.getColumnIndex("BibleStudy"))
				{
					// Only the value 1 counts as a study; any other value hides the marker.
					aView.setVisibility(aCursor.getInt(nColumn) == 1? View.VISIBLE : View.GONE);
					return true;
				}
				return false;
			}
		});
		return adapter;
	}

	public void startReportThread(ShareAction mode, CharSequence fileName)
	{
		// The cast requires fileName to be a String; the work runs off the main thread with the
		// fragment's current values.
		new Thread(createReportTask(source, mode, getActivity(), (String) fileName, idInterested, periodDate, this.mode, sortOrder, showScheduled)).start();
	}

	public void reloadCursor()
	{
		startLoading(false, createStateBundle());
	}

	public void updateSelection(CalendarDate dayInfo, int optionType, boolean showScheduled) {
		// Does nothing unless mode, date or scheduled flag actually differ.
		if (this.mode != optionType || !periodDate.isSameAs(dayInfo) || this.showScheduled != showScheduled)
		{
			// Computed before the fields change so the old and new extended states can be
			// compared.
			boolean recreate = isExtended(this.mode, this.showScheduled) != isExtended(optionType, showScheduled);
			setSelection(dayInfo, optionType);
			this.showScheduled = showScheduled;
			// The new mode and flag are stored first because buildAdapter reads them through
			// hasInterestedFilter.
			if (recreate) {
				refreshAdapter();
			}
			resetAndLoad(false, false, createStateBundle());
		}
	}

	public void setSortOrder(String newKey)
	{
		// As with the search text, the cursor reloads only when the value changes.
		if (!StringUtils.areEqual(this.sortOrder, newKey))
		{
			this.sortOrder = newKey;
			reloadCursor();
		}
	}
	
	public void setShowScheduled(boolean value)
	{
		if (this.showScheduled != value)
		{
			this.showScheduled = value;
			reloadCursor();
		}
	}

	public void refreshAdapter()
	{
		setCursorAdapter(buildAdapter());
	}

	private void setSelection(CalendarDate dayInfo, int optionType) {
		this.mode = optionType;
		// A null date leaves the current periodDate in place, so callers can change only the mode.
		if (dayInfo != null)
		{
			this.periodDate = dayInfo.copy();
		}
	}

	public boolean hasInterestedFilter() {
		return computeInterestedFlag(idInterested, idService, forSelection, mode, showScheduled);
	}

	public void setInterestedSource(Publisher listSource, int optionType, CalendarDate dayInfo)
	{
		this.source = listSource;
		setSelection(dayInfo, optionType);
	}

	/**
	 * Stores the state without loading; the list loads later through onListReady or a reload, and
	 * filter is stored as the sort order.
	 */
	public void setupWithQuery(Publisher listSource, int optionType, CalendarDate dayInfo, String filter, boolean showScheduled)
	{
		setInterestedSource(listSource, optionType, dayInfo);
		this.sortOrder = filter;
		this.showScheduled = showScheduled;
	}

	public void initFromBundle(Publisher listSource, Bundle savedInstanceState) {
		// The fragment's current periodDate is passed on, so restoring does not replace the date
		// with a new one.
		initWithState(listSource, savedInstanceState, periodDate);
	}

	public void initWithState(Publisher listSource, Bundle savedInstanceState, CalendarDate periodDate) {
		// Restore runs first so this.mode below is the restored value; the listSource argument
		// then replaces any publisher the bundle supplied, and a null periodDate keeps the date
		// restored from the bundle.
		restoreExtras(savedInstanceState);
		setInterestedSource(listSource, this.mode, periodDate);
	}

	@Override
	public BaseCursorLoader onCreateLoader(int id, Bundle args)
	{
		// The loader gets the current publisher directly, while every other value comes from the
		// args bundle.
		return new ReportCursorLoader(hostContext, source, args);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after the base teardown, releasing the thumbnail helper created in onCreate.
		cursorHelper.reset();
	}

	@Override
	public void saveExtras(Bundle outState)
	{
		// Keys match those read by restoreExtras and ReportCursorLoader, so a rename must be made
		// in all three places.
		outState.putLong("idInterested", idInterested);
		outState.putLong("idService", idService);
		outState.putBoolean("ForSelection", forSelection);
		outState.putBoolean("ShowScheduled", showScheduled);
		source.writeToBundle(outState);
		// The date is written only when one has been set, which is why restoreExtras checks for
		// the "Day" key.
		if (periodDate != null) periodDate.saveToBundle(outState);
		outState.putInt(ReportArgs.optionKey, mode);
		outState.putBoolean("ShowScheduled", showScheduled);
	}
}
