/*
 * Converts between this program's routing and analysis objects and GeoJSON, and reads and writes
 * GeoJSON files. Each parse method turns a map or list into a FeatureCollection with one Feature
 * per entry. The geometry is a Point or LineString in longitude-latitude order, and the values go
 * into the feature's properties map. The read methods reverse several of these mappings: they cast
 * the properties back to their types, parse date-times with ISO_LOCAL_DATE_TIME, and resolve stop
 * and trip ids through lookup maps the caller passes in. The methods share no mutable state, so
 * they can be called in any order.
 */
package cz.alvovo.common.geojson;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.agents.basestructures.GPSLocation;
import cz.agents.geotools.GPSLocationTools;
import cz.agents.geotools.Transformer;
import cz.alvovo.analyser.cities.RouteSegment;
import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.analyser.generator.PassengerRequestGenerator;
import cz.alvovo.analyser.kpis.KPI;
import cz.alvovo.analyser.structures.PassengerRequest;
import cz.alvovo.common.TransportMode;
import cz.alvovo.gtfs.structures.GtfsRouteType;
import cz.alvovo.raptor.problems.MultiEarliestArrivalProblem;
import cz.alvovo.raptor.structures.criteria.CriteriaType;
import cz.alvovo.raptor.structures.plan.Leg;
import cz.alvovo.raptor.structures.plan.Plan;
import cz.alvovo.raptor.structures.profiles.EarliestTimePassengerProfile;
import cz.alvovo.raptor.structures.profiles.FuzzyDominancePassengerProfile;
import cz.alvovo.raptor.structures.profiles.LowVolumePassengerProfile;
import cz.alvovo.raptor.structures.profiles.PassengerProfile;
import cz.alvovo.raptor.structures.profiles.PassengerProfileType;
import cz.alvovo.raptor.structures.timetable.MultiTransfer;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Transfer;
import cz.alvovo.raptor.structures.timetable.Trip;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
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
import java.util.stream.Collectors;

import javafx.util.Pair;

import mil.nga.sf.geojson.Feature;
import mil.nga.sf.geojson.FeatureCollection;
import mil.nga.sf.geojson.FeatureConverter;
import mil.nga.sf.geojson.GeoJsonObject;
import mil.nga.sf.geojson.Geometry;
import mil.nga.sf.geojson.LineString;
import mil.nga.sf.geojson.Point;
import mil.nga.sf.geojson.Position;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every member is static and the only field is the logger, so there is nothing to construct or
 * initialise before calling a method.
 */
public class GeoJSONMapper {

  private static final Logger LOG = LogManager.getLogger(GeoJSONMapper.class);

  /**
   * Loads the whole file into memory and lets FeatureConverter decide the concrete GeoJsonObject
   * type. An IOException is rethrown unchecked with the path in the message.
   */
  public static GeoJsonObject readGeoJson(String filepath) {
    File file = new File(filepath);
    List<String> allLines;
    try {
      allLines = Files.readAllLines(file.toPath());
    } catch (IOException e) {
      throw new RuntimeException("Can't load geojson from '" + filepath + "'", e);
    }
    // Lines are concatenated with no separator. JSON does not need line breaks between tokens, so
    // a pretty-printed file still parses.
    String geojsonStringValue = String.join("", allLines);
    return FeatureConverter.toGeoJsonObject(geojsonStringValue);
  }

  /**
   * Uses six random alphanumeric characters as the default suffix length.
   */
  public static void writeGeoJson(@NotNull String fileNamePrefix, @Nullable LocalDateTime timestamp, @NotNull GeoJsonObject geoJsonObject) {
    writeGeoJson(fileNamePrefix, timestamp, geoJsonObject, /* numOfAlphanumericChars */ 6);
  }

