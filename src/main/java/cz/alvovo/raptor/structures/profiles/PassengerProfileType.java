package cz.alvovo.raptor.structures.profiles;

/**
 * Written to and read from request files by name.
 */
public enum PassengerProfileType {
    FUZZY_DOMINANCE,
    EARLIEST_TIME,
    LOW_VOLUME
}
