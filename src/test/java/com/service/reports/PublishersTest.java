/*
 * Exercises the publisher screens end to end under Robolectric: PublisherDetailSave for add, edit,
 * disable, enable and delete, and PublisherListActivity for the disabled filter, search, opening a
 * record and sharing names. Each change is made through the screens' own menu items and checked
 * against the report database with publisherNames, so the tests see what was saved rather than
 * what the views show. List loads and the share step are awaited by bounded loops that sleep and
 * idle the main looper.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.service.common.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PublishersTest {

    /**
     * The enabled publishers' full names.
     */
    private static List<String> publisherNames() {
        return publisherNames(-2);
    }

    /** -2 the enabled publishers, -3 the disabled ones. */
    private static List<String> publisherNames(int group) {
        // Reads full names in FullName order with an empty search for the given group; the helper
        // is closed even when the query throws.
        ReportDatabase db = new ReportDatabase(RuntimeEnvironment.getApplication(), true);
        List<String> names = new ArrayList<>();
        try {
            db.prepare();
            Cursor c = db.getPublishersByFilter("FullName", "", new AppUtils.GroupFilter(group));
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("FullName")));
            c.close();
        } finally {
            db.closeHelper();
        }
        return names;
    }

    private static int rows(ListView list) {
        // Counts data rows only; footer views held by the adapter are subtracted.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static PublisherDetailSave open(Intent intent) {
        // setup() runs create through resume with the intent, so the form is filled from its
        // extras before the test types.
        return Robolectric.buildActivity(PublisherDetailSave.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void addEditDisableAndDeleteAPublisher() throws Exception {
        // the drawer's "add publisher" entry starts the screen without extras
        PublisherDetailSave add = open(new Intent(RuntimeEnvironment.getApplication(), PublisherDetailSave.class));
        add.onOptionsItemSelected(new RoboMenuItem(R.id.buttonSave));
        assertFalse(add.isFinishing());   // a first name is required
        type(add, R.id.firstnameEdit, "Ann");
        type(add, R.id.lastnameEdit, "Lee");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.buttonSave));
        assertTrue(add.isFinishing());
        // The saved row's id comes back in the result intent as "_id", -1 if missing; the rest of
        // the test follows this publisher by it.
        long id = shadowOf(add).getResultIntent().getLongExtra("_id", -1);
        assertTrue(publisherNames().toString(), publisherNames().contains("Ann Lee"));

        // a launcher shortcut opens a day of service for the publisher
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        // Dynamic shortcuts are matched by id, the publisher id as a string, and each match must
        // target ServiceDetailSave; the test fails if none matches.
        boolean found = false;
        for (ShortcutInfo s : shortcuts.getDynamicShortcuts())
            if (s.getId().equals(String.valueOf(id))) {
                found = true;
                assertEquals(ServiceDetailSave.class.getName(), s.getIntent().getComponent().getClassName());
            }
        assertTrue(found);

        // long-press in the drawer opens the publisher's record
        PublisherDetailSave edit = open(new Intent(RuntimeEnvironment.getApplication(), PublisherDetailSave.class)
                .putExtras(ReportArgs.loadPublisherRecord(id, RuntimeEnvironment.getApplication())));
        // The extras from loadPublisherRecord fill the form, so the last name shows as it was
        // saved.
        assertEquals("Lee", ((EditText) edit.findViewById(R.id.lastnameEdit)).getText().toString());
        type(edit, R.id.lastnameEdit, "Park");
        ((CheckBox) edit.findViewById(R.id.checkDisable)).setChecked(true);
        // Saving with the disable box checked moves the renamed publisher from group -2 to group
        // -3.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.buttonSave));
        assertTrue(edit.isFinishing());
        assertFalse(publisherNames().contains("Ann Park"));   // a disabled publisher leaves the list
        assertTrue(publisherNames(-3).contains("Ann Park"));

        // the publisher list's "Disabled" entry lists her; opened from there she is enabled again
        PublisherListActivity publishers = Robolectric.buildActivity(PublisherListActivity.class).setup().get();
        // The Disabled item is taken from the toolbar's own menu and passed to
        // onOptionsItemSelected, as a tap would do.
        publishers.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) publishers.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuDisabled));
        ListView list = publishers.findViewById(android.R.id.list);
        // Polls up to 30 times, about three seconds, until the list's first row is the disabled
        // publisher; the asserts after the loop fail if it never arrives.
        for (int i = 0; i < 30 && (list.getAdapter() == null || list.getAdapter().getItemId(0) != id); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, rows(list));
        assertEquals(id, list.getAdapter().getItemId(0));
        // The row click only records a started intent; Robolectric does not launch it, so the test
        // opens the detail screen from that intent itself.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        PublisherDetailSave enable = open(shadowOf(publishers).getNextStartedActivity());
        ((CheckBox) enable.findViewById(R.id.checkDisable)).setChecked(false);
        // Unchecking the box and saving puts the publisher back among the enabled ones.
        enable.onOptionsItemSelected(new RoboMenuItem(R.id.buttonSave));
        assertTrue(publisherNames().contains("Ann Park"));

        PublisherDetailSave delete = open(new Intent(RuntimeEnvironment.getApplication(), PublisherDetailSave.class)
                .putExtras(ReportArgs.loadPublisherRecord(id, RuntimeEnvironment.getApplication())));
        // Delete asks for confirmation first; the positive button confirms, and the screen is
        // finishing once the main looper has run.
        delete.onOptionsItemSelected(new RoboMenuItem(R.id.buttonDelete));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delete.isFinishing());
        assertFalse(publisherNames(-3).contains("Ann Park"));
    }

    @Test
    public void publisherListSearchesOpensAndSharesTheNames() throws Exception {
        app.files.FileProviderPaths.reset();
        ReportDatabase db = new ReportDatabase(RuntimeEnvironment.getApplication(), false);
        db.prepare();
        // Seeds two publishers through a separate helper, closed before the list screen opens.
        db.insertPublisher(db.publisherValues("Ann", "Lee", null, null, 0, ""));
        db.insertPublisher(db.publisherValues("Bob", "Stone", null, null, 0, ""));
        db.closeHelper();

        PublisherListActivity activity = Robolectric.buildActivity(PublisherListActivity.class).setup().get();
        // Idles for one second of main-looper time so the list's first load is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = activity.findViewById(android.R.id.list);
        app.ui.ContactListFragment fragment = (app.ui.ContactListFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals(3, rows(list));   // Ann, Bob and the user's own entry
        // setSearch filters asynchronously, so the count is polled up to 30 times, about three
        // seconds.
        fragment.setSearch("Bob");
        for (int i = 0; i < 30 && rows(list) != 1; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, rows(list));

        // Clicking the only row starts PublisherDetailSave with the record as extras, so the
        // matched publisher's last name arrives in the intent.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublisherDetailSave.class.getName(), detail.getComponent().getClassName());
        assertEquals("Stone", detail.getStringExtra("LastName"));

        // The share starts its chooser later, so the next started activity is polled up to 50
        // times, about five seconds; its action must be ACTION_CHOOSER.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shareNames));
        Intent chooser = null;
        for (int i = 0; i < 50 && chooser == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }
}
