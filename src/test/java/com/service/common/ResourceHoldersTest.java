package com.service.common;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceHoldersTest {
    @Test
    public void pinnedIdsAndHoldersResolveToTheSameResources() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        // raw ids of the first commit and the holder names meet in one resource
        assertEquals(StringResIds.resourceA0, ResourceIds.fromDate);
        assertEquals("from 1/5/2024", r.getString(2131820739, "1/5/2024"));
        assertEquals(2131296406, Ids.insetViewId);
        assertEquals("3 rows imported.", r.getQuantityString(StringIds.rowsImported, 3, 3));
        assertEquals(2131689476, StringIds.rowsImported);
        assertEquals("ic_star_on", r.getResourceEntryName(2131230947));
        // the what's-new dialog reads version codes and notes side by side
        assertEquals(r.getIntArray(2130903050).length, r.getStringArray(2130903051).length);
    }
}
