/*
 * Static helpers that read per-city settings through PropertyProvider and load the data files
 * those settings point to: GTFS timetables clipped to the city's bounding box, passenger volumes
 * keyed by TripSegment, grid cell centroids, trip-segment volumes and per-route-type capacities.
 * Most loaders take a City, usually built by loadCityFromProperties, and find their file path with
 * loadCityProperty under city.getName(), which is lower-cased. Output goes through csvWrite, which
 * writes rows with opencsv.
 */
package cz.alvovo.analyser.cities;

import com.opencsv.CSVWriter;

import cz.agents.basestructures.BoundingBox;
import cz.agents.basestructures.GPSLocation;
import cz.agents.geotools.GPSLocationTools;
import cz.alvovo.analyser.resultmerger.ResultMergerUtils;
import cz.alvovo.common.TransportMode;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.common.property.PropertyProvider;
import cz.alvovo.gtfs.io.imp.ObjectImportException;
import cz.alvovo.gtfs.structures.Gtfs;
import cz.alvovo.gtfs.structures.GtfsRouteType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import mil.nga.sf.Point;
import mil.nga.sf.geojson.Feature;
import mil.nga.sf.geojson.FeatureCollection;
import mil.nga.sf.geojson.FeatureConverter;
import mil.nga.sf.geojson.GeoJsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains city-specific stuff.
 */
public class CityUtil {
    private static final Logger LOG = LogManager.getLogger(CityUtil.class);

    @NotNull
    public static City loadCityFromProperties(@NotNull String cityName) {
        // All four bounding-box values are integer coordinates scaled by 1e6 and are passed as
        // min-lon, min-lat, max-lon, max-lat; a missing or non-numeric key makes Integer.parseInt
        // throw NumberFormatException.
        Properties properties = PropertyProvider.getInstance().getCityProperties(cityName);
        return new City(
                properties.getProperty("name"),
                Integer.parseInt(properties.getProperty("srid")),
                new BoundingBox(
                        Integer.parseInt(properties.getProperty("bounding-box.min-lon-e6")),
                        Integer.parseInt(properties.getProperty("bounding-box.min-lat-e6")),
                        Integer.parseInt(properties.getProperty("bounding-box.max-lon-e6")),
                        Integer.parseInt(properties.getProperty("bounding-box.max-lat-e6"))
                )
        );
    }

    @NotNull
    public static Gtfs loadGTFS(@NotNull City city) {
        String gtfsFilepath = loadCityProperty(city.getName(), "gtfs.filepath");
        Gtfs gtfs;
        try {
            LOG.info("Loading... :" + gtfsFilepath);
            gtfs = Gtfs.parseFolder(gtfsFilepath);
        } catch (ObjectImportException e) {
            // The checked import failure is rethrown as an unchecked exception whose message names
            // the folder path.
            throw new RuntimeException("Failed to parse GTFS data from '" + gtfsFilepath + "'.");
        }

        // Remove all stops outside the bounding box
        BoundingBox boundingBox = city.getBoundingBox();
        // City does not reject a null bounding box; in that case every stop is kept.
        if (boundingBox != null) {
            gtfs.removeStops(s -> {
                // The stop's lat/lon is converted with elevation 0 to get the E6 integers the box
                // test needs; the predicate returns true, meaning remove, for stops outside the
                // box.
                GPSLocation gpsLocation = GPSLocationTools.createGPSLocation(s.stopLat, s.stopLon, 0, city.getTransformer());
                return !boundingBox.inside(gpsLocation.getLonE6(), gpsLocation.getLatE6());
            });
        }
        // Runs after stop removal, so it sees only the clipped stop set.
        gtfs.removeIllegalElements();
        LOG.info(gtfs.toString());
        return gtfs;
    }

    @NotNull
    public static Set<TransportMode> loadAllowedFirstMileModes() {
        Set<TransportMode> allowedModes = new HashSet<>();
        String property = PropertyProvider.getInstance().getProperty("generator.allowed-first-mile-modes");
        if (property == null) {
            throw new RuntimeException("Failed to load property 'generator.allowed-first-mile-modes' from application.properties");
        }
        // Names are matched after upper-casing but are not trimmed: "walk, bike" splits into
        // "walk" and " bike", and " BIKE" fails valueOf. An empty property yields a single empty
        // name, which also fails, giving an empty set.
        String[] split = property.split(",");
        for (String s : split) {
            try {
                TransportMode transportMode = TransportMode.valueOf(s.toUpperCase());
                allowedModes.add(transportMode);
            } catch (IllegalArgumentException e) {
                // Unknown names are logged and skipped rather than aborting the load.
                LOG.info("Transport mode " + s + " does not exists.");
            }
        }
        return allowedModes;
    }

    @NotNull
    public static Map<TripSegment, Float> loadPassengerVolumes(@NotNull City city) throws IOException {
        // Every line is parsed, with no header skipped: quotes are stripped, then columns are trip
        // id, from stop, to stop, volume. For example, "t1","A","B","12.5" gives key (t1, A, B)
        // with value 12.5. Fewer than four columns throws ArrayIndexOutOfBoundsException, and a
        // non-numeric volume throws NumberFormatException.
        String passengerVolumesFilepath = loadCityProperty(city.getName(), "occupancy-data.filepath");
        Map<TripSegment, Float> passengerVolumes = new HashMap<>();
        List<String> lines = Files.readAllLines(Paths.get(passengerVolumesFilepath), StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] split = line.replace("\"", "").trim().split(",");
            String gtfsTripId = split[0];
            String fromStopId = split[1];
            String toStopId = split[2];
            float passengerVolumeValue = Float.parseFloat(split[3]);

            TripSegment key = new TripSegment(gtfsTripId, fromStopId, toStopId);
            // On a duplicate trip/from/to key the first value is kept and each later one is only
            // logged.
            Float value = passengerVolumes.putIfAbsent(key, passengerVolumeValue);
            if (value != null) {
                LOG.error("More passenger volume values specified for a trip segment: " + key);
            }
        }

