/*
 * Exercises the OSRM client code against a local HTTP server that TestOsrm starts once before all
 * tests and that is stopped after them. One test calls the route service directly. Another runs
 * FirstMileSolver for a request allowing walking and driving and compares the transfers per mode.
 * The last expects a table query with an invalid coordinate to throw.
 */
package cz.alvovo.osrm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import cz.agents.basestructures.GPSLocation;
import cz.agents.geotools.GPSLocationTools;
import cz.alvovo.TestOsrm;
import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.structures.PassengerRequest;
import cz.alvovo.analyser.util.AnalyserUtil;
import cz.alvovo.common.TransportMode;
import cz.alvovo.firstmile.FirstMileSolver;
import cz.alvovo.firstmile.util.FirstMileOsrmUtil;
import cz.alvovo.osrm.connector.RouteOsrmApiConnector;
import cz.alvovo.osrm.util.OsrmProfile;
import cz.alvovo.raptor.problems.McProblem;
import cz.alvovo.raptor.structures.criteria.ArrivalTimeCriteriaUpdater;
import cz.alvovo.raptor.structures.criteria.PassengerVolumeCriteriaUpdater;
import cz.alvovo.raptor.structures.criteria.PriceCriteriaUpdater;
import cz.alvovo.raptor.structures.profiles.FuzzyDominancePassengerProfile;
import cz.alvovo.raptor.structures.timetable.MultiTransfer;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Timetable;
import cz.alvovo.raptor.structures.timetable.Transfer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OsrmTest {

    /**
     * Shared by all tests; it is started in startOsrm and stopped with no delay in stopOsrm.
     */
    private static HttpServer server;

    @BeforeAll
    static void startOsrm() throws IOException {
        server = TestOsrm.start();
    }

    @AfterAll
    static void stopOsrm() {
        server.stop(0);
    }

    @Test
    void routeServiceGivesFastestRoute() {
        // Coordinates are sent as longitude,latitude pairs separated by a semicolon, the order
        // OSRM uses.
        JSONObject answer = RouteOsrmApiConnector.getFastestRoute("14.4213,50.0875;14.4378,50.0755", OsrmProfile.DRIVING);
        assertEquals("Ok", answer.getString("code"));
        assertEquals(1, answer.getJSONArray("routes").length());
        JSONObject route = answer.getJSONArray("routes").getJSONObject(0);
        assertEquals(1780, route.getDouble("distance"), 10);
        // The duration must match driving the distance at 35 km/h, that is 35 / 3.6 ≈ 9.72 m/s. So
        // 1780 m takes about 183 s, checked within one second.
        assertEquals(route.getDouble("distance") / (35 / 3.6), route.getDouble("duration"), 1);
        JSONObject geometry = route.getJSONObject("geometry");
        assertEquals("LineString", geometry.getString("type"));
        // The expected geometry holds only the two query points, so the answer is a two-point
        // line.
        assertEquals("[[14.4213,50.0875],[14.4378,50.0755]]", geometry.getJSONArray("coordinates").toString());
    }

    @Test
    void firstMileTransfersPerMode() {
        City city = CityUtil.loadCityFromProperties("prague");
        Timetable timetable = new Timetable(CityUtil.loadGTFS(city));
        // Both this map and the KD tree built from it are handed to the problem below.
        Map<GPSLocation, List<Stop>> locationStopMap = AnalyserUtil.buildGpsStopMap(timetable, city.getTransformer());
        // about 370 m from Zlicin (S9)
        GPSLocation source = GPSLocationTools.createGPSLocation(50.0550, 14.2950, 0, city.getTransformer());
        GPSLocation target = GPSLocationTools.createGPSLocation(50.0812, 14.4190, 0, city.getTransformer());
        // Both FOOT and CAR are allowed, so the solver is expected to return transfers for each
        // mode.
        PassengerRequest request = new PassengerRequest(1, new FuzzyDominancePassengerProfile(), source, List.of(target),
                LocalDateTime.of(2026, 11, 3, 7, 30), EnumSet.of(TransportMode.FOOT, TransportMode.CAR));
        // The empty Map.of() sits where McRaptorTest passes the passenger volumes per segment.
        McProblem problem = new McProblem(request, timetable,
                List.of(new ArrivalTimeCriteriaUpdater(), new PriceCriteriaUpdater(), new PassengerVolumeCriteriaUpdater()),
                Map.of(), AnalyserUtil.initKDTree(locationStopMap), locationStopMap);

        List<Transfer> transfers = FirstMileSolver.solve(problem);
        // First-mile transfers start from the passenger's location rather than from a stop, so
        // none of them has a source stop.
        transfers.forEach(t -> assertNull(t.getSourceStop()));
        // Each transfer is cast to MultiTransfer, grouped by its first mode, then keyed by target
        // stop id. toMap throws on a repeated stop, so each mode may offer a given stop at most
        // once.
        Map<TransportMode, Map<String, MultiTransfer>> byMode = transfers.stream().map(t -> (MultiTransfer) t)
                .collect(Collectors.groupingBy(t -> t.getModes().get(0),
                        Collectors.toMap(t -> t.getTargetStop().getId(), t -> t)));
        Map<String, MultiTransfer> foot = byMode.get(TransportMode.FOOT);
        Map<String, MultiTransfer> car = byMode.get(TransportMode.CAR);

        // Bila Hora (S6) is about 3 km away, Barrandov (S10) 6.5 km, Malostranska (S7) 9 km
        assertEquals(Set.of("S9"), foot.keySet());
        // Walking is free, while each car transfer must carry a positive price.
        assertEquals(0, foot.get("S9").getPrice());
        assertEquals(Set.of("S9", "S6", "S10"), car.keySet());
        car.values().forEach(t -> assertTrue(t.getPrice() > 0));
        // by car the same way takes a seventh of the walk, plus the 600 s penalization
        int walk = foot.get("S9").getTransferTime();
        assertTrue(walk > 200 && walk < 350, "walk " + walk);
        // Worked example: a 280 s walk gives 280 / 7 + 600 = 640 s by car, checked within one
        // second.
        assertEquals(walk / 7.0 + 600, car.get("S9").getTransferTime(), 1);
        // Car transfer times must grow with distance: S9 first, then S6 at about 3 km, then S10 at
        // 6.5 km.
        assertTrue(car.get("S9").getTransferTime() < car.get("S6").getTransferTime());
        assertTrue(car.get("S6").getTransferTime() < car.get("S10").getTransferTime());
    }

    @Test
    void tableServiceErrorThrows() {
        GPSLocation source = new GPSLocation(50.0532, 14.2907, 0, 0, 0);
        GPSLocation offTheMap = new GPSLocation(95, 14.2907, 0, 0, 0);
        // Latitude 95 lies outside the valid range of ±90, so the call is expected to fail and
        // surface as a RuntimeException.
        assertThrows(RuntimeException.class,
                () -> FirstMileOsrmUtil.computeOsrmRouteDurations(source, List.of(offTheMap), OsrmProfile.WALKING));
    }
}
