/*
 * Checks that getCenter averages the corners, and that a box from longitude 170 to -170 crosses
 * the antimeridian and is centred on 180, not 0.
 */
package app.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LatLngBoundsTest {
    @Test
    public void centreIsTheMeanAndUnwrapsTheAntimeridian() {
        LatLng c = new LatLngBounds(new LatLng(10, 20), new LatLng(30, 40)).getCenter();
        assertEquals(20, c.latitude, 1e-9);
        assertEquals(30, c.longitude, 1e-9);
        assertEquals(180, new LatLngBounds(new LatLng(0, 170), new LatLng(0, -170)).getCenter().longitude, 1e-9);
    }
}
