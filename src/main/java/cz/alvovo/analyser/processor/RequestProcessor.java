/*
 * Loads a city's GTFS timetable once, at construction, and indexes its stops by GPS location in a
 * map and a KD-tree. If the occupancy criterion is enabled, it also loads passenger volumes per
 * trip segment. Every request is then planned against these shared structures. For each request it
 * builds a multi-criteria problem and solves the first-mile transfers. It stores those transfers
 * on the problem before handing the problem to McRaptor. The plans for all target stops are
 * flattened, and the passenger's profile picks one of them. Requests can come from a GeoJSON file,
 * given directly or named in the city properties.
 */
package cz.alvovo.analyser.processor;

import cz.agents.basestructures.GPSLocation;
import cz.agents.geotools.KDTree;
import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.analyser.structures.PassengerRequest;
import cz.alvovo.analyser.util.AnalyserUtil;
import cz.alvovo.common.OutputUtil;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.common.property.PropertyProvider;
import cz.alvovo.firstmile.FirstMileSolver;
import cz.alvovo.gtfs.structures.Gtfs;
import cz.alvovo.raptor.algs.McRaptor;
import cz.alvovo.raptor.problems.McProblem;
import cz.alvovo.raptor.structures.criteria.ArrivalTimeCriteriaUpdater;
import cz.alvovo.raptor.structures.criteria.CriteriaType;
import cz.alvovo.raptor.structures.criteria.CriteriaUpdater;
import cz.alvovo.raptor.structures.criteria.PassengerVolumeCriteriaUpdater;
import cz.alvovo.raptor.structures.criteria.PriceCriteriaUpdater;
import cz.alvovo.raptor.structures.plan.Plan;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Timetable;
import cz.alvovo.raptor.structures.timetable.Transfer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Processes the travel requests one by one
 */
public class RequestProcessor {

  private static final Logger LOG = LogManager.getLogger(RequestProcessor.class);

  private String outputDirPath;

  private City city;

  private Timetable timetable;

  private KDTree<GPSLocation> kdTree;

  /**
   * Several stops can share one GPS location, so each location maps to a list of stops; the
   * KD-tree is built from this map.
   */
  private Map<GPSLocation, List<Stop>> locationStopMap;

  /**
   * Stays an empty map unless the occupancy criterion is enabled in the properties.
   */
  private Map<TripSegment, Float> passengerVolumes;

  /**
   * Always holds all three updaters, whatever the occupancy flag says; with the flag off, the
   * volume updater works against the empty volume map.
   */
  private List<CriteriaUpdater> enabledCriteria;

  public RequestProcessor(@NotNull City city) {
    this.city = city;

    initStructures();
  }

  /**
   * The order matters: the stop map needs the timetable, and the KD-tree needs the stop map.
   */
  private void initStructures() {
    Gtfs gtfs = CityUtil.loadGTFS(city);
    this.timetable = new Timetable(gtfs);
    LOG.info("Timetable Loaded.");

    this.locationStopMap = AnalyserUtil.buildGpsStopMap(timetable, city.getTransformer());
    LOG.info("Stop map loaded.");
    LOG.info("#stops" + timetable.getStops().values().size());

    this.kdTree = AnalyserUtil.initKDTree(locationStopMap);
    LOG.info("KDtree filled.");

    // A missing property falls back to "false", and parseBoolean treats any text other than "true"
    // (in any case) as false, so the criterion is off by default.
    boolean isPassengerVolumeEnabled = Boolean.parseBoolean(Optional.ofNullable(PropertyProvider.getInstance()
            .getProperty("request-processor.occupancy-criterion.enabled"))
            .orElse(String.valueOf(false)));

    this.passengerVolumes = new HashMap<>();

    if (isPassengerVolumeEnabled) {
      try {
        this.passengerVolumes = CityUtil.loadPassengerVolumes(city);
      } catch (IOException e) {
        // Wrapped as an unchecked exception, so a bad volume file makes the constructor fail
        // instead of running with empty volumes.
        throw new RuntimeException("Failed to load passenger volumes from file.", e);
      }
    }

    this.enabledCriteria = Arrays.asList(
            new ArrivalTimeCriteriaUpdater(),
            new PriceCriteriaUpdater(),
            new PassengerVolumeCriteriaUpdater()
    );

  }


