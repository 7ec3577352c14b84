/*
 * Shows one stored event record in a detail view and turns the same record into shareable output.
 * onCreateView binds the views, reads the 12-hour preference and calls refreshData, which loads
 * the record for itemId into args, falling back to an empty Bundle, and fills or hides each view.
 * openDetailDialog and exportEvent hand that args Bundle to the static showDetailDialog, which
 * builds an HTML report, and exportIcs, which writes the next appointment as an iCalendar file and
 * shares it. Both need refreshData to have run first, since they read args.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.files.FileUtils;
import app.files.FileUtils.ShareAction;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.HtmlReportBuilder;
import com.service.common.ItemFragment;
import com.service.common.ResourceIds;
import com.service.common.preferences.LanguagePreferenceFragment;
import com.service.reports.ReturnVisitEditFragment;
import com.service.reports.ReportArgs;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Extends ItemFragment, whose itemId, context and args fields are read and written here.
 */
public class EventDetailFragment extends ItemFragment {
	private TextView descriptionView;
	private TextView summaryView;
	private TextView hourView;
	/**
	 * Shown only when at least one of the next-appointment views has content.
	 */
	private View divider;
	private TextView descriptionNextView;
	private TextView summaryNextView;
	private TextView hourNextView;
	private TextView remindView;
	/**
	 * Wraps notesView and is hidden together with it when there are no notes.
	 */
	private View notesContainer;
	private TextView notesView;
	/**
	 * Read once in onCreateView before the first refreshData, so a changed preference shows only
	 * after the view is created again.
	 */
	private boolean use12HourFormat;

	/**
	 * Builds a report with the details of the event and hands it to the given action.
	 */
	public static void showDetailDialog(Context context, ShareAction action, String title, Bundle args) {
		// A missing idInterested key gives 0 from Bundle.getLong, and that 0 is what is looked up.
		final String interestedName = ReportArgs.getInterestedName(args.getLong("idInterested"), context);

		final HtmlReportBuilder b = new HtmlReportBuilder(context);
		b.addHeader(2131820982);
		b.addBullet(interestedName);
		final String description = args.getString("Description");
		b.addHeader(2131820744);
		b.addBullet(description);
		// Added before the hour bullet, so whatever it writes sits between the description and the
		// hour.
		b.addBundle(args);
		String hour = args.getString("Hour");
		b.addBullet(hour);

		final String nextDescription = args.getString("DescriptionNext");
		final CalendarDate nextDate = new CalendarDate(args, "Next");
		// The next section is written when either the next description or the next date is
		// present; only when both are missing is it skipped.
		if (!(StringUtils.isEmpty(nextDescription) && nextDate.isUnset())) {
			b.addHeader(2131820986);
			b.addBullet(nextDescription);
			b.addDetail(nextDate);
			hour = args.getString("HourNext");
			b.addBullet(hour);
		}
		String notes = args.getString("Notes");
		b.addLabeledStrings(ResourceIds.headerNotes, notes);

		b.sendText(action, title);
	}

