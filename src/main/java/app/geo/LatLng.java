/*
 * Holds a mutable pair of latitude and longitude as two public doubles.
 */
package app.geo;

public class LatLng {

    public double latitude;
    public double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
