/*
 * Tests Analyser against the sample city data. setUp loads the city once and builds the shared
 * Analyser that every test reads. Output methods that write into the working directory are checked
 * through runAndCollect, which collects their new files, parses the GeoJSON features and deletes
 * the files. The KPI test feeds hand-made segment volumes, and the last test analyses the sample
 * before plans into a temporary directory.
 */
package cz.alvovo.analyser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.analyser.kpis.NetworkKpi;
import cz.alvovo.analyser.structures.AnalysisResult;
import cz.alvovo.analyser.structures.AnalysisType;
import cz.alvovo.analyser.util.AnalyserUtil;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.common.property.PropertyProvider;
import cz.alvovo.gtfs.structures.GtfsRouteType;
import cz.alvovo.raptor.structures.timetable.Timetable;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import mil.nga.sf.geojson.Feature;
import mil.nga.sf.geojson.FeatureCollection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyserTest {

    private static City city;
    private static Analyser analyser;

    @BeforeAll
    static void setUp() {
        city = CityUtil.loadCityFromProperties("prague");
        analyser = new Analyser(city);
    }

    @Test
    void outputStopsWritesStopsOfEachRouteTypeToItsOwnFile() {
        Map<String, List<Feature>> files = runAndCollect(analyser::outputStops, "stops-");
        // Name: "stops-" + type + 15-char timestamp + 6 random chars + ".geojson".
        Map<String, Set<Object>> stopIdsByType = files.entrySet().stream().collect(Collectors.toMap(
                e -> e.getKey().substring(6, e.getKey().length() - 29),
                e -> e.getValue().stream().map(f -> f.getProperties().get("id")).collect(Collectors.toSet())));
        // Keys drop the 6 characters of "stops-" and the last 29 (15 + 6 + 8 for ".geojson"), so a
        // name that starts with "stops-TRAM" gives "TRAM". There must be one file per route type.
        assertEquals(GtfsRouteType.values().length, stopIdsByType.size());
        assertEquals(Set.of("S1", "S2", "S3", "S4", "S5"), stopIdsByType.get("SUBWAY"));
        // S3 is under both SUBWAY and TRAM, and S4 under SUBWAY and BUS. A stop served by several
        // route types goes into the file of each type.
        assertEquals(Set.of("S6", "S7", "S8", "S3"), stopIdsByType.get("TRAM"));
        assertEquals(Set.of("S9", "S10", "S4"), stopIdsByType.get("BUS"));
        // RAIL gets a file with no features rather than no file at all.
        assertEquals(Set.of(), stopIdsByType.get("RAIL"));
    }

    @Test
    void outputTripSegmentFullnessInPercDividesVolumeByModeCapacity() {
        Map<String, List<Feature>> files = runAndCollect(analyser::outputTripSegmentFullnessInPerc, "trip-segments-with-volumes-in-perc-");
        assertEquals(2, files.size());
        Map<String, Double> without = fullnessBySegment(files, "without-cs");
        Map<String, Double> with = fullnessBySegment(files, "with-cs");
        assertEquals(9, without.size());
        assertEquals(12, with.size());
        // The before file carries volume 2 on 22-0-4 S7-S8, every other volume is 1.
        assertEquals(200.0 / 180, without.get("22-0-4:S7:S8"), 1e-4);
        // Fullness is volume × 100 / capacity. Volume 2 at capacity 180 gives about 111, and
        // volume 1 gives about 55.6.
        assertEquals(100.0 / 180, with.get("22-0-4:S7:S8"), 1e-4);
        assertEquals(100.0 / 180, without.get("22-0-4:S6:S7"), 1e-4);
        // The C trips are divided by 1200 instead of 180, and the two files are checked on
        // different C trips and directions.
        assertEquals(100.0 / 1200, without.get("C-1-5:S3:S2"), 1e-4);
        assertEquals(100.0 / 1200, with.get("C-0-5:S2:S3"), 1e-4);
    }

    @Test
    @SuppressWarnings("unchecked")
    void computeNetworkKpiCountsInconvenientAndOverCapacitySegmentsPerModeCapacity() throws ReflectiveOperationException {
        // BUS: capacity 90, convenient up to (long) (0.8 * 90) = 72. TRAM: capacity 180.
        Map<TripSegment, Long> volumes = new HashMap<>();
        // Against capacity 90 and threshold 72, 72 stays convenient and 73, 90, 91 and 95 are
        // inconvenient. Only 91 and 95 exceed capacity.
        long[] busVolumes = {72, 73, 90, 91, 95};
        for (long volume : busVolumes) {
            volumes.put(segment("bus-" + volume, GtfsRouteType.BUS), volume);
        }
        // 100 is under the TRAM threshold (long) (0.8 * 180) = 144, so this segment counts only as
        // used.
        volumes.put(segment("tram-100", GtfsRouteType.TRAM), 100L);

        NetworkKpi kpi = analyser.computeNetworkKpi(Collections.emptyList(), volumes);

        assertEquals(6, kpi.getNumOfUsedTripSegments());
        assertEquals(4, kpi.getNumOfTripSegmentWithInconvenientVolume());
        assertEquals(2, kpi.getNumOfOverCapacityTripSegments());
        // Usages count the passengers above capacity: 91 − 90 = 1 and 95 − 90 = 5.
        assertEquals(1 + 5, kpi.getNumOfOverCapacityTripSegmentUsages());

        // Another city's threshold: (long) (0.5 * 90) = 45 and (long) (0.5 * 180) = 90, so every
        // segment is inconvenient there.
        Properties brno = new Properties();
        brno.putAll(PropertyProvider.getInstance().getCityProperties("prague"));
        brno.setProperty("name", "brno");
        brno.setProperty("modes.convenient-capacity-in-perc", "0.5");
        // The new city goes straight into the singleton's private cityProperties map, so
        // loadCityFromProperties finds it without a properties file. The entry stays there for the
        // rest of the JVM.
        Field cityProperties = PropertyProvider.class.getDeclaredField("cityProperties");
        cityProperties.setAccessible(true);
        ((Map<String, Properties>) cityProperties.get(PropertyProvider.getInstance())).put("brno", brno);
        NetworkKpi brnoKpi = new Analyser(CityUtil.loadCityFromProperties("brno")).computeNetworkKpi(Collections.emptyList(), volumes);
        // With threshold 90, tram volume 100 is inconvenient too, so all 6 segments count.
        assertEquals(6, brnoKpi.getNumOfTripSegmentWithInconvenientVolume());
    }

    @Test
    void analysePlansOfSampleBeforePlansReproducesSampleVolumes(@TempDir Path outputDir) {
        Timetable timetable = new Timetable(CityUtil.loadGTFS(city));
        AnalysisResult result = analyser.analysePlans(outputDir.toString(),
                AnalyserUtil.loadPlansFromProperties("analyser.plans-before-poc.filepath", timetable),
                AnalysisType.BEFORE_POC);

        NetworkKpi kpi = result.getNetworkKpi();
        assertEquals(10, kpi.getNumOfPlans());
        assertEquals(18986, kpi.getTotalDurationInS());
        assertEquals(139, kpi.getTotalPriceInEur());
        // 0.5 means 5 trips over the 10 plans.
        assertEquals(0.5, kpi.getAvgNumOfTripsPerPassenger(), 1e-9);
        assertEquals(9, kpi.getNumOfUsedTripSegments());
        assertEquals(0, kpi.getNumOfTripSegmentWithInconvenientVolume());
        // The computed volumes must equal the stored volumes of the without-cs case.
        assertEquals(AnalyserUtil.loadTripSegmentVolumesWithoutCs(), result.getTripSegmentVolumes());

        File[] written = outputDir.toFile().listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName().startsWith("trip-segment-volume-BEFORE_POC"));
        // One feature per used segment, the 9 counted above.
        assertEquals(9, features(written[0]).size());
    }

    /**
     * Only the trip id and route type vary. The stop ids, route id and the last two values are
     * fixed.
     */
    private static TripSegment segment(String tripId, GtfsRouteType routeType) {
        return new TripSegment(tripId, "A", "B", "R", routeType, null, null);
    }

    /** Runs the job in the working directory and returns the features of the files it wrote, by file name. */
    private static Map<String, List<Feature>> runAndCollect(Runnable job, String prefix) {
        File cwd = new File(".");
        // Names present before the job runs are excluded, so a file left over under the same name
        // would not be collected.
        Set<String> before = Set.of(cwd.list());
        job.run();
        List<File> created = Arrays.stream(cwd.listFiles())
                .filter(f -> !before.contains(f.getName()) && f.getName().startsWith(prefix))
                .collect(Collectors.toList());
        // Deleting in finally removes the written files even when parsing one of them throws.
        try {
            return created.stream().collect(Collectors.toMap(File::getName, AnalyserTest::features));
        } finally {
            created.forEach(File::delete);
        }
    }

    private static List<Feature> features(File file) {
        return ((FeatureCollection) GeoJSONMapper.readGeoJson(file.getPath())).getFeatures();
    }

    private static Map<String, Double> fullnessBySegment(Map<String, List<Feature>> files, String suffix) {
        // This prefix never matches a without-cs name, since "with-" and "witho" differ at the
        // fifth character.
        String prefix = "trip-segments-with-volumes-in-perc-" + suffix;
        List<Feature> features = files.entrySet().stream()
                .filter(e -> e.getKey().startsWith(prefix))
                .findFirst().orElseThrow().getValue();
        // Keys look like "22-0-4:S7:S8": the trip id, then the from stop and the to stop.
        Function<Feature, String> key = f -> f.getProperties().get("gtfsTripId") + ":"
                + f.getProperties().get("fromStopId") + ":" + f.getProperties().get("toStopId");
        // Here the volume property holds the fullness percentage. A duplicate key makes toMap
        // throw IllegalStateException.
        return features.stream().collect(Collectors.toMap(key,
                f -> ((Number) f.getProperties().get("volume")).doubleValue()));
    }
}
