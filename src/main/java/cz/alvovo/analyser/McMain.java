/*
 * main only reads the configured city name and looks up the city's properties through CityUtil and
 * through PropertyProvider. Two private console tools also live here. The first sets up a
 * timetable and a nearest-stop index once, then loops over source, date and time typed on standard
 * input. For each query it computes first-mile transfers, stores them on the problem and then
 * hands the problem to McRaptor. It logs timings and a stop KPI and writes the plans as a GeoJSON
 * file. The second tool repeatedly asks for two coordinates and logs the fastest OSRM driving
 * route between them.
 */
package cz.alvovo.analyser;

import cz.agents.basestructures.GPSLocation;
import cz.agents.geotools.GPSLocationTools;
import cz.agents.geotools.KDTree;
import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.kpis.KPI;
import cz.alvovo.analyser.kpis.KpiUtils;
import cz.alvovo.analyser.structures.PassengerRequest;
import cz.alvovo.analyser.util.AnalyserUtil;
import cz.alvovo.common.TransportMode;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.common.property.PropertyProvider;
import cz.alvovo.firstmile.FirstMileSolver;
import cz.alvovo.gtfs.structures.Gtfs;
import cz.alvovo.gtfs.structures.GtfsDateConverter;
import cz.alvovo.osrm.connector.RouteOsrmApiConnector;
import cz.alvovo.osrm.util.OsrmProfile;
import cz.alvovo.raptor.algs.McRaptor;
import cz.alvovo.raptor.problems.McProblem;
import cz.alvovo.raptor.structures.criteria.ArrivalTimeCriteriaUpdater;
import cz.alvovo.raptor.structures.criteria.PassengerVolumeCriteriaUpdater;
import cz.alvovo.raptor.structures.criteria.PriceCriteriaUpdater;
import cz.alvovo.raptor.structures.plan.Plan;
import cz.alvovo.raptor.structures.profiles.EarliestTimePassengerProfile;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Timetable;
import cz.alvovo.raptor.structures.timetable.Transfer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import mil.nga.sf.geojson.FeatureConverter;
import mil.nga.sf.geojson.GeoJsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class McMain {

    private static final Logger LOG = LogManager.getLogger(McMain.class);

    public static final boolean SHOULD_LOG = false;

    /**
     * Fallback used when the typed departure time does not parse; it is parsed with the same
     * ISO_LOCAL_TIME formatter as user input.
     */
    private static final String DEFAULT_DEPARTURE_TIME = "12:30:14";

    public static void main(String[] args) throws IOException {
        // --------------------- Common --------------------- //
        // Load the city name configured in the properties.
        String cityName = PropertyProvider.getInstance().getProperty("city.name").toLowerCase();

        // Load Props
        CityUtil.loadCityProperty(cityName, "name");
        // The same city is queried again through PropertyProvider: first the whole property set,
        // then the single name key.
        PropertyProvider.getInstance().getCityProperties(cityName);
        PropertyProvider.getInstance().getCityProperty(cityName, "name");
    }

    @Deprecated
    private static void oneToAllWithOsrmAndRaptor(String cityName) throws IOException {
        City city = CityUtil.loadCityFromProperties(cityName);
        Gtfs gtfs = CityUtil.loadGTFS(city);
        Set<TransportMode> allowedModes = CityUtil.loadAllowedFirstMileModes();
        Timetable timetable = new Timetable(gtfs);
        LOG.info("Timetable Loaded.");
        // Stops are grouped by their GPS location, projected with the city's transformer, and the
        // KD-tree below is filled from this map.
        Map<GPSLocation, List<Stop>> locationStopMap = AnalyserUtil.buildGpsStopMap(timetable, city.getTransformer());
        LOG.info("Stop map loaded.");
        LOG.info("#stops" + timetable.getStops().values().size());
        KDTree<GPSLocation> kdTree = AnalyserUtil.initKDTree(locationStopMap);
        LOG.info("KDtree filled.");
        GtfsDateConverter converter = new GtfsDateConverter();
        Scanner in = new Scanner(System.in);
        // The total stop count is handed to the stop KPI together with each query's plans.
        int numOfAllStops = timetable.getStops().size();

        long requestId = 0L;
        while (true) {
            // The id is raised before input is checked, so a rejected coordinate line still uses
            // one up. The first query gets 1, and if it is rejected the next accepted query gets
            // 2.
            requestId++;
            LocalDate departureDate;
            LocalTime departureTime;
            LOG.info("Enter source lat,lon:");
            String line = in.nextLine();
            // Only checked at the coordinate prompt, in any letter case. At the date or time
            // prompt the word is parsed as input and falls back to the default.
            if (line.equalsIgnoreCase("exit")) {
                return;
            }
            // "50.08,14.42" gives two parts. A line without a comma fails on split[1] and is
            // caught, so the prompt repeats; parts after the second are ignored.
            String[] split = line.split(",");
            double lat, lon;
            try {
                lat = Double.parseDouble(split[0]);
                lon = Double.parseDouble(split[1]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                LOG.info("Wrong number format.");
                continue;
            }

            LOG.info("Enter date (yyyyMMdd):");
            line = in.nextLine();
            try {
                // Only DateTimeParseException is caught here; on it the current date is used
                // instead.
                departureDate = converter.convertToEntityAttribute(line);
            } catch (DateTimeParseException e) {
                departureDate = LocalDate.now();
                LOG.info("Wrong date format. Using date: " + departureDate);
            }

            LOG.info("Enter departure time (HH:mm:ss):");
            line = in.nextLine();
            try {
                // ISO_LOCAL_TIME needs two-digit hours and minutes, so "08:30" parses but "8:30"
                // falls back to 12:30:14.
                departureTime = LocalTime.parse(line, DateTimeFormatter.ISO_LOCAL_TIME);
            } catch (NumberFormatException | DateTimeParseException e) {
                LOG.info("Wrong number format. Using default: " + DEFAULT_DEPARTURE_TIME);
                departureTime = LocalTime.parse(DEFAULT_DEPARTURE_TIME, DateTimeFormatter.ISO_LOCAL_TIME);
            }

            // Altitude is fixed at 0 and the point is projected with the same city transformer
            // used for the stop map.
            GPSLocation sourceLocation = GPSLocationTools.createGPSLocation(lat, lon, 0, city.getTransformer());
            McProblem problem = new McProblem(new PassengerRequest(
                    requestId, new EarliestTimePassengerProfile(), sourceLocation, Collections.emptyList(),
                    departureDate.atTime(departureTime),
                    allowedModes),
                    timetable, Arrays.asList(new ArrivalTimeCriteriaUpdater(), new PriceCriteriaUpdater(), new PassengerVolumeCriteriaUpdater()),
                    kdTree, locationStopMap);

            // First-mile and RAPTOR times are measured and logged separately in milliseconds.
            long startTime = System.currentTimeMillis();
            List<Transfer> firstMileTransfers = FirstMileSolver.solve(problem);
            problem.setFirstMileTransfers(firstMileTransfers);
            LOG.info("FM Time:" + (System.currentTimeMillis() - startTime));

            startTime = System.currentTimeMillis();
            McRaptor raptor = new McRaptor();
            Map<Stop, List<Plan>> plans = raptor.solve(problem);
            LOG.info("Raptor Time: " + (System.currentTimeMillis() - startTime));
            // The map is keyed by stop, so the logged count is the number of stop keys, not the
            // total number of plans.
            LOG.info("# of plans: " + plans.size());

            KPI stopKpi = KpiUtils.computeStopKpi(plans, numOfAllStops);
            LOG.info(stopKpi.toString());

            GeoJsonObject geoJsonObject = GeoJSONMapper.parseParetoPlansToGeoJson(plans);
            String geojsonStringValue = FeatureConverter.toStringValue(geoJsonObject);
            // The name is built from the requested departure, not the current time. Two queries
            // with the same date and time write the same file, and FileWriter overwrites it.
            String timestamp = departureDate.atTime(departureTime).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            try (FileWriter wr = new FileWriter(new File("raptor-output-man-" + timestamp + ".geojson"))) {
                wr.write(geojsonStringValue);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Deprecated
    private static void findOsrmRoute() {
        // The loop has no exit condition; it runs until the process stops or standard input ends,
        // when nextLine throws.
        Scanner in = new Scanner(System.in);

        while (true) {
            LOG.info("Enter source lat,lon:");
            String startCoord = in.nextLine();

            LOG.info("Enter target lat,lon:");
            String targetCoord = in.nextLine();

            // Both lines are joined as typed, for example "50.1,14.4;50.0,14.5", with no check of
            // their format.
            String coord = String.format("%s;%s", startCoord, targetCoord);
            JSONObject fastestRoute = RouteOsrmApiConnector.getFastestRoute(coord, OsrmProfile.DRIVING);
            LOG.info("Journey:");
            LOG.info(fastestRoute.toString());
        }
    }

}
