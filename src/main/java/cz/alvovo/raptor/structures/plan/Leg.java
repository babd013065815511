/*
 * One part of a plan, either riding a trip or transferring between two stops, with its stops,
 * type, duration, mode and absolute departure and arrival times. All fields are final and set once
 * by the constructor. Equality and hashing use only source stop, target stop, duration and mode.
 * So two legs with the same endpoints, duration and mode compare equal even if their trips, types,
 * stop lists or times differ. Plan.equals relies on this when it compares leg lists.
 */
package cz.alvovo.raptor.structures.plan;

import cz.alvovo.common.TransportMode;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Trip;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

/**
 * Class representing part of a plan between two points
 */
public class Leg implements Serializable {

    private static final long serialVersionUID = 6198955434763029092L;

    /**
     * May be null; getTrip returns it as is, so callers must check before dereferencing.
     */
    private final Trip trip;

    private final Stop sourceStop;
    private final Stop targetStop;
    private final List<Stop> stops;

    private final LegType type;

    private final int duration;

    private final TransportMode mode;

    private final LocalDateTime sourceStopDepartureDateTime;
    private final LocalDateTime targetStopArrivalDateTime;

    public Leg(Trip trip, Stop sourceStop, Stop targetStop, List<Stop> stops, LegType type, int duration, TransportMode mode,
               LocalDateTime sourceStopDepartureDateTime, LocalDateTime targetStopArrivalDateTime) {
        this.trip = trip;
        this.sourceStop = sourceStop;
        this.targetStop = targetStop;
        // The list is kept by reference, so later changes made by the caller show through
        // getStops.
        this.stops = stops;
        this.type = type;
        this.duration = duration;
        this.mode = mode;
        this.sourceStopDepartureDateTime = sourceStopDepartureDateTime;
        this.targetStopArrivalDateTime = targetStopArrivalDateTime;
    }

    public Trip getTrip() {
        return trip;
    }

    public Stop getSourceStop() {
        return sourceStop;
    }

    public Stop getTargetStop() {
        return targetStop;
    }

    public List<Stop> getStops() {
        return stops;
    }

    public LegType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public TransportMode getMode() {
        return mode;
    }

    public LocalDateTime getSourceStopDepartureDateTime() {
        return sourceStopDepartureDateTime;
    }

    public LocalDateTime getTargetStopArrivalDateTime() {
        return targetStopArrivalDateTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Leg leg = (Leg) o;

        // Trip, type, stop list and times are deliberately left out of the comparison.
        if (duration != leg.duration) return false;
        if (!Objects.equals(sourceStop, leg.sourceStop)) return false;
        if (!Objects.equals(targetStop, leg.targetStop)) return false;
        return mode == leg.mode;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields equals compares, keeping equal legs in the same hash
        // bucket.
        return Objects.hash(sourceStop, targetStop, duration, mode);
    }

    /**
     * A transfer leg has no trip, and its GTFS trip id reads null.
     */
    @Override
    public String toString() {
        return "Leg{" +
                "gtfsTripId=" + (trip == null ? null : trip.getGtfsTripId()) +
                ", sourceStop=" + sourceStop +
                ", targetStop=" + targetStop +
                ", stops=" + stops +
                ", type=" + type +
                ", duration=" + duration +
                ", mode=" + mode +
                ", sourceStopDepartureDateTime=" + sourceStopDepartureDateTime +
                ", targetStopArrivalDateTime=" + targetStopArrivalDateTime +
                '}';
    }
}
