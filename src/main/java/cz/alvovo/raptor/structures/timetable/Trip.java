package cz.alvovo.raptor.structures.timetable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.alvovo.gtfs.structures.GtfsStopTimes;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One run of a GTFS trip on one service day. All times are in seconds from midnight of the
 * timetable start date, so a 07:10 departure on the second service day is 86400 + 25800.
 */
public class Trip implements Serializable {

    private static final long serialVersionUID = -6338413766815883386L;

    private final String gtfsTripId;
    private final int tripDateSeconds;
    private final Route route;
    private final List<GtfsStopTimes> gtfsStopTimes;
    private final int[] arrivals;
    private final int[] departures;

    /**
     * A stop time without an arrival takes its departure, and the other way round.
     */
    public Trip(String gtfsTripId, int tripDateSeconds, Route route, List<GtfsStopTimes> gtfsStopTimes) {
        this.gtfsTripId = gtfsTripId;
        this.tripDateSeconds = tripDateSeconds;
        this.route = route;
        this.gtfsStopTimes = gtfsStopTimes;
        this.arrivals = new int[gtfsStopTimes.size()];
        this.departures = new int[gtfsStopTimes.size()];
        for (int i = 0; i < gtfsStopTimes.size(); i++) {
            GtfsStopTimes stopTime = gtfsStopTimes.get(i);
            Integer arrival = stopTime.arrivalTime != null ? stopTime.arrivalTime : stopTime.departureTime;
            Integer departure = stopTime.departureTime != null ? stopTime.departureTime : arrival;
            arrivals[i] = tripDateSeconds + arrival;
            departures[i] = tripDateSeconds + departure;
        }
    }

    public String getGtfsTripId() {
        return gtfsTripId;
    }

    /**
     * Seconds from the timetable start date to the day of this run.
     */
    public int getTripDateSeconds() {
        return tripDateSeconds;
    }

    /**
     * Left out of JSON, since the route refers back to its trips.
     */
    @JsonIgnore
    public Route getRoute() {
        return route;
    }

    public List<GtfsStopTimes> getGtfsStopTimes() {
        return gtfsStopTimes;
    }

    public int getArrivalAtStop(int index) {
        return arrivals[index];
    }

    public int getDepartureAtStop(int index) {
        return departures[index];
    }

    /**
     * Uses the first occurrence of the stop on the route.
     */
    public int getArrivalAtStop(Stop stop) {
        return arrivals[route.getStops().indexOf(stop)];
    }

    public int getDepartureAtStop(Stop stop) {
        return departures[route.getStops().indexOf(stop)];
    }

    public static List<String> extractStopIds(List<GtfsStopTimes> stopTimes) {
        return stopTimes.stream().map(stopTime -> stopTime.stopId).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "Trip{" +
                "gtfsTripId='" + gtfsTripId + '\'' +
                ", tripDateSeconds=" + tripDateSeconds +
                '}';
    }
}
