package cz.alvovo.raptor.structures.criteria;

import cz.alvovo.analyser.util.AnalyserConstant;
import cz.alvovo.raptor.problems.McProblem;
import cz.alvovo.raptor.structures.plan.Label;
import cz.alvovo.raptor.structures.timetable.MultiTransfer;
import cz.alvovo.raptor.structures.timetable.Route;
import cz.alvovo.raptor.structures.timetable.Transfer;

/**
 * CriteriaUpdater for handling Price correctly
 */
public class PriceCriteriaUpdater implements CriteriaUpdater {

    @Override
    public int getInitialCriteriaValue(McProblem problem) {
        // At the start, there is no price
        return 0;
    }

    @Override
    public int updateTransferCriteria(int currentCriteriaValue, Transfer transfer) {
        // Only MultiTransfer carries a price; any other transfer leaves the value unchanged.
        if (transfer instanceof MultiTransfer) {
            MultiTransfer multiTransfer = (MultiTransfer) transfer;

            // Price of MultiTransfer is just added
            return currentCriteriaValue + multiTransfer.getPrice();
        } else {
            // Other transfers has no price
            return currentCriteriaValue;
        }
    }

    /**
     * Sets the label's ticket flag as a side effect, so only the first call for a label adds the
     * single ticket price. Later calls, and a null label, add nothing.
     */
    @Override
    public int updateTripCriteria(int currentCriteriaValue, Label label, McProblem problem, Route route, int currentStopIndex) {
        // Trip need to buy a price, depending if we actually bought some ticket or not

        if (label != null && !label.isTicketPurchased()) {
            // We didn't buy a ticket, so we need to buy one
            label.setTicketPurchased(true);

            // Default price of normal ticket
            return currentCriteriaValue + AnalyserConstant.SINGLE_TICKET_PRICE;
        }

        // We already have a ticket, so we don't need to pay again
        return currentCriteriaValue;
    }

    @Override
    public CriteriaType getType() {
        return CriteriaType.PRICE;
    }
}
