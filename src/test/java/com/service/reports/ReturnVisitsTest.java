/*
 * Exercises the return-visit list and the visit editor as Robolectric activities, started the way
 * the app starts them. They run against a database bound to a publisher that setUp creates.
 * addVisit writes a person and a dated visit straight through the database, and the tests then
 * open screens with the publisher put into the intent. The helpers poll the main looper until
 * loaded rows appear, gather text out of view trees and press the latest dialog's positive button.
 * The checks cover the list's headers, search and delete, the shared spreadsheet, a visit for an
 * unknown person, and an edit that leaves another visit's reminder alone.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.service.common.DateTimeHelper;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.placepicker.EditTextPlace;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

/**
 * The return-visit list, and adding and editing a visit, through the screens as
 * the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnVisitsTest {
	private Context context;
	/**
	 * Ann Lee as created in setUp; putInto puts her into each screen's intent, so every screen
	 * works on her rows.
	 */
	private ReportArgs.Publisher publisher;
	/**
	 * Bound to Ann after setUp; addVisit and the person deletion in the last test write through it
	 * while screens are open.
	 */
	private ReportDatabase db;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Granted up front for the reminders that the tests schedule.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		db = new ReportDatabase(context, false);
		db.prepare();
		// An instance without a publisher is enough to create Ann; it is then replaced by one
		// bound to her new id.
		publisher = new ReportArgs.Publisher(db.createPublisherFromName("Ann Lee"), "Ann Lee", true);
		db = new ReportDatabase(context, false, publisher);
		db.prepare();
	}

	/**
	 * Returns the new visit's id; each call creates another person, and the visit is today at
	 * 10:00, with its next visit three days later and remind as its Remind value.
	 */
	private long addVisit(String first, String description, int remind) {
		long person = db.insertInterested(first, "Stone", null, null, 0L, 0, 0, 0, null, null, null, null,
				new EditTextPlace(context, null), null);
		DateTimeHelper.CalendarDate next = DateTimeHelper.getToday();
		next.addDays(3);
		return db.insertReturnVisit(person, 0, false, db.returnVisitValues(person, DateTimeHelper.getToday(), "10:00",
				description, 1, 0, next, "", "", remind, ""));
	}

	/**
	 * Polls up to 100 times, 20 ms apart (about two seconds), idling the main looper each time so
	 * rows loaded later reach the list; footers are not counted, and the final assert reports the
	 * count actually reached.
	 */
	private static void waitForRows(ListView list, int count) throws InterruptedException {
		for (int i = 0; i < 100 && list.getCount() - list.getFooterViewsCount() != count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, list.getCount() - list.getFooterViewsCount());
	}

	/**
	 * Depth-first, each TextView's text followed by a bar; a TextView subclass is taken whole
	 * without looking inside, and views of other kinds add nothing.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText() + "|";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	/**
	 * Presses the positive button of the most recent dialog, then runs what that posts to the main
	 * thread.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsTheVisitsFindsThemAndDeletesOne() throws InterruptedException {
		addVisit("Bob", "Talked about hope", 0);
		// Two people with one visit each; Cara's visit id is kept for the delete check.
		long cara = addVisit("Cara", "Left a tract", 0);
		// As MainActivity's bottom bar opens it.
		Intent intent = new Intent(context, ReturnVisitsListActivity.class);
		publisher.putInto(intent);
		// setup runs the activity through create, start and resume; its rows arrive later, hence
		// waitForRows.
		ReturnVisitsListActivity activity = Robolectric.buildActivity(ReturnVisitsListActivity.class, intent).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// both visits under their month's header, and both again under the scheduled header
		waitForRows(list, 6);
		// the scheduled header has no period: a tap leaves the toolbar's period as it was
		String period = texts(activity.findViewById(R.id.toolbar));
		// Each visible row whose header reads the scheduled title is tapped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView header = list.getChildAt(i).findViewById(R.id.groupHeader);
			if (header != null && header.getText().toString().equals(context.getString(R.string.scheduledVisits)))
				header.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Comparing all toolbar texts before and after shows the tap changed no period shown
		// there.
		assertEquals(period, texts(activity.findViewById(R.id.toolbar)));

		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.SearchVisit).getActionView();
		// true submits the query; tract matches only Cara's description, shown under both headers,
		// so two headers plus two rows give 4.
		search.setQuery("tract", true);
		waitForRows(list, 4);
		// Clearing the query brings back all six rows.
		search.setQuery("", true);
		waitForRows(list, 6);

		// Cara's row menu button, then its delete, confirmed
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.fullName);
			if (name != null && name.getText().toString().startsWith("Cara")) {
				// extra_info is the row's menu button, and the loop stops at the first row named
				// Cara.
				list.getChildAt(i).findViewById(R.id.extra_info).performClick();
				break;
			}
		}
		// The delete item, id 12, goes straight to onContextItemSelected, which must report it
		// handled.
		assertTrue(activity.onContextItemSelected(new RoboMenuItem(12)));
		// Confirming removes Cara's visit, leaving Bob's under the two headers.
		confirm();
		waitForRows(list, 4);
		// Reading Cara's id back finds either nothing or a bundle without _id, and both mean the
		// row is gone.
		Bundle deleted = ReportArgs.loadServiceRecord(cara, context);
		assertTrue(deleted == null || !deleted.containsKey("_id"));
	}

	@Test
	public void theListIsSharedAsASpreadsheetWithItsDates() throws Exception {
		app.files.FileProviderPaths.reset();
		addVisit("Bob", "Talked about hope", 0);
		Intent intent = new Intent(context, ReturnVisitsListActivity.class);
		publisher.putInto(intent);
		ReturnVisitsListActivity activity = Robolectric.buildActivity(ReturnVisitsListActivity.class, intent).setup().get();
		// One visit gives 4 rows: two headers and the visit under each.
		waitForRows(activity.findViewById(android.R.id.list), 4);
		// Sharing writes the workbook and then starts an activity for it; the loop waits up to 250
		// × 20 ms, about five seconds.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menuShare));
		for (int i = 0; i < 250 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// As with a chooser, the send intent is inside EXTRA_INTENT, and that intent's
		// EXTRA_STREAM is the workbook's uri.
		Uri xlsx = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		// Read through the activity's content resolver and parsed by POI; both are closed
		// afterwards.
		try (InputStream in = activity.getContentResolver().openInputStream(xlsx); XSSFWorkbook book = new XSSFWorkbook(in)) {
			Sheet sheet = book.getSheetAt(0);
			// under the scheduled header (row 6) the visit's date and its next date, under the month header its month
			DateTimeHelper.CalendarDate today = DateTimeHelper.getToday(), next = DateTimeHelper.getToday();
			next.addDays(3);
			// getRow counts from 0, so index 7 is sheet row 8; cell index 4 is column E, the first
			// column under the Next visit title.
			assertEquals(today.getLocalizedDate(context), sheet.getRow(7).getCell(0).toString());
			assertEquals(next.getLocalizedDate(context), sheet.getRow(7).getCell(4).toString());
			// The row at index 8 is the month header, holding the localized month and year.
			assertEquals(DateTimeHelper.formatMonthYear(context, today.month, today.year).toString(), sheet.getRow(8).getCell(0).toString());
			// one merge: the "Next visit" title over its three columns
			assertEquals(1, sheet.getNumMergedRegions());
			// E6:G6 is written 1-based: row 6, which is index 5, across columns E to G.
			assertEquals("E6:G6", sheet.getMergedRegion(0).formatAsString());
		}
	}

	@Test
	public void newVisitCreatesThePersonAndAnEditKeepsOtherReminders() {
		// Bob's visit, with Remind 3, is the other reminder the later edit must leave alone.
		long other = addVisit("Bob", "Talked about hope", 3);
		Intent intent = new Intent(context, ReturnVisitDetailSave.class);
		publisher.putInto(intent);
		// Opened with only the publisher, so the screen starts as a new visit.
		ReturnVisitDetailSave activity = Robolectric.buildActivity(ReturnVisitDetailSave.class, intent).setup().get();
		((EditTextAutoComplete) activity.findViewById(R.id.name)).getTextView().setText("Dan Ford");
		((EditText) activity.findViewById(R.id.description)).setText("First talk");
		DateTimeHelper.CalendarDate next = DateTimeHelper.getToday();
		next.addDays(2);
		((EditTextDate) activity.findViewById(R.id.nextDateEdit)).setDate(next);
		// The reminder picker: item 0, then confirm.
		activity.findViewById(R.id.returnRemindButton).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		confirm();

		// the unknown name offers the person's screen, whose save hands the person back
		assertTrue(shadowOf(activity).clickMenuItem(R.id.buttonSave));
		confirm();
		Intent personIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(InterestedDetailSave.class.getName(), personIntent.getComponent().getClassName());
		// The person screen runs from the very intent started above, and its saved result is fed
		// back as the visit screen's activity result.
		InterestedDetailSave person = Robolectric.buildActivity(InterestedDetailSave.class, personIntent).setup().get();
		assertTrue(shadowOf(person).clickMenuItem(R.id.buttonSave));
		shadowOf(activity).receiveResult(personIntent, Activity.RESULT_OK, shadowOf(person).getResultIntent());
		// with the name filled, a tap on its button offers the menu, and a long press opens the person's page alone
		View nameButton = activity.findViewById(R.id.name).findViewById(R.id.searchButton);
		// A tap only opens a popup menu and starts no activity.
		nameButton.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNotNull(shadowOf(activity.getApplication()).getLatestPopupWindow());
		// A long press must be handled and open the person's detail page directly.
		assertTrue(nameButton.performLongClick());
		assertEquals(InterestedDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// This second save needs no dialog, because the person now exists, and it finishes the
		// screen.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.buttonSave));
		assertTrue(activity.isFinishing());
		// The result carries the new visit's id, which loadServiceRecord reads back with its
		// description, FullName and Remind.
		long visitId = shadowOf(activity).getResultIntent().getLongExtra("_id", -1);
		Bundle visit = ReportArgs.loadServiceRecord(visitId, context);
		assertEquals("First talk", visit.getString("Description"));
		assertEquals("Dan Ford", visit.getString("FullName"));
		// the reminder at the time of the next visit
		assertEquals(1, visit.getInt("Remind"));
		// One alarm in total, although Bob's visit also has a Remind value.
		assertEquals(1, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		// edit it from the list's row menu (item 11), as a person would
		visit.putString("FullName", "Dan Ford");
		Intent edit = new Intent(context, ReturnVisitDetailSave.class);
		publisher.putInto(edit);
		// The stored bundle becomes the intent's extras, so the editor opens this visit instead of
		// a new one.
		edit.putExtras(visit);
		activity = Robolectric.buildActivity(ReturnVisitDetailSave.class, edit).setup().get();
		((EditText) activity.findViewById(R.id.description)).setText("Second talk");
		assertTrue(shadowOf(activity).clickMenuItem(R.id.buttonSave));
		// Saving an edit returns RESULT_OK and updates the same id.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Second talk", ReportArgs.loadServiceRecord(visitId, context).getString("Description"));
		// Bob's Remind is still 3, so editing Dan's visit left the other reminder alone.
		assertEquals(3, ReportArgs.loadServiceRecord(other, context).getInt("Remind"));

		// once the person is deleted, a long press on the name of an open visit opens nothing
		activity = Robolectric.buildActivity(ReturnVisitDetailSave.class, edit).setup().get();
		db.deleteInterested(visit.getLong("idInterested"));
		activity.findViewById(R.id.name).findViewById(R.id.searchButton).performLongClick();
		// With the person gone, the long press starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
