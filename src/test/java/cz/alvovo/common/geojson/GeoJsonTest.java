/*
 * Round-trips passenger requests and plans through GeoJSONMapper. Each test reads sample data,
 * writes it with write into a JUnit temporary folder, reads the written file back and compares
 * field by field. The plan test resolves trips against a Timetable built from the city's GTFS, so
 * the reread legs are checked to point at the very same trip objects.
 */
package cz.alvovo.common.geojson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.resultmerger.ResultMergerUtils;
import cz.alvovo.analyser.structures.PassengerRequest;
import cz.alvovo.raptor.structures.plan.Leg;
import cz.alvovo.raptor.structures.plan.Plan;
import cz.alvovo.raptor.structures.profiles.PassengerProfileType;
import cz.alvovo.raptor.structures.timetable.Timetable;
import cz.alvovo.raptor.tools.TimeHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mil.nga.sf.geojson.GeoJsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeoJsonTest {

    /**
     * Its transformer is handed to every GeoJSON reader call, to convert the coordinates of the
     * requests read.
     */
    private final City city = CityUtil.loadCityFromProperties("prague");

    @TempDir
    Path dir;

    /**
     * Writes the object as the programs do, into the test's own folder, and returns the file.
     */
    private String write(GeoJsonObject geoJson) throws IOException {
        // The writer does not return the output name, so the file is found afterwards by listing
        // the folder.
        GeoJSONMapper.writeGeoJson(dir.resolve("out-").toString(), null, geoJson);
        try (var files = Files.list(dir)) {
            // Each test writes once into its own folder, so the first entry listed is taken as the
            // written file. An empty folder fails through orElseThrow.
            return files.findFirst().orElseThrow().toString();
        }
    }

    @Test
    void passengerRequestsRoundTrip() throws IOException {
        // A share of -1 keeps each profile type as stored in the file, as the LOW_VOLUME check at
        // index 3 below shows.
        List<PassengerRequest> requests = GeoJSONMapper.readPassengerRequestsFromGeoJson(
                "data/prague/passenger-requests.geojson", city.getTransformer(), -1);
        String file = write(GeoJSONMapper.parsePassengerRequestsToGeoJson(requests));

        List<PassengerRequest> read = GeoJSONMapper.readPassengerRequestsFromGeoJson(file, city.getTransformer(), -1);
        // The count is checked first because the loop indexes read by the size of requests.
        assertEquals(10, read.size());
        for (int i = 0; i < requests.size(); i++) {
            PassengerRequest expected = requests.get(i);
            PassengerRequest actual = read.get(i);
            assertEquals(expected.getId(), actual.getId());
            assertEquals(expected.getPassengerProfile().getType(), actual.getPassengerProfile().getType());
            assertEquals(expected.getDepartureDateTime(), actual.getDepartureDateTime());
            assertEquals(expected.getAllowedFirstMileModes(), actual.getAllowedFirstMileModes());
            assertEquals(expected.getSourceLocation(), actual.getSourceLocation());
            assertEquals(expected.getTargetLocations(), actual.getTargetLocations());
        }
        // the file holds 4 LOW_VOLUME requests; a share of 0.2 re-assigns them by position
        assertEquals(PassengerProfileType.LOW_VOLUME, read.get(3).getPassengerProfile().getType());
        // With a share of 0.2, the assertion expects indices 0 and 1 to be LOW_VOLUME and the
        // other eight FUZZY_DOMINANCE. So index 3, which is LOW_VOLUME in the file, changes type.
        List<PassengerRequest> reassigned = GeoJSONMapper.readPassengerRequestsFromGeoJson(file, city.getTransformer(), 0.2f);
        for (int i = 0; i < reassigned.size(); i++) {
            assertEquals(i < 2 ? PassengerProfileType.LOW_VOLUME : PassengerProfileType.FUZZY_DOMINANCE,
                    reassigned.get(i).getPassengerProfile().getType());
        }
    }

    @Test
    void plansRoundTripToTheSameTrips() throws IOException {
        Timetable timetable = new Timetable(CityUtil.loadGTFS(city));
        List<Plan> plans = ResultMergerUtils.mergePlans(
                List.of(GeoJSONMapper.readGeoJson("data/prague/plans/selected-plans-before-poc.geojson")), timetable);
        String file = write(GeoJSONMapper.parsePlansToGeoJson(plans));

        List<Plan> read = ResultMergerUtils.mergePlans(List.of(GeoJSONMapper.readGeoJson(file)), timetable);
        assertEquals(10, read.size());
        // The plans must compare equal as a whole list. In addition, each leg below must resolve
        // to the identical Trip instance of the timetable, not an equal copy.
        assertEquals(plans, read);
        int tripLegs = 0;
        for (int p = 0; p < plans.size(); p++) {
            assertNotNull(read.get(p).getTargetStop());
            for (int l = 0; l < plans.get(p).getLegs().size(); l++) {
                // getTrip() is dereferenced for every leg, so any leg without a trip would fail
                // the test; all counted legs are therefore trip legs.
                Leg leg = read.get(p).getLegs().get(l);
                assertSame(plans.get(p).getLegs().get(l).getTrip(), leg.getTrip());
                // the trip found by gtfs id and date seconds is the run of the leg's day
                assertEquals(leg.getSourceStopDepartureDateTime(), TimeHelper.getDateTime(
                        timetable.getStartDate(), leg.getTrip().getDepartureAtStop(leg.getSourceStop())));
                tripLegs++;
            }
        }
        // Five legs in total across the ten plans.
        assertEquals(5, tripLegs);
    }
}
