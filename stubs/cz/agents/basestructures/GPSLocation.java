// Stand-in for the outside geo library (cz.agents), written for this project; not the original library.
package cz.agents.basestructures;

import java.io.Serializable;

/**
 * A WGS84 position together with its coordinates projected (in metres) to the city's EPSG system.
 * Two locations are equal when all their values are equal.
 */
public class GPSLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;
    private final int latE6;
    private final int lonE6;
    private final double projectedX;
    private final double projectedY;
    private final double elevation;

    public GPSLocation(double latitude, double longitude, double projectedX, double projectedY, double elevation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.latE6 = (int) Math.round(latitude * 1E6);
        this.lonE6 = (int) Math.round(longitude * 1E6);
        this.projectedX = projectedX;
        this.projectedY = projectedY;
        this.elevation = elevation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLatE6() {
        return latE6;
    }

    public int getLonE6() {
        return lonE6;
    }

    /** Easting in metres. */
    public double getProjectedX() {
        return projectedX;
    }

    /** Northing in metres. */
    public double getProjectedY() {
        return projectedY;
    }

    public double getElevation() {
        return elevation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GPSLocation)) {
            return false;
        }
        GPSLocation that = (GPSLocation) o;
        return Double.compare(latitude, that.latitude) == 0
                && Double.compare(longitude, that.longitude) == 0
                && Double.compare(projectedX, that.projectedX) == 0
                && Double.compare(projectedY, that.projectedY) == 0
                && Double.compare(elevation, that.elevation) == 0;
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(latitude);
        result = 31 * result + Double.hashCode(longitude);
        result = 31 * result + Double.hashCode(projectedX);
        result = 31 * result + Double.hashCode(projectedY);
        result = 31 * result + Double.hashCode(elevation);
        return result;
    }

    @Override
    public String toString() {
        return "GPSLocation{" +
                "lat=" + latitude +
                ", lon=" + longitude +
                ", x=" + projectedX +
                ", y=" + projectedY +
                ", elevation=" + elevation +
                '}';
    }
}
