/*
 * Holds network-wide totals for a set of plans as an immutable, serializable value. The
 * constructor stores the passed totals and counts and derives hours, average minutes and average
 * price per passenger from them, treating each plan as one passenger. The getters only return
 * those stored values, and toString prints all twelve fields.
 */
package cz.alvovo.analyser.kpis;

import java.io.Serializable;

public class NetworkKpi implements Serializable {
    /**
     * Fixed so serialized instances keep matching this class across compatible changes.
     */
    private static final long serialVersionUID = -6802564502327797578L;

    private final long numOfPlans;
    // total duration in seconds
    private final long totalDurationInS;
    /**
     * Derived in the constructor rather than passed in, as is the per-passenger minutes value
     * below.
     */
    private final double totalDurationInH;
    private final double avgDurationPerPassengerInMin;

    // total price in Eur
    private final long totalPriceInEur;
    private final double avgPricePerPassengerInEur;

    private final double avgNumOfTripsPerPassenger;
    private final double avgVolumePerPassenger;

    /**
     * These four counts are stored exactly as passed in; nothing here checks them against each
     * other or against numOfPlans.
     */
    private final long numOfUsedTripSegments;
    private final long numOfTripSegmentWithInconvenientVolume;
    private final long numOfOverCapacityTripSegments;
    private final long numOfOverCapacityTripSegmentUsages;

    public NetworkKpi(long numOfPlans, long totalDurationInS, long totalPriceInEur, double avgNumOfTripsPerPassenger,
                      double avgVolumePerPassenger,
                      long numOfUsedTripSegments, long numOfTripSegmentWithInconvenientVolume,
                      long numOfOverCapacityTripSegments, long numOfOverCapacityTripSegmentUsages) {
        this.numOfPlans = numOfPlans;
        this.totalDurationInS = totalDurationInS;
        // Computed in float and then widened to double, so it carries only float precision; 7200 s
        // gives 2.0 h.
        this.totalDurationInH = (float) totalDurationInS / 3600f;
        // Divides by numOfPlans: 7200 s over 4 plans gives 1800 s, which is 30.0 minutes. With
        // numOfPlans 0, float division gives Infinity, or NaN when the total is also 0.
        this.avgDurationPerPassengerInMin = ((float) totalDurationInS / numOfPlans) / 60.0f;
        this.totalPriceInEur = totalPriceInEur;
        // Average price per plan: 12 Eur over 4 plans gives 3.0, with the same zero-plan behavior
        // as the duration average.
        this.avgPricePerPassengerInEur = (float) totalPriceInEur / numOfPlans;
        this.avgNumOfTripsPerPassenger = avgNumOfTripsPerPassenger;
        this.avgVolumePerPassenger = avgVolumePerPassenger;
        this.numOfUsedTripSegments = numOfUsedTripSegments;
        this.numOfTripSegmentWithInconvenientVolume = numOfTripSegmentWithInconvenientVolume;
        this.numOfOverCapacityTripSegments = numOfOverCapacityTripSegments;
        this.numOfOverCapacityTripSegmentUsages = numOfOverCapacityTripSegmentUsages;
    }

    public long getNumOfPlans() {
        return numOfPlans;
    }

    public long getTotalDurationInS() {
        return totalDurationInS;
    }

    public double getTotalDurationInH() {
        return totalDurationInH;
    }

    public double getAvgDurationPerPassengerInMin() {
        return avgDurationPerPassengerInMin;
    }

    public long getTotalPriceInEur() {
        return totalPriceInEur;
    }

    public double getAvgPricePerPassengerInEur() {
        return avgPricePerPassengerInEur;
    }

    public double getAvgNumOfTripsPerPassenger() {
        return avgNumOfTripsPerPassenger;
    }

    public double getAvgVolumePerPassenger() {
        return avgVolumePerPassenger;
    }

    public long getNumOfUsedTripSegments() {
        return numOfUsedTripSegments;
    }

    public long getNumOfTripSegmentWithInconvenientVolume() {
        return numOfTripSegmentWithInconvenientVolume;
    }

    public long getNumOfOverCapacityTripSegments() {
        return numOfOverCapacityTripSegments;
    }

    public long getNumOfOverCapacityTripSegmentUsages() {
        return numOfOverCapacityTripSegmentUsages;
    }

    @Override
    public String toString() {
        return "NetworkKpi{" +
                "numOfPlans=" + numOfPlans +
                ", totalDurationInS=" + totalDurationInS +
                ", totalDurationInH=" + totalDurationInH +
                ", avgDurationPerPassengerInMin=" + avgDurationPerPassengerInMin +
                ", totalPriceInEur=" + totalPriceInEur +
                ", avgPricePerPassengerInEur=" + avgPricePerPassengerInEur +
                ", avgNumOfTripsPerPassenger=" + avgNumOfTripsPerPassenger +
                ", avgVolumePerPassenger=" + avgVolumePerPassenger +
                ", numOfUsedTripSegments=" + numOfUsedTripSegments +
                ", numOfTripSegmentWithInconvenientVolume=" + numOfTripSegmentWithInconvenientVolume +
                ", numOfOverCapacityTripSegments=" + numOfOverCapacityTripSegments +
                ", numOfOverCapacityTripSegmentUsages=" + numOfOverCapacityTripSegmentUsages +
                '}';
    }
}
