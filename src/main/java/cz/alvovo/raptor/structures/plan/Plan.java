/*
 * Result of a search for one request: target stop, criteria values keyed by CriteriaType, counts
 * of trips and transfers, and the ordered legs. Jackson output skips the Stop object and writes
 * its id through getTargetStopId instead. Equality covers all six fields, and legs are compared
 * with Leg's equals.
 */
package cz.alvovo.raptor.structures.plan;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.alvovo.raptor.structures.criteria.CriteriaType;
import cz.alvovo.raptor.structures.timetable.Stop;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Plan implements Serializable {

    private static final long serialVersionUID = 1438972220080286299L;

    private long requestId;
    private Stop targetStop;

    private Map<CriteriaType, Long> criteria;
    private int numOfTrips;
    private int numOfTransfers;

    private List<Leg> legs;

    /**
     * Sets only criteria; requestId and both counts stay 0, while targetStop and legs stay null.
     */
    public Plan(Map<CriteriaType, Long> criteria) {
        this.criteria = criteria;
    }

    public Plan(long requestId, Stop targetStop, Map<CriteriaType, Long> criteria, int numOfTrips, int numOfTransfers, List<Leg> legs) {
        this.requestId = requestId;
        this.targetStop = targetStop;
        this.criteria = criteria;
        this.numOfTrips = numOfTrips;
        this.numOfTransfers = numOfTransfers;
        this.legs = legs;
    }


    public long getRequestId() {
        return requestId;
    }

    /**
     * Returns null when no target stop was set, as the criteria-only constructor leaves it.
     */
    public String getTargetStopId() {
        return targetStop != null ? targetStop.getId() : null;
    }

    /**
     * Kept out of JSON so the whole Stop is not serialized; getTargetStopId supplies its id
     * instead.
     */
    @JsonIgnore
    public Stop getTargetStop() {
        return targetStop;
    }

    public Map<CriteriaType, Long> getCriteria() {
        return criteria;
    }

    public int getNumOfTrips() {
        return numOfTrips;
    }

    public int getNumOfTransfers() {
        return numOfTransfers;
    }

    public List<Leg> getLegs() {
        return legs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Plan plan = (Plan) o;

        if (requestId != plan.requestId) return false;
        if (numOfTrips != plan.numOfTrips) return false;
        if (numOfTransfers != plan.numOfTransfers) return false;
        if (!Objects.equals(targetStop, plan.targetStop)) return false;
        if (!Objects.equals(criteria, plan.criteria)) return false;
        // The list comparison is order-sensitive, and each pair of legs is matched by endpoints,
        // duration and mode only.
        return Objects.equals(legs, plan.legs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(requestId, targetStop, criteria, numOfTrips, numOfTransfers, legs);
    }

    @Override
    public String toString() {
        return "Plan{" +
                "requestId=" + requestId +
                ", targetStop=" + targetStop +
                ", criteria=" + criteria +
                ", numOfTrips=" + numOfTrips +
                ", numOfTransfers=" + numOfTransfers +
                ", legs=" + legs +
                '}';
    }
}
