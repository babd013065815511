package cz.alvovo.raptor.structures.timetable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A timetable stop. getRoutes and getIndices are parallel lists: each route through the stop with
 * the stop's index in that route.
 */
public class Stop implements Serializable {

    private static final long serialVersionUID = -1560853795587318207L;

    private final String id;
    private final String name;
    private final double stopLat;
    private final double stopLon;

    private final List<Route> routes = new ArrayList<>();
    private final List<Integer> indices = new ArrayList<>();
    private final List<Transfer> transfers = new ArrayList<>();

    public Stop(String id, String name, double stopLat, double stopLon) {
        this.id = id;
        this.name = name;
        this.stopLat = stopLat;
        this.stopLon = stopLon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getStopLat() {
        return stopLat;
    }

    public double getStopLon() {
        return stopLon;
    }

    /**
     * Left out of JSON, since the routes refer back to their stops.
     */
    @JsonIgnore
    public List<Route> getRoutes() {
        return routes;
    }

    @JsonIgnore
    public List<Integer> getIndices() {
        return indices;
    }

    /**
     * The footpaths that leave this stop. Left out of JSON, since they refer back to stops.
     */
    @JsonIgnore
    public List<Transfer> getTransfers() {
        return transfers;
    }

    void addRoute(Route route, int index) {
        routes.add(route);
        indices.add(index);
    }

    void addTransfer(Transfer transfer) {
        transfers.add(transfer);
    }

    @Override
    public String toString() {
        return "Stop{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
