/*
 * Adds a list of transport modes and an int price to a plain stop-to-stop transfer. The source
 * stop, target stop and time stay in Transfer and are passed straight to its constructor.
 */
package cz.alvovo.raptor.structures.timetable;

import cz.alvovo.common.TransportMode;

import java.util.List;

/**
 * A transfer made with one of several transport modes, with the price (in cents) of the ride.
 */
public class MultiTransfer extends Transfer {

    private static final long serialVersionUID = -4182205360785125937L;

    private final List<TransportMode> modes;
    private final int price;

    public MultiTransfer(Stop sourceStop, Stop targetStop, int transferTime, List<TransportMode> modes, int price) {
        super(sourceStop, targetStop, transferTime);
        // The caller's list is stored as passed, so later changes to it show through getModes.
        this.modes = modes;
        this.price = price;
    }

    public List<TransportMode> getModes() {
        return modes;
    }

    public int getPrice() {
        return price;
    }

    @Override
    public String toString() {
        // Shows the target but not the source stop that Transfer.toString prints.
        return "MultiTransfer{" +
                "targetStop=" + getTargetStop() +
                ", transferTime=" + getTransferTime() +
                ", modes=" + modes +
                ", price=" + price +
                '}';
    }
}
