/*
 * Builds the first-mile transfers that take a passenger from the request's source location to
 * nearby transit stops, with one batch per allowed first-mile mode. For each mode, solveOneMode
 * takes the stop locations within the mode's range from the problem's KD-tree. It asks OSRM for
 * the durations from the source to all of them in a single table request. It then turns the stops
 * at each location into MultiTransfer objects that carry a time and a price. A mode yields no
 * transfers when no stop lies in range or when any returned duration is null.
 */
package cz.alvovo.firstmile;

import cz.agents.basestructures.GPSLocation;
import cz.agents.geotools.GPSLocationKDTreeResolver;
import cz.alvovo.common.TransportMode;
import cz.alvovo.firstmile.util.FirstMileOsrmUtil;
import cz.alvovo.raptor.problems.McProblem;
import cz.alvovo.raptor.structures.timetable.MultiTransfer;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class FirstMileSolver {

    private static final Logger LOG = LogManager.getLogger(FirstMileSolver.class);

    @NotNull
    public static List<Transfer> solve(@NotNull McProblem problem) {
        List<Transfer> firstMileTransfers = new ArrayList<>();
        for (TransportMode allowedMode : problem.getPassengerRequest().getAllowedFirstMileModes()) {
            List<Transfer> oneModeTransfers = solveOneMode(problem, allowedMode);
            firstMileTransfers.addAll(oneModeTransfers);
        }
        return firstMileTransfers;
    }


    @NotNull
    private static List<Transfer> solveOneMode(@NotNull McProblem problem, @NotNull TransportMode mode) {
        GPSLocation sourceLocation = problem.getPassengerRequest().getSourceLocation();

        // find nearest stop locations using K-dimensional tree
        double[] sourceCoords = GPSLocationKDTreeResolver.getCoords(sourceLocation);
        // The range is in metres and set per mode, so a wider range yields more candidate stops
        // and a larger OSRM request.
        List<GPSLocation> nearestStopLocations = problem.getKdTree().getNearestNodesCloserThan(sourceCoords, mode.getRangeInM());
        // Returning here avoids an OSRM request that would hold only the source coordinate.
        if (nearestStopLocations.isEmpty()) {
            return Collections.emptyList();
        }
        LOG.trace("# of nearest stop locations for mode '" + mode + "': " +  nearestStopLocations.size());

        // compute travel times to the nearest stops using OSRM
        List<Integer> routeDurationsInS = FirstMileOsrmUtil.computeOsrmRouteDurations(sourceLocation, nearestStopLocations, mode.getOsrmProfile());
        LOG.trace("# of computed routes for mode '" + mode + "': " + routeDurationsInS.size());

        // check for missing durations in the OSRM response
        if (routeDurationsInS.stream().anyMatch(Objects::isNull)) {
            LOG.error("Failed to get durations in OSRM response.");
            return Collections.emptyList();
        }

        return constructFirstMileTransfers(nearestStopLocations, routeDurationsInS, mode, problem.getLocationStopMap());
    }


    /**
     * Pairs the i-th location with the i-th duration, so both lists must keep the same order.
     * Every stop that shares a location gets the same time and price.
     */
    @NotNull
    private static List<Transfer> constructFirstMileTransfers(
        @NotNull List<GPSLocation> nearestStopLocations,
        @NotNull List<Integer> routeDurationsInS,
        @NotNull TransportMode mode,
        @NotNull Map<GPSLocation, List<Stop>> locationStopMap
    ) {
        List<Transfer> firstMileTransfers = new ArrayList<>();
        for (int i = 0; i < nearestStopLocations.size(); i++) {
            GPSLocation nearestStartLocation = nearestStopLocations.get(i);
            // Each location returned by the KD-tree is expected to be a key here, and several
            // stops can share one location.
            List<Stop> stops = locationStopMap.get(nearestStartLocation);
            for (Stop stop : stops) {
                // Adds the mode's fixed penalty to the route time: for example, a 300 s route plus
                // a 120 s penalty gives 420 s.
                int transferTime = routeDurationsInS.get(i) + mode.getTimePenalizationInS();
                firstMileTransfers.add(new MultiTransfer(
                    null, stop, transferTime,
                    Collections.singletonList(mode), computeTransferPrice(mode, transferTime)
                ));
            }
        }
        return firstMileTransfers;
    }


    /**
     * Computes the price from a per-minute charge on whole minutes plus a per-km charge on a
     * distance estimated from the average speed. For example, 420 s at 30 km/h gives 3.5 km, so 10
     * cents/min and 20 cents/km cost 10*7 + 20*3.5 = 140. toMinutes truncates, so 450 s also
     * counts as 7 minutes, and the final cast drops any fraction.
     */
    private static int computeTransferPrice(TransportMode mode, int transferTimeInS) {
        // fractional hours, so that transfers shorter than an hour still cover a distance
        double distanceInKm = mode.getAvgSpeedInKmh() * (transferTimeInS / 3600.0);
        return (int)(mode.getCentsPerMin() * TimeUnit.SECONDS.toMinutes(transferTimeInS)
            + mode.getCentsPerKm() * distanceInKm);
    }
}
