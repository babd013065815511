// Stand-in for the outside geo library (cz.agents), written for this project; not the original library.
package cz.agents.geotools;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.io.Serializable;

/**
 * Projects WGS84 latitude/longitude to the EPSG:srid coordinate system (in metres) using proj4j.
 * Only the srid is serialized; the proj4j transform is created on first use.
 */
public class Transformer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int srid;
    private transient CoordinateTransform toProjected;

    public Transformer(int srid) {
        this.srid = srid;
    }

    /**
     * @return {x, y} in the target system; for projected systems these are easting and northing
     */
    public synchronized double[] project(double latitude, double longitude) {
        if (toProjected == null) {
            CRSFactory crsFactory = new CRSFactory();
            CoordinateReferenceSystem wgs84 = crsFactory.createFromName("EPSG:4326");
            CoordinateReferenceSystem target = crsFactory.createFromName("EPSG:" + srid);
            toProjected = new CoordinateTransformFactory().createTransform(wgs84, target);
        }
        // proj4j takes geographic coordinates as x = longitude, y = latitude
        ProjCoordinate result = toProjected.transform(new ProjCoordinate(longitude, latitude), new ProjCoordinate());
        return new double[]{result.x, result.y};
    }
}
