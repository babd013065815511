package cz.alvovo.gtfs.structures;

/**
 * One row of routes.txt. The route type is a GTFS route_type code, see {@link GtfsRouteType}.
 */
public class GtfsRoutes {

    public String routeId;
    public String routeShortName;
    public short routeType;

    public GtfsRoutes() {
    }

    public String getRouteId() {
        return routeId;
    }

    public short getRouteType() {
        return routeType;
    }

    @Override
    public String toString() {
        return "GtfsRoutes{routeId='" + routeId + "', routeShortName='" + routeShortName + "', routeType="
                + routeType + '}';
    }
}
