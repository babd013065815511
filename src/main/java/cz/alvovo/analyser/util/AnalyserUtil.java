/*
 * Turns selected journey plans into traffic counts and prepares stop lookups for the analyser. The
 * aggregate methods count passengers per trip segment, per consecutive stop pair and per stop, and
 * then re-key stop-based counts by GPS locations built through a Transformer. buildGpsStopMap
 * groups stops that share projected coordinates, and its keys are what initKDTree indexes for
 * spatial search. The load methods read a GeoJSON file whose path comes from a named property and
 * rebuild plans or segment volumes through ResultMergerUtils.
 */
package cz.alvovo.analyser.util;

import cz.agents.basestructures.GPSLocation;
import cz.agents.geotools.GPSLocationKDTreeResolver;
import cz.agents.geotools.GPSLocationTools;
import cz.agents.geotools.KDTree;
import cz.agents.geotools.Transformer;
import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.analyser.resultmerger.ResultMergerUtils;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.common.property.PropertyProvider;
import cz.alvovo.gtfs.structures.GtfsRouteType;
import cz.alvovo.gtfs.structures.GtfsRoutes;
import cz.alvovo.raptor.structures.plan.Leg;
import cz.alvovo.raptor.structures.plan.Plan;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Timetable;
import cz.alvovo.raptor.structures.timetable.Trip;
import cz.alvovo.raptor.tools.TimeHelper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mil.nga.sf.geojson.GeoJsonObject;

import org.jetbrains.annotations.NotNull;

public class AnalyserUtil {

    /**
     * Counts how many selected plans ride each trip segment, a hop between consecutive stops of
     * one leg on one specific trip with its scheduled times. prevStop is reset per leg, so no
     * segment spans a transfer: a leg with stops A, B, C adds 1 to A-B and 1 to B-C. Each trip's
     * route id must be a key of gtfsRoutes, because its route type is looked up unconditionally.
     */
    @NotNull
    public static Map<TripSegment, Long> aggregateTripSegmentVolumes(
            @NotNull List<Plan> selectedPlans,
            @NotNull LocalDate timetableStartDate,
            @NotNull Map<String, GtfsRoutes> gtfsRoutes) {
        HashMap<TripSegment, Long> tripSegmentsVolumes = new HashMap<>();
        for (Plan selectedPlan : selectedPlans) {
            for (Leg leg : selectedPlan.getLegs()) {
                Stop prevStop = null;
                Trip trip = leg.getTrip();
                List<String> stopIds = Trip.extractStopIds(trip.getGtfsStopTimes());
                for (Stop stop : leg.getStops()) {
                    // A stop missing from the trip's own stop times is only reported on standard
                    // output; processing carries on.
                    if (!stopIds.contains(stop.getId())) {
                        System.out.println("Something went wrong.");
                    }
                    if (prevStop == null) {
                        prevStop = stop;
                        continue;
                    }
                    // Departure is taken at the previous stop and arrival at this stop, both
                    // anchored to timetableStartDate.
                    LocalDateTime fromStopDepartureDateTime =
                            TimeHelper.getDateTime(timetableStartDate, trip.getDepartureAtStop(prevStop));
                    LocalDateTime toStopArrivalDateTime =
                            TimeHelper.getDateTime(timetableStartDate, trip.getArrivalAtStop(stop));
                    TripSegment tripSegment =
                            new TripSegment(
                                    trip.getGtfsTripId(),
                                    prevStop.getId(),
                                    stop.getId(),
                                    trip.getRoute().getRouteId(),
                                    GtfsRouteType.valueOf(
                                            gtfsRoutes.get(trip.getRoute().getRouteId()).getRouteType()
                                    ),
                                    fromStopDepartureDateTime,
                                    toStopArrivalDateTime
                            );
                    Long volume = tripSegmentsVolumes.getOrDefault(tripSegment, 0L);
                    tripSegmentsVolumes.put(tripSegment, volume + 1L);
                    prevStop = stop;
                }
            }
        }
        return tripSegmentsVolumes;
    }

