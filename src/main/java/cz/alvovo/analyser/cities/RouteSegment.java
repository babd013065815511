/*
 * A StopSegment also keyed by route id, so the same stop pair on two routes gives two distinct map
 * keys; equals and hashCode extend the parent's stop comparison with routeId.
 */
package cz.alvovo.analyser.cities;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Holds information about a segment that's used as identification of a route part.
 */
public class RouteSegment extends StopSegment {
    private static final long serialVersionUID = -8143951317541858954L;
    /**
     * Assigned only in the constructor.
     */
    private String routeId;

    public RouteSegment(@NotNull String routeId, @NotNull String fromStop, @NotNull String toStop) {
        super(fromStop, toStop);
        this.routeId = routeId;
    }

    public String getRouteId() {
        return routeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a RouteSegment never equals a plain StopSegment or a
        // TripSegment with the same stops.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RouteSegment that = (RouteSegment) o;
        return Objects.equals(routeId, that.routeId);
    }

    @Override
    public int hashCode() {
        // Combines the parent's hash with routeId, matching the fields equals compares.
        return Objects.hash(super.hashCode(), routeId);
    }

    @Override
    public String toString() {
        // Prints only the route id; the stop ids are not included.
        return "RouteSegment{" +
                "routeId='" + routeId + '\'' +
                '}';
    }
}
