package br.com.ixvetor.nr18.log;

/**
 * The device's last known location, kept as JSON in the "localizacao" preference and sent in the
 * "Localizacao" header. time is the fix's time in milliseconds.
 */
public class Localizacao {

    private double latitude;
    private double longitude;
    private double altitude;
    private long time;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
