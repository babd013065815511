package cz.alvovo.raptor.structures.timetable;

import java.io.Serializable;

/**
 * A footpath between two stops, or a first-mile transfer when the source stop is null. The
 * transfer time is in seconds.
 */
public class Transfer implements Serializable {

    private static final long serialVersionUID = 2715307186429371547L;

    private final Stop sourceStop;
    private final Stop targetStop;
    private final int transferTime;

    public Transfer(Stop sourceStop, Stop targetStop, int transferTime) {
        this.sourceStop = sourceStop;
        this.targetStop = targetStop;
        this.transferTime = transferTime;
    }

    public Stop getSourceStop() {
        return sourceStop;
    }

    public Stop getTargetStop() {
        return targetStop;
    }

    public int getTransferTime() {
        return transferTime;
    }

    @Override
    public String toString() {
        return "Transfer{" +
                "sourceStop=" + sourceStop +
                ", targetStop=" + targetStop +
                ", transferTime=" + transferTime +
                '}';
    }
}
