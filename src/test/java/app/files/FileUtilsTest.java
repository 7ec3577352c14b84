/*
 * Robolectric test that exports a one-row cursor with two titled columns through
 * FileUtils.shareCursorWithTitle using the Share action, then follows the whole path: a chooser is
 * started, its inner send intent carries a FileProvider content URI with read permission, and the
 * file behind that URI reads back as a workbook holding the column titles and the row.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.InputStream;

import excel.ExcelWorkbook;
import excel.ReportColumns;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Before
    public void setUp() throws Exception {
        // Clears the FileProvider path cache so the folders Robolectric gives this test are the
        // ones served.
        FileProviderPaths.reset();
    }

    @Test
    public void sharedExportStartsAChooserWithAUriTheFileProviderServes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "FirstName", "LastName"});
        cursor.addRow(new Object[]{1, "Ann", "Lee"});
        ReportColumns columns = new ReportColumns(activity, cursor);
        columns.addColumnTitled("FirstName", "First", 3);
        columns.addColumnTitled("LastName", "Last", 3);

        FileUtils.shareCursorWithTitle(FileUtils.ShareAction.Share, cursor, columns, null, null, activity,
                "Publishers", "names", 5, android.R.drawable.ic_menu_save, null, "Files");

        // The started intent is the chooser; the send intent sits inside it as EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The name "names" becomes names.xlsx under the external Download folder.
        assertEquals("content://com.service.reports.fileprovider/external/Download/names.xlsx", uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ExcelWorkbook workbook = new ExcelWorkbook();
        // Opening the URI through the content resolver shows the provider really serves the
        // written file.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            workbook.read(in, false, null);
        }
        // In the layout this export writes, the column titles land in row 5 and the first data row
        // in row 6.
        ExcelWorkbook.ExcelSheet.ImportRow row = workbook.getSheet(0).rowAt(6);
        assertEquals("Ann", row.getString(0, ""));
        assertEquals("Lee", row.getString(1, ""));
        assertEquals("Last", workbook.getSheet(0).rowAt(5).getString(1, ""));
    }
}
