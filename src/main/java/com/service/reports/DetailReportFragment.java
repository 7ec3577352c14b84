/*
 * Shows one period's report across five cards, all filled from a single ReportModel. The
 * publisher, date and period are set through initWithArgs, setDate or restoreState. Each change
 * restarts loader 0, whose ReportModelLoader builds the model on a worker thread. onLoadFinished
 * then binds every card and may open the send list once. The activity must implement
 * ReportCallbacks, which receives card taps, chart selections and refreshes.
 */
package com.service.reports;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.LoaderTabFragment;

import util.ErrorReporter;

/**
 * The detail tab: the month's or service year's report card, the goal cards, the averages and the
 * hours chart, loaded off the main thread by ReportDatabase.loadReportModel.
 */
public class DetailReportFragment extends LoaderTabFragment implements LoaderManager.LoaderCallbacks<ReportDatabase.ReportModel> {
	public interface ReportCallbacks {
		void onMonthSelected(DateTimeHelper.CalendarDate date, int period);

		void onDateSpanChanged(DateTimeHelper.DateSpan span);

		void onReportRefreshed();

		void onDetailsRequested();
	}

	/**
	 * Set by a reminder start or by the bottom bar: the send list opens after the next load.
	 */
	public boolean pendingRefresh;
	/**
	 * The publisher, date and period feed every load and are written into saved state, so they
	 * must be set before the view's first load.
	 */
	private ReportArgs.Publisher publisher;
	private DateTimeHelper.CalendarDate date;
	private int period;
	private CardReport cardReport;
	private CardGoal cardGoal;
	private CardGoal cardGoalYear;
	private CardAverage cardAverage;
	private CardReportGraph cardGraph;

	public void initWithArgs(ReportArgs.Publisher publisher, DateTimeHelper.CalendarDate date, int period, boolean detailFlag) {
		this.publisher = publisher;
		this.date = date;
		this.period = period;
		this.pendingRefresh = detailFlag;
	}

