package cz.alvovo.raptor.structures.criteria;

import cz.alvovo.raptor.problems.McProblem;
import cz.alvovo.raptor.structures.plan.Label;
import cz.alvovo.raptor.structures.timetable.Route;
import cz.alvovo.raptor.structures.timetable.Transfer;

/**
 * Interface for updating criteria value with transfers and trips
 */
public interface CriteriaUpdater {

    /**
     * Get the initial value of the criteria value at beginning of calculation
     * @param problem Passed problem containing data about calculation
     * @return Calculated value of this criteria at beginning
     */
    int getInitialCriteriaValue(McProblem problem);

    /**
     * Update the criteria value with traversal of transfer
     * @param currentCriteriaValue Current value in target stop in transfer
     * @param transfer Transfer
     * @return New criteria value, modified with transfer
     */
    int updateTransferCriteria(int currentCriteriaValue, Transfer transfer);

    /**
     * Update the criteria value with traversal of trip
     * @param currentCriteriaValue Current value in target stop in trip
     * @param label Current label
     * @param problem Current problem
     * @param route Route of trip being traversed
     * @param currentStopIndex Index of current stop in route
     * @return New criteria value, modified with trip
     */
    int updateTripCriteria(int currentCriteriaValue, Label label, McProblem problem, Route route, int currentStopIndex);

    /**
     * Names the criterion this updater maintains. Implementations may change the label, as
     * PriceCriteriaUpdater marks the ticket as bought, so how many times updaters run on a label
     * matters.
     */
    CriteriaType getType();
}
