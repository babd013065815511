// Stand-in for the outside geo library (cz.agents), written for this project; not the original library.
package cz.agents.geotools;

import cz.agents.basestructures.GPSLocation;

public final class GPSLocationTools {

    private GPSLocationTools() {
    }

    public static GPSLocation createGPSLocation(double latitude, double longitude, double elevation,
                                                Transformer transformer) {
        double[] projected = transformer.project(latitude, longitude);
        return new GPSLocation(latitude, longitude, projected[0], projected[1], elevation);
    }
}
