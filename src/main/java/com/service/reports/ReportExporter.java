package com.service.reports;

import android.app.Activity;
import android.net.Uri;

import app.files.FileUtils;
import app.pdfform.PdfFormEditor;

import com.service.common.DateTimeHelper;
import com.service.reports.preferences.ReportsPreferenceFragment;

import util.ErrorReporter;
import util.StringUtils;

/**
 * Fills the S-4 report form, the PDF template chosen in the report settings, with a month's report.
 * Each field is filled where the template has it: Name, Month, Participated (a check box), Hours,
 * Placements, Video, ReturnVisits, BibleStudies and Remarks (the names the Secretary app hand-over
 * uses).
 */
public abstract class ReportExporter {

    /** The remarks of the report: its credit and note lines. */
    public static String buildBody(Activity activity, ReportDatabase.ReportDetail report,
            ReportDatabase.DayRecord shareInfo, CardReport.ReportOptions options) {
        return report.formatFirstAndSecond(activity);
    }

    /** The filled form saved to the target, or null where the template or the target can't be used. */
    public static Uri createAttachment(Activity activity, ReportDatabase.ReportDetail report,
            ReportDatabase.DayRecord shareInfo, CardReport.ReportOptions options, FileUtils.FileTarget target) {
        PdfFormEditor editor = new PdfFormEditor(activity);
        try {
            if (!editor.openOutput(ReportsPreferenceFragment.GetS4File(activity), false, target,
                    "S4_" + report.service.toCompactDate() + "_" + report.publisherName)) {
                editor.closeAll();
                return null;
            }
            if (!hasKnownField(editor)) {
                // A form of unknown fields is saved with each field showing its own name and offered to support.
                editor.showReportDialog(ReportsPreferenceFragment.GetS4File(activity).getDisplayNameOf(activity));
                return null;
            }
            setText(editor, "Name", report.publisherName);
            setText(editor, "Month", DateTimeHelper.formatMonthYear(activity, report.service.month, report.service.year).toString());
            if (editor.hasField("Participated")) editor.setFieldValue("Participated", true);
            if (!ReportArgs.isHoursOnly(report.service) || shareInfo.kind != 0)
                setText(editor, "Hours", report.total.formatDisplay(activity));
            setNumber(editor, "Placements", report.placements);
            setNumber(editor, "Video", report.videos);
            setNumber(editor, "ReturnVisits", report.returnVisits);
            setNumber(editor, "BibleStudies", report.bibleStudies);
            setText(editor, "Remarks", buildBody(activity, report, shareInfo, options));
            editor.closeAll();
            return editor.getTargetUri();
        } catch (Exception e) {
            ErrorReporter.report(e, activity);
            editor.closeAll();
            return null;
        }
    }

    private static boolean hasKnownField(PdfFormEditor editor) {
        for (String field : new String[]{"Name", "Month", "Participated", "Hours", "Placements", "Video",
                "ReturnVisits", "BibleStudies", "Remarks"})
            if (editor.hasField(field)) return true;
        return false;
    }

    private static void setText(PdfFormEditor editor, String field, String value) throws Exception {
        if (editor.hasField(field) && !StringUtils.isEmpty(value)) editor.setTextValue(field, value);
    }

    private static void setNumber(PdfFormEditor editor, String field, int value) throws Exception {
        if (editor.hasField(field)) editor.setIntValue(field, value);
    }

    /** Saves the filled form in the export folder, then exports or shares it. */
    public static void runExport(ReportArgs.Publisher provider, FileUtils.ShareAction action, Activity activity,
            ReportDatabase.ReportDetail report, ReportDatabase.DayRecord shareInfo, CardReport.ReportOptions options) {
        Uri uri = createAttachment(activity, report, shareInfo, options, FileUtils.xlsExportTarget(activity));
        if (uri != null) {
            String title = activity.getString(R.string.app_name);
            FileUtils.shareBasic(action, uri, activity, report.publisherName, title, FileUtils.getNotificationId(action), R.drawable.ic_service_report);
        }
    }
}
