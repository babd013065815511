/*
 * Holds a flat, serializable copy of a plan leg. It keeps only ids, primitive values and strings,
 * not trip and stop objects. The copy constructor turns the trip into its GTFS id and date
 * seconds, stops into their ids, and departure and arrival times into ISO local date-time strings.
 * The no-argument constructor and the setters let an empty instance be filled field by field.
 */
package cz.alvovo.common.geojson;

import cz.alvovo.common.TransportMode;
import cz.alvovo.raptor.structures.plan.Leg;
import cz.alvovo.raptor.structures.plan.LegType;
import cz.alvovo.raptor.structures.timetable.Stop;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SimpleLeg implements Serializable {
    /**
     * Changing this value makes instances serialized before the change unreadable by Java
     * deserialization.
     */
    private static final long serialVersionUID = 535287948432306238L;

    private String gtfsTripId;
    /**
     * This is 0 when the source leg has no trip, so it cannot be told apart from a real value of
     * 0.
     */
    private int tripDateSeconds;
    private String sourceStopId;
    private String targetStopId;
    /**
     * The copy constructor never leaves this null, but the no-argument constructor does until
     * setStopIds is called.
     */
    private List<String> stopIds;
    private LegType type;
    private int duration;
    private TransportMode mode;
    private String sourceStopDepartureDateTime;
    private String targetStopArrivalDateTime;

    public SimpleLeg() {
    }

    /**
     * Each missing reference on the leg becomes null (or 0 for the trip date) instead of throwing,
     * so legs with no trip or stops can be copied.
     */
    public SimpleLeg(Leg leg) {
        this.gtfsTripId = leg.getTrip() == null ? null : leg.getTrip().getGtfsTripId();
        this.tripDateSeconds = leg.getTrip() == null ? 0 : leg.getTrip().getTripDateSeconds();
        this.sourceStopId = leg.getSourceStop() == null ? null : leg.getSourceStop().getId();
        this.targetStopId = leg.getTargetStop() == null ? null : leg.getTargetStop().getId();
        if (leg.getStops() != null) {
            // The ids keep the order of the leg's stop list.
            this.stopIds = leg.getStops().stream().map(Stop::getId).collect(Collectors.toList());
        } else {
            // A leg with no stop list gets an empty list, so readers of a copied leg can iterate
            // without a null check.
            this.stopIds = new ArrayList<>();
        }
        this.type = leg.getType();
        this.duration = leg.getDuration();
        this.mode = leg.getMode();
        // The date and time are joined by 'T' and no zone or offset is written. A null time stays
        // null instead of becoming a string.
        this.sourceStopDepartureDateTime = leg.getSourceStopDepartureDateTime() == null ? null : DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(leg.getSourceStopDepartureDateTime());
        this.targetStopArrivalDateTime = leg.getTargetStopArrivalDateTime() == null ? null : DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(leg.getTargetStopArrivalDateTime());
    }

    public String getGtfsTripId() {
        return gtfsTripId;
    }

    public int getTripDateSeconds() {
        return tripDateSeconds;
    }

    public void setTripDateSeconds(int tripDateSeconds) {
        this.tripDateSeconds = tripDateSeconds;
    }

    public void setGtfsTripId(String gtfsTripId) {
        this.gtfsTripId = gtfsTripId;
    }

    public String getSourceStopId() {
        return sourceStopId;
    }

    public void setSourceStopId(String sourceStopId) {
        this.sourceStopId = sourceStopId;
    }

    public String getTargetStopId() {
        return targetStopId;
    }

    public void setTargetStopId(String targetStopId) {
        this.targetStopId = targetStopId;
    }

    public List<String> getStopIds() {
        return stopIds;
    }

    public void setStopIds(List<String> stopIds) {
        this.stopIds = stopIds;
    }

    public LegType getType() {
        return type;
    }

    public void setType(LegType type) {
        this.type = type;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public TransportMode getMode() {
        return mode;
    }

    public void setMode(TransportMode mode) {
        this.mode = mode;
    }

    public String getSourceStopDepartureDateTime() {
        return sourceStopDepartureDateTime;
    }

    public void setSourceStopDepartureDateTime(String sourceStopDepartureDateTime) {
        this.sourceStopDepartureDateTime = sourceStopDepartureDateTime;
    }

    public String getTargetStopArrivalDateTime() {
        return targetStopArrivalDateTime;
    }

    public void setTargetStopArrivalDateTime(String targetStopArrivalDateTime) {
        this.targetStopArrivalDateTime = targetStopArrivalDateTime;
    }

    @Override
    public String toString() {
        return "SimpleLeg{" +
                "gtfsTripId='" + gtfsTripId + '\'' +
                ", sourceStopId='" + sourceStopId + '\'' +
                ", targetStopId='" + targetStopId + '\'' +
                ", stopIds=" + stopIds +
                ", type=" + type +
                ", duration=" + duration +
                ", mode=" + mode +
                ", sourceStopDepartureDateTime='" + sourceStopDepartureDateTime + '\'' +
                ", targetStopArrivalDateTime='" + targetStopArrivalDateTime + '\'' +
                '}';
    }
}
