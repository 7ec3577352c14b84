/*
 * Builds a KML document of point placemarks in memory and writes it to an export target as a zip
 * holding one doc.kml entry. Callers run begin first, which checks permission, opens the output
 * stream and writes the XML header. They then add placemarks, call finish, which closes the
 * document and writes the zipped text into the stream, and call release last to close the stream.
 * The StringBuilder is the state shared by these calls: it is null until begin succeeds and again
 * after release.
 */
package app.kml;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import app.files.FileUtils;
import app.geo.LatLng;
import app.geo.LatLngBounds;
import util.ErrorReporter;
import util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KmlWriter {

    private StringBuilder buffer = null;
    private OutputStream output = null;
    private FileUtils.FileTarget storage;
    private Context context;

    public KmlWriter() {
    }

    /**
     * The ampersand is replaced first so that entities made by later replacements are not escaped
     * again: "<" becomes "&#60;", not "&#38;#60;". A null value throws.
     */
    private String escapeXml(String value) {
        return value.replace("&", "&#38;")
                .replace("<", "&#60;")
                .replace(">", "&#62;")
                .replace("'", "&#39;")
                .replace("\"", "&#34;");
    }

    /**
     * Street and city form a two-line description; a missing one is left out.
     */
    public void addArea(String name, String street, String city,
                     LatLng southwest, LatLng northeast) {

        addPlacemark(name, StringUtils.join(street, "\n", city), new LatLngBounds(southwest, northeast));
    }

    /**
     * Writes one Placemark with a single Point in KML's longitude,latitude,altitude order, with
     * altitude fixed at 0. Any exception, for example from escaping a null name or from a call
     * before begin, goes to ErrorReporter instead of the caller.
     */
    public void writePlacemark(String name, String address, LatLng latLng) {
        try {
            buffer.append("   <Placemark>").append("\n");
            buffer.append("      <name>").append(escapeXml(name)).append("</name>").append("\n");
            buffer.append("      <description>").append(escapeXml(address)).append("</description>").append("\n");
            buffer.append("      <Point>").append("\n");
            buffer.append("         <coordinates>").append(String.valueOf(latLng.longitude))
                    .append(",")
                    .append(String.valueOf(latLng.latitude))
                    .append(",0");
            buffer.append("         </coordinates>").append("\n");
            buffer.append("      </Point>").append("\n");
            buffer.append("   </Placemark>").append("\n");
            buffer.append("\n");
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
    }

    /**
     * An area is reduced to one marker at the center of its bounds.
     */
    public void addPlacemark(String name, String address, LatLngBounds bounds) {
        writePlacemark(name, address, bounds.getCenter());
    }

    /**
     * finish does not close the output stream, so the stream is closed here. Clearing both fields
     * means a later writePlacemark or finish has no buffer to write to.
     */
    public void release() {
        FileUtils.closeQuietly(output);
        buffer = null;
        output = null;
    }

    public Uri getUri() {
        return storage.getExportUri();
    }

    public boolean begin(FileUtils.ShareAction flags, Activity activity) {
        try {

            context = activity;

            // Permission is checked for the notification id derived from flags before any stream
            // is opened; on refusal nothing is opened and false is returned.
            storage = FileUtils.xlsExportTarget(activity);
            if (!storage.hasPermission(activity, FileUtils.getNotificationId(flags))) {
                return false;
            }

            // Open file
            output = (storage.openOutputStream(activity, "addresses.kmz"));
            // A null stream counts as failure, and the buffer stays null.
            if (output == null) {
                return false;
            }

            buffer = new StringBuilder();

            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
            buffer.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">").append("\n");
            // Document is left open; finish appends the closing tags.
            buffer.append("<Document>");

            return true;
        } catch (Exception e) {
            ErrorReporter.report(e, context);
            return false;
        }
    }

    public boolean finish() {
        try {
            buffer.append("</Document>");
            buffer.append("</kml>");

            // The zip is built in memory and then copied to output in one write, so the stream
            // receives the whole archive.
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(outputBuffer);

            zos.putNextEntry(new ZipEntry("doc.kml"));
            byte[] data = buffer.toString().getBytes();
            zos.write(data, 0, data.length);
            zos.closeEntry();
            // finish writes the zip's central directory; without it the copied bytes would not
            // form a readable archive.
            zos.finish();
            outputBuffer.writeTo(output);

            FileUtils.closeQuietly(outputBuffer);
            FileUtils.closeQuietly(zos);

            return true;
        } catch (IOException e) {
            ErrorReporter.report(e, context);
            return false;
        }
    }
}
