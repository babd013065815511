/*
 * A StopSegment tagged with a GTFS trip id, used by CityUtil as the key for per-trip-segment
 * passenger volumes. Identity is the trip id plus the two stops only; route id, route type and the
 * departure/arrival times are descriptive extras that equals and hashCode ignore. A segment built
 * with the short constructor therefore matches a fully populated one with the same trip and stops.
 */
package cz.alvovo.analyser.cities;

import cz.alvovo.gtfs.structures.GtfsRouteType;

import java.time.LocalDateTime;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds information about a segment that's used as identification of a trip part.
 */
public class TripSegment extends StopSegment {
    private static final long serialVersionUID = -2506833292106860559L;
    private final String gtfsTripId;
    /**
     * This field and the three below are null when the short constructor is used.
     */
    private final String routeId;
    private final GtfsRouteType routeType;
    private final LocalDateTime fromStopDepartureDateTime;
    private final LocalDateTime toStopArrivalDateTime;

    /**
     * Leaves route id, route type and both times null, which is enough for lookups because
     * equality ignores them; CityUtil.loadPassengerVolumes builds its keys this way.
     */
    public TripSegment(@NotNull String gtfsTripId, @NotNull String fromStop, @NotNull String toStop) {
        this(gtfsTripId, fromStop, toStop, null, null, null, null);
    }

    /**
     * @param gtfsTripId    The gtfs trip id of the segment.
     * @param routeId       Not needed for distinguishing trip segment but provides useful information for further analysis.
     */
    public TripSegment(@NotNull String gtfsTripId, @NotNull String fromStop, @NotNull String toStop,
                       @Nullable String routeId, @Nullable GtfsRouteType routeType,
                       @Nullable LocalDateTime fromStopDepartureDateTime, @Nullable LocalDateTime toStopArrivalDateTime) {
        super(fromStop, toStop);
        this.gtfsTripId = gtfsTripId;
        this.routeId = routeId;
        this.routeType = routeType;
        this.fromStopDepartureDateTime = fromStopDepartureDateTime;
        this.toStopArrivalDateTime = toStopArrivalDateTime;
    }

    public String getGtfsTripId() {
        return gtfsTripId;
    }

    public String getRouteId() {
        return routeId;
    }

    public GtfsRouteType getRouteType() {
        return routeType;
    }

    public LocalDateTime getFromStopDepartureDateTime() {
        return fromStopDepartureDateTime;
    }

    public LocalDateTime getToStopArrivalDateTime() {
        return toStopArrivalDateTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TripSegment that = (TripSegment) o;
        // Trip id compared null-safely; the other extra fields are deliberately left out, e.g.
        // (t1, A, B) equals (t1, A, B, r9, type, times).
        return Objects.equals(gtfsTripId, that.gtfsTripId);
    }

    @Override
    public int hashCode() {
        // Uses the parent hash plus trip id only, consistent with equals.
        return Objects.hash(super.hashCode(), gtfsTripId);
    }

    @Override
    public String toString() {
        // Shows trip id, route and times, but not the stop ids.
        return "TripSegment{" +
                "gtfsTripId='" + gtfsTripId + '\'' +
                ", routeId='" + routeId + '\'' +
                ", routeType=" + routeType +
                ", fromStopDepartureDateTime=" + fromStopDepartureDateTime +
                ", toStopArrivalDateTime=" + toStopArrivalDateTime +
                '}';
    }
}
