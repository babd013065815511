package cz.alvovo.raptor.problems;

import cz.alvovo.raptor.structures.timetable.Transfer;

import java.util.Arrays;

/**
 * Earliest arrival problem over several rounds. Only the per-stop data that
 * GeoJSONMapper.parseStopsToGeoJson reads is kept here.
 */
public class MultiEarliestArrivalProblem {

    /**
     * Earliest arrival at a stop, overall and per round, with the transfer that reached the stop in
     * each round. Times are in timetable seconds; a round that did not reach the stop holds
     * Integer.MAX_VALUE.
     */
    public static class StopData {

        public int earliestArrivalTime = Integer.MAX_VALUE;
        public int[] earliestArrivalTimeList;
        public Transfer[] transferList;

        public StopData(int numOfRounds) {
            earliestArrivalTimeList = new int[numOfRounds];
            Arrays.fill(earliestArrivalTimeList, Integer.MAX_VALUE);
            transferList = new Transfer[numOfRounds];
        }

        /**
         * The round in which the earliest arrival was first reached, or -1 when it never was.
         */
        public int getTripCount() {
            for (int round = 0; round < earliestArrivalTimeList.length; round++) {
                if (earliestArrivalTimeList[round] == earliestArrivalTime) {
                    return round;
                }
            }
            return -1;
        }
    }
}
