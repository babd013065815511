package cz.alvovo.gtfs.structures;

import cz.alvovo.gtfs.io.csv.CsvConvert;

/**
 * One row of stop_times.txt. Times are seconds from midnight of the service day and may pass
 * 24 hours; null where the file leaves them empty.
 */
public class GtfsStopTimes {

    public String tripId;
    public String stopId;
    public int stopSequence;
    @CsvConvert(converter = GtfsTimeConverter.class)
    public Integer arrivalTime;
    @CsvConvert(converter = GtfsTimeConverter.class)
    public Integer departureTime;

    public GtfsStopTimes() {
    }

    public String getStopId() {
        return stopId;
    }

    public Integer getArrivalTime() {
        return arrivalTime;
    }

    public Integer getDepartureTime() {
        return departureTime;
    }

    @Override
    public String toString() {
        return "GtfsStopTimes{tripId='" + tripId + "', stopId='" + stopId + "', stopSequence=" + stopSequence
                + ", arrivalTime=" + arrivalTime + ", departureTime=" + departureTime + '}';
    }
}