        return passengerVolumes;
    }

    /**
     * Each key list becomes one CSV row with the volume appended as its last cell, e.g. [t1, A, B]
     * and 3.14159 give t1,A,B,3.14. The value is appended to the caller's key list in place, so
     * those lists must be mutable. Row order follows the map's iteration order.
     */
    public static void outputPassengerVolumes(@NotNull String filepath, @NotNull Map<List<String>, Float> passengerVolumes) {
        List<String[]> csvLines = passengerVolumes.entrySet().stream()
                .map(entry -> {
                    List<String> line = entry.getKey();
                    line.add(String.format("%.2f", entry.getValue()));
                    return line.toArray(new String[0]);
                })
                .collect(Collectors.toList());
        try {
            csvWrite(csvLines, filepath);
        } catch (Exception e) {
            // Any write failure is rethrown unchecked with the target path in the message.
            throw new RuntimeException("Can't write passenger volumes to a CSV file: '" + filepath + "'.");
        }
    }

    /**
     * Comma-separated overload of the method below.
     */
    public static void csvWrite(@NotNull List<String[]> stringArray, @NotNull String filepath) throws Exception {
        csvWrite(stringArray, filepath, ',');
    }

    public static void csvWrite(@NotNull List<String[]> stringArray, @NotNull String filepath, char separator) throws Exception {
        // FileWriter replaces any existing file, and try-with-resources closes the writer even if
        // writeAll throws.
        try (CSVWriter writer = new CSVWriter(new FileWriter(new File(filepath)), separator)) {
            writer.writeAll(stringArray);
        }
    }

    @NotNull
    public static List<GPSLocation> loadGrid(@NotNull City city) throws IOException {
        // The grid file is GeoJSON read whole as UTF-8; each feature is reduced to the centroid of
        // its geometry.
        String gridFilepath = loadCityProperty(city.getName(), "grid.outer.filepath");
        String content = new String(Files.readAllBytes(Paths.get(gridFilepath)), StandardCharsets.UTF_8);
        FeatureCollection features = FeatureConverter.toFeatureCollection(content);
        List<Feature> featureList = features.getFeatures();
        List<GPSLocation> locations = new ArrayList<>();
        for (Feature feature : featureList) {
            Point centroid = feature.getFeature().getGeometry().getCentroid();
            // GeoJSON points hold longitude as X and latitude as Y, hence the swap here.
            double lat = centroid.getY();
            double lon = centroid.getX();
            GPSLocation location = GPSLocationTools.createGPSLocation(lat, lon, 0, city.getTransformer());
            locations.add(location);
        }
        LOG.info("# locations in grid: " + locations.size());
        return locations;
    }

    @Nullable
    public static String loadCityProperty(@NotNull String cityName, @NotNull String key) {
        return PropertyProvider.getInstance().getCityProperty(cityName, key);
    }

    @NotNull
    public static String loadCityProperty(@NotNull String cityName, @NotNull String key, @NotNull String defaultValue) {
        // A missing key yields defaultValue; a present value, even an empty one, is returned
        // unchanged.
        return Optional.ofNullable(loadCityProperty(cityName, key)).orElse(defaultValue);
    }

    @NotNull
    public static BoundingBox loadCityCenterBoundingBox(@NotNull String cityName) {
        // Same four-key layout as the city box in loadCityFromProperties, under a "center."
        // prefix; a missing key throws NumberFormatException.
        Properties properties = PropertyProvider.getInstance().getCityProperties(cityName);
        return new BoundingBox(
                Integer.parseInt(properties.getProperty("center.bounding-box.min-lon-e6")),
                Integer.parseInt(properties.getProperty("center.bounding-box.min-lat-e6")),
                Integer.parseInt(properties.getProperty("center.bounding-box.max-lon-e6")),
                Integer.parseInt(properties.getProperty("center.bounding-box.max-lat-e6"))
        );
    }

    public static Map<TripSegment, Long> loadTripSegmentVolumes(City city) {
        // The single volumes file is wrapped in a one-element list so the multi-file merge helper
        // can be reused for it.
        GeoJsonObject geoJsonObject = GeoJSONMapper.readGeoJson(loadCityProperty(city.getName(), "volume-generator.trip-segment-volumes.filepath"));
        return ResultMergerUtils.mergeTripSegmentVolumes(Collections.singletonList(geoJsonObject));
    }

    @NotNull
    public static Map<GtfsRouteType, Integer> loadModeMaxCapacities(@NotNull String cityName) {
        // Picks every key containing ".max-capacities." and maps the text after its last dot,
        // which must exactly match a GtfsRouteType constant, to the integer value; e.g.
        // "x.max-capacities.T=80" maps T to 80. An unknown constant throws
        // IllegalArgumentException, and two keys naming the same constant make toMap throw
        // IllegalStateException.
        Properties cityProperties = PropertyProvider.getInstance().getCityProperties(cityName);
        return cityProperties.entrySet().stream()
                .filter(e -> e.getKey().toString().contains(".max-capacities."))
                .collect(Collectors.toMap(
                        e -> {
                            String[] split = e.getKey().toString().split("\\.");
                            return GtfsRouteType.valueOf(split[split.length - 1]);
                        },
                        e -> Integer.parseInt((String) e.getValue())
                ));
    }
}
