/*
 * Writes two areas through KmlWriter's begin, addArea, finish and release sequence, then reopens
 * the result by its URI as a zip archive and checks it holds only doc.kml, with one Placemark per
 * area, escaped names, longitude-first coordinates and the city as description.
 */
package app.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.files.FileProviderPaths;
import app.files.FileUtils;
import app.geo.LatLng;

@RunWith(RobolectricTestRunner.class)
public class KmlWriterTest {
    @Before
    public void setUp() throws Exception {
        // Clears the FileProvider path cache so this test's folders are served.
        FileProviderPaths.reset();
    }

    @Test
    public void kmzHoldsDocKmlWithOnePlacemarkPerLocatedPerson() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
                KmlWriter writer = new KmlWriter();
        assertTrue(writer.begin(FileUtils.ShareAction.Export, activity));
        writer.addArea("Ann & Bo", "Main St 1", "Springfield", new LatLng(1, 2), new LatLng(3, 4));
        writer.addArea("Cid", null, "Shelbyville", new LatLng(10, 20), new LatLng(10, 20));
        assertTrue(writer.finish());
        // The file is read only after release, through the URI the writer still reports.
        writer.release();

        try (InputStream in = activity.getContentResolver().openInputStream(writer.getUri());
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("doc.kml", entry.getName());
            ByteArrayOutputStream kml = new ByteArrayOutputStream();
            zip.transferTo(kml);
            String doc = kml.toString("UTF-8");
            // Splitting on the tag yields one more piece than there are tags, so two areas give 3
            // pieces.
            assertEquals(2, doc.split("<Placemark>").length - 1);
            // The ampersand in "Ann & Bo" is written as the numeric entity &#38;.
            assertTrue(doc.contains("<name>Ann &#38; Bo</name>"));
            // The area from (1,2) to (3,4) has its centre at latitude 2, longitude 3, written
            // longitude first with altitude 0.
            assertTrue(doc.contains("<coordinates>3.0,2.0,0"));
            // Cid has no address, so the description is the city alone.
            assertTrue(doc.contains("<description>Shelbyville</description>"));
            // Nothing follows doc.kml in the archive.
            assertEquals(null, zip.getNextEntry());
        }
    }
}
