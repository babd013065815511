/*
 * Runs McRaptor on the Prague sample timetable, with problems assembled from passenger requests.
 * setUp loads the city, timetable, stop-location map and KD tree once and starts the test OSRM
 * server, which tearDown stops. The helpers read these static fields, so setUp must run first.
 * Most tests go through plans, which pins the first mile to a single transfer onto the source stop
 * so that only the timetable shapes the result. They then pick the earliest plan and check its
 * trips, stops and criteria. ARRIVAL_TIME is asserted as seconds since the request's departure,
 * for example 57 * 60 for 07:57 after a 07:00 start.
 */
package cz.alvovo.raptor.algs;

import com.sun.net.httpserver.HttpServer;

import cz.agents.basestructures.GPSLocation;
import cz.agents.geotools.GPSLocationTools;
import cz.agents.geotools.KDTree;
import cz.alvovo.TestOsrm;
import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.analyser.kpis.KPI;
import cz.alvovo.analyser.kpis.KpiUtils;
import cz.alvovo.analyser.structures.PassengerRequest;
import cz.alvovo.analyser.util.AnalyserUtil;
import cz.alvovo.common.TransportMode;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.firstmile.FirstMileSolver;
import cz.alvovo.raptor.problems.McProblem;
import cz.alvovo.raptor.structures.criteria.ArrivalTimeCriteriaUpdater;
import cz.alvovo.raptor.structures.criteria.CriteriaType;
import cz.alvovo.raptor.structures.criteria.PassengerVolumeCriteriaUpdater;
import cz.alvovo.raptor.structures.criteria.PriceCriteriaUpdater;
import cz.alvovo.raptor.structures.plan.Leg;
import cz.alvovo.raptor.structures.plan.LegType;
import cz.alvovo.raptor.structures.plan.Plan;
import cz.alvovo.raptor.structures.profiles.EarliestTimePassengerProfile;
import cz.alvovo.raptor.structures.timetable.MultiTransfer;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Timetable;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import mil.nga.sf.geojson.FeatureCollection;
import mil.nga.sf.geojson.FeatureConverter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * McRaptor on the sample timetable, with its problems built as RequestProcessor builds them.
 */
class McRaptorTest {

    /**
     * Departure time at 07:00, used by every test except the one that starts a minute later.
     */
    private static final LocalDateTime SEVEN = LocalDateTime.parse("2026-11-03T07:00:00");

    private static HttpServer osrm;
    private static City city;
    private static Timetable timetable;
    private static Map<GPSLocation, List<Stop>> locationStopMap;
    /**
     * Built from locationStopMap, so setUp fills that map first.
     */
    private static KDTree<GPSLocation> kdTree;

    @BeforeAll
    static void setUp() throws IOException {
        osrm = TestOsrm.start();
        city = CityUtil.loadCityFromProperties("prague");
        timetable = new Timetable(CityUtil.loadGTFS(city));
        locationStopMap = AnalyserUtil.buildGpsStopMap(timetable, city.getTransformer());
        kdTree = AnalyserUtil.initKDTree(locationStopMap);
    }

    @AfterAll
    static void tearDown() {
        osrm.stop(0);
    }

    private static GPSLocation location(Stop stop) {
        // Uses height 0 and the city's transformer, the same way OsrmTest builds request
        // locations.
        return GPSLocationTools.createGPSLocation(stop.getStopLat(), stop.getStopLon(), 0, city.getTransformer());
    }

    private static Stop stop(String id) {
        return timetable.getStops().get(id);
    }

    /**
     * Plans to the target stop of a passenger who is at the source stop at the departure, reached
     * by a first-mile transfer of the given price.
     */
    private static List<Plan> plans(String sourceStopId, LocalDateTime departure, String targetStopId,
                                    int firstMilePrice, Map<TripSegment, Float> passengerVolumes) {
        Stop source = stop(sourceStopId);
        // The request targets the location of the target stop. Its CAR mode matches the first-mile
        // transfer set below.
        McProblem problem = new McProblem(
                new PassengerRequest(1, new EarliestTimePassengerProfile(), location(source),
                        List.of(location(stop(targetStopId))), departure, Set.of(TransportMode.CAR)),
                timetable,
                Arrays.asList(new ArrivalTimeCriteriaUpdater(), new PriceCriteriaUpdater(), new PassengerVolumeCriteriaUpdater()),
                passengerVolumes, kdTree, locationStopMap);
        // Replaces what FirstMileSolver would compute, so the passenger starts at the source stop.
        // The only first-mile cost is then firstMilePrice, which is added to PRICE.
        problem.setFirstMileTransfers(List.of(new MultiTransfer(null, source, 0, List.of(TransportMode.CAR), firstMilePrice)));
        // solve maps each reached stop to its plans; an unreached target yields null here.
        return new McRaptor().solve(problem).get(stop(targetStopId));
    }

    private static Plan earliest(List<Plan> plans) {
        // Picks the plan with the smallest ARRIVAL_TIME; orElseThrow fails the test when the
        // target has no plan.
        return plans.stream().min(Comparator.comparing(p -> p.getCriteria().get(CriteriaType.ARRIVAL_TIME))).orElseThrow();
    }

    private static List<String> tripIds(Plan plan) {
        // Assumes every leg carries a trip; a leg without one would throw here.
        return plan.getLegs().stream().map(leg -> leg.getTrip().getGtfsTripId()).collect(Collectors.toList());
    }

