/*
 * Loads the configured city, makes a new output directory for it, and runs the same Analyser over
 * the selected plans twice, once as the before-POC case and once as the after-POC case. The
 * trip-segment volume maps from both runs then go into one before/after comparison, so both
 * analyses must finish first. A private helper path charts crowded segments: per route type it
 * keeps segments whose volume is above a configured share of that type's maximum capacity. It then
 * draws a volume-versus-capacity chart and a fullness histogram as JPG files.
 */
package cz.alvovo.analyser;

import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.analyser.structures.AnalysisResult;
import cz.alvovo.analyser.structures.AnalysisType;
import cz.alvovo.analyser.util.ChartUtil;
import cz.alvovo.common.OutputUtil;
import cz.alvovo.common.property.PropertyProvider;
import cz.alvovo.gtfs.structures.Gtfs;
import cz.alvovo.gtfs.structures.GtfsRouteType;
import cz.alvovo.gtfs.structures.GtfsRoutes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategorySeries;
import org.knowm.xchart.internal.chartpart.Chart;
import org.knowm.xchart.style.CategoryStyler;

public class AnalyserMain {

    private static final Logger LOG = LogManager.getLogger(AnalyserMain.class);

    public static void main(String[] args) {
        // --------------------- Common --------------------- //
        // Load the city configured in the properties.
        City city = CityUtil.loadCityFromProperties(
                PropertyProvider.getInstance().getProperty("city.name").toLowerCase());
        // The directory is created once and shared by every later step, so all outputs of this run
        // land side by side.
        String outputDirPath = OutputUtil.createNewOutputDir(city.getName());

        Analyser analyser = new Analyser(city);

        // Both runs share one Analyser and one directory; only the AnalysisType argument tells
        // them apart.
        AnalysisResult analysisResultBeforePoc = analyser.analyzeSelectedPlans(outputDirPath, AnalysisType.BEFORE_POC);
        AnalysisResult analysisResultAfterPoc = analyser.analyzeSelectedPlans(outputDirPath, AnalysisType.AFTER_POC);

        analyser.analyzeTripSegmentsBeforeAndAfterPoc(outputDirPath, analysisResultBeforePoc.getTripSegmentVolumes(), analysisResultAfterPoc.getTripSegmentVolumes());
    }

    /**
     * Loads the city again from the properties instead of taking it from the caller, then loads
     * its GTFS data and per-type maximum capacities. Charting runs once for each analysed route
     * type, in the listed order.
     */
    private static void computeInconvenientTripSegmentHistogramForEveryRouteType(@NotNull Map<TripSegment, Long> mergedTripSegmentVolumes) {
        City city = CityUtil.loadCityFromProperties(
                PropertyProvider.getInstance().getProperty("city.name").toLowerCase());

        // Load related data
        Gtfs gtfs = CityUtil.loadGTFS(city);
        // Every analysed route type needs an entry here, because the capacity is unboxed in the
        // filter below and a missing key would throw a NullPointerException there.
        Map<GtfsRouteType, Integer> maxCapacities = CityUtil.loadModeMaxCapacities(city.getName());
        Map<String, GtfsRoutes> gtfsRoutes = gtfs.getRoutes();

        // Create capacity chart and histogram for every analysed route type
        List<GtfsRouteType> analysedRouteTypes = Arrays.asList(GtfsRouteType.RAIL, GtfsRouteType.SUBWAY, GtfsRouteType.BUS, GtfsRouteType.TRAM);
        for (GtfsRouteType analysedRouteType : analysedRouteTypes) {
            createCapacityGraphFromTripSegments(
                    analysedRouteType,
                    gtfsRoutes,
                    maxCapacities,
                    mergedTripSegmentVolumes
            );
        }
    }

