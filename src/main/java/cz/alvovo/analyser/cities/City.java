/*
 * Bundles a city's name, EPSG code and bounding box with a coordinate Transformer built from that
 * code, so callers such as CityUtil can convert latitude/longitude positions for this city.
 */
package cz.alvovo.analyser.cities;

import cz.agents.basestructures.BoundingBox;
import cz.agents.geotools.Transformer;

import java.io.Serializable;

/**
 * Contains city-specific stuff.
 */
public class City implements Serializable {
    private static final long serialVersionUID = -3534960371521927869L;
    private final String name;
    private final int srid;
    private final BoundingBox boundingBox;
    private final Transformer transformer;

    /**
     * @param name          The city name.
     * @param srid          The EPSG code of the city.
     * @param boundingBox   The bounding box of the city.
     */
    public City(String name, int srid, BoundingBox boundingBox) {
        this.name = name;
        this.srid = srid;
        this.boundingBox = boundingBox;
        // Built once from the final srid, so the transformer always matches the code returned by
        // getSrid.
        this.transformer = new Transformer(srid);
    }

    public String getName() {
        // Lower-cased on every call, e.g. "Prague" gives "prague"; CityUtil uses this value as the
        // key for city property lookups.
        return name.toLowerCase();
    }

    public int getSrid() {
        return srid;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public Transformer getTransformer() {
        return transformer;
    }

    @Override
    public String toString() {
        // Prints the name as stored, not lower-cased, and leaves out the transformer.
        return "City{" +
                "name='" + name + '\'' +
                ", srid=" + srid +
                ", boundingBox=" + boundingBox +
                '}';
    }
}
