// Stand-in for the outside geo library (cz.agents), written for this project; not the original library.
package cz.agents.basestructures;

import java.io.Serializable;

/**
 * A longitude/latitude rectangle in E6 units (degrees * 1e6). Both bounds are inclusive.
 */
public class BoundingBox implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int minLonE6;
    private final int minLatE6;
    private final int maxLonE6;
    private final int maxLatE6;

    public BoundingBox(int minLonE6, int minLatE6, int maxLonE6, int maxLatE6) {
        this.minLonE6 = minLonE6;
        this.minLatE6 = minLatE6;
        this.maxLonE6 = maxLonE6;
        this.maxLatE6 = maxLatE6;
    }

    public boolean inside(int lonE6, int latE6) {
        return lonE6 >= minLonE6 && lonE6 <= maxLonE6
                && latE6 >= minLatE6 && latE6 <= maxLatE6;
    }

    public int getMinLonE6() {
        return minLonE6;
    }

    public int getMinLatE6() {
        return minLatE6;
    }

    public int getMaxLonE6() {
        return maxLonE6;
    }

    public int getMaxLatE6() {
        return maxLatE6;
    }

    @Override
    public String toString() {
        return "BoundingBox{" +
                "minLonE6=" + minLonE6 +
                ", minLatE6=" + minLatE6 +
                ", maxLonE6=" + maxLonE6 +
                ", maxLatE6=" + maxLatE6 +
                '}';
    }
}