	/**
	 * The cast fails unless the hosting activity implements ReportCallbacks.
	 */
	private ReportCallbacks getCallbacks() {
		return (ReportCallbacks) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_detail_report, container, false);
		cardReport = view.findViewById(R.id.cardReport);
		cardGoal = view.findViewById(R.id.cardGoal);
		cardGoalYear = view.findViewById(R.id.cardGoalYear);
		cardAverage = view.findViewById(R.id.cardAverage);
		cardGraph = view.findViewById(R.id.cardGraph);
		cardReport.setOnClickNotesListener(v -> getCallbacks().onMonthSelected(date, period));
		cardReport.setOnClickCardListener(v -> getCallbacks().onDetailsRequested());
		cardReport.setOnChangedListener(v -> getCallbacks().onReportRefreshed());
		// Only the selected span is forwarded; the data set index is dropped.
		cardGraph.setOnEntrySelectedListener((span, dataSetIndex) -> getCallbacks().onDateSpanChanged(span));
		// Hidden until the first load binds them.
		cardReport.setVisibility(View.GONE);
		cardGoal.setVisibility(View.GONE);
		cardGoalYear.setVisibility(View.GONE);
		cardAverage.setVisibility(View.GONE);
		cardGraph.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The first load starts here, after onCreateView has assigned the cards that
		// onLoadFinished binds.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		publisher = new ReportArgs.Publisher(savedInstanceState);
		// The "Detail" suffix must match the one used in saveExtraState, or the date restores from
		// the wrong keys.
		date = new DateTimeHelper.CalendarDate(savedInstanceState, "Detail");
		period = savedInstanceState.getInt(ReportArgs.optionKey);
		pendingRefresh = savedInstanceState.getBoolean("pendingRefresh");
	}

	@Override
	public void saveExtraState(Bundle outState) {
		publisher.writeToBundle(outState);
		date.saveToBundleWithSuffix(outState, "Detail");
		outState.putInt(ReportArgs.optionKey, period);
		outState.putBoolean("pendingRefresh", pendingRefresh);
	}

	public void setPublisher(ReportArgs.Publisher publisher) {
		this.publisher = publisher;
	}

	public void setDate(DateTimeHelper.CalendarDate date, int period) {
		this.date = date;
		this.period = period;
		refreshNow();
	}

	/**
	 * Reloads the cards now; before the view exists the first load does it.
	 */
	public void refreshNow() {
		// The check on cardReport skips restarts before onCreateView; the check on isAdded skips
		// restarts after the fragment is detached.
		if (cardReport != null && isAdded())
			getLoaderManager().restartLoader(0, null, this);
	}

	public void reload() {
		refreshNow();
	}

	/**
	 * After a storage permission was granted: runs the export that asked for it again.
	 */
	public void rerunPendingExport() {
		// Each send entry point requires a bound report, so nothing runs before the first
		// successful load.
		if (cardReport != null && cardReport.reportData != null)
			cardReport.dispatchPending();
	}

	/**
	 * After the permission of a send action was answered: runs the action, with its attachments
	 * only when granted.
	 */
	public void runSendAction(int actionStringId, boolean granted) {
		if (cardReport != null && cardReport.reportData != null)
			cardReport.runAction(actionStringId, granted);
	}

	/**
	 * The bottom bar's send entry while the month is shown: opens the send list.
	 */
	public void sendReport() {
		if (cardReport != null && cardReport.reportData != null)
			cardReport.sendReport();
	}

	/**
	 * The bottom bar's delete entry: after confirmation deletes the latest day of service of the
	 * month shown, then refreshes both tabs.
	 */
	public void confirmDeleteLatestDay() {
		final ReportDatabase db = new ReportDatabase(getActivity(), false, publisher);
		Bundle last = null;
		try {
			db.prepare();
			// The first row of the period query is treated as the latest day, and only that row is
			// copied to a Bundle before the cursor closes.
			Cursor cursor = db.queryReportByPeriod(date, 2);
			if (cursor != null) {
				if (cursor.moveToFirst())
					last = AppUtils.cursorRowToBundle(cursor);
				cursor.close();
			}
		} catch (Exception e) {
			ErrorReporter.logException(e, getActivity());
		} finally {
			db.closeHelper();
		}
		// Nothing is offered when the period has no row or the row has a temporary id.
		if (last == null || ReportDatabase.isTemporaryId(last.getLong("_id")))
			return;
		final Bundle record = last;
		// The delete opens its own database because the first one is already closed by then.
		// onReportRefreshed runs even if the delete throws past the finally block only when it
		// does not throw.
		AppUtils.showWarningDialog(getActivity(), ReportArgs.getReturnVisitTitle(record, getActivity()), (dialog, which) -> {
			final ReportDatabase deleteDb = new ReportDatabase(getActivity(), false, publisher);
			try {
				deleteDb.prepare();
				deleteDb.deleteServiceBundle(record);
			} finally {
				deleteDb.closeHelper();
			}
			getCallbacks().onReportRefreshed();
		});
	}

	@Override
	public Loader<ReportDatabase.ReportModel> onCreateLoader(int id, Bundle args) {
		// The loader gets a copy of the date, so a later setDate cannot alter a load that is
		// already running.
		return new ReportModelLoader(getActivity(), publisher, date.copy(), period);
	}

	@Override
	public void onLoadFinished(Loader<ReportDatabase.ReportModel> loader, ReportDatabase.ReportModel model) {
		// A failed load yields null, and the cards keep their previous content.
		if (model == null || cardReport == null)
			return;
		// Options are reloaded on every load, and cardAverage shares the same object with
		// cardReport.
		cardReport.options = CardReport.loadOptions(getActivity());
		cardAverage.reportConfig = cardReport.options;
		cardReport.bindSummary(model);
		cardGoal.bindPrimary(model);
		cardGoalYear.bindSecondary(model);
		cardAverage.bindReport(model);
		cardGraph.showReport(model);
		// The flag is cleared before sending, so the send list opens once per request rather than
		// on every reload.
		if (pendingRefresh) {
			pendingRefresh = false;
			cardReport.sendReport();
		}
	}

	@Override
	public void onLoaderReset(Loader<ReportDatabase.ReportModel> loader) {
	}

	static class ReportModelLoader extends AsyncTaskLoader<ReportDatabase.ReportModel> {
		private final ReportArgs.Publisher publisher;
		private final DateTimeHelper.CalendarDate date;
		private final int period;

		ReportModelLoader(Context context, ReportArgs.Publisher publisher, DateTimeHelper.CalendarDate date, int period) {
			super(context);
			this.publisher = publisher;
			this.date = date;
			this.period = period;
		}

		@Override
		protected void onStartLoading() {
			// There is no cached result, so each start of the loader queries the database again.
			forceLoad();
		}

		@Override
		public ReportDatabase.ReportModel loadInBackground() {
			ReportDatabase db = new ReportDatabase(getContext(), true, publisher);
			try {
				db.prepare();
				return db.loadReportModel(date, period);
			} catch (Exception e) {
				ErrorReporter.logException(e, getContext());
				// Errors are logged and surface as a null model, which onLoadFinished ignores.
				return null;
			} finally {
				db.closeHelper();
			}
		}
	}
}
