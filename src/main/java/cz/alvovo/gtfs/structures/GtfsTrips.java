/*
 * Holds one trips.txt row, whose route and service ids Gtfs.removeIllegalElements checks against
 * known routes and services.
 */
package cz.alvovo.gtfs.structures;

/**
 * One row of trips.txt.
 */
public class GtfsTrips {

    public String routeId;
    public String serviceId;
    public String tripId;

    public GtfsTrips() {
    }

    @Override
    public String toString() {
        return "GtfsTrips{routeId='" + routeId + "', serviceId='" + serviceId + "', tripId='" + tripId + "'}";
    }
}
