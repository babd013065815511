/*
 * Turns passenger plans into per-trip-segment passenger volumes and judges them against
 * per-route-type vehicle capacities. The constructor loads the capacities, the GTFS data and a
 * timetable built from it, and every method reads that shared state. analyzeSelectedPlans picks a
 * plan file by analysis type and passes the plans to analysePlans. analysePlans aggregates the
 * volumes, writes them as GeoJSON and calls computeNetworkKpi.
 * analyzeTripSegmentsBeforeAndAfterPoc compares two volume maps overall and per route type,
 * logging counts and writing JPG histograms. The remaining public methods write segment fullness
 * or stops as GeoJSON.
 */
package cz.alvovo.analyser;

import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.analyser.kpis.NetworkKpi;
import cz.alvovo.analyser.structures.AnalysisResult;
import cz.alvovo.analyser.structures.AnalysisType;
import cz.alvovo.analyser.util.AnalyserUtil;
import cz.alvovo.analyser.util.ChartUtil;
import cz.alvovo.common.OutputUtil;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.gtfs.structures.Gtfs;
import cz.alvovo.gtfs.structures.GtfsRouteType;
import cz.alvovo.gtfs.structures.GtfsRoutes;
import cz.alvovo.gtfs.structures.GtfsStops;
import cz.alvovo.raptor.structures.criteria.CriteriaType;
import cz.alvovo.raptor.structures.plan.Leg;
import cz.alvovo.raptor.structures.plan.Plan;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Timetable;
import cz.alvovo.raptor.structures.timetable.Trip;
import cz.alvovo.raptor.tools.TimeHelper;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import mil.nga.sf.geojson.Position;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategorySeries;
import org.knowm.xchart.Histogram;
import org.knowm.xchart.internal.chartpart.Chart;
import org.knowm.xchart.style.CategoryStyler;

/**
 * Used to generate reports for analysed transport networks.
 */
public class Analyser {

    private static final Logger LOG = LogManager.getLogger(Analyser.class);

    private final City city;
    /**
     * Maximum passengers per vehicle for each route type. Every route type that appears on a trip
     * segment needs an entry, because each lookup below unboxes the Integer and throws
     * NullPointerException when it is missing.
     */
    private final Map<GtfsRouteType, Integer> maxCapacities;
    private final Gtfs gtfs;
    /**
     * Supplies the stops, their coordinates and the start date that turns stop times into
     * date-times.
     */
    private final Timetable timetable;

    public Analyser(@NotNull City city) {
        this.city = city;
        this.maxCapacities = CityUtil.loadModeMaxCapacities(city.getName());
        this.gtfs = CityUtil.loadGTFS(city);
        // Must follow the GTFS load, since the timetable is built from the gtfs field.
        this.timetable = new Timetable(gtfs);
    }

