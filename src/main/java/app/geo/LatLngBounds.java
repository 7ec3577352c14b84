/*
 * Holds a south-west and a north-east corner and computes their midpoint, handling boxes whose
 * longitudes wrap past 180.
 */
package app.geo;

public class LatLngBounds {
    public LatLng southWest;
    public LatLng northEast;

    public LatLngBounds(LatLng southWest, LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public final LatLng getCenter() {
        double targetLatitude = (southWest.latitude + northEast.latitude) / 2.0;
        double neLongitude = northEast.longitude;
        double swLongitude = southWest.longitude;
        // Bounds crossing the antimeridian
        if (swLongitude > neLongitude) {
            // For example, south-west 170 and north-east -170 give 190 here, so the midpoint is
            // 180 rather than 0.
            neLongitude += 360;
        }
        double targetLongitude = (swLongitude + neLongitude) / 2.0;
        return new LatLng(targetLatitude, targetLongitude);
    }
}
