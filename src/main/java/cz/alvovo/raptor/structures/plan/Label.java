package cz.alvovo.raptor.structures.plan;

import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Transfer;
import cz.alvovo.raptor.structures.timetable.Trip;

import java.io.Serializable;

/**
 * A label of the multi-criteria search: the criteria values at a stop and how the stop was
 * reached, either by a transfer or by a trip boarded at prevStop. The chain of previous labels
 * leads back to the first-mile transfer.
 */
public class Label implements Serializable {

    private static final long serialVersionUID = -3047405788150418307L;

    private int[] criteria;
    private final Transfer transfer;
    private final Trip trip;
    private final Stop prevStop;
    private final Label prevLabel;

    /**
     * Set by PriceCriteriaUpdater once the ticket for this label's trip is paid. A new label starts
     * without a ticket.
     */
    private boolean ticketPurchased;

    public Label(int[] criteria, Transfer transfer, Trip trip, Stop prevStop, Label prevLabel) {
        this.criteria = criteria;
        this.transfer = transfer;
        this.trip = trip;
        this.prevStop = prevStop;
        this.prevLabel = prevLabel;
    }

    /**
     * The copy gets its own criteria array and keeps the ticket flag.
     */
    public Label(Label label) {
        this(label.criteria.clone(), label.transfer, label.trip, label.prevStop, label.prevLabel);
        this.ticketPurchased = label.ticketPurchased;
    }

    public int[] getCriteria() {
        return criteria;
    }

    public void setCriteria(int[] criteria) {
        this.criteria = criteria;
    }

    public Transfer getTransfer() {
        return transfer;
    }

    public Trip getTrip() {
        return trip;
    }

    /**
     * The stop where the trip was boarded.
     */
    public Stop getPrevStop() {
        return prevStop;
    }

    public Label getPrevLabel() {
        return prevLabel;
    }

    public boolean isTicketPurchased() {
        return ticketPurchased;
    }

    public void setTicketPurchased(boolean ticketPurchased) {
        this.ticketPurchased = ticketPurchased;
    }
}
