/*
 * Lists the travel modes, each with a fixed OSRM routing profile and numeric parameters for cost
 * per minute and per km, average speed, range and time penalty. PT has no routing profile, and
 * asking it for one throws.
 */
package cz.alvovo.common;

import cz.alvovo.osrm.util.OsrmProfile;

import org.jetbrains.annotations.NotNull;

public enum TransportMode {

    /**
     * The arguments are in the order profile, cents per minute, cents per km, km/h, range in
     * metres, penalty in seconds; for example, BICYCLE costs 100 per km, moves at 15 km/h, reaches
     * 4000 m and adds 120 s.
     */
    FOOT(OsrmProfile.WALKING, 0, 0, 5, 2000, 0),
    BICYCLE(OsrmProfile.CYCLING, 0, 100, 15, 4000, 120),
    CAR(OsrmProfile.DRIVING, 0, 100, 35, 8000, 600),
    TAXI(OsrmProfile.DRIVING, 0, 100, 35, 8000, 600),
    /**
     * All of PT's numbers are zero and its profile is null.
     */
    PT(null, 0, 0, 0, 0, 0);

    private OsrmProfile osrmProfile;
    private double centsPerMin;
    private double centsPerKm;
    private double avgSpeedInKmh;
    private double rangeInM;
    private int timePenalizationInS;

    TransportMode(OsrmProfile osrmProfile, double centsPerMin, double centsPerKm, double avgSpeedInKmh, double rangeInM, int timePenalizationInS) {
        this.osrmProfile = osrmProfile;
        this.centsPerMin = centsPerMin;
        this.centsPerKm = centsPerKm;
        this.avgSpeedInKmh = avgSpeedInKmh;
        this.rangeInM = rangeInM;
        this.timePenalizationInS = timePenalizationInS;
    }

    /**
     * Throws for PT instead of returning null, so callers get the non-null profile the annotation
     * promises.
     */
    @NotNull
    public OsrmProfile getOsrmProfile() {
        if (osrmProfile == null) {
            throw new RuntimeException("Can't determine an OSRM profile for the transport mode '" + this.name() + "'.");
        }
        return osrmProfile;
    }

    public double getCentsPerMin() {
        return centsPerMin;
    }

    public double getCentsPerKm() {
        return centsPerKm;
    }

    public double getAvgSpeedInKmh() {
        return avgSpeedInKmh;
    }

    public double getRangeInM() {
        return rangeInM;
    }

    public int getTimePenalizationInS() {
        return timePenalizationInS;
    }
}
