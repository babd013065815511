/*
 * Runs a multi-criteria, round-based public transit search. Round 0 seeds the stops reached by
 * first-mile transfers. Each later round, up to MAX_ROUNDS, scans the routes serving recently
 * marked stops, boards trips and then applies transfers. Labels are kept per stop and round in the
 * problem's label bags, and each label points to its predecessor, so plans are rebuilt by walking
 * that chain backwards from the target stops. markedStops is the shared state that drives
 * progress: collectActiveRoutes drains it, while route scanning and transfer relaxation refill it
 * with the stops whose bags gained a label.
 */
package cz.alvovo.raptor.algs;

import cz.agents.basestructures.GPSLocation;
import cz.agents.geotools.GPSLocationKDTreeResolver;
import cz.alvovo.analyser.util.AnalyserConstant;
import cz.alvovo.common.TransportMode;
import cz.alvovo.raptor.problems.McProblem;
import cz.alvovo.raptor.structures.criteria.CriteriaType;
import cz.alvovo.raptor.structures.criteria.CriteriaUpdater;
import cz.alvovo.raptor.structures.plan.Label;
import cz.alvovo.raptor.structures.plan.Leg;
import cz.alvovo.raptor.structures.plan.LegType;
import cz.alvovo.raptor.structures.plan.Plan;
import cz.alvovo.raptor.structures.timetable.MultiTransfer;
import cz.alvovo.raptor.structures.timetable.Route;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Transfer;
import cz.alvovo.raptor.structures.timetable.Trip;
import cz.alvovo.raptor.tools.DominationUtils;
import cz.alvovo.raptor.tools.TimeHelper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class McRaptor {

    private static final Logger LOG = LogManager.getLogger(McRaptor.class);

    /**
     * solve runs rounds 1 through 4 after the seeding round 0, and ends earlier if a round marks
     * no stop.
     */
    public static final int MAX_ROUNDS = 4;

    /**
     * With 0, findBestTrips breaks before it inspects any later trip, so only the earliest
     * catchable trip is boarded.
     */
    private static final int MAX_FOLLOWING_TRIPS = 0;

    private static final boolean SHOULD_COMPUTE_LEGS = true;

    /**
     * This is the round whose label bags are being written. Round 0 holds the first-mile labels,
     * and processActiveRoutes boards from the bags of currentRound - 1.
     */
    protected int currentRound;

    protected McProblem problem;

    /**
     * These are the stops whose bag gained a label in the current round; they decide which routes
     * are scanned in the next round.
     */
    protected Set<Stop> markedStops;

    /**
     * Maps each route to the smallest route stop index among the marked stops; the route's scan
     * begins there.
     */
    protected HashMap<Route, Integer> activeRoutes;

    public Map<Stop, List<Plan>> solve(McProblem problem) {

        this.problem = problem;

        this.markedStops = new HashSet<Stop>();
        this.activeRoutes = new HashMap<Route, Integer>();

        // Round 0 only seeds labels through first-mile transfers; it scans no routes.
        currentRound = 0;
        markDepartureStopsByTransfers(problem.getFirstMileTransfers());

        currentRound++;

        // The loop stops early when a round marks no stop, because the next round would have no
        // route to scan.
        while (!markedStops.isEmpty() && currentRound <= MAX_ROUNDS) {
            LOG.trace("Round: " + currentRound + " started.");
            // Routes are collected first because collectActiveRoutes empties markedStops, which
            // the route scan and the transfers then refill for the next round.
            collectActiveRoutes();
            processActiveRoutes();
            processTransfers();
            currentRound++;
        }

        return reconstructPlans();

    }

    /**
     * Gives each first-mile transfer target a round-0 label. Its criteria start from each
     * updater's initial value and are advanced by the transfer. The label has no predecessor, so
     * it ends the label chain.
     */
    private void markDepartureStopsByTransfers(List<Transfer> initialTransfers) {

        for (Transfer transfer : initialTransfers) {

            List<CriteriaUpdater> enabledCriteria = problem.getEnabledCriteria();
            int[] updatedCriteria = new int[enabledCriteria.size()];

            for (int i = 0; i < enabledCriteria.size(); i++) {
                CriteriaUpdater criteriaUpdater = enabledCriteria.get(i);
                updatedCriteria[i] = criteriaUpdater.updateTransferCriteria(criteriaUpdater.getInitialCriteriaValue(problem), transfer);
            }

            updateCriteriaByTransfer(transfer, transfer.getTargetStop(), updatedCriteria, null);
        }

    }

    /**
     * Keeps the lowest index seen for a route, so scanning starts at the first marked stop along
     * it; for example, marked stops at indices 5 and 2 give 2.
     */
    private void setEarliestStopIndex(Route stopRoute, int stopIndex) {

        if (activeRoutes.containsKey(stopRoute)) {
            int existingStopIndex = activeRoutes.get(stopRoute);

            if (stopIndex < existingStopIndex) {
                activeRoutes.put(stopRoute, stopIndex);
            }
        } else {
            activeRoutes.put(stopRoute, stopIndex);
        }

    }

    /**
     * Builds activeRoutes from the marked stops and empties markedStops through the iterator, so
     * only stops marked during this round's scan and transfers count for the next round.
     */
    protected void collectActiveRoutes() {

        activeRoutes.clear();

        Iterator<Stop> markedStopsIt = markedStops.iterator();

        while (markedStopsIt.hasNext()) {

            Stop stop = markedStopsIt.next();
            // getRoutes and getIndices are read as parallel lists: entry i is this stop's position
            // on route i.
            List<Route> stopRoutes = stop.getRoutes();
            List<Integer> stopRoutesIndices = stop.getIndices();

            for (int i = 0; i < stopRoutes.size(); i++) {

                Route route = stopRoutes.get(i);
                int stopIndex = stopRoutesIndices.get(i);

                setEarliestStopIndex(route, stopIndex);
            }

            markedStopsIt.remove();
        }
    }

    /**
     * Returns null instead of a trip when findEarliestTripIndex finds none.
     */
    private Trip findEarliestTrip(Route route, int previousArrival, int stopIndex) {

        List<Trip> routeTrips = route.getTrips();

        int earliestTripIndex = findEarliestTripIndex(route, previousArrival, stopIndex);

        if (earliestTripIndex < 0) {
            return null;
        } else {
            return routeTrips.get(earliestTripIndex);
        }
    }

    /**
     * Binary search for the first trip that departs the stop at or after previousArrival; it needs
     * trips ordered by departure at that stop. With departures 100, 200 and 300, an input of 250
     * ends at middle 2 and returns 2. An input of 150 ends at middle 0 (departure 100), so it
     * returns 1. An input of 350 ends on the last trip, still too early, and gives -1. An exact
     * match is returned at once.
     */
    private int findEarliestTripIndex(Route route, int previousArrival, int stopIndex) {

        List<Trip> routeTrips = route.getTrips();

        int left = 0;
        int right = routeTrips.size() - 1;
        int middle = 0;
        int departure = 0;

        // An empty route has no trip to board.
        if (routeTrips.size() == 0) {
            return -1;
        }

        while (left <= right) {

            middle = (left + right) / 2;
            departure = routeTrips.get(middle).getDepartureAtStop(stopIndex);

            if (departure == previousArrival) {
                return middle;
            } else if (departure < previousArrival) {
                left = middle + 1;
            } else {
                right = middle - 1;
            }
        }

        // No trip departs after the previous arrival.
        if (middle == routeTrips.size() - 1 && departure < previousArrival) {
            return -1;
        } else {

            // When the search stops on a trip that departs too early, the next trip is the first
            // one that departs late enough.
            if (departure < previousArrival) {
                return middle + 1;
            } else {
                return middle;
            }
        }
    }

    /**
     * Relaxes the transfers from stops marked this round. It iterates copies of markedStops and of
     * each label bag, because updateCriteriaByTransfer adds to both while the loop runs.
     */
    protected void processTransfers() {

        Set<Stop> markedStopsCopy = new HashSet<Stop>(markedStops);

        for (Stop stop : markedStopsCopy) {

            List<Label> labelBagCopy = new ArrayList<Label>(problem.getLabelBag(stop, currentRound));

            for (Transfer transfer : stop.getTransfers()) {
                for (Label label : labelBagCopy) {

                    // A label reached by a transfer is not extended by another transfer here, so
                    // transfers are not chained back to back.
                    if (label.getTransfer() != null) {
                        continue;
                    }

                    int[] currentCriteria = label.getCriteria();
                    int[] updatedCriteria = new int[currentCriteria.length];

                    List<CriteriaUpdater> enabledCriteria = problem.getEnabledCriteria();

                    for (int i = 0; i < enabledCriteria.size(); i++) {
                        updatedCriteria[i] = enabledCriteria.get(i).updateTransferCriteria(currentCriteria[i], transfer);
                    }

                    updateCriteriaByTransfer(transfer, transfer.getTargetStop(), updatedCriteria, label);
                }
            }
        }

    }

    /**
     * Scans each active route from its earliest marked stop to its end. At every stop, the labels
     * riding in the route bag are first advanced to this stop and merged into the stop's bag for
     * this round. Only then are the previous round's labels at this stop boarded. Boarding last
     * keeps a freshly boarded label from being advanced or stored at its own boarding stop.
     */
    protected void processActiveRoutes() {

        for (Map.Entry<Route, Integer> activeRouteEntry : activeRoutes.entrySet()) {

            Route activeRoute = activeRouteEntry.getKey();
            List<Stop> routeStops = activeRoute.getStops();
            List<Label> routeBag = new ArrayList<Label>();

            for (int currentStopIndex = activeRouteEntry.getValue(); currentStopIndex < routeStops.size(); currentStopIndex++) {

                Stop currentStop = routeStops.get(currentStopIndex);

                for (Label label : routeBag) {

                    Trip trip = label.getTrip();

                    // Route-bag labels are only created with a trip from findBestTrips, so a null
                    // trip here breaks that rule.
                    if (trip == null) {
                        throw new RuntimeException("Trip cannot be null.");
                    }

                    List<CriteriaUpdater> enabledCriteria = problem.getEnabledCriteria();

                    int[] currentCriteria = label.getCriteria();
                    int[] updatedCriteria = new int[enabledCriteria.size()];

                    for (int i = 0; i < enabledCriteria.size(); i++) {
                        // The label's criteria are replaced in place, so the route-bag label
                        // carries accumulated values as the scan moves along the route.
                        updatedCriteria[i] = enabledCriteria.get(i).updateTripCriteria(currentCriteria[i], label, problem,
                                activeRoute, currentStopIndex);
                    }

                    label.setCriteria(updatedCriteria);
                }

                List<Label> labelBag = problem.getLabelBag(currentStop, currentRound);

                for (Label routeBagLabel : routeBag) {
                    // A route-bag label is stored only if no label from an earlier round at this
                    // stop, and no label already in this round's bag, dominates it.
                    if (DominationUtils.anyPrevDominates(problem, currentStop, currentRound, routeBagLabel)) {
                        continue;
                    }

                    if (DominationUtils.anyDominates(labelBag, routeBagLabel)) {
                        continue;
                    }

                    // A separate Label is stored because the route-bag label keeps being updated
                    // at later stops.
                    Label newLabel = new Label(routeBagLabel);

                    labelBag.add(newLabel);

                    // Marking the stop makes its transfers relaxed this round and its routes
                    // scanned in the next round.
                    markedStops.add(currentStop);
                }

                // Drops the labels that another label in the same bag dominates after the merge.
                labelBag.removeIf(label -> DominationUtils.anyDominates(labelBag, label));

                List<Label> prevRoundLabelBag = problem.getLabelBag(currentStop, currentRound - 1);

                for (Label prevLabel : prevRoundLabelBag) {

                    int[] prevLabelCriteria = prevLabel.getCriteria();
                    Trip prevTrip = prevLabel.getTrip();

                    List<Trip> bestTrips = findBestTrips(activeRoute, prevLabel, currentStopIndex);

                    for (Trip bestTrip : bestTrips) {
                        // Skipping the trip that the previous label already rides avoids
                        // reboarding the same vehicle.
                        if (bestTrip == null || bestTrip == prevTrip) {
                            continue;
                        }

                        int[] currCriteria = new int[prevLabelCriteria.length];

                        // The boarding label starts with the previous label's criteria, and
                        // updateTripCriteria adds the trip's effect at the following stops. The
                        // current stop is saved on the label as its boarding stop, which
                        // reconstructLegs uses as the leg source.
                        System.arraycopy(prevLabelCriteria, 0, currCriteria, 0, prevLabelCriteria.length);

                        Label label = new Label(currCriteria, null, bestTrip, currentStop, prevLabel);
                        routeBag.add(label);
                    }
                }
            }
        }
    }

    /**
     * Reads criterion 0 as the previous arrival and criterion 1 as the price. It returns the
     * earliest catchable trip, plus up to MAX_FOLLOWING_TRIPS later trips whose price is below
     * previousPrice plus the earliest trip's price.
     */
    private List<Trip> findBestTrips(Route route, Label prevLabel, int stopIndex) {

        List<Trip> bestTrips = new ArrayList<>();

        int previousArrival = prevLabel.getCriteria()[0];
        int previousPrice = prevLabel.getCriteria()[1];

        int earliestTripIndex = findEarliestTripIndex(route, previousArrival, stopIndex);

        if (earliestTripIndex < 0) {
            return Collections.emptyList();
        }

        List<Trip> routeTrips = route.getTrips();

        Trip earliestTrip = routeTrips.get(earliestTripIndex);
        bestTrips.add(earliestTrip);

        int earliestTripPrice = previousPrice + computeTripPrice(earliestTrip, stopIndex, prevLabel);

        int counter = 0;

        for (int i = earliestTripIndex + 1; i < routeTrips.size(); i++) {

            // The counter is checked before any trip is read, so a limit of 0 ends the loop on its
            // first pass.
            if (++counter > MAX_FOLLOWING_TRIPS) {
                break;
            }

            Trip trip = routeTrips.get(i);

            int price = computeTripPrice(trip, stopIndex, prevLabel);

            if (price < earliestTripPrice) {
                bestTrips.add(trip);
            }
        }

        return bestTrips;
    }

    /**
     * The price depends only on the ticket flag: a single ticket when none is purchased, otherwise
     * 0. A null label is charged 0.
     */
    private int computeTripPrice(Trip trip, int stopIndex, Label label) {

        if (label != null && !label.isTicketPurchased()) {
            return AnalyserConstant.SINGLE_TICKET_PRICE;
        }

        return 0;

    }

    /**
     * Adds a transfer label, which has no trip and no boarding stop, to the target stop's bag for
     * this round. It is skipped if a label from an earlier round at that stop, or one already in
     * the bag, dominates it. Labels it dominates are removed first, and then the stop is marked.
     */
    protected void updateCriteriaByTransfer(Transfer transfer, Stop stop, int[] criteria, Label prevLabel) {

        Label label = new Label(criteria, transfer, null, null, prevLabel);

        if (DominationUtils.anyPrevDominates(problem, stop, currentRound, label)) {
            return;
        }

        List<Label> labelBag = problem.getLabelBag(stop, currentRound);

        if (DominationUtils.anyDominates(labelBag, criteria)) {
            return;
        }

        labelBag.removeIf(l -> DominationUtils.dominates(label.getCriteria(), l.getCriteria()));

        problem.addLabelToBag(stop, currentRound, label);
        markedStops.add(stop);
    }

    /**
     * Stores a trip label at the stop if no label in this round's bag dominates its criteria.
     * Unlike updateCriteriaByTransfer, it does not check earlier rounds or remove dominated
     * labels.
     */
    protected void updateArrivalByTrip(Trip trip, Stop stop, Stop pickUpStop, int[] criteria, Label prevLabel) {

        List<Label> labelBag = problem.getLabelBag(stop, currentRound);

        if (DominationUtils.anyDominates(labelBag, criteria)) {
            return;
        }

        Label label = new Label(criteria, null, trip, pickUpStop, prevLabel);

        problem.addLabelToBag(stop, currentRound, label);
        markedStops.add(stop);
    }

    /**
     * Finds the target stops by snapping each requested location to the nearest stop location in
     * the KD tree and taking every stop mapped to it. Then it turns each stored label at those
     * stops into a plan.
     */
    private Map<Stop, List<Plan>> reconstructPlans() {

        LOG.info("Reconstructing path...");

        Map<Stop, List<Plan>> plansByTargetStop = new HashMap<>();

        // Seconds from midnight of the timetable's start date to the requested departure; a
        // departure at 08:00 on that date gives 28800.
        int departureDateTimeInS = (int) ChronoUnit.SECONDS.between(problem.getTimetable().getStartDate().atTime(0, 0),
                problem.getPassengerRequest().getDepartureDateTime());

        Set<Stop> targetStops = new HashSet<>();

        for (GPSLocation targetLocation : problem.getPassengerRequest().getTargetLocations()) {
            GPSLocation targetStopLocation = problem.getKdTree().getNearestNode(GPSLocationKDTreeResolver.getCoords(targetLocation));

            List<Stop> stops = problem.getLocationStopMap().get(targetStopLocation);

            targetStops.addAll(stops);
        }

        // If there were no specified target stops, enable all target stops.
        if (targetStops.isEmpty()) {
            targetStops = new HashSet<>(problem.getStopData().keySet());
        }

        for (Stop targetStop : targetStops) {

            List<Plan> paretoSet = new ArrayList<>();

            // Collects labels from rounds 5 down to 0 with no cross-round domination check, so a
            // target stop's list holds every label found in those rounds.
            for (int roundId = 5; roundId > -1; roundId--) {
                List<Label> labelBag = problem.getLabelBag(targetStop, roundId);

                if (labelBag == null || labelBag.isEmpty()) {
                    continue;
                }

                for (Label label : labelBag) {
                    paretoSet.add(reconstructPlan(label, targetStop, departureDateTimeInS, roundId));
                }
            }

            plansByTargetStop.put(targetStop, paretoSet);
        }

        return plansByTargetStop;
    }

    /**
     * The arrival criterion becomes a duration by subtracting the departure offset, for example
     * 30600 - 28800 = 1800. Other criteria are copied as long values, and NUM_OF_TRIPS is set to
     * the round the label was found in.
     */
    private Plan reconstructPlan(Label label, Stop targetStop, long departureDateTimeInS, long roundId) {

        int[] criteria = label.getCriteria();

        Map<CriteriaType, Long> planCriteria = new HashMap<>();

        List<CriteriaUpdater> enabledCriteria = problem.getEnabledCriteria();

        for (int j = 0; j < enabledCriteria.size(); j++) {

            CriteriaUpdater enabledCriterion = enabledCriteria.get(j);

            if (CriteriaType.ARRIVAL_TIME.equals(enabledCriterion.getType())) {
                planCriteria.put(enabledCriterion.getType(), criteria[j] - departureDateTimeInS);
            } else {
                planCriteria.put(enabledCriterion.getType(), (long) criteria[j]);
            }
        }

        planCriteria.put(CriteriaType.NUM_OF_TRIPS, roundId);

        List<Leg> legs = reconstructLegs(targetStop, label);

        // Transfers produce no legs, so they are counted on the label chain. A first-mile
        // transfer has no source stop and is not a transfer between stops.
        int numOfTransfers = 0;
        for (Label tmpLabel = label; tmpLabel != null; tmpLabel = tmpLabel.getPrevLabel()) {
            if (tmpLabel.getTransfer() != null && tmpLabel.getTransfer().getSourceStop() != null) {
                numOfTransfers++;
            }
        }
        // This count comes from the rebuilt TRIP legs, separately from the round number stored
        // under NUM_OF_TRIPS.
        int numOfTrips = (int) legs.stream().filter(leg -> LegType.TRIP.equals(leg.getType())).count();

        return new Plan(problem.getPassengerRequest().getId(), targetStop, planCriteria, numOfTrips, numOfTransfers, legs);
    }

    /**
     * Walks the label chain from the target back to the first-mile label. A transfer label only
     * moves the current source stop to the transfer's source. A trip label yields a TRIP leg from
     * its boarding stop to the stop reached so far, with its duration in whole minutes. Each
     * step's source becomes the next step's target, and the list is reversed so it runs from
     * origin to target.
     */
    private List<Leg> reconstructLegs(Stop targetStop, Label label) {

        List<Leg> legs = new ArrayList<>();
        Label tmpLabel = label;
        Stop legSourceStop = null;
        Stop legTargetStop = targetStop;
        LocalDate timetableStartDate = problem.getTimetable().getStartDate();

        while (tmpLabel != null) {

            Transfer transfer = tmpLabel.getTransfer();
            Trip trip = tmpLabel.getTrip();

            if ((transfer != null && trip != null) || transfer == null && trip == null) {
                LOG.info("WHAT?");
            }

            if (transfer != null) {

                legSourceStop = transfer.getSourceStop();
            }

            if (trip != null) {

                legSourceStop = tmpLabel.getPrevStop();

                // The target is null after a transfer with no source stop, such as a first-mile
                // transfer, and then no leg can be built.
                if (legTargetStop != null) {

                    LocalDateTime sourceStopDepartureDateTime =
                            TimeHelper.getDateTime(timetableStartDate, trip.getDepartureAtStop(legSourceStop));
                    LocalDateTime targetStopArrivalDateTime =
                            TimeHelper.getDateTime(timetableStartDate, trip.getArrivalAtStop(legTargetStop));

                    legs.add(new Leg(
                            trip,
                            legSourceStop,
                            legTargetStop,
                            determineLegStops(trip, legSourceStop, legTargetStop),
                            LegType.TRIP,
                            (int) ChronoUnit.MINUTES.between(sourceStopDepartureDateTime, targetStopArrivalDateTime),
                            TransportMode.PT,
                            sourceStopDepartureDateTime,
                            targetStopArrivalDateTime)
                    );
                }
            }

            legTargetStop = legSourceStop;

            tmpLabel = tmpLabel.getPrevLabel();
        }

        Collections.reverse(legs);

        return legs;
    }

    /**
     * Finds the source and target on the trip's route in one pass, stopping once both are found.
     * It then lists the stops between them inclusive, walking backwards if the source comes later;
     * indices 2 and 5 give stops 2, 3, 4 and 5. Each listed stop is checked against the trip's
     * GTFS stop ids, and an error is logged if one is missing.
     */
    private List<Stop> determineLegStops(Trip trip, Stop legSourceStop, Stop legTargetStop) {

        List<Stop> stops = trip.getRoute().getStops();
        List<String> gtfsStopIdsOfTrip = Trip.extractStopIds(trip.getGtfsStopTimes());

        int legSourceStopRouteIndex = -1;
        int legTargetStopRouteIndex = -1;

        for (int i = 0; i < stops.size(); i++) {
            Stop stop = stops.get(i);

            if (legSourceStop.equals(stop)) {
                legSourceStopRouteIndex = i;

                if (legTargetStopRouteIndex > -1) {
                    break;
                }
            }

            if (legTargetStop.equals(stop)) {
                legTargetStopRouteIndex = i;

                if (legSourceStopRouteIndex > -1) {
                    break;
                }
            }
        }

        List<Stop> legStops = new ArrayList<>();

        if (legSourceStopRouteIndex < legTargetStopRouteIndex) {
            for (int i = legSourceStopRouteIndex; i < legTargetStopRouteIndex + 1; i++) {
                legStops.add(stops.get(i));

                if (!gtfsStopIdsOfTrip.contains(stops.get(i).getId())) {
                    LOG.error("Something went wrong.");
                }

            }
        } else {
            for (int i = legSourceStopRouteIndex; i > legTargetStopRouteIndex - 1; i--) {
                legStops.add(stops.get(i));

                if (!gtfsStopIdsOfTrip.contains(stops.get(i).getId())) {
                    LOG.error("Something went wrong.");
                }
            }
        }

        return legStops;
    }

    /**
     * A plain transfer is treated as walking, while a MultiTransfer reports the first mode in its
     * list.
     */
    private TransportMode determineTransportMode(Transfer transfer) {

        if (!(transfer instanceof MultiTransfer)) {
            return TransportMode.FOOT;
        } else {
            MultiTransfer multiTransfer = (MultiTransfer)transfer;

            return multiTransfer.getModes().get(0);
        }

    }

}