  public static void writeGeoJson(@NotNull String fileNamePrefix, @Nullable LocalDateTime timestamp, @NotNull GeoJsonObject geoJsonObject, int numOfAlphanumericChars) {
    // A null timestamp contributes an empty string. Otherwise the pattern adds 15 characters,
    // eight date digits, a dash and six time digits.
    String formattedTimestamp = (timestamp == null) ? "" : timestamp.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
    String randomString = RandomStringUtils.randomAlphanumeric(numOfAlphanumericChars);
    // The parts are joined with no separator. For example, prefix "stops", a null timestamp and
    // random "aB3x9Q" give "stops" + "aB3x9Q" + ".geojson". The random suffix lowers the chance
    // that repeated calls overwrite each other's files, but it does not rule that out.
    File file = new File(fileNamePrefix + formattedTimestamp + randomString + ".geojson");
    String geojsonStringValue = FeatureConverter.toStringValue(geoJsonObject);
    // An IOException is rethrown unchecked, so the caller learns that the file was not written.
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(geojsonStringValue);
    } catch (IOException e) {
      throw new RuntimeException("Failed to write GeoJSON to '" + file + "'.", e);
    }
  }


  /**
   * Rebuilds a TripSegment from a feature written by parseTripSegmentsVolumeToGeoJson. A geometry
   * that is not a LineString fails the cast with ClassCastException.
   */
  public static TripSegment readTripSegmentFromGeoJson(Feature feature) {
    Geometry geometry = feature.getGeometry();
    LineString lineString = (LineString) geometry;
    List<Position> coordinates = lineString.getCoordinates();
    // The two coordinates are only counted. The stop ids and times come from the properties, not
    // from the geometry.
    if (coordinates.size() != 2) {
      throw new RuntimeException("Line string has to contain exactly two coordinates.");
    }
    Map<String, Object> properties = feature.getProperties();
    // Every id property must be a String. routeType must be the name of a GtfsRouteType constant,
    // or valueOf throws. A missing date-time property makes loadDateTimeProperty throw.
    return new TripSegment(
        (String) properties.get("gtfsTripId"),
        (String) properties.get("fromStopId"),
        (String) properties.get("toStopId"),
        (String) properties.get("routeId"),
        GtfsRouteType.valueOf((String) properties.get("routeType")),
        loadDateTimeProperty(properties, "fromStopDepartureDateTime"),
        loadDateTimeProperty(properties, "toStopArrivalDateTime")
    );
  }

  /**
   * Draws each trip segment as a two-point line from its from-stop to its to-stop, with the
   * segment's fields and its volume as properties.
   */
  @NotNull
  public static GeoJsonObject parseTripSegmentsVolumeToGeoJson(@NotNull Map<TripSegment, ? extends Number> tripSegmentsVolume, @NotNull Map<String, Position> positionsByStopId) {
    List<Feature> features = new ArrayList<>();
    for (Map.Entry<TripSegment, ? extends Number> entry : tripSegmentsVolume.entrySet()) {
      TripSegment tripSegment = entry.getKey();
      // A stop id that positionsByStopId does not contain yields a null position in the line.
      Position fromPosition = positionsByStopId.get(tripSegment.getFromStop());
      Position toPosition = positionsByStopId.get(tripSegment.getToStop());

      List<Position> positions = Arrays.asList(fromPosition, toPosition);
      Geometry geometry = new LineString(positions);
      Feature feature = new Feature(geometry);
      Map<String, Object> properties = new HashMap<>();
      properties.put("gtfsTripId", tripSegment.getGtfsTripId());
      properties.put("routeId", tripSegment.getRouteId());
      properties.put("fromStopId", tripSegment.getFromStop());
      properties.put("toStopId", tripSegment.getToStop());
      // The enum object itself is stored, while readTripSegmentFromGeoJson expects its name as a
      // String when reading back.
      properties.put("routeType", tripSegment.getRouteType());
      // Both times use ISO_LOCAL_DATE_TIME, the same formatter loadDateTimeProperty parses with,
      // so the values survive a write and read cycle.
      properties.put("fromStopDepartureDateTime", tripSegment.getFromStopDepartureDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
      properties.put("toStopArrivalDateTime", tripSegment.getToStopArrivalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
      // The volume keeps whatever Number subtype the caller's map holds.
      properties.put("volume", entry.getValue());
      feature.setProperties(properties);
      features.add(feature);
    }

    return new FeatureCollection(features);
  }

  /**
   * Same shape as the trip-segment variant but keyed by route, so only the route id, both stop ids
   * and the Long volume are stored.
   */
  @NotNull
  public static GeoJsonObject parseRouteSegmentsVolumeToGeoJson(@NotNull Map<RouteSegment, Long> routeSegmentVolumes, @NotNull Map<String, Position> positionsByStopId) {
    List<Feature> features = new ArrayList<>();
    for (Map.Entry<RouteSegment, Long> entry : routeSegmentVolumes.entrySet()) {
      RouteSegment routeSegment = entry.getKey();
      Position fromPosition = positionsByStopId.get(routeSegment.getFromStop());
      Position toPosition = positionsByStopId.get(routeSegment.getToStop());

      List<Position> positions = Arrays.asList(fromPosition, toPosition);
      Geometry geometry = new LineString(positions);
      Feature feature = new Feature(geometry);
      Map<String, Object> properties = new HashMap<>();
      properties.put("routeId", routeSegment.getRouteId());
      properties.put("fromStopId", routeSegment.getFromStop());
      properties.put("toStopId", routeSegment.getToStop());
      properties.put("volume", entry.getValue());
      feature.setProperties(properties);
      features.add(feature);
    }

    return new FeatureCollection(features);
  }

  /**
   * Writes each request as a line from its source to its single target, in the format that
   * readPassengerRequestsFromGeoJson reads.
   */
  @NotNull
  public static GeoJsonObject parsePassengerRequestsToGeoJson(@NotNull List<PassengerRequest> passengerRequests) {
    List<Feature> features = new ArrayList<>();
    for (PassengerRequest passengerRequest : passengerRequests) {
      GPSLocation sourceLocation = passengerRequest.getSourceLocation();
      List<GPSLocation> targetLocations = passengerRequest.getTargetLocations();
      // Both an empty target list and a list with two or more targets throw, so exactly one target
      // is required.
      if (targetLocations.size() != 1) {
        throw new RuntimeException("More target destinations of a request are not supported.");
      }
      GPSLocation targetLocation = targetLocations.get(0);

      // GeoJSON positions take longitude first, so x is longitude and y is latitude.
      List<Position> positions = Arrays.asList(
          new Position(sourceLocation.getLongitude(), sourceLocation.getLatitude()),
          new Position(targetLocation.getLongitude(), targetLocation.getLatitude())
      );
      Geometry geometry = new LineString(positions);
      Feature feature = new Feature(geometry);
      Map<String, Object> properties = new HashMap<>();
      properties.put("id", passengerRequest.getId());
      properties.put("passengerProfileType", passengerRequest.getPassengerProfile().getType());
      properties.put("departureDateTime", passengerRequest.getDepartureDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
      // The set of first-mile modes goes under "allowedModes", which
      // loadAllowedModesForPassengerRequest later reads back as a list of strings.
      properties.put("allowedModes", passengerRequest.getAllowedFirstMileModes());
      feature.setProperties(properties);
      features.add(feature);
    }

    return new FeatureCollection(features);
  }

  /**
   * Reads requests written by parsePassengerRequestsToGeoJson. The file's top-level object must be
   * a FeatureCollection, or the cast throws. Each coordinate is projected through the given
   * transformer. lowVolumePerc chooses between generated and stored passenger profiles, as
   * described at loadPassengerProfile.
   */
  @NotNull
  public static List<PassengerRequest> readPassengerRequestsFromGeoJson(
      @NotNull String filepath,
      @NotNull Transformer transformer,
      float lowVolumePerc) {
    FeatureCollection featureCollection = (FeatureCollection) readGeoJson(filepath);
    List<PassengerRequest> passengerRequests = new ArrayList<>();

    List<Feature> features = featureCollection.getFeatures();

    // An index loop is used because the position i, not the stored "id", is passed as the
    // passenger number when profiles are generated.
    for (int i = 0; i < features.size(); i++) {
      Feature feature = features.get(i);
      Geometry geometry = feature.getGeometry();
      LineString lineString = (LineString) geometry;
      List<Position> coordinates = lineString.getCoordinates();
      if (coordinates.size() != 2) {
        throw new RuntimeException("Line string has to contain exactly two coordinates.");
      }
      Map<String, Object> properties = feature.getProperties();
      // The "id" property must have been parsed as an Integer for the cast to work. The first
      // coordinate becomes the source and the second the sole target.
      passengerRequests.add(new PassengerRequest(
          (int) properties.get("id"),
          loadPassengerProfile(properties, lowVolumePerc, i, features.size()),
          loadLocation(coordinates.get(0), transformer),
          Collections.singletonList(loadLocation(coordinates.get(1), transformer)),
          loadDateTimeProperty(properties, "departureDateTime"),
          loadAllowedModesForPassengerRequest(properties))
      );
    }

    return passengerRequests;
  }

  /**
   * Accepts only a List whose items are all Strings. Anything else, including a missing property,
   * throws.
   */
  @NotNull
  private static Set<TransportMode> loadAllowedModesForPassengerRequest(@NotNull Map<String, Object> properties) {
    Object allowedModesAsObject = properties.get("allowedModes");
    if (!(allowedModesAsObject instanceof List)) {
      throw new RuntimeException("Wrong format of allowedModes.");
    }

    List<?> allowedModesAsString = (List<?>) allowedModesAsObject;
    Set<TransportMode> allowedModes = new HashSet<>();
    for (Object item : allowedModesAsString) {
      if (!(item instanceof String)) {
        throw new RuntimeException("Wrong format of item in allowedModes.");
      }
      String allowedMode = (String) item;
      // Quote characters are removed and the result is trimmed before valueOf. For example, an
      // item written as `"NAME"` with surrounding spaces becomes NAME. An unknown name throws
      // IllegalArgumentException, and duplicate items collapse into one set entry.
      allowedModes.add(TransportMode.valueOf(allowedMode.replace("\"", "").trim()));
    }
    return allowedModes;
  }

  /**
   * A missing property gives null, which fails the instanceof check and throws. A string not in
   * ISO_LOCAL_DATE_TIME form makes parse throw DateTimeParseException.
   */
  @NotNull
  private static LocalDateTime loadDateTimeProperty(@NotNull Map<String, Object> properties, @NotNull String propertyName) {
    Object dateTimeAsObject = properties.get(propertyName);
    if (!(dateTimeAsObject instanceof String)) {
      throw new RuntimeException("Wrong format of departureDateTime.");
    }
    return LocalDateTime.parse((String) dateTimeAsObject, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
  }

  /**
   * The position's y is passed as the first argument and x as the second, with 0 as the third, so
   * GeoJSON's longitude-latitude order is swapped here.
   */
  @NotNull
  private static GPSLocation loadLocation(@NotNull Position position, @NotNull Transformer transformer) {
    return GPSLocationTools.createGPSLocation(position.getY(), position.getX(), 0, transformer);
  }

  /**
   * Chooses a passenger profile either by generation or from the stored property.
   */
  @NotNull
  private static PassengerProfile loadPassengerProfile(
      @NotNull Map<String, Object> properties,
      float lowVolumePassengerProfileInPerc,
      int passengerId,
      int totalNumOfPassengers) {
    // Any value above -1, including 0, hands the choice to the generator with the passenger's
    // index and the total count, and the property is ignored. A value of -1 or lower reads
    // "passengerProfileType" instead.
    if (lowVolumePassengerProfileInPerc > -1) {
      return PassengerRequestGenerator.determinePassengerProfile(
          passengerId,
          lowVolumePassengerProfileInPerc,
          totalNumOfPassengers);
    }

    Object passengerProfileTypeAsObject = properties.get("passengerProfileType");
    if (!(passengerProfileTypeAsObject instanceof String)) {
      throw new RuntimeException("Wrong format of passengerProfileType.");
    }
    // A string that names no constant makes valueOf throw IllegalArgumentException before the
    // switch is reached.
    PassengerProfileType passengerProfileType = PassengerProfileType.valueOf((String) passengerProfileTypeAsObject);
    switch (passengerProfileType) {
      case FUZZY_DOMINANCE:
        return new FuzzyDominancePassengerProfile();
      case EARLIEST_TIME:
        return new EarliestTimePassengerProfile();
      case LOW_VOLUME:
        return new LowVolumePassengerProfile();
      // Reached only for a constant that has no case above.
      default:
        throw new RuntimeException("Wrong value in passengerProfileType property.");
    }
  }

  /**
   * Produces one point per stop with the result data for that stop, relative to the given
   * departure time.
   */
  public static GeoJsonObject parseStopsToGeoJson(
      Map<Stop, MultiEarliestArrivalProblem.StopData> stops,
      int departureDateTime) {
    List<Feature> features = new ArrayList<>();
    for (Map.Entry<Stop, MultiEarliestArrivalProblem.StopData> entry : stops.entrySet()) {
      Stop stop = entry.getKey();
      Position position = new Position(stop.getStopLon(), stop.getStopLat());
      Geometry geometry = new Point(position);
      Feature feature = new Feature(geometry);
      Map<String, Object> properties = new HashMap<>();
      MultiEarliestArrivalProblem.StopData stopData = entry.getValue();

      List<TransportMode> modes = null;
      // Modes are set only when the overall earliest arrival equals entry 0 of the per-stop list
      // and the transfer at entry 0 is a MultiTransfer. Otherwise "firstMileModes" is stored as
      // null.
      if (stopData.earliestArrivalTime == stopData.earliestArrivalTimeList[0]) {
        Transfer transfer = stopData.transferList[0];
        if (transfer instanceof MultiTransfer) {
          MultiTransfer multiTransfer = (MultiTransfer) transfer;
          modes = multiTransfer.getModes();
        }
      }

      properties.put("firstMileModes", modes);
      properties.put("numOfTrips", stopData.getTripCount());
      // Stored as a difference from the departure value. For example, a departure of 28800 and an
      // earliest arrival of 30600 give 1800.
      properties.put("eatInS", stopData.earliestArrivalTime - departureDateTime);
      feature.setProperties(properties);
      features.add(feature);
    }
    return new FeatureCollection(features);
  }

  /**
   * Writes each stop as a point with its id and name. The id comes from the Stop itself, not from
   * the map key.
   */
  public static GeoJsonObject parseStopsToGeoJson(@NotNull Map<String, Stop> stops) {
    List<Feature> features = new ArrayList<>();
    for (Map.Entry<String, Stop> entry : stops.entrySet()) {
      Stop stop = entry.getValue();
      Position position = new Position(stop.getStopLon(), stop.getStopLat());
      Geometry geometry = new Point(position);
      Feature feature = new Feature(geometry);
      Map<String, Object> properties = new HashMap<>();
      properties.put("id", stop.getId());
      properties.put("name", stop.getName());
      feature.setProperties(properties);
      features.add(feature);
    }

    return new FeatureCollection(features);
  }

  /**
   * Writes each stop as a point with its id, name and Long volume.
   */
  public static GeoJsonObject parseStopVolumeToGeoJson(Map<Stop, Long> stopVolume) {
    List<Feature> features = new ArrayList<>();
    for (Map.Entry<Stop, Long> entry : stopVolume.entrySet()) {
      Stop stop = entry.getKey();
      Position position = new Position(stop.getStopLon(), stop.getStopLat());
      Geometry geometry = new Point(position);
      Feature feature = new Feature(geometry);
      Map<String, Object> properties = new HashMap<>();
      properties.put("id", stop.getId());
      properties.put("name", stop.getName());
      properties.put("volume", entry.getValue());
      feature.setProperties(properties);
      features.add(feature);
    }

    return new FeatureCollection(features);
  }

  /**
   * Each key is an ordered stop sequence drawn as one line through every stop. The line is only as
   * long as the key list, so a key with fewer than two stops gives a line with fewer than two
   * positions.
   */
  @NotNull
  public static GeoJsonObject parseSegmentsVolumeToGeoJson(@NotNull Map<List<Stop>, Long> segmentsVolume) {
    List<Feature> features = new ArrayList<>();
    for (Map.Entry<List<Stop>, Long> entry : segmentsVolume.entrySet()) {
      List<Stop> stops = entry.getKey();
      // Positions and stopIds are filled in the same loop, so index k of "stopIds" matches vertex
      // k of the line.
      List<Position> positions = new ArrayList<>();
      List<String> stopIds = new ArrayList<>();
      for (Stop stop : stops) {
        positions.add(new Position(stop.getStopLon(), stop.getStopLat()));
        stopIds.add(stop.getId());
      }
      Geometry geometry = new LineString(positions);
      Feature feature = new Feature(geometry);
      Map<String, Object> properties = new HashMap<>();
      properties.put("stopIds", stopIds);
      properties.put("volume", entry.getValue());
      feature.setProperties(properties);
      features.add(feature);
    }

    return new FeatureCollection(features);
  }


  /**
   * Same as the stop-sequence variant but built from raw GPS locations, so only the volume is
   * stored.
   */
  @NotNull
  public static GeoJsonObject parseLocationSegmentsVolumeToGeoJson(@NotNull Map<List<GPSLocation>, Long> segmentsVolume) {
    List<Feature> features = new ArrayList<>();
    for (Map.Entry<List<GPSLocation>, Long> entry : segmentsVolume.entrySet()) {
      List<GPSLocation> locations = entry.getKey();
      List<Position> positions = new ArrayList<>();
      for (GPSLocation location : locations) {
        positions.add(new Position(location.getLongitude(), location.getLatitude()));
      }
      Geometry geometry = new LineString(positions);
      Feature feature = new Feature(geometry);
      Map<String, Object> properties = new HashMap<>();
      properties.put("volume", entry.getValue());
      feature.setProperties(properties);
      features.add(feature);
    }

    return new FeatureCollection(features);
  }

  /**
   * Writes one point per location with its Long volume.
   */
  public static GeoJsonObject parseLocationsVolumeToGeoJson(Map<GPSLocation, Long> locationsVolume) {
    List<Feature> features = new ArrayList<>();
    for (Map.Entry<GPSLocation, Long> entry : locationsVolume.entrySet()) {
      GPSLocation gpsLocation = entry.getKey();
      Position position = new Position(gpsLocation.getLongitude(), gpsLocation.getLatitude());
      Geometry geometry = new Point(position);
      Feature feature = new Feature(geometry);
      Map<String, Object> properties = new HashMap<>();
      properties.put("volume", entry.getValue());
      feature.setProperties(properties);
      features.add(feature);
    }

    return new FeatureCollection(features);
  }

  /**
   * Writes bare points with no properties, one per list element, duplicates included.
   */
  public static GeoJsonObject parseGPSLocationsToGeoJson(List<GPSLocation> locations) {
    List<Feature> features = new ArrayList<>();
    for (GPSLocation location : locations) {
      Position position = new Position(location.getLongitude(), location.getLatitude());
      Geometry geometry = new Point(position);
      Feature feature = new Feature(geometry);
      features.add(feature);
    }

    return new FeatureCollection(features);
  }

  /**
   * Places each stop's list of plans under "pareto" on a point at that stop. The Plan objects are
   * stored as they are, so the GeoJSON serializer decides how they are written.
   */
  public static GeoJsonObject parseParetoPlansToGeoJson(Map<Stop, List<Plan>> paretoPlans) {
    List<Feature> features = new ArrayList<>();
    for (Stop stop : paretoPlans.keySet()) {
      List<Plan> plans = paretoPlans.get(stop);
      Position position = new Position(stop.getStopLon(), stop.getStopLat());
      Geometry geometry = new Point(position);

      Map<String, Object> properties = new HashMap<>();
      properties.put("pareto", plans);
      properties.put("name", stop.getName());

      Feature feature = new Feature(geometry);
      feature.setProperties(properties);

      features.add(feature);
    }

    return new FeatureCollection(features);
  }


  /**
   * Writes one point per location with the KPI's values. Several property names differ from the
   * getters they come from, for example "travelTimeCoverage" is filled from
   * getRangedTravelTimeCoverage.
   */
  @Deprecated
  public static GeoJsonObject parseLocationsWithKPIToGeoJson(Map<GPSLocation, KPI> kpis) {
    List<Feature> features = new ArrayList<>();

    for (Map.Entry<GPSLocation, KPI> mapEntry : kpis.entrySet()) {
      GPSLocation location = mapEntry.getKey();
      KPI kpi = mapEntry.getValue();
      Position position = new Position(location.getLongitude(), location.getLatitude());
      Geometry geometry = new Point(position);
      Map<String, Object> properties = new HashMap<>();
      properties.put("compoundKPI", kpi.getCompoundKPI());
      properties.put("travelTimeCoverage", kpi.getRangedTravelTimeCoverage());
      properties.put("priceCoverage", kpi.getRangedPriceCoverage());
      properties.put("interchangesCoverage", kpi.getRangedInterchangesCoverage());
      properties.put("combinedCoverage", kpi.getCombinedRangedCoverage());
      properties.put("timetableStopsCoverage", kpi.getTimetableStopsCoverage());
      properties.put("avgBestTravelTime", kpi.getAvgBestTravelTime());
      properties.put("avgWorstTravelTime", kpi.getAvgWorstTravelTime());
      properties.put("avgAvgTravelTime", kpi.getAvgAvgTravelTime());
      properties.put("avgBestPrice", kpi.getAvgBestPrice());
      properties.put("avgWorstPrice", kpi.getAvgWorstPrice());
      properties.put("avgAvgPrice", kpi.getAvgAvgPrice());
      properties.put("avgBestPassengerVolume", kpi.getAvgBestPassengerVolume());
      properties.put("avgWorstPassengerVolume", kpi.getAvgWorstPassengerVolume());
      properties.put("avgAvgPassengerVolume", kpi.getAvgAvgPassengerVolume());
      properties.put("avgBestNumOfInterchanges", kpi.getAvgBestNumOfInterchanges());
      properties.put("avgAvgNumOfInterchanges", kpi.getAvgAvgNumOfInterchanges());

      Feature feature = new Feature(geometry);
      feature.setProperties(properties);

      features.add(feature);
    }

    return new FeatureCollection(features);
  }

  /**
   * Writes each plan as a point at its target stop. The legs are stored as SimpleLeg objects,
   * which readPlanFromGeoJson converts back.
   */
  public static GeoJsonObject parsePlansToGeoJson(List<Plan> plans) {
    List<Feature> features = new ArrayList<>();
    for (Plan plan : plans) {
      // Null plans are skipped, so the collection can hold fewer features than the list has
      // elements.
      if (plan == null) {
        continue;
      }

      Stop targetStop = plan.getTargetStop();
      Position targetPosition = new Position(targetStop.getStopLon(), targetStop.getStopLat());
      Geometry geometry = new Point(targetPosition);
      Map<String, Object> properties = new HashMap<>();
      List<Position> legPositions = new ArrayList<>();
      List<SimpleLeg> simpleLegs = new ArrayList<>();
      for (Leg leg : plan.getLegs()) {
        // Null legs are dropped as well, so a plan read back can have fewer legs than the one that
        // was written.
        if (leg == null) {
          continue;
        }
        simpleLegs.add(new SimpleLeg(leg));
      }

      properties.put("requestId", plan.getRequestId());
      properties.put("targetStopId", targetStop.getId());
      properties.put("criteria", plan.getCriteria());
      properties.put("numOfTrips", plan.getNumOfTrips());
      properties.put("numOfTransfers", plan.getNumOfTransfers());
      properties.put("legs", simpleLegs);


      Feature feature = new Feature(geometry);
      feature.setProperties(properties);

      features.add(feature);
    }

    return new FeatureCollection(features);
  }

  /**
   * Rebuilds a Plan from a feature written by parsePlansToGeoJson. Stop and trip references are
   * resolved through the caller's lookup maps, so those maps must cover every id the feature uses.
   */
  @NotNull
  public static Plan readPlanFromGeoJson(
      @NotNull Feature feature,
      @NotNull Map<String, Stop> stopsById,
      @NotNull Map<Pair<String, Integer>, Trip> tripsByGtfsTripId) {
    Map<String, Object> properties = feature.getProperties();

    // Jackson's convertValue turns the generic maps and lists produced by JSON parsing into typed
    // objects without another round of text parsing.
    ObjectMapper objectMapper = new ObjectMapper();
    // JSON object keys are strings, and Jackson maps each key to the CriteriaType constant of the
    // same name. A key that matches no constant causes an exception.
    Map<CriteriaType, Long> criteria = objectMapper.convertValue(
        properties.get("criteria"),
        new TypeReference<Map<CriteriaType, Long>>() {});
    List<SimpleLeg> simpleLegs = objectMapper.convertValue(
        properties.get("legs"),
        new TypeReference<List<SimpleLeg>>() { });
    List<Leg> legs = simpleLegs.stream()
        .map(simpleLeg -> convertSimpleLegToLeg(simpleLeg, stopsById, tripsByGtfsTripId))
        .collect(Collectors.toList());

    // requestId, numOfTrips and numOfTransfers must have been parsed as Integer values for the
    // casts to work. A targetStopId absent from stopsById gives a null target stop, and a missing
    // property throws NullPointerException at toString.
    return new Plan(
        (int) properties.get("requestId"),
        stopsById.get(properties.get("targetStopId").toString()),
        criteria,
        (int) properties.get("numOfTrips"),
        (int) properties.get("numOfTransfers"),
        legs
    );
  }

  /**
   * Turns a SimpleLeg back into a Leg by looking up its stops and trip, and by parsing its two
   * date-time strings with ISO_LOCAL_DATE_TIME.
   */
  @NotNull
  public static Leg convertSimpleLegToLeg(
      @NotNull SimpleLeg simpleLeg,
      @NotNull Map<String, Stop> stopsById,
      @NotNull Map<Pair<String, Integer>, Trip> tripsByGtfsTripId
  ) {
    // The stop order of the list is kept. An id that stopsById does not contain becomes a null
    // entry rather than being dropped.
    List<Stop> stops = simpleLeg.getStopIds().stream()
        .map(stopsById::get)
        .collect(Collectors.toList());
    // A trip is identified by both its GTFS trip id and its date seconds, so the same trip id on
    // different dates resolves to different Trip objects. A pair not in the map gives a null trip.
    return new Leg(
        tripsByGtfsTripId.get(new Pair<>(simpleLeg.getGtfsTripId(), simpleLeg.getTripDateSeconds())),
        stopsById.get(simpleLeg.getSourceStopId()),
        stopsById.get(simpleLeg.getTargetStopId()),
        stops,
        simpleLeg.getType(),
        simpleLeg.getDuration(),
        simpleLeg.getMode(),
        LocalDateTime.parse(simpleLeg.getSourceStopDepartureDateTime(), DateTimeFormatter.ISO_LOCAL_DATE_TIME),
        LocalDateTime.parse(simpleLeg.getTargetStopArrivalDateTime(), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    );
  }
}
