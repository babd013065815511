/*
 * Loads the prague city's GTFS feed once, builds a Timetable from it and checks the parsed feed,
 * the copying of trips onto service days, the links between routes, stops and transfers, and GTFS
 * time parsing. The static gtfs and timetable fields are filled by load before any test and shared
 * by all tests, so no test may change them. The parse-failure test works on its own copies of the
 * data folder in a temporary directory instead.
 */
package cz.alvovo.raptor.structures.timetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.gtfs.io.imp.ObjectImportException;
import cz.alvovo.gtfs.structures.Gtfs;
import cz.alvovo.gtfs.structures.GtfsTimeConverter;
import cz.alvovo.raptor.tools.TimeHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GtfsTimetableTest {

    /**
     * Trip date seconds count from the timetable's start date, so service day n has offset n *
     * DAY.
     */
    private static final int DAY = 86400;

    private static Gtfs gtfs;
    private static Timetable timetable;

    @BeforeAll
    static void load() {
        gtfs = CityUtil.loadGTFS(CityUtil.loadCityFromProperties("prague"));
        timetable = new Timetable(gtfs);
    }

    @Test
    void loadGtfsDropsStopOutsideCity() {
        // Stops are exactly S1 to S10, and the last assertion also checks that no transfer starts
        // from S11.
        assertEquals(Set.of("S1", "S2", "S3", "S4", "S5", "S6", "S7", "S8", "S9", "S10"), gtfs.getStops().keySet());
        assertEquals(3, gtfs.getRoutes().size());
        assertEquals(48, gtfs.getTrips().size());
        // Every stop time must name a kept stop; 192 stop times over 48 trips is 4 per trip on
        // average.
        List<String> stopIds = gtfs.getStopTimes().values().stream().flatMap(List::stream)
                .map(st -> st.stopId).collect(Collectors.toList());
        assertEquals(192, stopIds.size());
        assertTrue(gtfs.getStops().keySet().containsAll(stopIds));
        assertEquals(2, gtfs.getTransfers().size());
        assertTrue(gtfs.getTransfers().stream().noneMatch(t -> t.fromStopId.equals("S11")));
    }

    @Test
    void parseFolderRejectsMissingFileAndBadValue(@TempDir Path dir) throws IOException {
        // missing gets every feed file except stop_times.txt; bad gets all the files, and then one
        // numeric value in stops.txt is replaced by the word north so it no longer parses.
        Path missing = Files.createDirectory(dir.resolve("missing"));
        Path bad = Files.createDirectory(dir.resolve("bad"));
        try (var files = Files.list(Path.of("data/prague/gtfs"))) {
            for (Path file : files.collect(Collectors.toList())) {
                Files.copy(file, bad.resolve(file.getFileName()));
                if (!file.endsWith("stop_times.txt")) {
                    Files.copy(file, missing.resolve(file.getFileName()));
                }
            }
        }
        Path stops = bad.resolve("stops.txt");
        Files.writeString(stops, Files.readString(stops).replace("50.0905", "north"));

        // A missing file and an unparsable value both surface as ObjectImportException.
        assertThrows(ObjectImportException.class, () -> Gtfs.parseFolder(missing.toString()));
        assertThrows(ObjectImportException.class, () -> Gtfs.parseFolder(bad.toString()));
    }

    @Test
    void timetableRunsEachTripOnEveryServiceDay() {
        assertEquals(LocalDate.of(2026, 11, 2), timetable.getStartDate());
        // 6 timetable routes come from 3 GTFS routes, so at least one GTFS route is split into
        // several timetable routes; only the count is pinned here.
        assertEquals(6, timetable.getRoutes().size());
        List<Trip> trips = timetable.getRoutes().values().stream()
                .flatMap(route -> route.getTrips().stream()).collect(Collectors.toList());
        // Mon-Fri from calendar.txt and Saturday from calendar_dates.txt, no Sunday
        Map<String, Set<Integer>> days = trips.stream().collect(Collectors.groupingBy(Trip::getGtfsTripId,
                Collectors.mapping(Trip::getTripDateSeconds, Collectors.toSet())));
        // Each of the 48 trips is copied once per service day: 5 weekdays plus 1 Saturday give 6
        // copies, 288 in all.
        assertEquals(48 * 6, trips.size());
        // Every trip id runs on the same six offsets, from 0 to 5 * DAY, with no 6 * DAY.
        days.values().forEach(d -> assertEquals(Set.of(0, DAY, 2 * DAY, 3 * DAY, 4 * DAY, 5 * DAY), d));

        // Trip C-0-0 on the second day has its times shifted by one DAY: departure 25200 s (07:00)
        // at the first stop becomes DAY + 25200, and it reaches S2 360 s later.
        Trip tuesday = trips.stream()
                .filter(t -> t.getGtfsTripId().equals("C-0-0") && t.getTripDateSeconds() == DAY)
                .findFirst().orElseThrow();
        assertEquals(DAY + 25200, tuesday.getDepartureAtStop(0));
        assertEquals(DAY + 25560, tuesday.getArrivalAtStop(timetable.getStops().get("S2")));
    }

    @Test
    void routesStopsAndTransfersAreLinked() {
        // Trips in a route must be in non-decreasing departure order at every stop index, not just
        // the first, so no trip overtakes another.
        for (Route route : timetable.getRoutes().values()) {
            for (int i = 0; i < route.getStops().size(); i++) {
                for (int k = 1; k < route.getTrips().size(); k++) {
                    assertTrue(route.getTrips().get(k - 1).getDepartureAtStop(i) <= route.getTrips().get(k).getDepartureAtStop(i),
                            route + " not sorted at stop index " + i);
                }
            }
        }
        // A stop keeps parallel lists of its routes and of its index within each route; the
        // route's stop at that index must be the same stop object.
        for (Stop stop : timetable.getStops().values()) {
            assertEquals(stop.getRoutes().size(), stop.getIndices().size());
            for (int i = 0; i < stop.getRoutes().size(); i++) {
                assertSame(stop, stop.getRoutes().get(i).getStops().get(stop.getIndices().get(i)));
            }
        }

        // S8 has exactly one transfer, to S2, taking 720 s.
        List<Transfer> transfers = timetable.getStops().get("S8").getTransfers();
        assertEquals(1, transfers.size());
        assertSame(timetable.getStops().get("S2"), transfers.get(0).getTargetStop());
        assertEquals(720, transfers.get(0).getTransferTime());
    }

    @Test
    void gtfsTimesPassMidnightAndRejectMalformedValues() {
        GtfsTimeConverter converter = new GtfsTimeConverter();
        // GTFS hours may pass 24 for trips after midnight: 25:10:00 is 25 * 3600 + 10 * 60 = 90600
        // s, and the converter turns it back into the same text.
        assertEquals(90600, converter.convertToEntityAttribute("25:10:00"));
        assertEquals("25:10:00", converter.convertToDatabaseColumn(90600));
        // TimeHelper needs hours, minutes and seconds; text without seconds or with a non-digit
        // field throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> TimeHelper.getTimeInSeconds("07:10"));
        assertThrows(NumberFormatException.class, () -> TimeHelper.getTimeInSeconds("07:xx:00"));
    }
}
