package cz.alvovo.analyser.util;

/**
 * Compile-time analyser settings. As static final primitives they are inlined into every class
 * that reads them, so a change only takes effect after those classes are recompiled.
 */
public class AnalyserConstant {
    /**
     * Flag determining whether text files with GeoJSON representation of map grid should be output.
     */
    public static final boolean SHOULD_OUTPUT_GEOJSON_GRID = false;

    /**
     * Flag determining whether text files with GeoJSON representation of stops should be output.
     */
    public static final boolean SHOULD_OUTPUT_GEOJSON_STOPS = false;

    /**
     * Flag determining whether a subset of all locations should be picked.
     */
    public static final boolean SHOULD_PICK_FEWER_LOCATIONS = false;

    /**
     * A constant expressing average speed of the motorized traffic in town.
     */
    public static final int AVG_SPEED_IN_TOWN = 35;

    /**
     * The price of a single ticket of public transport.
     */
    public static final int SINGLE_TICKET_PRICE = 300;

    /**
     * A flag indicating whether OSRM journeys should be logged.
     */
    public static final boolean SHOULD_LOG_OSRM_JOURNEYS = false;

}
