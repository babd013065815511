/*
 * Identifies a directed hop between two stop ids and serves as the equality base for RouteSegment
 * and TripSegment, which add their own id fields. Equality uses both stop ids and direction, so A
 * to B differs from B to A. Instances are immutable, which keeps them valid as hash keys.
 */
package cz.alvovo.analyser.cities;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Holds information about a segment that's used as identification of a route part.
 */
public class StopSegment implements Serializable {
    private static final long serialVersionUID = -9219708362855060300L;
    private final String fromStop;
    private final String toStop;

    public StopSegment(@NotNull String fromStop, @NotNull String toStop) {
        this.fromStop = fromStop;
        this.toStop = toStop;
    }

    public String getFromStop() {
        return fromStop;
    }

    public String getToStop() {
        return toStop;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so subclass instances only equal instances of their own class.
        if (o == null || getClass() != o.getClass()) return false;
        StopSegment that = (StopSegment) o;
        // Relies on the non-null stops required by the constructor; a null fromStop would throw
        // NullPointerException here.
        return fromStop.equals(that.fromStop) &&
                toStop.equals(that.toStop);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal segments share a hash.
        return Objects.hash(fromStop, toStop);
    }

    @Override
    public String toString() {
        return "StopSegment{" +
                "fromStop='" + fromStop + '\'' +
                ", toStop='" + toStop + '\'' +
                '}';
    }
}
