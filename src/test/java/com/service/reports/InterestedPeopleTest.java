/*
 * Robolectric tests that drive the interested-people screens through their real activities, using
 * a ReportDatabase prepared before each test. Each test seeds people with addPerson or through the
 * form, and starts an activity from an intent. It then idles the main looper and checks views,
 * menu clicks, result intents, and records read back through ReportArgs. List rows arrive only
 * after background loader work reaches the main thread, so waitForRows pumps the looper until they
 * show. The last test chains list, form, place picker, map export notification and detail screen,
 * handing each result intent on by hand.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.service.placepicker.EditTextPlace;
import com.service.placepicker.PlacePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import app.files.FileProviderPaths;

/**
 * A person's detail, adding a person with the first visit, and the list and picker, each through
 * the screen as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class InterestedPeopleTest {
	/**
	 * Rebuilt by setUp before every test, so no test sees another's rows or publisher.
	 */
	private Context context;
	private ReportArgs.Publisher publisher;
	private ReportDatabase db;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the flag is stored before any activity in the test reads
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("GDPR_DontShowAgain", true).commit();
		db = new ReportDatabase(context, false);
		db.prepare();
		// The publisher wraps the id that createPublisherFromName returns, and is set as the
		// database's currentPublisher; the same object is put into intents by the tests.
		publisher = new ReportArgs.Publisher(db.createPublisherFromName("Ann Lee"), "Ann Lee", true);
		db.currentPublisher = publisher;
	}

	/**
	 * Builds an EditTextPlace from a Bundle holding only "Street", then inserts with nulls and
	 * zeros for every other field; the returned id is what the tests later match list rows and
	 * records against.
	 */
	private long addPerson(String first, String last, String mobile, String street, int student) {
		Bundle row = new Bundle();
		row.putString("Street", street);
		EditTextPlace place = new EditTextPlace(context, null);
		place.setText(row);
		return db.insertInterested(first, last, null, null, 0L, student, 0, 0, mobile, null, null, null, place, null);
	}

	/**
	 * Footers are not people, so a list holding only a footer counts as zero rows.
	 */
	private static int rows(ListView list) {
		return list.getCount() - list.getFooterViewsCount();
	}

	/** Runs the list loaders' background work until the list shows count rows (any, for -1). */
	private static void waitForRows(ListView list, int count) throws InterruptedException {
		// Polls at most 100 times with 20 ms sleeps, about two seconds. A count of -1 stops at the
		// first row; waitForRows(list, 1) stops once exactly one row shows.
		for (int i = 0; i < 100 && (count < 0 ? rows(list) <= 0 : rows(list) != count); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// With -1 nothing is asserted; the caller reads the count itself, as the search test does
		// to get its full total.
		if (count >= 0)
			assertEquals(count, rows(list));
	}

	/**
	 * Clicks each row whose item id matches, passing the child at the same index as the row view,
	 * which lines up while the list sits at its top.
	 */
	private static void check(ListView list, long id) {
		for (int i = 0; i < rows(list); i++)
			if (list.getItemIdAtPosition(i) == id)
				list.performItemClick(list.getChildAt(i), i, id);
	}

	@Test
	public void personDetailShowsTheRecordAndKeepsTheFavorite() {
		// A mobile number and street are given so the detail screen has both to show.
		long id = addPerson("Bob", "Stone", "555 1234", "Main St 1", 0);
		Intent intent = ReportArgs.createInterestedIntent(publisher, context, id, "Bob Stone", 0, 0, 0, 0, false);
		InterestedDetailActivity activity = Robolectric.buildActivity(InterestedDetailActivity.class, intent).setup().get();
		// setup() runs create, start and resume; idling lets work posted during them fill the
		// views before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Bob", ((TextView) activity.findViewById(R.id.firstNameText)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.mobileField)).getText().toString().contains("555 1234"));
		assertTrue(((TextView) activity.findViewById(R.id.address)).getText().toString().contains("Main St 1"));

		ShadowActivity shadow = shadowOf(activity);
		// clickMenuItem returns true only when an item with id 2 was found and handled; the stored
		// record must then have Favorite set to 1.
		assertTrue(shadow.clickMenuItem(2));
		assertEquals(1, ReportArgs.loadInterestedRecord(id, context).getInt("Favorite"));

		// Sharing starts an activity whose intent, written out as a URI string, must carry the
		// person's first name.
		assertTrue(shadow.clickMenuItem(R.id.share_record));
		Intent shared = shadow.getNextStartedActivity();
		assertTrue(shared.toUri(0).contains("Bob"));
	}

	@Test
	public void newPersonIsSavedWithANewGroup() {
		// No record id is passed, only the publisher, so the form starts empty as for a new
		// person.
		Intent intent = new Intent(context, InterestedDetailSave.class);
		publisher.putInto(intent);
		InterestedDetailSave activity = Robolectric.buildActivity(InterestedDetailSave.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.firstnameEdit)).setText("Cara");
		((EditText) activity.findViewById(R.id.lastnameEdit)).setText("Diaz");
		((EditText) activity.findViewById(R.id.phoneMobileEdit)).setText("555 1");
		((EditText) activity.findViewById(R.id.phoneHomeEdit)).setText("555 2");
		// The first visit, on the second tab.
		((EditText) activity.findViewById(R.id.description)).setText("Left a tract");

		// What the new-group dialog calls on OK: the group is made and chosen, the screen stays.
		activity.onNewGroup("Park", null);
		// Creating a group must leave the form open, so the later save still has its fields.
		assertFalse(activity.isFinishing());

		// Saving finishes with RESULT_OK and returns the new row's id as "_id"; the -1 default
		// would load no record.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.buttonSave));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Bundle saved = ReportArgs.loadInterestedRecord(shadowOf(activity).getResultIntent().getLongExtra("_id", -1), context);
		assertEquals("Diaz", saved.getString("LastName"));
		assertEquals("555 2", saved.getString("PhoneHome"));
		assertEquals("Park", saved.getString("GroupDesc"));
		// LastReturnVisit holds the id of a service record, and that record's Description is the
		// text typed on the second tab.
		assertEquals("Left a tract", ReportArgs.loadServiceRecord(saved.getInt("LastReturnVisit"), context).getString("Description"));
	}

	@Test
	public void listSearchesAndReturnsTheCheckedPeople() throws InterruptedException {
		// Student flag 0 for the first person and 1 for the second puts each one on a different
		// tab.
		long bob = addPerson("Bob", "Stone", null, null, 0);
		long cara = addPerson("Cara", "Diaz", null, null, 1);
		// As the settings' group picker asks for it.
		Intent intent = new Intent(context, InterestedListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		intent.putExtra("Interested", true);
		intent.putExtra("Student", true);
		// IdParent is not used by the list; the result must hand the same 7 back to the caller.
		intent.putExtra("IdParent", 7L);
		InterestedListActivity activity = Robolectric.buildActivity(InterestedListActivity.class, intent).setup().get();
		ListView interested = activity.findViewById(android.R.id.list);
		waitForRows(interested, -1);
		// The unfiltered total is kept so that clearing the search can be checked to restore every
		// row.
		int all = rows(interested);

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menuSearch).getActionView();
		search.setQuery("Bob", true);
		waitForRows(interested, 1);
		search.setQuery("", true);
		waitForRows(interested, all);
		// The tick is made after the search is cleared, when the row is surely in the list again.
		check(interested, bob);
		// the ticked row shows its own background, an unticked one none
		for (int i = 0; i < interested.getChildCount(); i++) {
			android.graphics.drawable.Drawable background = interested.getChildAt(i).getBackground();
			// Each visible row must have a drawn background exactly when its id is the ticked
			// person's.
			assertEquals(interested.getItemIdAtPosition(i) == bob, background != null && background.getCurrent() != null);
		}

		// Cara is on the students' tab.
		ViewPager pager = activity.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		ListView students = null;
		// The pager holds each tab's view as a child; the student list is the one ListView that is
		// not the first tab's.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = pager.getChildAt(i).findViewById(android.R.id.list);
			if (list != null && list != interested)
				students = list;
		}
		waitForRows(students, 1);
		check(students, cara);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menuSelectDone));
		Intent result = shadowOf(activity).getResultIntent();
		// ListIds joins the ticked ids with a comma, the interested tab's first: ids 3 and 4 give
		// "3,4".
		assertEquals(bob + "," + cara, result.getStringExtra("ListIds"));
		assertEquals(7L, result.getLongExtra("IdParent", 0));
	}

	@Test
	public void placePickedOnTheFormIsAPlacemarkOfTheMapExport() throws Exception {
		FileProviderPaths.reset();
		Intent intent = new Intent(context, InterestedListActivity.class);
		publisher.putInto(intent);
		InterestedListActivity list = Robolectric.buildActivity(InterestedListActivity.class, intent).setup().get();
		// The insert button starts the form; the form is built from that very intent so it gets
		// the list's extras.
		list.findViewById(R.id.btInsert).performClick();
		ActivityController<InterestedDetailSave> controller = Robolectric.buildActivity(InterestedDetailSave.class,
				shadowOf(list).getNextStartedActivity()).setup();
		InterestedDetailSave form = controller.get();
		((EditText) form.findViewById(R.id.firstnameEdit)).setText("Eva");
		ViewGroup address = form.findViewById(R.id.addressEdit);
		((EditText) address.getChildAt(0)).setText("Main St 1");
		// The address group is read by position: child 0 takes the street, child 2 opens the place
		// picker.
		address.getChildAt(2).performClick();

		ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		// The form asks for the picker with this request code; the answer is later sent back with
		// the same intent.
		assertEquals(627, pick.requestCode);
		PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, pick.intent).setup().get();
		// The picker's fields are found by position under its content view: latitude, longitude,
		// then the confirm view.
		ViewGroup fields = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) fields.getChildAt(0)).setText("38.7223");
		((EditText) fields.getChildAt(1)).setText("-9.1393");
		fields.getChildAt(2).performClick();
		// Robolectric does not route results between activities, so the picker's code and intent
		// are handed to the form here.
		shadowOf(form).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Turned: the typed street and the place are kept.
		form = controller.recreate().get();
		assertTrue(shadowOf(form).clickMenuItem(R.id.buttonSave));

		assertTrue(shadowOf(list).clickMenuItem(R.id.exportMap));
		NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		// The export runs in the background and reports through a notification; this waits up to
		// 200 polls of 50 ms, about ten seconds.
		for (int wait = 0; wait < 200 && shadowOf(notifications).getAllNotifications().isEmpty(); wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Notification exported = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's pending intent carries the export URI; the file is a zip whose first
		// entry is the KML text.
		try (InputStream in = list.getContentResolver().openInputStream(shadowOf(exported.contentIntent).getSavedIntent().getData());
				ZipInputStream zip = new ZipInputStream(in)) {
			zip.getNextEntry();
			ByteArrayOutputStream kml = new ByteArrayOutputStream();
			zip.transferTo(kml);
			String doc = kml.toString("UTF-8");
			assertTrue(doc.contains("<name>Eva</name>"));
			assertTrue(doc.contains("<description>Main St 1</description>"));
			// KML writes coordinates as longitude, latitude, altitude, so the typed pair comes out
			// swapped with a zero altitude.
			assertTrue(doc.contains("<coordinates>-9.1393,38.7223,0"));
		}
		// The person's page shows the place read back from the database.
		long id = shadowOf(form).getResultIntent().getLongExtra("_id", -1);
		intent = ReportArgs.createInterestedIntent(publisher, context, id, "Eva", 0, 0, 0, 0, false);
		InterestedDetailActivity detail = Robolectric.buildActivity(InterestedDetailActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The detail screen prints the stored place as latitude, comma, space, longitude.
		assertTrue(((TextView) detail.findViewById(R.id.address)).getText().toString().contains("38.7223, -9.1393"));
	}
}
