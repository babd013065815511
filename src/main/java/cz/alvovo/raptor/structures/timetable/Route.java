package cz.alvovo.raptor.structures.timetable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The trips of one GTFS route that share one stop sequence, sorted by their departure at the
 * first stop.
 */
public class Route implements Serializable {

    private static final long serialVersionUID = 8733005873498442618L;

    private final String routeId;
    private final List<Stop> stops;
    private final List<Trip> trips = new ArrayList<>();

    public Route(String routeId, List<Stop> stops) {
        this.routeId = routeId;
        this.stops = stops;
    }

    /**
     * The GTFS route_id.
     */
    public String getRouteId() {
        return routeId;
    }

    public List<Stop> getStops() {
        return stops;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    @Override
    public String toString() {
        return "Route{" +
                "routeId='" + routeId + '\'' +
                ", stops=" + stops.size() +
                ", trips=" + trips.size() +
                '}';
    }
}
