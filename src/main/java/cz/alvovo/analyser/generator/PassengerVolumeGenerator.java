package cz.alvovo.analyser.generator;

import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.gtfs.structures.Gtfs;
import cz.alvovo.gtfs.structures.GtfsRouteType;
import cz.alvovo.gtfs.structures.GtfsStops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PassengerVolumeGenerator {

    /**
     * Converts absolute passengers per trip segment into a load ratio of the maximum capacity for
     * the segment's route type.
     */
    @NotNull
    public static Map<List<String>, Float> generatePassengerVolume(@NotNull final City city,
                                                                   @NotNull final Map<TripSegment, Long> tripSegmentVolumes) {
        // Load the maximum capacity for each transport mode
        final Map<GtfsRouteType, Integer> maxCapacities = CityUtil.loadModeMaxCapacities(city.getName());

        Map<List<String>, Float> tripSegmentVolumesInPerc = new HashMap<>();

        for (var entry : tripSegmentVolumes.entrySet()) {
            TripSegment tripSegment = entry.getKey();

            // Every route type in the volumes needs a capacity entry, or unboxing null below
            // throws.
            Integer maxCapacity = maxCapacities.get(tripSegment.getRouteType());

            // Compute volume in percentages
            float volumePerc = (float) entry.getValue() / maxCapacity;

            // Represent the trip segment as a list of its trip id, from stop and to stop
            List<String> tripSegmentAsListOfStrings = new ArrayList<>();
            tripSegmentAsListOfStrings.add(tripSegment.getGtfsTripId());
            tripSegmentAsListOfStrings.add(tripSegment.getFromStop());
            tripSegmentAsListOfStrings.add(tripSegment.getToStop());

            // List keys compare by content, so segments with the same trip id and stops collapse
            // into one entry, and the last one wins.
            tripSegmentVolumesInPerc.put(tripSegmentAsListOfStrings, volumePerc);
        }

        return tripSegmentVolumesInPerc;
    }

    @NotNull
    private static Map<List<Double>, List<String>> collectStopIdsByLocation(@NotNull final City city) {
        Gtfs gtfs = CityUtil.loadGTFS(city);

        // Map<stopId, GtfsStops>
        Collection<GtfsStops> gtfsStops = gtfs.getStops().values();
        // Map<location, List<GtfsStops>>
        // List keys compare by content, so stops at the same location share one group.
        Map<List<Double>, List<GtfsStops>> stopsByLocation = gtfsStops.stream().collect(Collectors.groupingBy(v -> List.of(v.stopLat, v.stopLon)));

        // Map each location key to the ids of its stops
        return stopsByLocation.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().stream()
                                .map(stop -> stop.stopId)
                                .collect(Collectors.toList())));

    }

}
