/*
 * Shows one report period as a card and drives every way of sending it. bindSummary keeps the
 * model's share info, yearly summary and averages, then bindReport writes the detail into the text
 * views and picks compact mode from the service period. The send button and the overflow menu lead
 * to text, HTML, SMS, WhatsApp and spreadsheet outputs, all built from reportData, shareInfo and
 * options. Minute balances are settled through a chain of chooser dialogs whose choices write two
 * offsetting entries to ReportDatabase. Export requests pass through dispatchAction, which
 * remembers the last code for dispatchPending.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.TimeDuration;
import com.service.common.HtmlReportBuilder;
import com.service.common.PopupMenuHelper;
import com.service.reports.ReportDatabase.DayRecord;
import com.service.reports.ReportDatabase.PublisherReport;
import com.service.reports.ReportDatabase.ReportDetail;
import com.service.reports.ReportDatabase.ReportModel;
import com.service.reports.ReportArgs.Publisher;
import com.service.reports.preferences.GeneralPreferenceFragment;
import com.service.reports.preferences.ReportsPreferenceFragment;
import excel.ExcelWorkbook;
import app.files.FileUtils;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A card view for one month's report, or a school-year report when reportType is 6, with the
 * share, email, spreadsheet and balance-adjust flows. bindSummary must run before any share or
 * menu action, because those read shareInfo, yearlySummary and the distance view text that it
 * fills.
 */
public class CardReport extends LinearLayout {
    protected TextView titleView;
    protected TextView addressView;
    protected TextView contactView;
    protected TextView statusView;
    protected TextView publisherView;
    protected TextView distanceView;
    protected TextView placementsView;
    protected TextView videosView;
    protected TextView returnVisitsView;
    protected TextView bibleStudiesView;
    protected TextView emptyView;
    protected TextView countView;
    protected TextView notesView;
    protected Button menuButton;
    private TextView yearlyLinkView;

    /**
     * Replaced on every bindReport and, when the database returns a model, by refreshReport; every
     * output builder reads it, so an action on a card that was never bound fails with a
     * NullPointerException.
     */
    public ReportDetail reportData;

    /**
     * Must be assigned by the owner before bindSummary, because bindReport reads distanceUnit;
     * performAction may also write smsNumber back into it.
     */
    public ReportOptions options;
    /**
     * Last code given to dispatchAction, kept so dispatchPending can run it again; its default of
     * 0 matches no case, so replaying before any dispatch does nothing.
     */
    private int pendingAction;

    private View.OnClickListener cardClickListener = null;
    private View.OnClickListener notesClickListener = null;
    private AppUtils.ViewCallback changedListener = null;
    protected Context context;
    /**
     * Resolved lazily by ensureActivity and null until an action first needs it.
     */
    private Activity activity;
    private final Button sendButton;

    /**
     * Set through setPublisherChanged, which bindSummary calls with the model's source;
     * openReportActivity and showSendOptions stop early unless its ensureHasId returns true.
     */
    private Publisher provider;
    /**
     * Chosen in bindReport from the service period; when set, the share outputs replace the count
     * lines with a single hours or zero-balance line and always list bibleStudies.
     */
    private boolean isCompact;

    /**
     * Filled only by bindSummary; whether its kind is 0 decides between the hours line and the
     * zero-balance line in compact outputs, and whether the consent dialog appears.
     */
    private DayRecord shareInfo;
    private DayRecord yearlySummary;
    private PublisherReport extraSummary;
    /**
     * Read once in the constructor, so a later preference change reaches the card only when it is
     * rebuilt; when true, isSimplified is false and zero counts stay visible.
     */
    public boolean legacyFieldsEnabled;

