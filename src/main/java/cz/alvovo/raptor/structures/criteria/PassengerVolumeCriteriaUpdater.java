package cz.alvovo.raptor.structures.criteria;

import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.raptor.problems.McProblem;
import cz.alvovo.raptor.structures.plan.Label;
import cz.alvovo.raptor.structures.timetable.Route;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Transfer;

/**
 * CriteriaUpdater for handling Passenger Volume correctly
 */
public class PassengerVolumeCriteriaUpdater implements CriteriaUpdater {

    @Override
    public int getInitialCriteriaValue(McProblem problem) {
        return 0;
    }

    @Override
    public int updateTransferCriteria(int currentCriteriaValue, Transfer transfer) {
        // Transfers don't count into passenger volume
        return currentCriteriaValue;
    }

    /**
     * The segment's volume is scaled by 100 and truncated to int, so 0.257 adds 25. Segments
     * missing from the map add 0.
     */
    @Override
    public int updateTripCriteria(int currentCriteriaValue, Label label, McProblem problem, Route route, int currentStopIndex) {
        // Segment of the trip between the previous and the current stop
        Stop currentStop = route.getStops().get(currentStopIndex);
        // currentStopIndex must be at least 1; index 0 would ask for stop -1 and throw.
        Stop previousStop = route.getStops().get(currentStopIndex - 1);

        // Volume of this segment is added to criteria, multiplied by 100
        return currentCriteriaValue + (int) (100 * problem.getPassengerVolumes().getOrDefault(
                new TripSegment(label.getTrip().getGtfsTripId(), previousStop.getId(), currentStop.getId()),
                0.0f
        ));
    }

    @Override
    public CriteriaType getType() {
        return CriteriaType.PASSENGER_VOLUME;
    }
}