    @Test
    void oneToAllPlansGiveStopKpisAndParetoGeoJson() {
        Stop zlicin = stop("S9");
        // The request has no target locations, so the search is one-to-all. This constructor form
        // takes no passenger-volume map.
        McProblem problem = new McProblem(
                new PassengerRequest(7, new EarliestTimePassengerProfile(), location(zlicin), List.of(), SEVEN,
                        Set.of(TransportMode.FOOT)),
                timetable,
                Arrays.asList(new ArrivalTimeCriteriaUpdater(), new PriceCriteriaUpdater(), new PassengerVolumeCriteriaUpdater()),
                kdTree, locationStopMap);
        // Unlike in the plans helper, the first mile here comes from FirstMileSolver, with walking
        // only.
        problem.setFirstMileTransfers(FirstMileSolver.solve(problem));

        Map<Stop, List<Plan>> plans = new McRaptor().solve(problem);
        // Measured against every timetable stop, so 100 means each stop has at least one plan.
        KPI kpi = KpiUtils.computeStopKpi(plans, timetable.getStops().size());

        // Bus, metro and tram reach every stop of the sample network within the rounds.
        assertEquals(100f, kpi.getTimetableStopsCoverage(), 1e-3);
        // Every plan with a trip starts at Zlicin.
        assertTrue(kpi.getStopsVolume().get(zlicin) >= timetable.getStops().size() - 1);
        FeatureCollection geoJson = (FeatureCollection) GeoJSONMapper.parseParetoPlansToGeoJson(plans);
        // One feature is expected for each reached stop in the plans map.
        assertEquals(plans.size(), geoJson.getFeatures().size());
        String written = FeatureConverter.toStringValue(geoJson);
        // The serialized text must contain the quoted word pareto, the Muzeum stop and trip C-1-3,
        // the same trip ridden in the change test.
        assertTrue(written.contains("\"pareto\"") && written.contains("Muzeum") && written.contains("C-1-3"));
    }

    @Test
    void earliestArrivalWithOneChangeAndItsPrice() {
        List<Plan> plans = plans("S9", SEVEN, "S3", 250, new HashMap<>());

        // Bus 125 leaves Zlicin 07:20, reaches Pankrac 07:42; metro C leaves Pankrac 07:53 and
        // reaches Muzeum 07:57.
        Plan plan = earliest(plans);
        assertEquals(57 * 60L, plan.getCriteria().get(CriteriaType.ARRIVAL_TIME));
        assertEquals(List.of("125-0-0", "C-1-3"), tripIds(plan));
        // Two trips, which means one change.
        assertEquals(2L, plan.getCriteria().get(CriteriaType.NUM_OF_TRIPS));
        Leg change = plan.getLegs().get(1);
        assertEquals("S4", change.getSourceStop().getId());
        // The second leg covers only Pankrac and Muzeum as its stops.
        assertEquals(List.of("S4", "S3"), change.getStops().stream().map(Stop::getId).collect(Collectors.toList()));
        // The first-mile price and a 300 ticket for each trip.
        assertEquals(250L + 2 * 300L, plan.getCriteria().get(CriteriaType.PRICE));
    }

    @Test
    void boardsTheNextTripAndWalksAFootpathTransfer() {
        // C-0-0 leaves Ladvi at 07:00, so a passenger there at 07:01 takes C-0-1 (07:15) to
        // Florenc (07:21) and walks 720 s to Narodni trida (07:33); the tram from Muzeum would
        // arrive 07:34 for a second ticket.
        List<Plan> plans = plans("S1", SEVEN.plusMinutes(1), "S8", 0, new HashMap<>());

        // The tram route arrives later and costs a second ticket, so it is dominated and only one
        // plan remains.
        assertEquals(1, plans.size());
        Plan plan = plans.get(0);
        // 07:33 minus the 07:01 start is 32 minutes.
        assertEquals(32 * 60L, plan.getCriteria().get(CriteriaType.ARRIVAL_TIME));
        assertEquals(300L, plan.getCriteria().get(CriteriaType.PRICE));
        assertEquals(List.of("C-0-1"), tripIds(plan));
        // The plan's only leg ends at Florenc (S2) while its target is S8. So the walk to Narodni
        // trida is not stored as a leg, which also keeps tripIds free of null trips.
        assertEquals("S2", plan.getLegs().get(0).getTargetStop().getId());
        assertEquals("S8", plan.getTargetStopId());

        // A separate TRANSFER leg with no trip, used only to check that toString prints a null
        // trip id instead of failing.
        Leg walk = new Leg(null, stop("S2"), stop("S8"), List.of(stop("S2"), stop("S8")), LegType.TRANSFER, 12,
                TransportMode.FOOT, null, null);
        assertTrue(walk.toString().startsWith("Leg{gtfsTripId=null, "));
    }

    @Test
    void passengerVolumesOfRiddenSegmentsAddUp() {
        Map<TripSegment, Float> volumes = new HashMap<>();
        // Volumes are keyed by trip and by the stop pair of one ridden segment.
        volumes.put(new TripSegment("125-0-0", "S10", "S4"), 0.25f);
        volumes.put(new TripSegment("C-1-3", "S4", "S3"), 0.5f);
        volumes.put(new TripSegment("C-1-3", "S3", "S2"), 0.9f);

        Plan plan = earliest(plans("S9", SEVEN, "S3", 0, volumes));

        // Expected 100 × (0.25 + 0.5) = 75. The 0.9 on S3 to S2 lies past the target Muzeum, so
        // that segment is never ridden and adds nothing.
        assertEquals(25L + 50L, plan.getCriteria().get(CriteriaType.PASSENGER_VOLUME));
    }
}
