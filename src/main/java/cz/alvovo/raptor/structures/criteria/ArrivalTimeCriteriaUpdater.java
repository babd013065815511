package cz.alvovo.raptor.structures.criteria;

import cz.alvovo.raptor.problems.McProblem;
import cz.alvovo.raptor.structures.plan.Label;
import cz.alvovo.raptor.structures.timetable.Route;
import cz.alvovo.raptor.structures.timetable.Transfer;

import java.time.temporal.ChronoUnit;

/**
 * CriteriaUpdater for handling Arrival Time correctly
 */
public class ArrivalTimeCriteriaUpdater implements CriteriaUpdater {

    /**
     * Seconds since midnight of the timetable's start date. For example, 08:30 on the day after
     * the start gives 86400 + 30600 = 117000. The result is cast to int.
     */
    @Override
    public int getInitialCriteriaValue(McProblem problem) {
        // Departure is stored as seconds since the start date of the timetable (at 00:00)
        return (int) ChronoUnit.SECONDS.between(problem.getTimetable().getStartDate().atTime(0, 0), problem.getPassengerRequest().getDepartureDateTime());
    }

    @Override
    public int updateTransferCriteria(int currentCriteriaValue, Transfer transfer) {
        // For transfer, we just need to add duration of transfer to arrival criteria
        return currentCriteriaValue + transfer.getTransferTime();
    }

    /**
     * Ignores currentCriteriaValue: the trip's arrival at this stop replaces the value instead of
     * being added to it.
     */
    @Override
    public int updateTripCriteria(int currentCriteriaValue, Label label, McProblem problem, Route route, int currentStopIndex) {
        // For trip, arrival time is the arrival of the label's trip at the current stop
        return label.getTrip().getArrivalAtStop(currentStopIndex);
    }

    @Override
    public CriteriaType getType() {
        return CriteriaType.ARRIVAL_TIME;
    }
}
