/*
 * Drives the file picker activity against a temporary folder tree: each test builds the activity
 * from its own intent, reads the listed names through shown(), taps rows to move down a level, and
 * reads the result intent of the finishing activity. The first test picks a file of an allowed
 * type by tapping its row. The second test picks the folder currently on show from the options
 * menu.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs 300 ms of virtual main-looper time before reading, so a listing loaded after a click is
     * already in the adapter. Rows that are not FileEntry objects are skipped, so only entry names
     * come back, in adapter order.
     */
    private static List<String> shown(ListView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object entry = list.getAdapter().getItem(i);
            if (entry instanceof FileListFragment.FileEntry) names.add(((FileListFragment.FileEntry) entry).name);
        }
        return names;
    }

    @Test
    public void browsesIntoAFolderAndPicksASpreadsheet() throws Exception {
        File sub = folder.newFolder("reports");
        File sheet = new File(sub, "may.xlsx");
        sheet.createNewFile();
        new File(sub, "notes.txt").createNewFile();

        // Starts at the temporary root, so its single child folder is the only entry expected on
        // the first screen.
        Activity activity = Robolectric.buildActivity(FileListActivity.class, FileListActivity.buildIntent(
                RuntimeEnvironment.getApplication(), 0x80, false, folder.getRoot().getPath(), null)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(List.of("reports"), shown(list));
        // the first screen shows the list alone: no grid, no empty text over it
        assertEquals(View.INVISIBLE, activity.findViewById(com.service.reports.R.id.gridView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());

        // Row 0 is the only folder, so this click moves into it; only the position matters here,
        // and the view argument may be null.
        list.performItemClick(null, 0, 0);
        List<String> inside = shown(list);
        assertTrue(inside.contains("may.xlsx"));
        assertTrue(!inside.contains("notes.txt"));   // only the asked types are listed

        // The index is looked up in the listing because this test does not fix the order of the
        // entries. Picking a file finishes the activity with the file's full path under the
        // FileName extra.
        list.performItemClick(null, inside.indexOf("may.xlsx"), 0);
        assertTrue(activity.isFinishing());
        assertEquals(sheet.getPath(), shadowOf(activity).getResultIntent().getStringExtra("FileName"));
    }

    @Test
    public void picksTheFolderOnShow() throws Exception {
        File sub = folder.newFolder("backups");
        // With true and a title passed, no row click ends the pick; the pick-folder menu item
        // returns the path of the folder on show.
        Activity activity = Robolectric.buildActivity(FileListActivity.class, FileListActivity.buildIntent(
                RuntimeEnvironment.getApplication(), 0, true, folder.getRoot().getPath(), "Backups")).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Waits for the first listing before clicking, since row 0 has to exist.
        shown(list);
        list.performItemClick(null, 0, 0);
        shown(list);
        activity.onOptionsItemSelected(new RoboMenuItem(com.service.reports.R.id.itemPickFolder));
        assertEquals(sub.getPath(), shadowOf(activity).getResultIntent().getStringExtra("FileName"));
    }
}