    public CardReport(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below resolve against them.
        LayoutInflater.from(context).inflate(R.layout.publisher_goal_view, this, true);

        titleView = findViewById(R.id.text_title);
        addressView = findViewById(R.id.text_address);
        contactView = findViewById(R.id.text_contact);
        statusView = findViewById(R.id.text_status);
        publisherView = findViewById(R.id.text_name);

        // The field names do not follow the view IDs; every bind and share method relies on this
        // exact pairing of field and view.
        distanceView = findViewById(R.id.text_goal);
        placementsView = findViewById(R.id.text_minutes);
        videosView = findViewById(R.id.text_email);
        returnVisitsView = findViewById(R.id.text_contacts);
        bibleStudiesView = findViewById(R.id.text_hours);
        emptyView = findViewById(R.id.text_empty);
        countView = findViewById(R.id.text_actions);

        publisherView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fireCardClick();
            }
        });

        sendButton = findViewById(R.id.button_send);
        // Removes any "..." from the share label, so a label such as "Share..." shows as "Share"
        // on the button.
        sendButton.setText(context.getString(R.string.label_share).replace("...", ""));
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button skips the consent check and the send options list and emails the
                // short subject with the HTML body from fillYearlyReport straight away.
                ErrorReporter.sendEmail(context, getSubjectShare(), getBodyYearlyShare());
            }
        });

        menuButton = findViewById(R.id.button_menu);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverflowMenu();
            }
        });

        notesView = findViewById(R.id.text_notes);
        notesView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fireNotesClick();
            }
        });

        yearlyLinkView = findViewById(R.id.text_link);
        yearlyLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReportActivity();
            }
        });

        legacyFieldsEnabled = GeneralPreferenceFragment.IsLegacyFieldsEnabled(context);
    }

    /**
     * These static wrappers let RefreshCallback and ShareChooserCallback, in the same package,
     * call the private flow methods of a given card.
     */
    static void invokeAdjust(CardReport report, int deficit, boolean fillHour, int type) {
        report.adjustBalance(deficit, fillHour, type);
    }

    static void invokeChooser(CardReport report, TimeDuration deficit, int flow
            , boolean allowCustom, ActionCallback callback) {
        report.showChooserDialog(deficit, flow, allowCustom, callback);
    }

    static void invokeRefresh(CardReport report) {
        report.refreshReport();
    }

    static void invokeShareChooser(CardReport report, boolean fromChooser) {
        report.showSendOptions(fromChooser);
    }

    private void notifyChanged() {
        if (changedListener != null) {
            changedListener.onValueChanged(this);
        }
    }

    private void fireCardClick() {
        if (cardClickListener != null) {
            cardClickListener.onClick(this);
        }
    }

    private void fireNotesClick() {
        if (notesClickListener != null) {
            notesClickListener.onClick(this);
        }
    }

    // Moves the minutes between the last day of the month and the first day of the next one.
    private void adjustBalance(int deficit, boolean fillHour, int type) {
        // First of the report month, plus one month, minus one day: the last day of the report
        // month.
        CalendarDate lastDayOfMonth = new CalendarDate(reportData.service.year, reportData.service.month, 1);
        lastDayOfMonth.addMonths(1);
        lastDayOfMonth.addDays(-1);
        CalendarDate firstDayOfNextMonth = new CalendarDate(reportData.service.year, reportData.service.month, 1);
        firstDayOfNextMonth.addMonths(1);

        // Example with a deficit of 20: filling the hour writes +40 on the month's last day and
        // -40 on the next month's first day; otherwise it writes -20 and +20. The two entries
        // always cancel, so the combined total is unchanged.
        int amount = fillHour ? (60 - deficit) : (-deficit);

        // Opened with false as the second argument, unlike the reload in refreshReport, and closed
        // in the finally block even when prepare or an insert throws.
        ReportDatabase db = new ReportDatabase(context, false, provider);
        try {
            db.prepare();

            db.insertEmptyReport(lastDayOfMonth, amount, type);
            db.insertEmptyReport(firstDayOfNextMonth, -amount, type);
        } catch (Exception e) {
            // A failure is only logged, and notifyChanged below still runs afterwards.
            ErrorReporter.logException(e, context);
        } finally {
            db.closeHelper();
        }
        notifyChanged();
    }

    /**
     * Builds the plain text for SMS, WhatsApp and generic text sharing; with includeMarkdown true
     * the name and month lines are wrapped in asterisks, which WhatsApp shows as bold.
     */
    private String buildShareText(boolean includeMarkdown) {
        StringBuilder text = new StringBuilder();

        // The default messageBegin already ends with a newline (see loadOptions), so with the
        // default this leaves a blank line before the body.
        if (!StringUtils.isEmpty(options.messageBegin)) {
            text.append(options.messageBegin);
            text.append("\n");
        }

        // The publisher name appears only for completed reports; the email body and both subjects
        // follow the same rule.
        if (reportData.completed) {
            if (includeMarkdown) {
                text.append("*");
            }
            text.append(context.getString(R.string.label_report_name));
            text.append(context.getString(R.string.suffix_colon));
            text.append(" ");
            text.append(reportData.publisherName);
            if (includeMarkdown) {
                text.append("*");
            }
            text.append("\n");
        }

        if (includeMarkdown) {
            text.append("*");
        }
        text.append(context.getString(R.string.label_share_month));
        text.append(context.getString(R.string.suffix_colon));
        text.append(" ");
        text.append(DateTimeHelper.formatMonthYear(context, reportData.service.month, reportData.service.year));
        if (includeMarkdown) {
            text.append("*");
        }
        text.append("\n");


        // Full mode lists each count only when above zero, and the hours line only when
        // formatDisplay returns non-empty text. Compact mode shows one line: the zero balance when
        // shareInfo.kind is 0, otherwise the hours.
        if (!isCompact) {
            appendIntLine(text, R.string.label_share_minutes, reportData.placements);
            appendIntLine(text, R.string.label_share_goal, reportData.videos);
            appendStringLine(text, R.string.label_share_hours, reportData.total.formatDisplay(context));
            appendIntLine(text, R.string.label_share_contacts, reportData.returnVisits);
        } else {
            if (shareInfo.kind == 0) {
                appendStringLine(text, R.string.label_share_non_partial, context.getString(R.string.label_balance_zero));
            } else {
                appendStringLine(text, R.string.label_share_hours, reportData.total.formatDisplay(context));
            }
        }
        // Compact mode forces this line even when bibleStudies is 0.
        appendIntLineIf(text, R.string.label_share_additional, reportData.bibleStudies, reportData.bibleStudies > 0 || isCompact);

        // Reuses the distance view's text, so it reflects the last bindReport call.
        if (reportData.miles > 0) {
            text.append(this.distanceView.getText());
            text.append("\n");
        }

        String note = reportData.formatFirstAndSecond(context);
        if (!StringUtils.isEmpty(note)) {
            text.append(note);
            text.append("\n");
        }

        // The footer carries the report title and is left out when the title is empty.
        appendStringLine(text, R.string.label_share_footer, reportData.title);

        // Every earlier line ends with a newline, so this extra one puts a blank line before the
        // closing message.
        if (!StringUtils.isEmpty(options.messageEnd)) {
            text.append("\n");
            text.append(options.messageEnd);
        }

        return text.toString();
    }

    /**
     * The colon comes from the suffix_colon resource; for example a label "Hours", a suffix ":"
     * and the value 5 give "Hours: 5".
     */
    public static String formatLabel(Context context, int labelResId, int value) {
        return formatLabelText(context, labelResId, String.valueOf(value));
    }

    protected static String formatLabelText(Context context, int labelResId, String value) {
        return joinLabel(context, context.getString(labelResId), value);
    }

    public static String joinLabel(Context context, String label, String value) {
        return label + context.getString(R.string.suffix_colon) + " " + value;
    }

    protected String formatCount(int labelResId, int value) {
        return formatLabel(context, labelResId, value);
    }

    /**
     * Zero and negative values drop the line entirely.
     */
    protected void appendIntLine(StringBuilder target, int labelResId, int value) {
        appendIntLineIf(target, labelResId, value, value > 0);
    }

    /**
     * Writes the same label, colon and space layout as joinLabel, followed by a newline.
     */
    protected void appendIntLineIf(StringBuilder target, int labelResId, int value, boolean show) {
        if (show) {
            target.append(context.getString(labelResId));
            target.append(context.getString(R.string.suffix_colon));
            target.append(" ");
            target.append(value);
            target.append("\n");
        }
    }

    protected void appendStringLine(StringBuilder target, int labelResId, String value) {
        appendLabeledLine(target, context.getString(labelResId), value);
    }

    /**
     * An empty value skips the whole line, label included.
     */
    protected void appendLabeledLine(StringBuilder target, String label, String value) {
        if (!StringUtils.isEmpty(value)) {
            target.append(label);
            target.append(context.getString(R.string.suffix_colon));
            target.append(" ");
            target.append(value);
            target.append("\n");
        }
    }

    /**
     * Used for the averages section; values of zero or below are omitted, and the rest go through
     * CardAverage.formatFloat.
     */
    protected void addFloatRow(HtmlReportBuilder html, int labelResId, float value) {
        if (value > 0) {
            addStringRow(html, labelResId, CardAverage.formatFloat(value));
        }
    }

    protected void addIntRow(HtmlReportBuilder html, int labelResId, int value) {
        addIntRowIf(html, labelResId, value, value > 0);
    }

    protected void addIntRowIf(HtmlReportBuilder html, int labelResId, int value, boolean show) {
        if (show) {
            addStringRow(html, labelResId, String.valueOf(value));
        }
    }

    /**
     * The bullet text comes from StringUtils.format with the label resource and the value, not
     * from joinLabel.
     */
    protected void addStringRow(HtmlReportBuilder html, int labelResId, String value) {
        html.addBullet(StringUtils.format(context, labelResId, value));
    }

    /**
     * Has no empty check: the bullet is added whatever the value is.
     */
    protected void addLabeledRow(HtmlReportBuilder html, String label, String value) {
        html.addBullet(StringUtils.formatLabel(context, label, value));
    }

    /**
     * True when the month total, or the minutes field of a duration built from the second- or
     * first-type total, is above zero; it gates the share menu entry and the chooser path in
     * showSendOptions.
     */
    private boolean hasAnyValue() {
        TimeDuration goal = new TimeDuration(0, reportData.getSecondTypeTotal());
        TimeDuration time = new TimeDuration(0, reportData.getFirstTypeTotal());
        return reportData.total.minutes > 0 || goal.minutes > 0 || time.minutes > 0;
    }

    private void showOverflowMenu() {
        PopupMenuHelper popup = new PopupMenuHelper(context, menuButton, R.menu.popup_report, Gravity.END);
        // The share entry is forced visible only when reportType is 2, and is then greyed out
        // when there is nothing to share; otherwise the menu resource decides.
        MenuItem shareItem = popup.getMenu().findItem(R.id.menu_item_share);
        if (reportData.reportType == 2) {
            shareItem.setVisible(true);
            if (!hasAnyValue()) {
                shareItem.setEnabled(false);
            }
        }

        // Edit goes to the notes listener, share opens the chooser chain without the refresh step,
        // and actions opens the export list; any other item is consumed without effect.
        popup.setOnMenuItemClickListener(new PopupMenuHelper.MenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_item_edit:
                        fireNotesClick();
                        return true;
                    case R.id.menu_item_share:
                        showShareChooser(false);
                        return true;
                    case R.id.menu_item_actions:
                        showActionMenu();
                        return true;
                    default:
                        return true;
                }
            }
        });
        popup.show();
    }

    /**
     * Builds the HTML body for the send button in up to three sections: the period itself when
     * reportData is set, the yearly summary when complete, and the averages when present, each
     * closed by a line break.
     */
    private void fillYearlyReport(HtmlReportBuilder html) {
        if (this.reportData != null) {
            if (reportData.completed) {
                html.appendLabeledValue(context.getString(R.string.label_name), reportData.publisherName);
            }

            // School-year reports (type 6) are labelled with the season range instead of the
            // month.
            if (reportData.reportType == 6) {
                html.appendLabeledValue(context.getString(R.string.school_report_season), reportData.service.getSchoolYearRange());
            } else {
                html.appendLabeledValue(context.getString(R.string.label_month), reportData.service.getMonthYearLabel(context));
            }

            addIntRow(html, R.string.label_minutes, reportData.placements);
            addIntRow(html, R.string.label_goal, reportData.videos);
            // The hours bullet is skipped for a zero total, unlike the averages section below,
            // which always adds it.
            if (!reportData.total.isZero()) {
                addStringRow(html, R.string.label_hours, reportData.total.formatDisplay(context));
            }

            addIntRow(html, R.string.label_contacts, reportData.returnVisits);
            // Simplified mode forces this bullet even when the value is 0.
            addIntRowIf(html, R.string.label_approved, reportData.bibleStudies, reportData.bibleStudies > 0 || isSimplified());

            String service = reportData.formatZeroType(context);
            if (!StringUtils.isEmpty(service)) {
                html.addBullet(service);
            }

            String note = reportData.formatFirstAndSecond(context);
            if (!StringUtils.isEmpty(note)) {
                html.addBullet(note);
            }

            String thirdLine = reportData.formatThirdType(context);
            if (!StringUtils.isEmpty(thirdLine)) {
                html.addBullet(thirdLine);
            }
            addIntRow(html, options.getDistanceLabelRes(), reportData.miles);
            // The kind label is added only for an active share group, matching the link shown on
            // the card.
            if (shareInfo.isActive()) {
                html.addBullet(shareInfo.getKindLabel(context));
            }

            html.appendLineBreak();
        }

        if (yearlySummary.isComplete()) {
            html.appendBold(StringUtils.format(context, R.string.label_sub_summary, yearlySummary.current.formatDisplay(context)));
            html.addBullet(yearlySummary.getKindLabel(context));

            // The carried-in balance is shown only when non-zero, and the adjusted figure follows
            // only when this period has hours: next plus last in total minutes, so 630 and -30
            // give a duration of 600 minutes.
            if (yearlySummary.last != null && !yearlySummary.last.isZero()) {
                addStringRow(html, R.string.label_balance_short, yearlySummary.last.formatDisplay(context));
                if (this.reportData.total != null && !this.reportData.total.isZero()) {
                    addStringRow(html, R.string.label_adjusted, new TimeDuration(yearlySummary.next.toTotalMinutes() + yearlySummary.last.toTotalMinutes()).formatDisplay(context));
                }
            }

            if (yearlySummary.previous != null) {
                addStringRow(html, R.string.label_balance, yearlySummary.previous.formatDisplay(context));
            }
            if (yearlySummary.count > 0) {
                addIntRow(html, R.string.label_credit, yearlySummary.count);
            }

            // fourth takes priority; first is used only when there is no fourth and count is above
            // zero.
            if (yearlySummary.fourth != null) {
                addStringRow(html, R.string.label_uninterrupted, yearlySummary.fourth.formatDisplay(context));
            } else if (yearlySummary.first != null && yearlySummary.count > 0) {
                addStringRow(html, R.string.label_hours_cumulative, yearlySummary.first.formatDisplay(context));
            }
            if (yearlySummary.second != null) {
                addStringRow(html, R.string.label_hours_average, yearlySummary.second.formatDisplay(context));
            }

            // The label for this row comes from the summary itself through getLabelResId.
            if (yearlySummary.third != null) {
                addStringRow(html, yearlySummary.getLabelResId(), yearlySummary.third.formatDisplay(context));
            }

            html.appendLineBreak();
        }

        // Averages use float rows, so fractional values print through CardAverage.formatFloat and
        // zeros are left out; the hours row has no such check.
        if (extraSummary != null) {
            html.appendLabeledValue(context.getString(R.string.report_category), extraSummary.title);

            addFloatRow(html, R.string.label_minutes, extraSummary.placements);
            addFloatRow(html, R.string.label_goal, extraSummary.videos);
            addStringRow(html, R.string.label_hours, extraSummary.total.formatDisplay(context));
            addFloatRow(html, R.string.label_contacts, extraSummary.returnVisits);
            addFloatRow(html, R.string.label_approved, extraSummary.bibleStudies);
            addFloatRow(html, options.getDistanceLabelRes(), extraSummary.miles);

            String detail = extraSummary.formatFirstAndSecond(context);
            if (!StringUtils.isEmpty(detail)) {
                html.addBullet(detail);
            }

            html.appendLineBreak();
        }
    }

    /**
     * Does nothing unless the publisher has an ID and a report is bound; the activity receives the
     * publisher, the service period and the report type, and its result returns to the host
     * activity under request code 11.
     */
    public void openReportActivity() {
        if (this.provider.ensureHasId(context)) {
            if (this.reportData != null) {
                Intent intent = new Intent(context, GoalSaveActivity.class);
                this.provider.putInto(intent);
                this.reportData.service.putIntoIntent(intent);
                intent.putExtra(ReportArgs.optionKey, this.reportData.reportType);
                if (ensureActivity()) {
                    this.activity.startActivityForResult(intent, 11);
                }
            }
        }
    }

    /**
     * Reloads the summary for the same period and type and swaps reportData only; the views,
     * shareInfo and yearlySummary keep their old values, and on a null model or an exception the
     * old data stays.
     */
    private void refreshReport() {
        ReportDatabase db = new ReportDatabase(this.context, true, this.provider);
        try {
            db.prepare();
            ReportModel data = db.loadReportModel(this.reportData.service, this.reportData.reportType);
            if (data != null) {
                this.reportData = data.summary;
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, context);
        } finally {
            db.closeHelper();
        }
    }

    private String getBodyYearlyShare() {
        HtmlReportBuilder html = new HtmlReportBuilder(context);
        fillYearlyReport(html);
        return html.toString();
    }

    /**
     * The name argument is empty for reports not marked completed, so the subject template then
     * gets the month name, the year and an empty string.
     */
    private String getSubject() {
        return context.getString(R.string.report_email_subject
                , DateTimeHelper.getMonthName(context, reportData.service.month)
                , reportData.service.year, getSubjectNamePublisher());
    }

    private String getSubjectNamePublisher() {
        String note = "";
        if (reportData.completed) {
            note = reportData.publisherName;
        }
        return note;
    }

    /**
     * Starts with the name and a space for completed reports, then adds the school-year range for
     * type 6 or the month label for any other type.
     */
    private String getSubjectShare() {
        StringBuilder subject = new StringBuilder();
        if (reportData.completed) {
            subject.append(reportData.publisherName);
            subject.append(" ");
        }
        if (reportData.reportType == 6) {
            subject.append(reportData.service.getSchoolYearRange());
        } else {
            subject.append(reportData.service.getMonthYearLabel(context));
        }
        return subject.toString();
    }

    /**
     * Returns true when no attachment is requested or no activity can be found; otherwise it
     * returns the target's permission check for requestCode, and a false result stops the email.
     */
    private boolean confirmOrSkip(boolean generateS4, boolean generateS4Excel
            , FileUtils.FileTarget target, int requestCode) {
        boolean result = true;
        if (generateS4 || generateS4Excel) {
            if (ensureActivity()) {
                result = target.hasPermission(this.activity, requestCode);
            }
        }
        return result;
    }

    /**
     * Adds one Uri per requested format, each only when an activity is available; the spreadsheet
     * entry is whatever createExcelFile returns, null included.
     */
    private ArrayList collectAttachments(boolean generateS4, boolean generateS4Excel
            , FileUtils.FileTarget exportTarget, int requestCode) {
        ArrayList attachments = new ArrayList();
        if (generateS4 && ensureActivity()) {
            attachments.add(ReportExporter.createAttachment(this.activity
                    , reportData, shareInfo, options, exportTarget));
        }

        if (generateS4Excel && ensureActivity()) {
            attachments.add(createExcelFile(activity, reportData, shareInfo
                    , options, exportTarget, requestCode));
        }

        return attachments;
    }

    /**
     * HTML counterpart of buildShareText for email, with the same compact rules; it always uses
     * the month label, even for school-year reports.
     */
    private String getBodyReportEmail() {
        HtmlReportBuilder html = new HtmlReportBuilder(context);

        if (!StringUtils.isEmpty(options.messageBegin)) {
            html.appendLine(options.messageBegin);
        }

        if (reportData.completed) {
            html.appendLabeledValue(context.getString(R.string.label_name)
                    , reportData.publisherName);
        }

        html.appendLabeledValue(context.getString(R.string.label_month)
                , reportData.service.getMonthYearLabel(context));

        html.appendLineBreak();

        if (!isCompact) {
            addIntRow(html, R.string.label_minutes, reportData.placements);
            addIntRow(html, R.string.label_goal, reportData.videos);
            addLabeledRow(html, context.getString(R.string.label_hours), reportData.total.formatDisplay(context));
            addIntRow(html, R.string.label_contacts, reportData.returnVisits);

        } else {
            if (shareInfo.kind == 0) {
                addStringRow(html, R.string.label_share_non_partial
                        , context.getString(R.string.label_balance_zero));
            } else {
                addLabeledRow(html, context.getString(R.string.label_hours), reportData.total.formatDisplay(context));
            }
        }
        addIntRowIf(html, R.string.label_approved, reportData.bibleStudies
                , reportData.bibleStudies > 0 || isCompact);

        if (reportData.miles > 0) {
            addIntRow(html, options.getDistanceLabelRes(), reportData.miles);
        }

        String notes = reportData.formatFirstAndSecond(context);
        if (!StringUtils.isEmpty(notes)) {
            html.addBullet(notes);
        }

        if (!StringUtils.isEmpty(reportData.title)) {
            addStringRow(html, R.string.label_share_footer, reportData.title);
        }

        html.appendLineBreak();
        // The closing message is appended without an empty check.
        html.appendText(options.messageEnd);

        return html.toString();
    }

    /**
     * Fills the spreadsheet template supplied by GetFileS4Excel, whose choice depends on
     * legacyMode, and saves it through exportTarget; it returns null when the target is not
     * writable, the template cannot be read or any step throws.
     */
    private static Uri createExcelFile(Activity activity, ReportDetail report
            , DayRecord shareInfo, ReportOptions options, FileUtils.FileTarget exportTarget, int requestCode) {
        try {
            boolean legacyMode = ReportArgs.isHoursOnly(report.service);
            FileUtils.FileTarget target = ReportsPreferenceFragment.GetFileS4Excel(activity
                    , requestCode, legacyMode);
            if (target.checkWritable(activity, true)) {
                ExcelWorkbook book = new ExcelWorkbook();
                if (target.readWorkbook(activity, book)) {
                    ExcelWorkbook.ExcelSheet sheet = book.getSheet(0);
                    sheet.setText(1, 2, report.publisherName);
                    sheet.setText(1, 3, report.service.getMonthYearLabel(activity));

                    // In hours-only mode the sheet gets a check mark at (2, 5), bibleStudies at
                    // (2, 6), and the hours at (2, 7) only when shareInfo.kind is not 0; otherwise
                    // five counts fill (2, 5) through (2, 9).
                    if (legacyMode) {
                        sheet.setText(2, 5, "\u2714");
                        sheet.setNumber(2, 6, report.bibleStudies);
                        if (shareInfo.kind != 0) {
                            sheet.setText(2, 7, report.total.formatDisplay(activity));
                        }
                    } else {
                        sheet.setNumber(2, 5, report.placements);
                        sheet.setNumber(2, 6, report.videos);
                        sheet.setText(2, 7, report.total.formatDisplay(activity));
                        sheet.setNumber(2, 8, report.returnVisits);
                        sheet.setNumber(2, 9, report.bibleStudies);
                    }

                    // The ReportExporter body text goes to (0, 12) only when it is non-empty.
                    String body = ReportExporter.buildBody(activity, report, shareInfo, options);
                    if (!StringUtils.isEmpty(body)) {
                        sheet.setText(0, 12, body);
                    }

                    // The publisher name goes into the file name as it is, after the "S4_" prefix
                    // and the compact date.
                    String filename = "S4_" + report.service.toCompactDate() + "_" + report.publisherName;
                    return exportTarget.saveSheetAsXlsx(activity, book, filename);
                }
            }
        } catch (Exception ex) {
            // Any exception is reported and the method falls through to return null.
            ErrorReporter.report(ex, activity);
        }

        return null;
    }

    /**
     * Caches the first activity found; while none is found, each call asks ErrorReporter again.
     */
    private boolean ensureActivity() {
        if (this.activity == null) {
            this.activity = ErrorReporter.getActivity(context, true);
        }
        return this.activity != null;
    }

    /**
     * action is either -1 or a string resource ID taken from the send options list, so those
     * resource IDs double as action codes; -1 sends a plain email with no attachments.
     */
    private void performAction(int action, boolean generateS4, boolean generateS4Excel) {
        switch (action) {
            case -1:
                ErrorReporter.sendEmail(context, getSubject(), getBodyReportEmail());
                break;
            case R.string.label_action_email:
                FileUtils.FileTarget target = FileUtils.xlsExportTarget(context);
                // The permission check and the attachments share request code 704; the email goes
                // to options.emailAddress only after the check passes.
                if (confirmOrSkip(generateS4, generateS4Excel, target, 704)) {
                    ErrorReporter.sendEmailWithAttachments(context, getSubject(), getBodyReportEmail()
                            , collectAttachments(generateS4, generateS4Excel, target, 704)
                            , this.options.emailAddress);
                }
                break;
            case R.string.label_action_sms:
                // A null number is stored back into options as an empty string before sending.
                if (this.options.smsNumber == null) {
                    this.options.smsNumber = "";
                }
                ErrorReporter.sendSms(context, options.smsNumber, buildShareText(false));
                break;
            case R.string.label_action_whatsapp:
                AppUtils.sendWhatsAppMessage(context, options.whatsAppNumber, buildShareText(true));
                break;
            case R.string.label_action_text:
                ErrorReporter.shareText(context, getSubject(), buildShareText(false));
                break;
            case R.string.label_action_secretary:
                if (ensureActivity()) {
                    ReportArgs.launchSecretaryReport(activity, provider, reportData, shareInfo);
                }
                break;

            // These attach entries start the share variants, 804 and 905, through dispatchAction,
            // so they are also remembered for dispatchPending.
            case R.string.label_action_export_s4:
                dispatchAction(804);
                break;
            case R.string.label_action_export_excel:
                dispatchAction(905);
                break;
        }
    }

    /**
     * Exports through ReportFragment with the Export action; this is the path taken for code 702.
     */
    public void exportReport() {
        if (ensureActivity()) {
            ReportFragment.startExport(this.provider, FileUtils.ShareAction.Export, reportData.publisherName
                    , this.activity, reportData.service, reportData.reportType);
        }
    }

    /**
     * Returns true when sending can go on now. A non-zero shareInfo.kind records consent in the
     * "pioneer" preference; kind 0 without recorded consent shows a dialog whose checkbox is bound
     * to that key and returns false, leaving OK to continue the flow and cancel to stop it.
     */
    private boolean checkPioneerConsent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (shareInfo.kind != 0) {
            prefs.edit().putBoolean("pioneer", true).apply();
            return true;
        } else if (!prefs.getBoolean("pioneer", false)) {
            StringBuilder message = new StringBuilder(StringUtils.getString(context, R.string.message_pioneer_consent));
            message.append("\n");
            message.append(context.getString(R.string.message_report_pioneer));
            message.append("\n");
            message.append(context.getString(R.string.message_require_personal));

            // The dialog cannot be dismissed by back or outside taps, so one of its two buttons
            // must be chosen.
            new AlertDialog.Builder(context)
                    .setIcon(AppUtils.getInfoIcon(context))
                    .setTitle(R.string.label_share_action)
                    .setView(AppUtils.buildCheckboxView(context, message.toString(), prefs, "pioneer"))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            proceedAfterPioneer();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();

            return false;
        }

        return true;
    }

    private void proceedAfterPioneer() {
        // The chooser chain is offered unless the report is compact with kind 0; in that case
        // showSendOptions goes straight to the list.
        boolean s4 = !isCompact || shareInfo.kind != 0;
        showSendOptions(s4);
    }

    /**
     * Public entry for sending; the consent check either continues at once or leaves it to the
     * dialog's OK button.
     */
    public void sendReport() {
        if (checkPioneerConsent()) {
            proceedAfterPioneer();
        }
    }

    /**
     * Attachments are requested only when the caller asks and the matching preference is enabled.
     */
    public void runAction(int action, boolean attachS4) {
        performAction(action, attachS4 && options.s4Enabled, attachS4 && options.s4XlsEnabled);
    }

    /**
     * Does nothing unless spreadsheet export is enabled, and runs the task on a new background
     * thread.
     */
    private static void startExport(Publisher publisher, FileUtils.ShareAction action, Activity activity
            , ReportDetail report, DayRecord shareInfo, ReportOptions options) {
        if (options.s4XlsEnabled) {
            new Thread(createExportTask(publisher, action, activity, report, shareInfo, options))
                    .start();
        }
    }

    private void performExport(FileUtils.ShareAction action) {
        if (ensureActivity()) {
            startExport(provider, action, activity, reportData, shareInfo, options);
        }
    }

    /**
     * The task checks permission for the action, creates the spreadsheet with request code 8501
     * and, on success, shares it with the publisher's contact photo, the encoded ID and the
     * service reports channel; nothing is shared when creation returns null.
     */
    private static Runnable createExportTask(Publisher publisher, FileUtils.ShareAction action
            , Activity activity, ReportDetail report, DayRecord shareInfo
            , ReportOptions options) {
        return new Runnable() {
            @Override
            public void run() {
                FileUtils.FileTarget target = FileUtils.xlsExportTarget(activity);
                if (target.hasPermissionFor(activity, action)) {
                    ErrorReporter.showMessage(activity, R.string.toast_creating_excel);
                    Uri excelUri = createReportUri(activity, report, shareInfo, options
                            , target, 8501);

                    if (excelUri != null) {
                        long id = publisher.getId();
                        Bitmap bitmap = ReportArgs.loadContactPhoto(id, activity);
                        FileUtils.shareXlsx(action, excelUri, activity
                                , activity.getString(R.string.label_action_export_s4)
                                , report.publisherName
                                , ReportArgs.encodeVideoId(id)
                                , R.drawable.msw_excel
                                , bitmap
                                , ReportArgs.getServiceReportsChannel(activity));
                    }
                }
            }
        };
    }

    /**
     * Package-visible wrapper over the private createExcelFile, with the same arguments.
     */
    static Uri createReportUri(Activity activity, ReportDetail report, DayRecord shareInfo
            , ReportOptions options, FileUtils.FileTarget exportTarget, int requestCode) {
        return createExcelFile(activity, report, shareInfo, options, exportTarget, requestCode);
    }

    // 702: goal report, 804/805: share/export through ReportExporter, 905/906: share/export as spreadsheet
    private void dispatchAction(int action) {
        // The code is stored before it runs so dispatchPending can repeat it; codes not listed, 0
        // included, are stored and nothing runs.
        this.pendingAction = action;
        switch (action) {
            case 702:
                exportReport();
                break;
            case 905:
                performExport(FileUtils.ShareAction.Share);
                break;
            case 805:
                exportDirect(FileUtils.ShareAction.Export);
                break;
            case 804:
                exportDirect(FileUtils.ShareAction.Share);
                break;
            case 906:
                performExport(FileUtils.ShareAction.Export);
                break;
        }
    }

    /**
     * Repeats the last dispatched code against the current reportData and shareInfo.
     */
    public void dispatchPending() {
        dispatchAction(pendingAction);
    }

    private void exportDirect(FileUtils.ShareAction action) {
        if (ensureActivity()) {
            ReportExporter.runExport(provider, action, activity, reportData, shareInfo, options);
        }
    }

    /**
     * Continuation run when a chooser step finishes; each step decides whether to call it, and so
     * whether the flow goes on.
     */
    interface ActionCallback {
        void perform();
    }

    private void showChooserDialog(final TimeDuration deficit, final int flow
            , final boolean allowCustom, final ActionCallback callback) {
        // A zero deficit skips the dialog and continues at once.
        if (deficit.minutes == 0) {
            callback.perform();
        } else {
            final List<AppUtils.ChoiceItem> choices = buildOptions(deficit.minutes, allowCustom);

            AlertDialog.Builder builder = new AlertDialog.Builder(this.context)
                    .setIcon(AppUtils.getIconTinted(this.context, R.drawable.ic_dialog_hours))
                    .setTitle(chooserTitle(deficit, flow))
                    .setAdapter(createAdapter(choices), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choices 62 and 63 write the balance entries, with flow as the entry
                            // type, before continuing; 64 and any other ID just continue.
                            int performAction = choices.get(which).getIdValue();
                            // 62 fills up the hour, 63 removes the extra minutes
                            switch (performAction) {
                                case 62: {
                                    invokeAdjust(CardReport.this, deficit.minutes, true, flow);
                                    callback.perform();
                                    break;
                                }
                                case 63: {
                                    invokeAdjust(CardReport.this, deficit.minutes, false, flow);
                                    callback.perform();
                                    break;
                                }
                                default:
                                    callback.perform();
                                    break;
                            }
                        }
                    }).setCancelable(false);

            // With allowCustom, cancel abandons the flow without running the callback; without it,
            // an Ignore button continues as if nothing was chosen. Back and outside taps cannot
            // cancel the dialog.
            if (allowCustom) {
                builder.setNegativeButton(android.R.string.cancel, null);
            } else {
                builder.setNegativeButton(R.string.label_ignore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.perform();
                    }
                });
            }

            builder.show();
        }
    }

    /**
     * Offers 60 minus the deficit as the amount to add and the deficit itself as the amount to
     * remove; a deficit of 15 gives "+45" and "-15" in the first wording and the opposite signs in
     * the second, with StringUtils.pickOne choosing the wording.
     */
    private List<AppUtils.ChoiceItem> buildOptions(int deficit, boolean allowCustom) {
        String first = String.valueOf(60 - deficit);
        String second = String.valueOf(deficit);

        List<AppUtils.ChoiceItem> choices = new ArrayList<>();

        String option1 = context.getString(R.string.label_adjust_add);
        String detail1 = StringUtils.pickOne(
                context.getString(R.string.label_adjust_required2, "    +" + first)
                , context.getString(R.string.label_adjust_required3, "    -" + first));

        choices.add(new AppUtils.ChoiceItem(62, option1, detail1));

        String option2 = context.getString(R.string.label_adjust_reduce);
        String detail2 = StringUtils.pickOne(
                context.getString(R.string.label_adjust_required2, "    -" + second)
                , context.getString(R.string.label_adjust_required3, "    +" + second));

        choices.add(new AppUtils.ChoiceItem(63, option2, detail2));

        if (allowCustom) {
            String option3 = context.getString(R.string.label_adjust_extra);
            String detail3 = context.getString(R.string.label_adjust_none);
            choices.add(new AppUtils.ChoiceItem(64, option3, detail3));
        }

        return choices;
    }

    /**
     * flow 2 titles a surplus, 1 a shortage and any other value a general balance; the share chain
     * uses 2 for the second-type total first and 1 for the first-type total next.
     */
    private String chooserTitle(TimeDuration deficit, int flow) {
        switch (flow) {
            case 2:
                return StringUtils.format(context, R.string.label_surplus1
                        , deficit.formatDisplay(context));
            case 1:
                return StringUtils.format(context, R.string.label_shortage1
                        , deficit.formatDisplay(context));
            default:
                return StringUtils.format(context, R.string.label_balance1
                        , deficit.formatDisplay(context));
        }
    }

    private ArrayAdapter createAdapter(List<AppUtils.ChoiceItem> choices) {
        return AppUtils.createChoiceAdapter(context, choices);
    }

    /**
     * Always lists the goal report (702) and, for periods other than school years, the enabled
     * export codes 805 and 906, which save rather than share; a single entry runs without a
     * dialog.
     */
    private void showActionMenu() {
        final List<AppUtils.ChoiceItem> choices = new java.util.ArrayList<>();

        choices.add(new AppUtils.ChoiceItem(702
                , this.context.getString(R.string.label_goal_optional)
                , this.context.getString(R.string.label_goal_optional_desc)));

        if (reportData.reportType != 6) {
            if (options.s4Enabled) {
                choices.add(new AppUtils.ChoiceItem(805
                        , this.context.getString(R.string.label_action_export_s4)
                        , this.context.getString(R.string.label_s4_desc)));
            }
            if (options.s4XlsEnabled) {
                choices.add(new AppUtils.ChoiceItem(906
                        , this.context.getString(R.string.label_action_export_excel)
                        , this.context.getString(R.string.label_s4_desc)));
            }
        }

        if (choices.size() == 1) {
            dispatchAction(choices.get(0).getIdValue());
        } else {
            new AlertDialog.Builder(this.context)
                    .setTitle(R.string.label_actions)
                    .setIcon(AppUtils.getIconTinted(this.context, R.drawable.ic_action_overflow))
                    .setAdapter(createAdapter(choices), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dispatchAction(choices.get(i).getIdValue());
                        }
                    })
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Starts the chain with the second-type total and flow 2; ShareChooserCallback then repeats it
     * for the first-type total with flow 1. fromChooser becomes both allowCustom and the
     * callback's refresh flag.
     */
    private void showShareChooser(final boolean fromChooser) {
        TimeDuration goal = new TimeDuration(0, this.reportData.getSecondTypeTotal());
        showChooserDialog(goal, 2, fromChooser, new ShareChooserCallback(this, fromChooser));
    }

    /**
     * Unlike runAction, attachments here follow only the preferences.
     */
    private void runSelectedAction(int action, ReportOptions options) {
        performAction(action, options.s4Enabled, options.s4XlsEnabled);
    }

    /**
     * With fromChooser and some value present, control goes to the chooser chain instead;
     * RefreshCallback later calls back with false to reach the list.
     */
    private void showSendOptions(boolean fromChooser) {
        if (this.provider.ensureHasId(this.context)) {
            if (fromChooser && hasAnyValue()) {
                showShareChooser(true);
            } else {
                final List<AppUtils.ChoiceItem> actions = new java.util.ArrayList<>();

                // Counts only the SMS, WhatsApp and text entries, so the S4 and spreadsheet attach
                // entries appear only next to one of those; email and the secretary app do not
                // count.
                int hasShares = 0;
                if (ReportArgs.isSecretaryInstalled(this.context)) {
                    actions.add(new AppUtils.ChoiceItem(R.string.label_action_secretary
                            , this.context.getString(R.string.label_share_goal_desc)));
                }

                if (this.options.sendEmail) {
                    // Shows the address under the email entry, or a generic label when no address
                    // is set.
                    final String value = StringUtils.isEmpty(this.options.emailAddress)
                            ? this.context.getString(R.string.label_time_report) : this.options.emailAddress;
                    actions.add(new AppUtils.ChoiceItem(R.string.label_action_email, value));
                }

                if (this.options.sendSms) {
                    hasShares += 1;
                    actions.add(new AppUtils.ChoiceItem(R.string.label_action_sms, this.options.smsNumber));
                }

                if (this.options.sendWhatsApp) {
                    hasShares += 1;
                    actions.add(new AppUtils.ChoiceItem(R.string.label_action_whatsapp, this.options.whatsAppNumber));
                }

                if (this.options.sendText) {
                    hasShares += 1;
                    actions.add(new AppUtils.ChoiceItem(R.string.label_action_text
                            , this.context.getString(R.string.label_action_text_description)));
                }

                if (this.options.s4Enabled && hasShares > 0) {
                    actions.add(new AppUtils.ChoiceItem(R.string.label_action_export_s4
                            , this.context.getString(R.string.label_attach_optional)));
                }

                if (this.options.s4XlsEnabled && hasShares > 0) {
                    actions.add(new AppUtils.ChoiceItem(R.string.label_action_export_excel
                            , this.context.getString(R.string.label_attach_optional)));
                }

                // With no entries, the plain email (-1) is sent; one entry runs directly. For
                // example, only sendText with s4Enabled gives two entries and shows the dialog.
                switch (actions.size()) {
                    case 0:
                        runSelectedAction(-1, this.options);
                        break;

                    case 1:
                        runSelectedAction(actions.get(0).getIdValue(), this.options);
                        break;

                    default:
                        new AlertDialog.Builder(this.context)
                                .setTitle(R.string.label_share_action)
                                .setIcon(AppUtils.getIconTinted(this.context, R.drawable.ic_action_send))
                                .setAdapter(createAdapter(actions), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        runSelectedAction(actions.get(which).getIdValue(), options);
                                    }
                                }).setCancelable(true)
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        break;
                }
            }
        }
    }

    /**
     * Compact with legacy fields off; this hides zero counts on the card and forces the
     * bibleStudies bullet in fillYearlyReport.
     */
    private boolean isSimplified() {
        return this.isCompact && !legacyFieldsEnabled;
    }

    public void bindSummary(ReportModel model) {
        this.shareInfo = model.activeGroup;
        this.yearlySummary = model.auxQuery;
        this.extraSummary = model.averages;
        // The provider is set here, before the send button check below reads it.
        setPublisherChanged(model.source);

        // The send button is hidden only for a provider that isFromMain when the summary is
        // checked.
        boolean sendVisible = !this.provider.isFromMain() || !model.summary.checked;
        sendButton.setVisibility(sendVisible ? View.VISIBLE : View.GONE);

        boolean showDistance = this.options.distanceUnit != 0;
        bindReport(model.summary, showDistance);

        // A simplified report with zero minutes hides the title but keeps its space (INVISIBLE)
        // and shows a message: report_future for a month after today's, otherwise the zero balance
        // text.
        if (this.reportData.total.toTotalMinutes() == 0 && isSimplified()) {
            this.titleView.setText(null);
            this.titleView.setVisibility(View.INVISIBLE);

            int msgResId = this.reportData.service.isAfterMonthOf(DateTimeHelper.getToday())
                    ? R.string.label_report_future : R.string.label_balance_zero;
            emptyView.setText(formatLabelText(context
                    , R.string.label_share_non_partial, context.getString(msgResId)));
            emptyView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(this.reportData.total.formatDisplay(this.context));
            titleView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        notesView.setText(reportData.title);
        notesView.setVisibility(StringUtils.isEmpty(reportData.title) ? View.GONE : View.VISIBLE);

        // An active share group shows its kind label in the link that opens the report activity.
        if (shareInfo.isActive()) {
            yearlyLinkView.setVisibility(View.VISIBLE);
            yearlyLinkView.setText(shareInfo.getKindLabel(context));
        } else {
            yearlyLinkView.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the card visible, stores the report and sets isCompact before anything calls
     * isSimplified, so the count fields below already use the new mode.
     */
    protected void bindReport(ReportDetail report, boolean showDistance) {
        setVisibility(View.VISIBLE);
        this.reportData = report;
        // Type 6 (school year) uses isNoHoursCredit; any other type uses isHoursOnly.
        if (report.reportType == 6) {
            this.isCompact = ReportArgs.isNoHoursCredit(report.service);
        } else {
            this.isCompact = ReportArgs.isHoursOnly(report.service);
        }

        this.publisherView.setText(report.publisherName);
        this.publisherView.setVisibility(report.completed ? View.VISIBLE : View.GONE);

        String text = report.formatZeroType(this.context);
        if (!StringUtils.isEmpty(text)) {
            this.addressView.setText(text);
            this.addressView.setVisibility(View.VISIBLE);
        } else {
            this.addressView.setVisibility(View.GONE);
        }

        text = report.formatFirstAndSecondFiltered(this.context, false);
        if (!StringUtils.isEmpty(text)) {
            this.contactView.setText(text);
            this.contactView.setVisibility(View.VISIBLE);
        } else {
            this.contactView.setVisibility(View.GONE);
        }

        text = report.formatThirdTypeFiltered(this.context, false);
        if (!StringUtils.isEmpty(text)) {
            this.statusView.setText(text);
            this.statusView.setVisibility(View.VISIBLE);
        } else {
            this.statusView.setVisibility(View.GONE);
        }

        // Both distanceUnit and showDistance gate the distance line.
        if (this.options.distanceUnit != 0 && showDistance) {
            this.distanceView.setVisibility(View.VISIBLE);
            this.distanceView.setText(formatCount(this.options.getDistanceLabelRes(), report.miles));
        } else {
            this.distanceView.setVisibility(View.GONE);
        }

        // goalMinutesValue may be null, which hides the line; otherwise it is unboxed into
        // formatCount.
        if (report.goalMinutesValue != null) {
            this.countView.setText(formatCount(R.string.label_goal_minutes, report.goalMinutesValue));
            this.countView.setVisibility(View.VISIBLE);
        } else {
            this.countView.setVisibility(View.GONE);
        }

        // Zero counts are hidden only in simplified mode; bibleStudies below is always shown.
        bindCountField(this.placementsView, R.string.label_minutes, report.placements);
        bindCountField(this.videosView, R.string.label_goal, report.videos);
        bindCountField(this.returnVisitsView, R.string.label_contacts, report.returnVisits);
        this.bibleStudiesView.setText(formatCount(R.string.label_approved, report.bibleStudies));
    }

    private void bindCountField(TextView view, int labelResId, int value) {
        if (value > 0 || !isSimplified()) {
            view.setText(formatCount(labelResId, value));
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void setPublisherChanged(Publisher provider) {
        this.provider = provider;
    }

    public void setOnChangedListener(AppUtils.ViewCallback listener) {
        this.changedListener = listener;
    }

    public void setOnClickNotesListener(View.OnClickListener listener) {
        this.notesClickListener = listener;
    }

    public void setOnClickCardListener(OnClickListener listener) {
        this.cardClickListener = listener;
    }

    /**
     * Filled by loadOptions; the fields are package-visible, so other classes in the package can
     * also set them.
     */
    public static class ReportOptions {
        boolean sendEmail;
        boolean sendSms;
        boolean sendWhatsApp;
        boolean sendText;

        String emailAddress;
        String smsNumber;
        String whatsAppNumber;
        String messageBegin;
        String messageEnd;

        boolean s4Enabled;
        boolean s4XlsEnabled;

        int distanceUnit;

        public int getDistanceLabelRes() {
            return ReportArgs.getDistanceStringRes(this.distanceUnit);
        }
    }

    /**
     * Reads the default shared preferences on each call; only sendText defaults to true, so with
     * no settings the send list holds the text entry, plus the secretary entry if installed, and
     * no attachments.
     */
    public static ReportOptions loadOptions(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        ReportOptions options = new CardReport.ReportOptions();
        options.sendEmail = prefs.getBoolean("prefReportsSendEmail", false);
        options.sendSms = prefs.getBoolean("prefReportsSendSMS", false);
        options.sendWhatsApp = prefs.getBoolean("prefReportsSendWhatsApp", false);
        options.sendText = prefs.getBoolean("prefReportsSendText", true);

        options.emailAddress = prefs.getString("prefReportsEmail", "");
        options.smsNumber = prefs.getString("prefReportsSMS", "");
        options.whatsAppNumber = prefs.getString("prefReportsWhatsApp", "");
        // The default begin message gets a trailing newline, which buildShareText follows with
        // another one.
        options.messageBegin = prefs.getString("prefReportsMessageBegin"
                , context.getString(R.string.default_report_begin).concat("\n"));
        options.messageEnd = prefs.getString("prefReportsMessageEnd"
                , context.getString(R.string.default_report_end));

        options.s4Enabled = prefs.getBoolean("prefReportS4", false);
        options.s4XlsEnabled = prefs.getBoolean("prefReportS4Xls", false);
        // A distanceUnit of 0 hides the distance line on the card.
        options.distanceUnit = ReportArgs.getPrefDistance(prefs);

        return options;
    }
}
