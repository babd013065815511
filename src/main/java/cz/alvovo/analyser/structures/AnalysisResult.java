/*
 * Bundles the network KPI and the per-trip-segment passenger counts from one analysis run; both
 * fields are set only in the constructor.
 */
package cz.alvovo.analyser.structures;

import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.analyser.kpis.NetworkKpi;

import java.util.Map;

public class AnalysisResult {

    private final NetworkKpi networkKpi;
    private final Map<TripSegment, Long> tripSegmentVolumes;

    public AnalysisResult(NetworkKpi networkKpi, Map<TripSegment, Long> tripSegmentVolumes) {
        this.networkKpi = networkKpi;
        this.tripSegmentVolumes = tripSegmentVolumes;
    }

    public NetworkKpi getNetworkKpi() {
        return networkKpi;
    }

    public Map<TripSegment, Long> getTripSegmentVolumes() {
        return tripSegmentVolumes;
    }

    @Override
    public String toString() {
        // Prints only the KPI; the segment-volume map is left out of the text.
        return "AnalysisResult{" +
                "networkKpi=" + networkKpi +
                '}';
    }

}
