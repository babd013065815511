package cz.alvovo.gtfs.structures;

/**
 * One row of transfers.txt. The minimal transfer time is in seconds.
 */
public class GtfsTransfers {

    public String fromStopId;
    public String toStopId;
    public int transferType;
    public int minTransferTime;

    public GtfsTransfers() {
    }

    @Override
    public String toString() {
        return "GtfsTransfers{fromStopId='" + fromStopId + "', toStopId='" + toStopId + "', transferType="
                + transferType + ", minTransferTime=" + minTransferTime + '}';
    }
}