    /**
     * Loads trip segment volumes and outputs their fullness in percent as GeoJSON.
     */
    public void outputTripSegmentFullnessInPerc() {
        // Both volume maps come from AnalyserUtil's own loaders, not from the plans analysed by
        // this instance.
        Map<TripSegment, Long> tripSegmentVolumesWithoutCs = AnalyserUtil.loadTripSegmentVolumesWithoutCs();
        Map<TripSegment, Long> tripSegmentVolumesWithCs = AnalyserUtil.loadTripSegmentVolumesWithCs();
        Map<String, GtfsStops> gtfsStops = gtfs.getStops();
        // Map stop position to stop id.
        Map<String, Position> positionsByStopId = gtfsStops.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> new Position(Double.valueOf(e.getValue().stopLon), Double.valueOf(e.getValue().stopLat))
                ));
        // Each segment is converted separately with the same capacities, so the two output files
        // can be compared segment by segment.
        Map<TripSegment, Float> fullnessInPercWithoutCs = getFullnessInPerc(tripSegmentVolumesWithoutCs);
        Map<TripSegment, Float> fullnessInPercWithCs = getFullnessInPerc(tripSegmentVolumesWithCs);
        // Each write takes its own LocalDateTime.now(), so the two files may carry slightly
        // different timestamps.
        GeoJSONMapper.writeGeoJson("trip-segments-with-volumes-in-perc-without-cs", LocalDateTime.now(), GeoJSONMapper.parseTripSegmentsVolumeToGeoJson(fullnessInPercWithoutCs, positionsByStopId));
        GeoJSONMapper.writeGeoJson("trip-segments-with-volumes-in-perc-with-cs", LocalDateTime.now(), GeoJSONMapper.parseTripSegmentsVolumeToGeoJson(fullnessInPercWithCs, positionsByStopId));
    }

    /**
     * Divides volume by the route type's capacity in float arithmetic and scales to percent. For
     * example, 45 passengers on a mode with capacity 60 give 45 / 60 * 100 = 75.0. Values above
     * 100 mean the segment is over capacity.
     */
    private Map<TripSegment, Float> getFullnessInPerc(@NotNull Map<TripSegment, Long> tripSegmentVolumes) {
        return tripSegmentVolumes.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().floatValue()
                                / maxCapacities.get(entry.getKey().getRouteType())
                                * 100F
                ));
    }

    /**
     * Used to analyze differences between two transport networks. Compares trip segment volumes without and with CS, overall and per route type.
     */
    public void analyzeTripSegmentsBeforeAndAfterPoc(@NotNull String outputDirPath,
                                                     @NotNull Map<TripSegment, Long> tripSegmentVolumesWithoutCs,
                                                     @NotNull Map<TripSegment, Long> tripSegmentVolumesWithCs) {
        // Compare all the trip segments against their respective max capacities.
        analyzeRouteTypeTripSegments(outputDirPath, null, tripSegmentVolumesWithoutCs, tripSegmentVolumesWithCs);
        // Iterate over route types.
        for (GtfsRouteType routeType : GtfsRouteType.values()) {
            // Filter trip segments for particular route type and pass them to analyzer.
            Map<TripSegment, Long> routeTypeTripSegmentVolumesWithoutCs = filterTripSegmentsByRouteType(routeType, tripSegmentVolumesWithoutCs);
            Map<TripSegment, Long> routeTypeTripSegmentVolumesWithCs = filterTripSegmentsByRouteType(routeType, tripSegmentVolumesWithCs);
            // Route types with no segments in either map get only a log line, so no counts or
            // histogram files are produced for them.
            if (routeTypeTripSegmentVolumesWithoutCs.isEmpty() && routeTypeTripSegmentVolumesWithCs.isEmpty()) {
                LOG.info("There are no trip volumes on segments of route type: " + routeType);
            } else {
                analyzeRouteTypeTripSegments(outputDirPath, routeType, routeTypeTripSegmentVolumesWithoutCs, routeTypeTripSegmentVolumesWithCs);
            }
        }
    }

    /**
     * A null routeType means the maps hold all route types. String concatenation prints it as
     * "null" in the log lines and in the chart file names built further down.
     */
    private void analyzeRouteTypeTripSegments(@NotNull String outputDirPath,
                                              @Nullable GtfsRouteType routeType,
                                              @NotNull Map<TripSegment, Long> tripSegmentVolumesWithoutCs,
                                              @NotNull Map<TripSegment, Long> tripSegmentVolumesWithCs) {
        // Compare number of used trip segments overall and per route type.
        {
            LOG.info(routeType + ": # of used trip segments without CS: " + tripSegmentVolumesWithoutCs.size());
            LOG.info(routeType + ": # of used trip segments with CS: " + tripSegmentVolumesWithCs.size());
        }
        // Compare number of inconvenient trip segments overall and per route type.
        {
            // The inconvenient set is taken from the network without CS.
            // compareInconvenientTripSegments then follows exactly these segments into the network
            // with CS to see how their fullness changed.
            Set<TripSegment> inconvenientTripSegmentsWithoutCs = filterInconvenientTripSegments(tripSegmentVolumesWithoutCs);
            compareInconvenientTripSegments(outputDirPath, routeType, inconvenientTripSegmentsWithoutCs, tripSegmentVolumesWithoutCs, tripSegmentVolumesWithCs);
            // The with-CS set is only counted. It is not charted.
            Set<TripSegment> inconvenientTripSegmentsWithCs = filterInconvenientTripSegments(tripSegmentVolumesWithCs);
            LOG.info(routeType + ": # of inconvenient trip segments without CS: " + inconvenientTripSegmentsWithoutCs.size());
            LOG.info(routeType + ": # of inconvenient trip segments with CS: " + inconvenientTripSegmentsWithCs.size());
        }
        // Compare number of overcrowded trip segments overall and per route type.
        {
            // Uses a strict comparison, so a segment loaded exactly to capacity is not over
            // capacity.
            Map<TripSegment, Long> overCapacityTripSegmentsWithoutCs = filterOverCapacityTripSegments(tripSegmentVolumesWithoutCs);
            Map<TripSegment, Long> overCapacityTripSegmentsWithCs = filterOverCapacityTripSegments(tripSegmentVolumesWithCs);
            LOG.info(routeType + ": # of over capacity trip segments without CS: " + overCapacityTripSegmentsWithoutCs.size());
            LOG.info(routeType + ": # of over capacity trip segments with CS: " + overCapacityTripSegmentsWithCs.size());
            // Compare number of passengers that are over capacity overall and per route type.
            long numOfPassengersOverCapacityWithoutCs = computeOverCapacityTripSegmentUsages(overCapacityTripSegmentsWithoutCs);
            // Sums only the passengers above capacity, not whole segment volumes.
            long numOfPassengersOverCapacityWithCs = computeOverCapacityTripSegmentUsages(overCapacityTripSegmentsWithCs);
            LOG.info(routeType + ": # of passengers that are over trip capacity without CS: " + numOfPassengersOverCapacityWithoutCs);
            LOG.info(routeType + ": # of passengers that are over trip capacity with CS: " + numOfPassengersOverCapacityWithCs);
        }
    }

    @NotNull
    private Map<TripSegment, Long> filterTripSegmentsByRouteType(@NotNull GtfsRouteType routeType, @NotNull Map<TripSegment, Long> tripSegmentVolumes) {
        // Builds a new map and leaves the input untouched. The result is empty when no segment has
        // the route type.
        return tripSegmentVolumes.entrySet().stream()
                .filter(e -> e.getKey().getRouteType().equals(routeType))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * With capacity 60, a volume of 60 is left out and a volume of 61 is kept.
     */
    private Map<TripSegment, Long> filterOverCapacityTripSegments(Map<TripSegment, Long> tripSegmentVolumes) {
        return tripSegmentVolumes.entrySet().stream()
                .filter(e -> e.getValue() > maxCapacities.get(e.getKey().getRouteType()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Adds each segment's excess over capacity. With capacity 60, volumes 75 and 61 give 15 + 1 =
     * 16. Segments at or below capacity add nothing.
     */
    private long computeOverCapacityTripSegmentUsages(Map<TripSegment, Long> tripSegmentVolumes) {
        return tripSegmentVolumes.entrySet().stream()
                .filter(e -> e.getValue() > maxCapacities.get(e.getKey().getRouteType()))
                .mapToLong(e -> e.getValue() - maxCapacities.get(e.getKey().getRouteType()))
                .sum();
    }

    @NotNull
    private Set<TripSegment> filterInconvenientTripSegments(@NotNull Map<TripSegment, Long> tripSegmentVolumes) {
        // The property is read on every call and is used as a fraction of capacity. A missing
        // property throws RuntimeException, and a non-numeric value throws NumberFormatException.
        double convenientCapacityInPerc = Double.parseDouble(Optional.ofNullable(CityUtil.loadCityProperty(city.getName(), "modes.convenient-capacity-in-perc")).orElseThrow(() -> new RuntimeException("Failed to load property.")));
        return tripSegmentVolumes.entrySet().stream()
                .filter(e -> {
                    Integer maxCapacity = maxCapacities.get(e.getKey().getRouteType());
                    // The threshold is truncated to a whole number of passengers. With a fraction
                    // of 0.8 and capacity 63, 0.8 * 63 = 50.4 becomes 50, so 51 passengers are
                    // inconvenient and 50 are not.
                    return e.getValue() > (long) (convenientCapacityInPerc * maxCapacity);
                })
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Every segment in the set must be a key of the without-CS map, because a missing value would
     * fail on unboxing. The caller meets this by building the set from that same map.
     */
    private void compareInconvenientTripSegments(@NotNull String outputDirPath,
                                                 @Nullable GtfsRouteType routeType,
                                                 @NotNull Set<TripSegment> inconvenientTripSegments,
                                                 @NotNull Map<TripSegment, Long> tripSegmentVolumesWithoutCs,
                                                 @NotNull Map<TripSegment, Long> tripSegmentVolumesWithCs) {
        // Initialize helping variables.
        double convenientCapacityInPerc = 100d * Double.parseDouble(Optional.ofNullable(CityUtil.loadCityProperty(city.getName(), "modes.convenient-capacity-in-perc")).orElseThrow(() -> new RuntimeException("Failed to load property.")));
        // Both lists are filled in the same loop order, so index i in each refers to the same
        // segment.
        List<Double> fullnessInPercWithoutCs = new ArrayList<>();
        List<Double> fullnessInPercWithCs = new ArrayList<>();
        long notUsedTripSegmentsAfterCs = 0;
        long convenientTripSegmentsAfterCs = 0;
        long inconvenientTripSegmentsAfterCs = 0;
        long overCapacityTripSegmentsAfterCs = 0;
        // Analyse all the inconvenient trip segments.
        for (TripSegment inconvenientTripSegment : inconvenientTripSegments) {
            // Get maximum capacity for the trip segment route type.
            double maxCapacity = maxCapacities.get(inconvenientTripSegment.getRouteType());
            // Get volume of the trip segment from the transport network without the CS and assess its fullness.
            double fullnessInPerc = tripSegmentVolumesWithoutCs.get(inconvenientTripSegment) / maxCapacity * 100d;
            // Save the computed trip segment fullness.
            fullnessInPercWithoutCs.add(fullnessInPerc);
            // Get volume of the same trip segment but from the transport network with the CS and assess its fullness.
            fullnessInPerc = Optional.ofNullable(tripSegmentVolumesWithCs.get(inconvenientTripSegment))
                    .orElse(0L) // A missing volume counts as zero.
                    / maxCapacity * 100d;
            // Save the trip segment fullness after the CS implementation.
            fullnessInPercWithCs.add(fullnessInPerc);
            // Count the trip segment in the matching categories.
            if (fullnessInPerc == 0) {
                notUsedTripSegmentsAfterCs += 1;
            }
            if (fullnessInPerc <= convenientCapacityInPerc) {
                convenientTripSegmentsAfterCs += 1;
            }
            if (fullnessInPerc > convenientCapacityInPerc) {
                inconvenientTripSegmentsAfterCs += 1;
            }
            if (fullnessInPerc > 100d) {
                overCapacityTripSegmentsAfterCs += 1;
            }
        }
        // Print the computed results.
        LOG.info("# trip segments that are not used after CS: " + notUsedTripSegmentsAfterCs);
        LOG.info("# trip segments that are convenient after CS: " + convenientTripSegmentsAfterCs);
        LOG.info("# trip segments that are inconvenient after CS: " + inconvenientTripSegmentsAfterCs);
        LOG.info("# trip segments that are over capacity after CS: " + overCapacityTripSegmentsAfterCs);
        // Plot fullnesses into a chart.
        Histogram histogramAWithoutCs = ChartUtil.createHistogram(fullnessInPercWithoutCs);
        // One histogram per network is built once and reused in the three charts below.
        Histogram histogramBWithCs = ChartUtil.createHistogram(fullnessInPercWithCs);
        // histogramA and histogramB.
        Chart<CategoryStyler, CategorySeries> categoryChart = ChartUtil.createCategoryChart(histogramAWithoutCs, histogramBWithCs, true);
        // File names are prefixed with the route type, or with "null" for the overall comparison.
        ChartUtil.saveCapacityChartAsBitmap(outputDirPath, categoryChart, routeType + "-histogram-both", BitmapEncoder.BitmapFormat.JPG);
        // histogramA.
        Chart<CategoryStyler, CategorySeries> histogramChartWithoutCs = ChartUtil.createCategoryChart(histogramAWithoutCs, null, true);
        ChartUtil.saveCapacityChartAsBitmap(outputDirPath, histogramChartWithoutCs, routeType + "-histogram-without-cs", BitmapEncoder.BitmapFormat.JPG);
        // histogramB.
        Chart<CategoryStyler, CategorySeries> histogramChartWithCs = ChartUtil.createCategoryChart(null, histogramBWithCs, true);
        ChartUtil.saveCapacityChartAsBitmap(outputDirPath, histogramChartWithCs, routeType + "-histogram-with-cs", BitmapEncoder.BitmapFormat.JPG);
    }

    /**
     * Outputs the network stops as GeoJSON, one file per route type.
     */
    public void outputStops() {
        // A GeoJSON write is attempted for every route type, even when no stop matches it.
        Map<String, GtfsRoutes> gtfsRoutes = this.gtfs.getRoutes();
        for (GtfsRouteType routeType : GtfsRouteType.values()) {
            // Keeps a stop when any route serving it has this route type. The GTFS route type
            // string must exactly match an enum constant name, or valueOf throws
            // IllegalArgumentException. A route id absent from the GTFS routes throws
            // NullPointerException.
            Map<String, Stop> stopsFilteredByRouteType = timetable.getStops().entrySet().stream()
                    .filter(entry -> entry.getValue().getRoutes().stream()
                            .map(route -> GtfsRouteType.valueOf(gtfsRoutes.get(route.getRouteId()).getRouteType()))
                            .collect(Collectors.toSet()).contains(routeType)
                    )
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            GeoJSONMapper.writeGeoJson("stops-" + routeType, LocalDateTime.now(), GeoJSONMapper.parseStopsToGeoJson(stopsFilteredByRouteType));
        }
    }

    @Nullable
    private static Set<GtfsRouteType> determineRouteTypes(@NotNull Stop stop, @Nullable Map<String, GtfsRoutes> gtfsRoutes) {
        // A null route map yields null rather than an empty set. Otherwise the result is the set
        // of route types serving the stop, using the same lookup as outputStops.
        if (gtfsRoutes == null) {
            return null;
        }
        return stop.getRoutes().stream()
                .map(route -> GtfsRouteType.valueOf(gtfsRoutes.get(route.getRouteId()).getRouteType()))
                .collect(Collectors.toSet());
    }

    /**
     * Used to evaluate transport network performance based on the passenger plans loaded from the configured file.
     */
    public AnalysisResult analyzeSelectedPlans(@NotNull String outputDirPath, @NotNull AnalysisType type) {
        String propertyName;
        // Each analysis type maps to its own property holding a plan file path. Any other type,
        // including null, throws before anything is loaded.
        if (AnalysisType.BEFORE_POC.equals(type)) {
            propertyName = "analyser.plans-before-poc.filepath";
        } else if (AnalysisType.AFTER_POC.equals(type)) {
            propertyName = "analyser.plans-after-poc.filepath";
        } else {
            throw new RuntimeException("Type of the analysis was not recognized.");
        }
        // Plans are resolved against this instance's timetable, so they must reference its stops
        // and trips.
        List<Plan> plans = AnalyserUtil.loadPlansFromProperties(propertyName, timetable);
        AnalysisResult analysisResult = analysePlans(outputDirPath, plans, type);
        // The KPIs are written under the name "kpi", qualified by the analysis type.
        OutputUtil.outputNetworkKpi(analysisResult.getNetworkKpi(), type, "kpi");
        return analysisResult;
    }

    /**
     * Used to evaluate network performance based on the provided passenger selected plans.
     * Analyses the plans by means of KPIs and outputs aggregated trip segment volume.
     * @param outputDirPath Path to a directory where the aggregated trip segment volume will be outputted.
     * @param selectedPlans A set of plans.
     * @param type Type of the analysis.
     * @return KPIs and trip segment volumes for the transport system.
     */
    @NotNull
    public AnalysisResult analysePlans(@NotNull String outputDirPath, @NotNull List<Plan> selectedPlans, @NotNull AnalysisType type) {
        Map<String, GtfsRoutes> gtfsRoutes = this.gtfs.getRoutes();
        // The timetable start date anchors the plans' stop times, so each segment carries absolute
        // departure and arrival date-times.
        Map<TripSegment, Long> tripSegmentVolumes = AnalyserUtil.aggregateTripSegmentVolumes(selectedPlans, this.timetable.getStartDate(), gtfsRoutes);
        // Output to geojson.
        Map<String, Position> positionsByStopId = this.timetable.getStops().entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> new Position(Double.valueOf(e.getValue().getStopLon()), Double.valueOf(e.getValue().getStopLat()))
                ));
        // The path is joined with the platform separator. The timestamp is null here, unlike the
        // now() values used by outputTripSegmentFullnessInPerc.
        GeoJSONMapper.writeGeoJson(outputDirPath + File.separator + "trip-segment-volume-" + type, null, GeoJSONMapper.parseTripSegmentsVolumeToGeoJson(tripSegmentVolumes, positionsByStopId));
        LOG.info("# of trip segments with volume: " + tripSegmentVolumes.size());
        // The same volume map is returned in the result and used for the KPIs, so later
        // before-and-after comparisons see exactly what was written.
        return new AnalysisResult(computeNetworkKpi(selectedPlans, tripSegmentVolumes), tripSegmentVolumes);
    }

    /**
     * Used to asses KPIs for given plans.
     * @param selectedPlans A set of plans.
     * @param tripSegmentVolumes Aggregated trip segment volumes of the plans.
     * @return Network KPIs.
     */
    public NetworkKpi computeNetworkKpi(@NotNull List<Plan> selectedPlans, @NotNull Map<TripSegment, Long> tripSegmentVolumes) {
        // Aggregate the criteria of the plans.
        long totalDuration = selectedPlans.stream()
                .mapToLong(plan -> plan.getCriteria().get(CriteriaType.ARRIVAL_TIME))
                .sum();
        // The prices are summed first and then integer-divided once, so plans priced 150 and 249
        // give 399 / 100 = 3. Both sums are 0 for an empty plan list.
        long totalPriceInEur = selectedPlans.stream()
                .mapToLong(plan -> plan.getCriteria().get(CriteriaType.PRICE))
                .sum() / 100;
        // A plan missing the criterion fails here on unboxing. An empty plan list averages to 0.
        double avgNumOfTrips = selectedPlans.stream()
                .mapToLong(plan -> plan.getCriteria().get(CriteriaType.NUM_OF_TRIPS))
                .average()
                .orElse(0);
        double avgPassengerVolume = selectedPlans.stream()
                .mapToLong(plan -> plan.getCriteria().get(CriteriaType.PASSENGER_VOLUME))
                .average()
                .orElse(0);
        // Compute trip segment KPI.

        Set<TripSegment> inconvenientTripSegments = filterInconvenientTripSegments(tripSegmentVolumes);
        // These over-capacity segments feed both the excess-passenger total below and the per-plan
        // check further down.
        Map<TripSegment, Long> overCapacityTripSegments = filterOverCapacityTripSegments(tripSegmentVolumes);
        long numOfOverCapacityTripSegmentUsages = computeOverCapacityTripSegmentUsages(overCapacityTripSegments);

        // This check only logs and does not stop the KPI computation.
        if (tripSegmentVolumes.values().stream().anyMatch(l -> l < 0L)) {
            LOG.error("Trip segment with zero usage.");
        }

        Set<TripSegment> overcrowdedTripSegments = overCapacityTripSegments.keySet();
        // Determine whether the plans include inconvenient or overcrowded trip segment.
        long numOfPassengersThatUsedInconvenientTripSegment = 0L;
        long numOfPassengersThatUsedOvercrowdedTripSegment = 0;
        // Each plan counts at most once per category, however many flagged segments it uses.
        // Matching relies on the rebuilt segments being equal to the aggregated keys under
        // TripSegment equality.
        for (Plan selectedPlan : selectedPlans) {
            // The segments are rebuilt per plan from its legs with the same start date used for
            // aggregation, so their date-times line up with the keys.
            Set<TripSegment> tripSegmentsInPlan = generateTripSegmentsInPlan(selectedPlan, this.gtfs.getRoutes(), this.timetable.getStartDate());
            if (tripSegmentsInPlan.stream().anyMatch(inconvenientTripSegments::contains)) {
                numOfPassengersThatUsedInconvenientTripSegment++;
            }
            if (tripSegmentsInPlan.stream().anyMatch(overcrowdedTripSegments::contains)) {
                numOfPassengersThatUsedOvercrowdedTripSegment++;
            }
        }
        // These two passenger counts are only logged and are not part of the returned NetworkKpi.
        LOG.error("# passengers that used inconvenient trip segment: " + numOfPassengersThatUsedInconvenientTripSegment);
        LOG.error("# passengers that used overcrowded trip segment: " + numOfPassengersThatUsedOvercrowdedTripSegment);

        // Output trip segment KPIs.
        return new NetworkKpi(selectedPlans.size(), totalDuration, totalPriceInEur, avgNumOfTrips, avgPassengerVolume, tripSegmentVolumes.size(), inconvenientTripSegments.size(), overCapacityTripSegments.size(), numOfOverCapacityTripSegmentUsages);
    }

    /**
     * Each pair of consecutive stops in a leg forms one segment. A leg visiting A, B, C yields A-B
     * and B-C. The HashSet drops duplicates, so a segment repeated across legs is stored once.
     */
    private Set<TripSegment> generateTripSegmentsInPlan(Plan selectedPlan, Map<String, GtfsRoutes> gtfsRoutes, LocalDate timetableStartDate) {
        Set<TripSegment> tripSegments = new HashSet<>();
        for (Leg leg : selectedPlan.getLegs()) {
            // prevStop is reset for each leg, so no segment ever spans two legs or two trips.
            Stop prevStop = null;
            Trip trip = leg.getTrip();
            List<String> stopIds = Trip.extractStopIds(trip.getGtfsStopTimes());
            for (Stop stop : leg.getStops()) {
                // A stop missing from the trip's stop times is only reported on standard output,
                // and the loop carries on.
                if (!stopIds.contains(stop.getId())) {
                    System.out.println("Something went wrong.");
                }
                // Ignore the first stop.
                if (prevStop == null) {
                    prevStop = stop;
                    continue;
                }
                // The segment runs from the departure at the previous stop to the arrival at the
                // current one, both offset from the timetable start date.
                LocalDateTime fromStopDepartureDateTime = TimeHelper.getDateTime(timetableStartDate, trip.getDepartureAtStop(prevStop));
                LocalDateTime toStopArrivalDateTime = TimeHelper.getDateTime(timetableStartDate, trip.getArrivalAtStop(stop));
                // Save trip segment.
                TripSegment tripSegment = new TripSegment(trip.getGtfsTripId(), prevStop.getId(), stop.getId(), trip.getRoute().getRouteId(), GtfsRouteType.valueOf(gtfsRoutes.get(trip.getRoute().getRouteId()).getRouteType()), fromStopDepartureDateTime, toStopArrivalDateTime);
                tripSegments.add(tripSegment);
                // Set current stop as the previous one for the next iteration.
                prevStop = stop;
            }
        }
        return tripSegments;
    }

}