  /**
   * Processes each passenger request and selects one best (according to the passenger requests profile) plan for each request.
   *
   * @return List of the best (according to the selection rules) plans, of all passenger requests
   */
  public @NotNull List<Plan> processRequests(@NotNull List<PassengerRequest> passengerRequests) {
    long programStartTime = System.currentTimeMillis();
    long nonZeroVolumePathCounter = 0;
    long numOfEmptyPlans = 0;

    int numOfStops = timetable.getStops().size();
    List<Plan> selectedPlans = new ArrayList<>();

    for (int i = 0; i < passengerRequests.size(); i++) {
      LOG.info("======================================================");
      LOG.info(String.format("Planning %d th journey.", i));
      PassengerRequest passengerRequest = passengerRequests.get(i);

      // A new problem is built per request, but it shares the timetable, criteria, volumes,
      // KD-tree and stop map with every other request.
      McProblem problem = new McProblem(
              passengerRequest,
              timetable,
              enabledCriteria,
              passengerVolumes,
              kdTree,
              locationStopMap
      );

      long fmStartTime = System.currentTimeMillis();
      // First-mile transfers are computed and set before the raptor runs, so they are already on
      // the problem it receives.
      List<Transfer> firstMileTransfers = FirstMileSolver.solve(problem);
      problem.setFirstMileTransfers(firstMileTransfers);
      LOG.info("FM Time: " + (System.currentTimeMillis() - fmStartTime));

      long raptorStartTime = System.currentTimeMillis();
      McRaptor raptor = new McRaptor();
      Map<Stop, List<Plan>> plansByTargetStop = raptor.solve(problem);
      LOG.info("Raptor Time: " + (System.currentTimeMillis() - raptorStartTime));

      LOG.info("# of stops with plans: " + plansByTargetStop.size());
      LOG.info("Total # of plans: " + plansByTargetStop.values().stream().mapToLong(List::size).sum());

      // Null lists are dropped before flattening; for example, two target stops with 3 and 1 plans
      // give 4 candidates to choose from.
      List<Plan> plans = plansByTargetStop.values().stream()
              .filter(Objects::nonNull)
              .flatMap(Collection::stream)
              .collect(Collectors.toList());
      Plan selectedPlan = problem.getPassengerRequest().getPassengerProfile().selectPreferredPlan(plans);
      // When the profile picks nothing, the request is only counted and is left out of the result.
      if (selectedPlan == null) {
        numOfEmptyPlans++;
      } else {
        // Counts selected plans whose passenger-volume criterion value is above zero.
        if (selectedPlan.getCriteria().get(CriteriaType.PASSENGER_VOLUME) > 0) {
          nonZeroVolumePathCounter++;
        }

        selectedPlans.add(selectedPlan);
      }
    }

    LOG.info("Selected plans with non-zero volume: " + nonZeroVolumePathCounter);
    LOG.info("# empty plans: " + numOfEmptyPlans);

    LOG.info("Program time: " + OutputUtil.formatMillis(System.currentTimeMillis() - programStartTime));

    // Results keep the input order, but skipped requests leave no entry, so a result index need
    // not match the request index.
    return selectedPlans;
  }


  /**
   * Loads passenger requests from a geo json file.
   *
   * @param requestsFilepath A filepath of the file with the requests or null if requests are specified in the <city>.properties file.
   * @return List of passenger requests.
   */
  public @NotNull List<PassengerRequest> loadRequestsFromFile(@Nullable String requestsFilepath) {
    // An explicit path wins; otherwise the city's travel-demand.filepath property is used.
    if (requestsFilepath == null) {
      requestsFilepath = CityUtil.loadCityProperty(city.getName(), "travel-demand.filepath");
    }

    if (requestsFilepath == null) {
      throw new IllegalArgumentException("A filepath for passenger requests is not specified, neither in <city>.properties.");
    }

    LOG.info("Loading passenger requests from file: " + requestsFilepath);

    // The low-volume profile value is read from the properties and defaults to -1 when it is
    // absent.
    return GeoJSONMapper.readPassengerRequestsFromGeoJson(
            requestsFilepath, city.getTransformer(),
            Float.parseFloat(Optional.ofNullable(PropertyProvider.getInstance()
                    .getProperty("generator.passenger-profile.low-volume")).orElse("-1"))
    );
  }

  @Deprecated
  private @NotNull List<GPSLocation> loadGridLocations(@NotNull City city) {
    try {
      return CityUtil.loadGrid(city);
    } catch (IOException e) {
      throw new RuntimeException("Can't load grid location.");
    }
  }
}
