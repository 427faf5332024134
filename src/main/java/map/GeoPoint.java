/*
 * Mutable latitude and longitude pair, stored exactly as given with no range checks.
 */
package map;

public final class GeoPoint {

    public double latitude;
    public double longitude;

    public GeoPoint(double Latitude, double Longitude)
    {
        this.latitude = Latitude;
        this.longitude = Longitude;
    }
}