	/**
	 * Exports the next appointment of the event in ics format.
	 */
	public static void exportIcs(Activity activity, ShareAction action, Bundle args) {
		final String interestedName = ReportArgs.getInterestedName(args.getLong("idInterested"), activity);

		final CalendarDate nextDate = new CalendarDate(args, "Next");

		// Without a next date there is nothing to export, so the else branch shows a message
		// instead of sharing a file.
		if (!nextDate.isUnset()) {
			final HtmlReportBuilder b = new HtmlReportBuilder(activity);
			// description
			final String description = args.getString("Description");
			final String nextDescription = args.getString("DescriptionNext");
			if (!StringUtils.isEmpty(nextDescription)) {
				// Newlines become <br></br> so the multi-line text keeps its breaks inside the
				// HTML description.
				b.appendBold(nextDescription.replace("\n", "<br></br>"));
			}

			if (!StringUtils.isEmpty(description)) {
				b.appendLine(StringUtils.format(activity, 2131820985, description.replace("\n", "<br></br>")));
			}

			final DateTimeHelper.ICalExporter exporter = new DateTimeHelper.ICalExporter();
			exporter.addEvent(args.getLong("_id"), 0, nextDate, args.getString("HourNext"))
					.setSummary(args.getString("FullName")).setDescription(b.toString());

			final String title = ReportArgs.getEventTitle(args.getLong("_id"));
			// Shares the URI from exportToUri with an ics extension, titled from the record's _id
			// and named after the interested person.
			FileUtils.shareFile(action, exporter.exportToUri(activity), activity, interestedName, activity.getString(2131821003), title, 2131230936, null, "ics",
					ReportArgs.getExportChannel(activity));
		} else {
			ErrorReporter.showMessage(activity, 2131820635);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		AppUtils.applyInsetsToView(view, 2131296406);
	}

	@Override
	protected void refreshData() {
		
		// A missing record yields an empty Bundle, so the key reads below find no values instead
		// of failing on null.
		args = ReportArgs.loadServiceRecord(itemId, context);
		if (args == null) {
			args = new Bundle();
		}

		final CalendarDate date = new CalendarDate(args);
		if (date.isUnset()) {
			summaryView.setText("");
		} else {
			// Date and long weekday name are joined with two spaces and passed as one argument to
			// the format string.
			summaryView.setText(StringUtils.format(context, 2131820736, date.getLocalizedDate(context).concat("  ").concat(date.getLongWeekdayName(context))));
		}

		String hour = args.getString("Hour");
		if (StringUtils.isEmpty(hour)) {
			hourView.setText("");
			hourView.setVisibility(View.GONE);
		} else {
			hour = DateTimeHelper.to12HourFormat(hour, use12HourFormat);
			hourView.setText(StringUtils.format(context, 2131820908, hour));
			hourView.setVisibility(View.VISIBLE);
		}

		// Set only by the next-appointment fields; the current description alone never shows the
		// divider.
		boolean isSeparatorVisible = false;
		String description = args.getString("Description");
		if (StringUtils.isEmpty(description)) {
			// hide
			descriptionView.setVisibility(View.GONE);
		} else {
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.setText(description);
		}

		String nextDescription = args.getString("DescriptionNext");
		if (StringUtils.isEmpty(nextDescription)) {
			// hide
			descriptionNextView.setVisibility(View.GONE);
		} else {
			descriptionNextView.setVisibility(View.VISIBLE);
			descriptionNextView.setText(nextDescription);
			isSeparatorVisible = true;
		}

		final CalendarDate nextDate = new CalendarDate(args, "Next");
		if (nextDate.isUnset()) {
			summaryNextView.setVisibility(View.GONE);
		} else {
			summaryNextView.setVisibility(View.VISIBLE);
			summaryNextView.setText(StringUtils.format(context, 2131820736, nextDate.getLocalizedDate(context).concat("  ").concat(nextDate.getLongWeekdayName(context))));
			isSeparatorVisible = true;
		}

		hour = args.getString("HourNext");
		if (StringUtils.isEmpty(hour)) {
			// hide
			hourNextView.setVisibility(View.GONE);
		} else {
			hourNextView.setVisibility(View.VISIBLE);
			hour = DateTimeHelper.to12HourFormat(hour, use12HourFormat);
			hourNextView.setText(StringUtils.format(context, 2131820908, hour));
			isSeparatorVisible = true;
		}

		divider.setVisibility(isSeparatorVisible ? View.VISIBLE : View.GONE);
		// Remind is read as a bit mask of reminder flags; a missing key gives 0, the no-reminder
		// case.
		final int remindMask = args.getInt("Remind");
		if (remindMask == 0) {
			remindView.setText(2131821026);
		} else {
			final StringBuilder dialogText = new StringBuilder();
			// Tests bits 0 to 7: for a mask of 5 (binary 101), bits 0 and 2 match, so labels for
			// remindFlagToHours(0) and remindFlagToHours(2) are added; bits above 7 are not looked
			// at.
			for (int index = 0; index < 8; index++) {
				final double pow = (int) Math.pow(2, index);
				// OR-ing in the bit leaves the mask unchanged exactly when that bit is already
				// set.
				if ((((int) pow) | remindMask) == remindMask) {
					final int hoursBefore = ReturnVisitEditFragment.remindFlagToHours(index);
					dialogText.append("\n").append(ReturnVisitEditFragment.formatRemindLabel(context, hoursBefore));
				}
			}
			// Each label is preceded by a newline, so substring(1) drops the leading one.
			remindView.setText(dialogText.substring(1)); // ignore first separator
		}

		final String notes = args.getString("Notes");
		// setTextOrHide returns whether the notes were shown, and the container follows that
		// result.
		final boolean isVisible = AppUtils.setTextOrHide(notesView, notes);
		notesContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public void openDetailDialog(ShareAction action, String title) {
		// Uses the args loaded by the last refreshData.
		showDetailDialog(context, action, title, args);
	}

	public void exportEvent(Activity activity) {
		exportIcs(activity, ShareAction.Export, args);
	}

	//*********//
	// METHODS //
	//*********//
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated without attaching to the container, because the fragment attaches the returned
		// view itself.
		final View v = inflater.inflate(2131492966, container, false);

		descriptionView = (TextView) v.findViewById(2131296615);
		summaryView = (TextView) v.findViewById(2131296609);
		hourView = (TextView) v.findViewById(2131296633);
		divider = v.findViewById(2131296292);
		descriptionNextView = (TextView) v.findViewById(2131296616);
		summaryNextView = (TextView) v.findViewById(2131296611);
		hourNextView = (TextView) v.findViewById(2131296638);
		remindView = (TextView) v.findViewById(2131296672);
		notesContainer = v.findViewById(2131296297);
		notesView = (TextView) v.findViewById(2131296658);

		// Must be read before refreshData, which formats both hour views with it.
		use12HourFormat = LanguagePreferenceFragment.UseFormat12H(context);
		refreshData();
		return v;
	}
}