    private static void createCapacityGraphFromTripSegments(
            @NotNull GtfsRouteType analysedRouteType,
            @NotNull Map<String, GtfsRoutes> gtfsRoutes,
            @NotNull Map<GtfsRouteType, Integer> maxCapacities,
            @NotNull Map<TripSegment, Long> mergedTripSegments
    ) {
        // The threshold is read from the properties of the city that city.name holds. A missing
        // property throws a RuntimeException. The value is multiplied directly by a capacity, so
        // 0.8 with capacity 150 gives a threshold of 120.
        final double convenientCapacityInPerc = Double.parseDouble(
                Optional.ofNullable(CityUtil.loadCityProperty(PropertyProvider.getInstance().getProperty("city.name"), "modes.convenient-capacity-in-perc"))
                    .orElseThrow(() -> new RuntimeException("Failed to load property."))
        );

        // Look for inconvenient trip segments of this route type
        Map<TripSegment, Long> inconvenientTripSegmentsForRouteType = mergedTripSegments.entrySet()
                .stream()
                .filter(e -> analysedRouteType.equals(e.getKey().getRouteType()))
        .filter(e -> {
            // The product is truncated to long and the test is strictly greater. With factor 0.85
            // and capacity 150 the limit is 127, so a volume of 128 is kept and a volume of 127 is
            // not.
            Integer maxCapacity = maxCapacities.get(e.getKey().getRouteType());
            return e.getValue() > (long) (convenientCapacityInPerc * maxCapacity);
        })
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // With no crowded segment nothing is drawn and no file is written for this route type.
        if (inconvenientTripSegmentsForRouteType.isEmpty()) {
            LOG.info("Route type '" + analysedRouteType + "' has no trip with inconvenient volume.");
            return;
        }

        // Create actual-volume X trip-capacity comparison chart
        List<String> tripIds = inconvenientTripSegmentsForRouteType.keySet()
                .stream()
                .sorted(Comparator.comparing(TripSegment::getGtfsTripId))
                .map(TripSegment::getGtfsTripId)
                .collect(Collectors.toList());

        List<Long> actualVolumes = inconvenientTripSegmentsForRouteType.entrySet()
                .stream()
                .sorted(Comparator.comparing(e -> e.getKey().getGtfsTripId()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());

        // Here the capacity comes from the route's own GTFS record, looked up by route id, and not
        // from the segment's route type used in the filter. A route id missing from the GTFS
        // routes would make getRouteType fail.
        List<Integer> tripCapacities = inconvenientTripSegmentsForRouteType.entrySet()
                .stream()
                .sorted(Comparator.comparing(e -> e.getKey().getGtfsTripId()))
                .map(e -> {
                    String routeId = e.getKey().getRouteId();
                    GtfsRoutes gtfsRoute = gtfsRoutes.get(routeId);
                    return maxCapacities.get(GtfsRouteType.valueOf(gtfsRoute.getRouteType()));
                })
                .collect(Collectors.toList());

        Chart<CategoryStyler, CategorySeries> chart = ChartUtil.createCapacityChart(tripIds, actualVolumes, tripCapacities);
        // The file name ends with the route type's string form, so each type gets its own chart
        // file.
        ChartUtil.saveCapacityChartAsBitmap("", chart, "chart-" + analysedRouteType, BitmapEncoder.BitmapFormat.JPG);

        // Create histogram
        List<Double> fullnessInPerc = new ArrayList<>();
        // The percentages follow the same sorted order as the volumes and capacities they are
        // computed from.
        for (int i = 0; i < actualVolumes.size(); i++) {
            // The volume is cast to double to avoid integer division. A volume of 120 on
            // capacity 100 gives 120.0.
            fullnessInPerc.add(((double) actualVolumes.get(i) / tripCapacities.get(i)) * 100);
        }

        Chart<CategoryStyler, CategorySeries> histogramChart = ChartUtil.createCategoryChart(ChartUtil.createHistogram(fullnessInPerc), null, false);
        // Saved with a histogram- prefix, so it does not clash with the chart file of the same
        // route type.
        ChartUtil.saveCapacityChartAsBitmap("", histogramChart, "histogram-" + analysedRouteType, BitmapEncoder.BitmapFormat.JPG);
    }
}
