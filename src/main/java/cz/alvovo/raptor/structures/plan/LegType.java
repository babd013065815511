/*
 * Tells legs that ride a trip from legs that transfer between stops.
 */
package cz.alvovo.raptor.structures.plan;

public enum LegType {
    TRANSFER, TRIP
}
