/*
 * Mutable holder for a longitude and latitude pair, both 0.0 until set.
 */
package unnamed;

/**
 * 定位结果：经度和纬度。
 */
public class CellEvent {

    private double longitude;

    private double latitude;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