    /**
     * Counts consecutive stop pairs across a whole plan. Here prevStop lives per plan, so the last
     * stop of one leg pairs with the first stop of the next: legs A, B and B, C yield A-B, B-B and
     * B-C, each counted once. Keys are two-element lists, compared by their stops' equality.
     */
    @NotNull
    public static Map<List<Stop>, Long> aggregateSegmentsVolume(@NotNull List<Plan> selectedPlans) {
        Map<List<Stop>, Long> segmentsVolume = new HashMap<>();
        for (Plan selectedPlan : selectedPlans) {
            Stop prevStop = null;
            for (Leg leg : selectedPlan.getLegs()) {
                for (Stop stop : leg.getStops()) {
                    if (prevStop == null) {
                        prevStop = stop;
                        continue;
                    }
                    List<Stop> stops = Arrays.asList(prevStop, stop);
                    Long volume = segmentsVolume.getOrDefault(stops, 0L);
                    segmentsVolume.put(stops, volume + 1L);
                    prevStop = stop;
                }
            }
        }
        return segmentsVolume;
    }

    /**
     * Re-keys stop-pair volumes by GPS location pairs with altitude 0; stop pairs mapping to equal
     * location pairs have their volumes summed, not overwritten.
     */
    @NotNull
    public static Map<List<GPSLocation>, Long> aggregateLocationSegmentsVolume(
            @NotNull Map<List<Stop>, Long> stopSegmentsVolume,
            @NotNull Transformer transformer) {
        Map<List<GPSLocation>, Long> locationSegmentsVolume = new HashMap<>();
        for (Map.Entry<List<Stop>, Long> entry : stopSegmentsVolume.entrySet()) {
            List<Stop> stops = entry.getKey();
            List<GPSLocation> locations = new ArrayList<>();
            for (Stop stop : stops) {
                locations.add(GPSLocationTools.createGPSLocation(stop.getStopLat(), stop.getStopLon(), 0.0, transformer));
            }
            Long volume = locationSegmentsVolume.getOrDefault(locations, 0L);
            locationSegmentsVolume.put(locations, volume + entry.getValue());
        }
        return locationSegmentsVolume;
    }

    /**
     * Same as aggregateLocationSegmentsVolume for single stops: two stops at equal locations with
     * volumes 3 and 4 give one entry of 7.
     */
    public static Map<GPSLocation, Long> aggregateLocationsVolume(
            @NotNull Map<Stop, Long> stopsVolume,
            @NotNull Transformer transformer) {
        Map<GPSLocation, Long> locationsVolume = new HashMap<>();
        for (Map.Entry<Stop, Long> stopVolumeEntry : stopsVolume.entrySet()) {
            Stop stop = stopVolumeEntry.getKey();
            GPSLocation gpsLocation =
                    GPSLocationTools.createGPSLocation(stop.getStopLat(), stop.getStopLon(), 0.0, transformer);
            Long volume = locationsVolume.getOrDefault(gpsLocation, 0L);
            locationsVolume.put(gpsLocation, volume + stopVolumeEntry.getValue());
        }
        return locationsVolume;
    }

    /**
     * Counts, for each stop, how many plans visit it at least once; the per-plan set makes a stop
     * seen in two legs of one plan add only 1. Plans whose legs are null are skipped.
     */
    @NotNull
    public static Map<Stop, Long> aggregateStopVolume(@NotNull List<Plan> plans) {
        Map<Stop, Long> aggregatedStopsVolume = new HashMap<>();
        for (Plan plan : plans) {
            Set<Stop> visitedStops = new HashSet<>();
            List<Leg> legs = plan.getLegs();
            if (legs == null) {
                continue;
            }
            for (Leg leg : legs) {
                visitedStops.addAll(leg.getStops());
            }
            for (Stop visitedStop : visitedStops) {
                Long volume = aggregatedStopsVolume.get(visitedStop);
                if (volume == null) {
                    volume = 0L;
                }
                volume += 1L;
                aggregatedStopsVolume.put(visitedStop, volume);
            }
        }
        return aggregatedStopsVolume;
    }

    @NotNull
    public static KDTree<GPSLocation> initKDTree(@NotNull Map<GPSLocation, List<Stop>> locationGtfsStopsMap) {
        // Keys produced by buildGpsStopMap have pairwise distinct projected coordinates, so they
        // never coincide under the conflict mode set here.
        KDTree<GPSLocation> kdTree =
                new KDTree<>(
                        2,
                        new GPSLocationKDTreeResolver(),
                        KDTree.ConflictResolverMode.THROW_EXCEPTION,
                        GPSLocation[]::new
                );
        for (GPSLocation gpsLocation : locationGtfsStopsMap.keySet()) {
            kdTree.insert(gpsLocation);
        }
        return kdTree;
    }

