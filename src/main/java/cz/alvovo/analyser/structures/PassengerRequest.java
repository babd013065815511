/*
 * Holds one passenger's trip-planning query: who travels, from where, to which candidate targets,
 * when, and which first-mile modes may be used. Every field is final and set once by the
 * constructor, and the getters hand back the stored references, so the list and the set are shared
 * with whoever passed them in.
 */
package cz.alvovo.analyser.structures;

import cz.agents.basestructures.GPSLocation;
import cz.alvovo.common.TransportMode;
import cz.alvovo.raptor.structures.profiles.PassengerProfile;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable object containing information about a trip plan request.
 */
public class PassengerRequest implements Serializable {

    private static final long serialVersionUID = 7841174519462426892L;

    private final long id;
    private final PassengerProfile passengerProfile;
    private final GPSLocation sourceLocation;
    /**
     * Several destinations can be held; the list is stored as given, with no check on its size or
     * contents.
     */
    private final List<GPSLocation> targetLocations;
    private final LocalDateTime departureDateTime;
    /**
     * Restricts the modes for the first leg out of sourceLocation; an empty set is stored as is.
     */
    private final Set<TransportMode> allowedFirstMileModes;

    /**
     * The NotNull annotations state the non-null precondition for every reference argument; the
     * constructor itself performs no checks and makes no copies.
     */
    public PassengerRequest(
            long id,
            @NotNull PassengerProfile passengerProfile,
            @NotNull GPSLocation sourceLocation,
            @NotNull List<GPSLocation> targetLocations,
            @NotNull LocalDateTime departureDateTime,
            @NotNull Set<TransportMode> allowedFirstMileModes) {
        this.id = id;
        this.passengerProfile = passengerProfile;
        this.sourceLocation = sourceLocation;
        this.targetLocations = targetLocations;
        this.departureDateTime = departureDateTime;
        this.allowedFirstMileModes = allowedFirstMileModes;
    }

    public long getId() {
        return id;
    }

    public PassengerProfile getPassengerProfile() {
        return passengerProfile;
    }

    public GPSLocation getSourceLocation() {
        return sourceLocation;
    }

    public List<GPSLocation> getTargetLocations() {
        return targetLocations;
    }

    public LocalDateTime getDepartureDateTime() {
        return departureDateTime;
    }

    public Set<TransportMode> getAllowedFirstMileModes() {
        return allowedFirstMileModes;
    }

    @Override
    public String toString() {
        return "PassengerRequest{" +
                "id=" + id +
                ", passengerProfile=" + passengerProfile +
                ", sourceLocation=" + sourceLocation +
                ", targetLocations=" + targetLocations +
                ", departureDateTime=" + departureDateTime +
                ", allowedFirstMileModes=" + allowedFirstMileModes +
                '}';
    }
}
