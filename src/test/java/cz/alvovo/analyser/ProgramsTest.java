/*
 * Runs each program's main method on the sample city data and checks the files it leaves. setUp
 * starts a local HTTP server on the port of the configured OSRM walking table URL and loads the
 * city once, and tearDown stops the server. run notes the start time, runs the program in this JVM
 * and collects the regular files modified since then, outside target and .git. find picks the
 * newest file with a given name prefix, and features reads its GeoJSON feature array. The last
 * test starts McMain in a separate JVM instead.
 */
package cz.alvovo.analyser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import cz.agents.basestructures.BoundingBox;
import cz.agents.basestructures.GPSLocation;
import cz.alvovo.TestOsrm;
import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.generator.GeneratorMain;
import cz.alvovo.analyser.generator.VolumeGeneratorMain;
import cz.alvovo.analyser.processor.RequestProcessorMain;
import cz.alvovo.analyser.resultmerger.ResultMergerMain;
import cz.alvovo.analyser.structures.PassengerRequest;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.common.property.PropertyProvider;
import cz.alvovo.gtfs.structures.GtfsStops;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs each main class on the sample data, as a user starts it from the repository root, and
 * checks what it wrote.
 */
class ProgramsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The path is relative to the working directory, so the tests expect to start from the
     * repository root.
     */
    private static final String REQUESTS = "data/prague/passenger-requests.geojson";

    /**
     * Kept in a field so that tearDown can stop the server after the last test.
     */
    private static HttpServer osrm;
    private static City city;

    @BeforeAll
    static void setUp() throws IOException {
        osrm = TestOsrm.start();
        city = CityUtil.loadCityFromProperties("prague");
    }

    @AfterAll
    static void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        osrm.stop(0);
    }

    /**
     * Runs the program and returns the files under the working directory that it wrote.
     */
    private static List<Path> run(Runnable program) throws IOException {
        // The time is truncated to whole seconds because a file system that stores modification
        // times to the second would otherwise report a file written in this same second as older
        // than the start.
        FileTime start = FileTime.from(java.time.Instant.now().truncatedTo(ChronoUnit.SECONDS));
        program.run();
        // Files.walk keeps directories open until its stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> files = Files.walk(Paths.get("."))) {
            // Walking from "." gives paths such as ./target/classes/..., and Path.startsWith
            // compares whole name elements, so only the target and .git trees are dropped. Any
            // other file touched during the run is collected too.
            return files.filter(p -> !p.startsWith("./target") && !p.startsWith("./.git") && Files.isRegularFile(p))
                    .filter(p -> p.toFile().lastModified() >= start.toMillis())
                    .collect(Collectors.toList());
        }
    }

    /**
     * When several files match the prefix, the most recently modified one wins. When none matches,
     * the AssertionError lists the files that were found.
     */
    private static Path find(List<Path> files, String namePrefix) {
        return files.stream()
                .filter(p -> p.getFileName().toString().startsWith(namePrefix))
                .max(Comparator.comparingLong(p -> p.toFile().lastModified()))
                .orElseThrow(() -> new AssertionError("No file " + namePrefix + "* in " + files));
    }

    private static JsonNode features(Path file) throws IOException {
        return JSON.readTree(file.toFile()).get("features");
    }

    @Test
    void generatorWritesRequestsFromOutsideIntoTheCentreInParts() throws IOException {
        List<Path> files = run(() -> GeneratorMain.main(new String[0]));

        BoundingBox centre = CityUtil.loadCityCenterBoundingBox("prague");
        LocalDateTime from = LocalDateTime.parse("2026-11-03T07:00:00");
        // Each of the two parts must hold exactly 10 requests.
        for (String part : List.of("passenger-requests-prague-10-part1", "passenger-requests-prague-10-part2")) {
            List<PassengerRequest> requests = GeoJSONMapper.readPassengerRequestsFromGeoJson(
                    find(files, part).toString(), city.getTransformer(), -1);
            assertEquals(10, requests.size());
            for (PassengerRequest request : requests) {
                GPSLocation source = request.getSourceLocation();
                GPSLocation target = request.getTargetLocations().get(0);
                // inside takes the longitude before the latitude, both as E6 integers. Sources
                // must lie outside the centre but inside the city box.
                assertFalse(centre.inside(source.getLonE6(), source.getLatE6()));
                assertTrue(city.getBoundingBox().inside(source.getLonE6(), source.getLatE6()));
                assertTrue(centre.inside(target.getLonE6(), target.getLatE6()));
                // The window is half-open, so a departure exactly one hour after the start fails.
                assertTrue(!request.getDepartureDateTime().isBefore(from)
                        && request.getDepartureDateTime().isBefore(from.plusHours(1)));
            }
        }
    }

    @Test
    void requestProcessorPlansEveryRequestToTheStopNearestItsTarget() throws IOException {
        List<Path> files = run(() -> RequestProcessorMain.main(new String[]{REQUESTS}));

        JsonNode plans = features(find(files, "selected-plans-"));
        List<PassengerRequest> requests = GeoJSONMapper.readPassengerRequestsFromGeoJson(REQUESTS, city.getTransformer(), -1);
        Map<String, GtfsStops> stops = CityUtil.loadGTFS(city).getStops();
        // One plan per request. Together with the distinct-id check at the end, this means every
        // request is planned exactly once.
        assertEquals(requests.size(), plans.size());
        Set<Long> requestIds = new HashSet<>();
        for (JsonNode plan : plans) {
            JsonNode properties = plan.get("properties");
            long requestId = properties.get("requestId").asLong();
            requestIds.add(requestId);
            // requestId is used as a position in the requests list, so the ids must run from 0 in
            // file order.
            GPSLocation target = requests.get((int) requestId).getTargetLocations().get(0);
            // Finds the nearest stop with a flat approximation. The longitude difference is scaled
            // by the cosine of the latitude (about 0.64 at 50 degrees), so that a degree east and
            // a degree north weigh by their ground length. The program's own choice of target stop
            // must agree with it.
            String nearestStopId = stops.values().stream()
                    .min(Comparator.comparingDouble(s -> Math.hypot(s.stopLat - target.getLatitude(),
                            (s.stopLon - target.getLongitude()) * Math.cos(Math.toRadians(s.stopLat)))))
                    .orElseThrow().stopId;
            assertEquals(nearestStopId, properties.get("targetStopId").asText());
            // Each trip ridden is one leg, so the two counts must match.
            assertEquals(properties.get("numOfTrips").asInt(), properties.get("legs").size());
            assertTrue(properties.get("criteria").get("ARRIVAL_TIME").asLong() > 0);
        }
        assertEquals(requests.size(), requestIds.size());
    }

    @Test
    void resultMergerMergesEveryPlanFileOfTheFolder() throws IOException {
        List<Path> files = run(() -> ResultMergerMain.main(new String[0]));

        JsonNode merged = features(find(files, "merged-results"));
        // The merged file must hold exactly the features of the two sample plan files added
        // together, with nothing dropped or repeated.
        int expected = features(Paths.get("data/prague/plans/selected-plans-before-poc.geojson")).size()
                + features(Paths.get("data/prague/plans/selected-plans-after-poc.geojson")).size();
        assertEquals(expected, merged.size());
    }

    @Test
    void analyserComparesPlansBeforeAndAfter() throws IOException {
        List<Path> files = run(() -> AnalyserMain.main(new String[0]));

        // 9 segments before, the same count AnalyserTest finds for the sample before plans.
        assertEquals(9, features(find(files, "trip-segment-volume-BEFORE_POC")).size());
        assertEquals(12, features(find(files, "trip-segment-volume-AFTER_POC")).size());
        JsonNode kpiBefore = JSON.readTree(find(files, "kpiBEFORE_POC").toFile());
        assertEquals(10, kpiBefore.get("numOfPlans").asInt());
        assertEquals(9, kpiBefore.get("numOfUsedTripSegments").asInt());
        // Path.endsWith matches the last two name elements, so the chart may sit in any charts
        // folder.
        assertTrue(files.stream().anyMatch(p -> p.endsWith(Paths.get("charts", "null-histogram-both.jpg"))));
    }

    @Test
    void demoPlansRequestsAndAnalysesThemInOneRunFolder() throws IOException {
        List<Path> files = run(() -> DemoMain.main(new String[]{REQUESTS}));

        Path plansFile = find(files, "selected-plans-");
        // The run folder is the folder the plans file landed in. The KPI file and the chart must
        // land beside it.
        Path runDir = plansFile.getParent();
        long segmentsRidden = 0;
        for (JsonNode plan : features(plansFile)) {
            for (JsonNode leg : plan.get("properties").get("legs")) {
                // A leg that visits n stops rides n − 1 segments, so a leg with stopIds S6, S7, S8
                // adds 2.
                segmentsRidden += leg.get("stopIds").size() - 1;
            }
        }
        long totalVolume = 0;
        for (JsonNode segment : features(find(files, "trip-segment-volume-BEFORE_POC"))) {
            totalVolume += segment.get("properties").get("volume").asLong();
        }
        // Each ridden segment must raise some segment volume by exactly one, so the two sums
        // match.
        assertEquals(segmentsRidden, totalVolume);
        Path kpi = find(files, "kpiBEFORE_POC");
        assertEquals(runDir, kpi.getParent());
        assertEquals(10, JSON.readTree(kpi.toFile()).get("numOfPlans").asInt());
        assertTrue(Files.exists(runDir.resolve("charts").resolve("null-histogram-both.jpg")));
    }

    @Test
    void volumeGeneratorWritesOccupancyRatiosOfTheSegments() throws IOException {
        List<Path> files = run(() -> VolumeGeneratorMain.main(new String[0]));

        // The capacities per route type that AnalyserTest also divides by.
        Map<String, Integer> capacities = Map.of("TRAM", 180, "SUBWAY", 1200, "BUS", 90);
        Set<String> expected = new HashSet<>();
        for (JsonNode segment : features(Paths.get("data/prague/trip-segment-volumes/trip-segment-volume-BEFORE_POC.geojson"))) {
            JsonNode p = segment.get("properties");
            // Float division, then two decimals: volume 1 on a TRAM with capacity 180 gives 1 /
            // 180 ≈ 0.0056, written as 0.01.
            float ratio = (float) p.get("volume").asLong() / capacities.get(p.get("routeType").asText());
            expected.add(String.join(",", p.get("gtfsTripId").asText(), p.get("fromStopId").asText(),
                    p.get("toStopId").asText(), String.format("%.2f", ratio)));
        }
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(find(files, "passenger-volumes.csv"))) {
            // Quotes are stripped so that quoted and unquoted CSV fields compare equal.
            lines.add(line.replace("\"", ""));
        }
        // Compared as sets, so line order and repeated lines do not matter.
        assertEquals(expected, new HashSet<>(lines));
        // Checks one line through the rounding traced above.
        assertTrue(lines.contains("22-0-4,S8,S3,0.01"));
    }

    @Test
    void mcMainLoadsTheConfiguredCityAndAnUnknownCityFailsLoudly() throws IOException {
        McMain.main(new String[0]);

        // Looking up a city with no properties must throw, and the message must name the city in
        // lower case.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> PropertyProvider.getInstance().getCityProperties("Atlantis"));
        assertTrue(e.getMessage().contains("atlantis"));
    }

    @Test
    void mcMainTakesTheCityOfTheConfigFolderInAPathWithASpace(@TempDir Path dir) throws Exception {
        // The space in the directory name checks that the config files are still found in such a
        // path.
        Path workDir = dir.resolve("work dir");
        Files.createDirectories(workDir.resolve("config/cities"));
        // (?m) lets ^ match at the start of each line, and replaceFirst changes only the first
        // name= line. The result is a copy of the sample city under a new name.
        Files.writeString(workDir.resolve("config/cities/brno.properties"),
                Files.readString(Paths.get("src/main/resources/cities/prague.properties")).replaceFirst("(?m)^name=.*", "name=brno"));
        // application.properties is pointed at the new city, which exists only in the config
        // folder of the work directory.
        Files.writeString(workDir.resolve("config/application.properties"),
                Files.readString(Paths.get("src/main/resources/application.properties")).replaceFirst("(?m)^city.name=.*", "city.name=brno"));

        // A separate JVM with the same java binary and class path lets the working directory, and
        // with it the config folder, differ from this JVM's. Its output is merged with the error
        // stream and discarded.
        Process mcMain = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), McMain.class.getName())
                .directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // McMain must exit with code 0 after loading the city from that folder.
        assertEquals(0, mcMain.waitFor());
    }
}