    /**
     * Groups stops by projected coordinates: the first stop seen at given coordinates supplies the
     * GPSLocation key, and later stops at identical coordinates join that key's list. Which
     * location represents a group follows the iteration order of timetable.getStops().
     */
    @NotNull
    public static Map<GPSLocation, List<Stop>> buildGpsStopMap(
            @NotNull Timetable timetable,
            @NotNull Transformer transformer) {
        Map<List<Double>, GPSLocation> projectedLocations = new HashMap<>();
        Map<GPSLocation, List<Stop>> locationStopMap = new HashMap<>();
        for (Map.Entry<String, Stop> stopEntry : timetable.getStops().entrySet()) {
            Stop stop = stopEntry.getValue();
            GPSLocation gpsLocation =
                    GPSLocationTools.createGPSLocation(stop.getStopLat(), stop.getStopLon(), 0.0, transformer);
            List<Double> projectedCoords = constructProjectedCoord(gpsLocation);
            if (projectedLocations.containsKey(projectedCoords)) {
                locationStopMap.get(projectedLocations.get(projectedCoords)).add(stop);
            } else {
                List<Stop> stops = new ArrayList<>();
                stops.add(stop);
                locationStopMap.put(gpsLocation, stops);
                projectedLocations.put(projectedCoords, gpsLocation);
            }
        }
        return locationStopMap;
    }

    /**
     * Returns a List rather than the double array because lists compare and hash by content, which
     * buildGpsStopMap needs for its lookup map.
     */
    public static List<Double> constructProjectedCoord(GPSLocation location) {
        double[] coords = GPSLocationKDTreeResolver.getCoords(location);
        List<Double> coordsDouble = new ArrayList<>();
        coordsDouble.add(coords[0]);
        coordsDouble.add(coords[1]);
        return coordsDouble;
    }

    /**
     * Returns seconds from the start of timetableStartDate to the departure: seconds between the
     * two dates plus the time of day. A date one day after the start with time 08:00:00 gives
     * 86400 + 28800 = 115200, provided secondsBetween counts whole days. date must be ISO
     * yyyy-MM-dd, otherwise LocalDate.parse throws DateTimeParseException.
     */
    private static int determineDepartureDateTimeInS(
            LocalDate timetableStartDate,
            String date,
            String time) {
        LocalDate departureDate = LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE);
        int departureTime;
        try {
            departureTime = TimeHelper.getTimeInSeconds(time);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Wrong time format. Please specify time as HH:MM:SS.");
        }
        return TimeHelper.secondsBetween(timetableStartDate, departureDate) + departureTime;
    }

    @NotNull
    public static Map<TripSegment, Long> loadTripSegmentVolumesWithoutCs() {
        return loadTripSegmentVolumesFromProperties("analyser.trip-segment-volumes-before-poc.filepath");
    }

    @NotNull
    public static Map<TripSegment, Long> loadTripSegmentVolumesWithCs() {
        return loadTripSegmentVolumesFromProperties("analyser.trip-segment-volumes-after-poc.filepath");
    }

    /**
     * The property value is used as a GeoJSON file path, and the single parsed object is wrapped
     * in a one-element list to fit the merger's list parameter.
     */
    @NotNull
    private static Map<TripSegment, Long> loadTripSegmentVolumesFromProperties(
            @NotNull String propertyName) {
        GeoJsonObject geoJsonObject =
                GeoJSONMapper.readGeoJson(PropertyProvider.getInstance().getProperty(propertyName));
        return ResultMergerUtils.mergeTripSegmentVolumes(Collections.singletonList(geoJsonObject));
    }

    /**
     * Same pattern as the segment loader; the timetable is handed to the merger alongside the
     * single parsed object.
     */
    @NotNull
    public static List<Plan> loadPlansFromProperties(
            @NotNull String propertyName,
            @NotNull Timetable timetable) {
        GeoJsonObject geoJsonObject =
                GeoJSONMapper.readGeoJson(PropertyProvider.getInstance().getProperty(propertyName));
        return ResultMergerUtils.mergePlans(Collections.singletonList(geoJsonObject), timetable);
    }

}
