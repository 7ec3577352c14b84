/*
 * Runs the main screen against a database that setup fills with one publisher, one interested
 * person with a return visit, and a report row of 12 hours for today, then checks the month's goal
 * card and the ways the month's report is sent. Each test starts MainActivity through start(),
 * which closes the dialogs shown at launch and waits for the report card. waitFor() polls a
 * condition while idling the main looper, because loaders and exports finish later. Send tests
 * open the report card's send list, pick an entry by its label id, and inspect the started intent,
 * reading any attached PDF or spreadsheet through the content resolver. Preferences written before
 * start() decide which send entries exist.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;
import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;
import com.service.common.DateTimeHelper.TimeDuration;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Goals and sending the month's report, from the main screen's detail tab.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalsAndSendTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read once when the test instance is made. Setup stores the visit and report row on this day,
     * and the assertions compute from it.
     */
    private final CalendarDate today = DateTimeHelper.getToday();
    /**
     * Set in setup and saved to the main preferences, so the main screen opens on this publisher.
     */
    private ReportArgs.Publisher ann;

    @Before
    public void addPublisherWithADay() throws Exception {
        // Clears the shared file provider path state before each test.
        app.files.FileProviderPaths.reset();
        ReportDatabase db = new ReportDatabase(context, false);
        db.prepare();
        long id = db.insertPublisher(db.publisherValues("Ann", "Lee", null, null, 0, null));
        db.closeHelper();
        // The publisher is written to the main preferences file, and the second ReportDatabase is
        // opened with it so the rows below belong to this publisher.
        ann = new ReportArgs.Publisher(id, "Ann Lee", true);
        ann.saveToPrefs(context.getSharedPreferences("main", Context.MODE_PRIVATE));
        db = new ReportDatabase(context, false, ann);
        db.prepare();
        // The interested person is saved and then looked up by full name to get the id the return
        // visit needs.
        db.saveInterested("Bob", "Stone", null, null, 0L, 0, null, null, null, null, null, null, null);
        long bob = db.findInterestedId("Bob Stone", -1);
        db.insertReturnVisit(bob, -1, true, db.returnVisitValues(bob, today, "10:00", "study", 1, 1,
                new CalendarDate(), null, null, 0, null));
        // Today's row is 12 hours with every other counter 0 and a note; the later tests expect
        // these 12 hours.
        db.insertReportRow(today, 12, 0, 0, 0, 0, 0, 0, 0, "door to door");
        db.closeHelper();
    }

    /**
     * Up to 250 rounds of idling and a 20 ms sleep, about five seconds in all. One last idle runs
     * before the assertion, so work finished during the final sleep is still seen.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Launch dialogs are dismissed one after another, since dismissing one may bring up the next.
     * The activity is returned once the report card is visible, which is what the tests wait for.
     */
    private MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        while (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        CardReport card = activity.findViewById(R.id.cardReport);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Depth-first search for the first ListView; it is used on the content of a popup window.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A month's goal of 50 hours with a weekday plan, saved in the goal editor and shown on the goal card. */
    @Test
    public void monthGoalIsSavedAndShownAgainstTheMonthsDays() throws Exception {
        MainActivity main = start();
        // Opens the goal editor with option 2; the month page is the PeriodFragment whose
        // optionKey argument is 2.
        CardGoal.startGoalSave(ann, main, today, 2);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        GoalSaveActivity editor = Robolectric.buildActivity(GoalSaveActivity.class, open).setup().get();
        PeriodFragment month = (PeriodFragment) editor.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PeriodFragment && f.getArguments().getInt(ReportArgs.optionKey) == 2).findFirst().get();
        View page = month.getView();
        ((EditText) page.findViewById(R.id.goalHours)).setText("50");
        // Monday to Friday 2 hours, Saturday 4, Sunday free
        int[] days = {R.id.goalMonday, R.id.goalTuesday, R.id.goalWednesday, R.id.goalThursday, R.id.goalFriday, R.id.goalSaturday};
        // Each weekday row holds its hours in the field with id et_Year.
        for (int day : days)
            ((EditText) page.findViewById(day).findViewById(R.id.et_Year)).setText(day == R.id.goalSaturday ? "4" : "2");
        // Accepting saves the goal and finishes with RESULT_OK. The result is passed back to the
        // main activity by hand through receiveResult.
        shadowOf(editor).clickMenuItem(R.id.action_accept);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent());

        CardGoal card = main.findViewById(R.id.cardGoal);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertEquals(new TimeDuration(50, 0).formatDisplay(main), text(card, R.id.txtTitle));
        // The first line ends with 38 hours: the 50-hour goal minus the 12 hours reported today.
        assertTrue(text(card, R.id.txt_KingdomHall1).endsWith(" " + new TimeDuration(38, 0).formatDisplay(main)));
        // done minus the plan's share of the goal up to today
        Calendar walk = Calendar.getInstance();
        // Walks every day of the current month and sums the planned hours by weekday: Sunday 0,
        // Saturday 4, other days 2. untilToday includes today.
        walk.set(today.year, today.month, 1);
        float untilToday = 0, planned = 0;
        while (walk.get(Calendar.MONTH) == today.month) {
            int weekday = walk.get(Calendar.DAY_OF_WEEK);
            float hours = weekday == Calendar.SUNDAY ? 0 : weekday == Calendar.SATURDAY ? 4 : 2;
            planned += hours;
            if (walk.get(Calendar.DAY_OF_MONTH) <= today.day) untilToday += hours;
            walk.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Minutes of the goal due by today: the goal scaled by the share of planned hours that
        // falls up to today. For example, 30 of 60 planned hours gives 30 × 50 / 60 × 60 = 1500
        // minutes.
        int expected = (int) (untilToday * 50 / planned * 60);
        // The fifth line ends with the 720 minutes done minus that expected share.
        assertTrue(text(card, R.id.txt_KingdomHall5).endsWith(" " + new TimeDuration(0, 12 * 60 - expected).formatDisplay(main)));

        // opened again from the card it shows the plan; emptied hours remove the goal
        card.performClick();
        open = shadowOf(main).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(GoalSaveActivity.class, open).setup().get();
        page = editor.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PeriodFragment && f.getArguments().getInt(ReportArgs.optionKey) == 2).findFirst().get().getView();
        assertEquals("4.0", text(page.findViewById(R.id.goalSaturday), R.id.et_Year));
        ((EditText) page.findViewById(R.id.goalHours)).setText("");
        shadowOf(editor).clickMenuItem(R.id.action_accept);
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent());
        waitFor(() -> card.getVisibility() == View.GONE);
    }

    /** The goal editor opened on the service-year page names the service year. */
    @Test
    public void theGoalEditorOnTheServiceYearPageNamesTheYear() throws Exception {
        MainActivity main = start();
        // Option 6 opens the editor on the service-year page. The subtitle must equal the label of
        // a DateSpan built from today with the same option.
        CardGoal.startGoalSave(ann, main, today, 6);
        GoalSaveActivity editor = Robolectric.buildActivity(GoalSaveActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ReportArgs.DateSpan(today, 6).toLabel(editor), editor.getSupportActionBar().getSubtitle().toString());
    }

    /**
     * Writes a one-page PDF to the cache with one form field per name, each 30 points below the
     * one before. Participated becomes a checkbox with export value Yes; every other name becomes
     * a text field. Because y is lowered before y + 20 is read, the first field spans 670 to 690.
     * The file name is fixed, so each call overwrites the last template.
     */
    private File template(String... fields) throws Exception {
        File file = new File(context.getCacheDir(), "s4.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        int y = 700;
        for (String name : fields)
            writer.addAnnotation(name.equals("Participated")
                    ? new RadioCheckField(writer, new Rectangle(50, y -= 30, 70, y + 20), name, "Yes").getFullField()
                    : new TextField(writer, new Rectangle(50, y -= 30, 300, y + 20), name).getTextField());
        document.close();
        return file;
    }

    /**
     * Opens the report card's send list and clicks each entry whose id value equals the label,
     * then returns the next started activity, or null if no entry matched.
     */
    private Intent chooseInSendList(MainActivity main, int label) {
        ((CardReport) main.findViewById(R.id.cardReport)).sendReport();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++)
            if (((com.service.common.AppUtils.ChoiceItem) list.getListView().getAdapter().getItem(i)).getIdValue() == label)
                shadowOf(list).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The send list of a regular pioneer's month: e-mail with the filled S-4 form, SMS, the Secretary app. */
    @Test
    public void theMonthsReportIsSentWithTheFilledFormByEmailSmsAndToTheSecretaryApp() throws Exception {
        ReportDatabase db = new ReportDatabase(context, false, ann);
        db.prepare();
        // A goal for the current month is stored before start(), so the send list is built with
        // it.
        db.saveGoals(today.year, today.month, 50, 2, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, null);
        db.closeHelper();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("prefReportsSendEmail", true).putString("prefReportsEmail", "group@example.org")
                .putBoolean("prefReportsSendSMS", true).putString("prefReportsSMS", "5550100")
                .putBoolean("prefReportsSendWhatsApp", true).putString("prefReportsWhatsApp", "+15550101")
                .putBoolean("prefReportS4", true)
                .putString(com.service.reports.preferences.ReportsPreferenceFragment.KEY_prefReportS4Uri, Uri.fromFile(template("Name", "Month", "Participated", "Hours", "BibleStudies", "Remarks")).toString())
                .apply();
        // Registers a launcher activity under the secretary package, so the send list offers the
        // hand-over entry.
        ComponentName secretary = new ComponentName("com.service.secretary", "com.service.secretary.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(secretary);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(secretary, launcher);
        MainActivity main = start();
        String hours = new TimeDuration(12, 0).formatDisplay(main);

        Intent email = chooseInSendList(main, R.string.label_action_email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("group@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getStringExtra(Intent.EXTRA_HTML_TEXT);
        // The e-mail body holds the 12 hours in display form, the publisher's name, and the
        // approved label followed by 1.
        assertTrue(body, body.contains(hours) && body.contains("Ann Lee") && body.contains(main.getString(R.string.label_approved) + ": 1"));
        Uri pdf = email.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = main.getContentResolver().openInputStream(pdf)) {
            // The attached PDF is the template with every field filled from the report, and the
            // checkbox set to Yes.
            AcroFields form = new PdfReader(in).getAcroFields();
            assertEquals("Ann Lee", form.getField("Name"));
            assertEquals(DateTimeHelper.formatMonthYear(main, today.month, today.year).toString(), form.getField("Month"));
            assertEquals(hours, form.getField("Hours"));
            assertEquals("1", form.getField("BibleStudies"));
            assertEquals("Yes", form.getField("Participated"));
        }

        Intent sms = chooseInSendList(main, R.string.label_action_sms).getParcelableExtra(Intent.EXTRA_INTENT);
        // The SMS goes to the number from the preferences as an smsto URI; its body lists the
        // hours and the additional count.
        assertEquals("smsto:5550100", sms.getDataString());
        String smsText = sms.getStringExtra("sms_body");
        assertTrue(smsText, smsText.contains(main.getString(R.string.label_share_hours) + ": " + hours)
                && smsText.contains(main.getString(R.string.label_share_additional) + ": 1"));

        // This entry starts its intent directly, without a chooser; the intent names a package and
        // carries the text in the URI query.
        Intent whatsApp = chooseInSendList(main, R.string.label_action_whatsapp);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getData().getQueryParameter("text").contains(hours));

        // The export entry shares the filled PDF through a chooser; only its Hours field is
        // checked.
        Intent shared = chooseInSendList(main, R.string.label_action_export_s4).getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = main.getContentResolver().openInputStream(shared.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(hours, new PdfReader(in).getAcroFields().getField("Hours"));
        }

        Intent handOver = chooseInSendList(main, R.string.label_action_secretary);
        assertEquals("com.service.secretary", handOver.getComponent().getPackageName());
        // The report goes to the other app as a bundle under ReportArgs, with the values read back
        // as ints.
        Bundle report = handOver.getBundleExtra("ReportArgs");
        assertEquals(12, report.getInt("Hours"));
        assertEquals(1, report.getInt("BibleStudies"));
        assertEquals(2, report.getInt("PioneerReport"));
    }

    /** A publisher's month under the hours-only rules, with the SMS set in the settings while the app runs: the consent is asked first, the SMS tells participation and studies. */
    @Test
    public void aPublishersReportAsksConsentThenSendsParticipation() throws Exception {
        // The SMS preference is written while the settings activity is open, and then a cancelled
        // result is delivered. The wait for the detail fragment's loaders to stop lets the send
        // list reflect the new preference.
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("prefReportsSendSMS", true).putString("prefReportsSMS", "5550100").apply();
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        androidx.fragment.app.Fragment detail = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DetailReportFragment).findFirst().get();
        waitFor(() -> !androidx.loader.app.LoaderManager.getInstance(detail).hasRunningLoaders());
        ((CardReport) main.findViewById(R.id.cardReport)).sendReport();
        shadowOf(Looper.getMainLooper()).idle();
        // The first dialog asks for consent, and its positive button opens the send list, where
        // item 0 is expected to be the SMS entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String sms = shadowOf(main).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra("sms_body");
        // The SMS holds the participation line and the count of 1, but not the 12 hours.
        assertTrue(sms, sms.contains(main.getString(R.string.label_share_non_partial) + ": " + main.getString(R.string.label_balance_zero))
                && sms.contains(main.getString(R.string.label_share_additional) + ": 1")
                && !sms.contains(new TimeDuration(12, 0).formatDisplay(main)));
    }

    /** A form whose fields are none of the report's is not filled; it is offered to support. */
    @Test
    public void aFormOfUnknownFieldsIsOfferedToSupport() throws Exception {
        // Pioneer mode with e-mail on, and a PDF whose only field, Naam, matches none of the
        // report's field names.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pioneer", true)
                .putBoolean("prefReportsSendEmail", true).putBoolean("prefReportS4", true)
                .putString(com.service.reports.preferences.ReportsPreferenceFragment.KEY_prefReportS4Uri, Uri.fromFile(template("Naam")).toString())
                .apply();
        MainActivity main = start();
        Intent email = chooseInSendList(main, R.string.label_action_email).getParcelableExtra(Intent.EXTRA_INTENT);
        // No field could be filled, so the e-mail has no attachment, and a dialog titled with
        // pdf_report_title offers the form to support.
        assertEquals(null, email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(main.getString(R.string.pdf_report_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** The S-4 spreadsheet, made from the app's template, shared from the send list. */
    @Test
    public void theS4SpreadsheetIsFilledAndShared() throws Exception {
        // With the spreadsheet option on, the send list offers the Excel export. The file is
        // written later, so the test waits for the started activity.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pioneer", true)
                .putBoolean("prefReportsSendSMS", true).putBoolean("prefReportS4Xls", true).apply();
        MainActivity main = start();
        ((CardReport) main.findViewById(R.id.cardReport)).sendReport();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++)
            if (((com.service.common.AppUtils.ChoiceItem) list.getListView().getAdapter().getItem(i)).getIdValue() == R.string.label_action_export_excel)
                shadowOf(list).clickOnItem(i);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Uri xlsx = shadowOf(main).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = main.getContentResolver().openInputStream(xlsx); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Row 1, column 2 holds the publisher's name, and row 2, column 6 holds the study
            // count of 1.
            assertEquals("Ann Lee", sheet.getRow(1).getCell(2).toString());
            assertEquals(1, (int) sheet.getRow(2).getCell(6).getNumericCellValue());
        }
    }

    /** The card's actions export the month's days to a spreadsheet. */
    @Test
    public void theMonthsDaysAreExportedToASpreadsheet() throws Exception {
        MainActivity main = start();
        CardReport card = main.findViewById(R.id.cardReport);
        // The card's menu button opens a popup window, and its list is found in the content view
        // of the latest popup.
        card.findViewById(R.id.button_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the popup's actions entry: with no S-4 form set, the period's spreadsheet is exported at once
        ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(main.getString(R.string.menu_actions)))
                items.performItemClick(items.getChildAt(i), i, i);
        // With no S-4 form set, the actions entry writes the spreadsheet to Downloads under the
        // publisher's name. The wait is for a non-empty file, plus 500 ms so the writer has
        // finished.
        File xlsx = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), "Ann Lee.xlsx");
        waitFor(() -> xlsx.length() > 0);
        Thread.sleep(500);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(xlsx))) {
            Sheet sheet = book.getSheetAt(0);
            StringBuilder cells = new StringBuilder();
            // Every cell's text is followed by |, so an empty cell shows as || in the match below.
            for (Row row : sheet)
                row.forEach(cell -> cells.append(cell.toString()).append('|'));
            // the day's row: weekday, hours, no Bible studies, notes
            assertTrue(cells.toString(), cells.toString().contains(today.getLongWeekdayName(main) + "|12.0||door to door|"));
        }
    }
}
