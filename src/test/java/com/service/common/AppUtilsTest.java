/*
 * Checks that cursorRowToBundle returns null while the cursor is not on a row, and afterwards
 * copies each column into the bundle under its name with a type fitting its value.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.MatrixCursor;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void rowBundlesKeepIdsAsLongsAndOtherColumnsByType() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "idGroup", "Year", "Name", "Hours", "Notes"});
        cursor.addRow(new Object[]{5000000000L, 7L, 2024, "Ann", 1.5, null});
        // Before moveToFirst the cursor sits at position -1, so there is no row to copy.
        assertNull(AppUtils.cursorRowToBundle(cursor));
        cursor.moveToFirst();
        Bundle row = AppUtils.cursorRowToBundle(cursor);
        // 5,000,000,000 is beyond int range, so _id has to survive as a long; idGroup is read as a
        // long too even though 7 would fit an int.
        assertEquals(5000000000L, row.getLong("_id"));
        assertEquals(7L, row.getLong("idGroup"));
        assertEquals(2024, row.getInt("Year"));
        assertEquals("Ann", row.getString("Name"));
        // The double column comes back through getFloat.
        assertEquals(1.5f, row.getFloat("Hours"), 1e-6);
        // A null column is left out of the bundle rather than stored as null.
        assertFalse(row.containsKey("Notes"));
    }
}
