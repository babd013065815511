/*
 * Static helpers that read every GeoJSON file under a directory tree and merge their features.
 * They sum "volume" properties per trip segment, per line geometry or per route segment, and
 * rebuild plans against a timetable. Every merge casts each loaded object to a FeatureCollection,
 * so input files must hold feature collections. The deprecated helpers read network KPIs out of
 * log lines instead.
 */
package cz.alvovo.analyser.resultmerger;

import cz.alvovo.analyser.cities.RouteSegment;
import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.analyser.kpis.NetworkKpi;
import cz.alvovo.analyser.structures.LocationSegment;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.raptor.structures.plan.Plan;
import cz.alvovo.raptor.structures.timetable.Route;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Timetable;
import cz.alvovo.raptor.structures.timetable.Trip;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.util.Pair;

import mil.nga.sf.geojson.Feature;
import mil.nga.sf.geojson.FeatureCollection;
import mil.nga.sf.geojson.GeoJsonObject;
import mil.nga.sf.geojson.LineString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ResultMergerUtils {

  private static final Logger LOG = LogManager.getLogger(ResultMergerUtils.class);

  /**
   * Features whose parsed trip segments are equal fall into one group; for example, one segment
   * with volume 3 in one file and 5 in another gives 8. The volume property must be an Integer, or
   * the cast fails.
   */
  public static @NotNull Map<TripSegment, Long> mergeTripSegmentVolumes(@NotNull List<GeoJsonObject> resultList) {
    return resultList.stream()
            .map(r -> (FeatureCollection) r)
            .flatMap(r -> r.getFeatures().stream())
            .collect(Collectors.groupingBy(
                    GeoJSONMapper::readTripSegmentFromGeoJson,
                    Collectors.summingLong(f -> (Integer) f.getProperties().get("volume"))
            ));
  }

  /**
   * Files.walk descends into subdirectories, so nested files are loaded too; only regular files
   * are parsed. The stream is closed by the try block, and I/O errors become unchecked.
   */
  public static @NotNull List<GeoJsonObject> loadResultsFromFiles(String dirPath) {
    try (Stream<Path> paths = Files.walk(Paths.get(dirPath))) {
      return paths
              .filter(Files::isRegularFile)
              .map(entry -> entry.toAbsolutePath().toString())
              .map(GeoJSONMapper::readGeoJson)
              .collect(Collectors.toList());
    } catch (IOException e) {
      throw new RuntimeException("Can't load results from the directory '" + dirPath + "'", e);
    }
  }

  /**
   * Works like the trip-segment merge, but the key is the line's coordinate list, so features are
   * merged only when their geometries match exactly.
   */
  public static GeoJsonObject mergeLocationSegmentVolumes(@NotNull List<GeoJsonObject> resultList) {
    Map<LocationSegment, Long> volumeByLocationSegment = resultList.stream()
            .map(r -> (FeatureCollection) r)
            .flatMap(r -> r.getFeatures().stream())
            .collect(Collectors.groupingBy(
                    ResultMergerUtils::computeKey,
                    Collectors.summingLong(f -> (Integer) f.getProperties().get("volume"))
            ));

    List<Feature> features = new ArrayList<>();
    // Each output feature carries only its summed volume; all other input properties are dropped.
    for (Map.Entry<LocationSegment, Long> entry : volumeByLocationSegment.entrySet()) {
      Feature feature = new Feature(new LineString(entry.getKey().getPositions()));
      Map<String, Object> properties = new HashMap<>();
      properties.put("volume", entry.getValue());
      feature.setProperties(properties);
      features.add(feature);
    }

    return new FeatureCollection(features);
  }

  static void outputMergedResults(@NotNull GeoJsonObject mergedResults) {
    GeoJSONMapper.writeGeoJson("merged-results", LocalDateTime.now(), mergedResults);
  }

  /**
   * Assumes the feature geometry is a LineString; any other geometry fails the cast.
   */
  public static LocationSegment computeKey(Feature f) {
    return new LocationSegment(((LineString)f.getGeometry()).getCoordinates());
  }

  /**
   * Drops the trip identity, so all trips of one route between the same two stops add up; for
   * example, two trips of route R from X to Y with 4 and 6 give 10.
   */
  public static Map<RouteSegment, Long> groupByRouteId(Map<TripSegment, Long> mergedTripSegments) {
    return mergedTripSegments.entrySet().stream()
            .collect(Collectors.groupingBy(
                    e -> new RouteSegment(e.getKey().getRouteId(), e.getKey().getFromStop(), e.getKey().getToStop()),
                    Collectors.summingLong(Map.Entry::getValue)));
  }

  @Deprecated
  public static List<NetworkKpi> loadNetworkKpisFromLogFiles(String dirPath) {
    try (Stream<Path> paths = Files.walk(Paths.get(dirPath))) {
      return paths
              .filter(Files::isRegularFile)
              .map(entry -> entry.toAbsolutePath().toString())
              .map(ResultMergerUtils::readNetworkKpiFromFile)
              .collect(Collectors.toList());
    } catch (IOException e) {
      throw new RuntimeException("Can't load results from the directory '" + dirPath + "'", e);
    }
  }

  @Deprecated
  private static NetworkKpi readNetworkKpiFromFile(String path) {
    List<String> strings = null;
    try {
      strings = Files.readAllLines(Paths.get(path));
    } catch (IOException e) {
      throw new RuntimeException("Failed to read file: " + path);
    }

    // Only one line that contains "NetworkKpi{" is used; a file without such a line throws.
    String rowWithKpis = strings.stream()
            .filter(row -> row.contains("NetworkKpi{"))
            .findAny()
            .orElseThrow(() -> new RuntimeException("NetworkKpi not found in the file: " + path));

    // For "NetworkKpi{numOfPlans=12,totalDuration=3400}", the text after the first brace, with
    // closing braces removed, splits into "numOfPlans=12" and "totalDuration=3400", giving 12 and
    // 3400.
    String kpisString = rowWithKpis.split("\\{")[1].replace("}", "");
    String[] split = kpisString.split(",");
    String numOfPlansKeyVal = split[0];
    String totalDurationKeyVal = split[1];

    long numOfPlans = Long.parseLong(numOfPlansKeyVal.split("=")[1]);
    long totalDuration = Long.parseLong(totalDurationKeyVal.split("=")[1]);

    // Only the plan count and total duration come from the log; all other KPI fields are zero.
    return new NetworkKpi(numOfPlans, totalDuration, 0L, 0, 0, 0, 0, 0, 0);
  }

  public static @NotNull List<Plan> mergePlans(
          @NotNull List<GeoJsonObject> resultList,
          @NotNull Timetable timetable
  ) {
    Map<String, Stop> stopsById = timetable.getStops();
    // Trips are keyed by GTFS trip id together with trip date seconds, because one GTFS trip can
    // run on several dates. Collectors.toMap throws if two trips share the same pair.
    Map<Pair<String, Integer>, Trip> tripsByGtfsTripId = timetable.getRoutes().values().stream()
            .map(Route::getTrips)
            .flatMap(Collection::stream)
            .collect(Collectors.toMap(trip -> new Pair<>(trip.getGtfsTripId(), trip.getTripDateSeconds()), Function.identity()));

    // Yields one plan per feature, across all files in load order, with no deduplication.
    return resultList.stream()
            .map(r -> (FeatureCollection) r)
            .flatMap(r -> r.getFeatures().stream())
            .map(feature -> GeoJSONMapper.readPlanFromGeoJson(feature, stopsById, tripsByGtfsTripId))
            .collect(Collectors.toList());
  }
}
