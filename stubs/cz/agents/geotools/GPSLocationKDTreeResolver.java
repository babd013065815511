// Stand-in for the outside geo library (cz.agents), written for this project; not the original library.
package cz.agents.geotools;

import cz.agents.basestructures.GPSLocation;

/**
 * Gives the projected coordinates {x, y} (metres) of a GPSLocation to a KDTree.
 */
public class GPSLocationKDTreeResolver implements KDTree.CoordinatesResolver<GPSLocation> {

    public static double[] getCoords(GPSLocation location) {
        return new double[]{location.getProjectedX(), location.getProjectedY()};
    }

    @Override
    public double[] coordinates(GPSLocation node) {
        return getCoords(node);
    }
}
