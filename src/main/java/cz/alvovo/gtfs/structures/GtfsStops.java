/*
 * Holds one stops.txt row; CsvImporter binds stop_id, stop_name, stop_lat and stop_lon to these
 * public fields, parsing the coordinates as doubles.
 */
package cz.alvovo.gtfs.structures;

/**
 * One row of stops.txt.
 */
public class GtfsStops {

    public String stopId;
    public String stopName;
    public double stopLat;
    public double stopLon;

    public GtfsStops() {
    }

    @Override
    public String toString() {
        return "GtfsStops{stopId='" + stopId + "', stopName='" + stopName + "', stopLat=" + stopLat
                + ", stopLon=" + stopLon + '}';
    }
}
