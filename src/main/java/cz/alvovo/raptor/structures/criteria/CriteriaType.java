package cz.alvovo.raptor.structures.criteria;

/**
 * Types of criteria that can be used during calculation
 */
public enum CriteriaType {
    /**
     * Plan keys its criteria map by these constants.
     */
    ARRIVAL_TIME,
    PRICE,
    NUM_OF_TRIPS,
    PASSENGER_VOLUME
}
