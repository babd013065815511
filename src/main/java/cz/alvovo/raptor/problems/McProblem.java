/*
 * Holds the input and working state of one multicriteria search: the passenger request, timetable,
 * enabled criteria updaters, passenger volumes per trip segment, first-mile transfers, a KD-tree
 * of stop locations and a map from location to stops. Per-stop search state lives in StopData
 * objects that are created lazily by getStopData(stop). The label-bag methods reach StopData
 * through that method, so they never see a missing entry. Each StopData holds six preallocated
 * bags, so valid round indexes are 0 to 5.
 */
package cz.alvovo.raptor.problems;

import cz.agents.basestructures.GPSLocation;
import cz.agents.geotools.KDTree;
import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.analyser.structures.PassengerRequest;
import cz.alvovo.raptor.structures.criteria.CriteriaUpdater;
import cz.alvovo.raptor.structures.plan.Label;
import cz.alvovo.raptor.structures.timetable.Stop;
import cz.alvovo.raptor.structures.timetable.Timetable;
import cz.alvovo.raptor.structures.timetable.Transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Class representing a Multicriteria Problem
 */
public class McProblem implements Serializable {

    private static final long serialVersionUID = 6206186085224265254L;

    private final PassengerRequest passengerRequest;

    /**
     * Not final. It starts as an empty list and can be replaced wholesale through the setter.
     */
    private List<Transfer> firstMileTransfers;
    private final Timetable timetable;

    // List of criteria, which are enabled and used in this problem
    private final List<CriteriaUpdater> enabledCriteria;

    // Map of passenger volumes per trip segment
    private final Map<TripSegment, Float> passengerVolumes;

    private KDTree<GPSLocation> kdTree; // Tree of all stop locations, for finding closest ones for transfers
    private Map<GPSLocation, List<Stop>> locationStopMap; // Map of all stops by locations, for find stops from location from transfers

    // Bags of labels for each round for each stop
    private Map<Stop, StopData> stopData;

    public McProblem(@NotNull PassengerRequest passengerRequest,
                     @NotNull Timetable timetable,
                     @NotNull List<CriteriaUpdater> enabledCriteria,
                     @NotNull KDTree<GPSLocation> kdTree,
                     @NotNull Map<GPSLocation, List<Stop>> locationStopMap) {
        // An empty volume map is supplied here, so PassengerVolumeCriteriaUpdater's getOrDefault
        // adds 0 for every segment.
        this(passengerRequest, timetable, enabledCriteria, new HashMap<>(), kdTree, locationStopMap);
    }

    public McProblem(@NotNull PassengerRequest passengerRequest,
                     @NotNull Timetable timetable,
                     @NotNull List<CriteriaUpdater> enabledCriteria,
                     @NotNull Map<TripSegment, Float> passengerVolumes,
                     @NotNull KDTree<GPSLocation> kdTree,
                     @NotNull Map<GPSLocation, List<Stop>> locationStopMap) {
        this.passengerRequest = passengerRequest;
        this.timetable = timetable;
        this.enabledCriteria = enabledCriteria;
        this.passengerVolumes = passengerVolumes;
        this.kdTree = kdTree;
        this.locationStopMap = locationStopMap;
        firstMileTransfers = new ArrayList<>();
        // Starts empty and is filled on demand by getStopData(stop).
        stopData = new HashMap<>();
    }

    public PassengerRequest getPassengerRequest() {
        return passengerRequest;
    }

    public List<Transfer> getFirstMileTransfers() {
        return firstMileTransfers;
    }

    public void setFirstMileTransfers(List<Transfer> firstMileTransfers) {
        this.firstMileTransfers = firstMileTransfers;
    }

    public Timetable getTimetable() {
        return timetable;
    }

    public Map<Stop, StopData> getStopData() {
        return stopData;
    }

    /**
     * Returns the stored StopData or creates and stores a new one, so even a read-only lookup
     * registers the stop in the map.
     */
    public StopData getStopData(Stop stop) {
        if (stopData.containsKey(stop)) {
            return stopData.get(stop);
        } else {
            StopData data = new StopData();
            stopData.put(stop, data);
            return data;
        }
    }

    /**
     * Returns the stored bag itself, so edits to it change this problem's state. A roundIndex
     * outside 0 to 5 makes List.get throw IndexOutOfBoundsException.
     */
    public List<Label> getLabelBag(Stop stop, int roundIndex) {
        return getStopData(stop).roundLabelBag.get(roundIndex);
    }

    /**
     * Appends without any duplicate or dominance check; any filtering must happen before this
     * call.
     */
    public void addLabelToBag(Stop stop, int roundIndex, Label label) {
        getStopData(stop).roundLabelBag.get(roundIndex).add(label);
    }

    public Map<TripSegment, Float> getPassengerVolumes() {
        return passengerVolumes;
    }

    public List<CriteriaUpdater> getEnabledCriteria() {
        return enabledCriteria;
    }

    public KDTree<GPSLocation> getKdTree() {
        return kdTree;
    }

    public Map<GPSLocation, List<Stop>> getLocationStopMap() {
        return locationStopMap;
    }

    /**
     * Class for holding information about each stop in problem
     */
    public class StopData implements Serializable {

        private static final long serialVersionUID = -9216105802315236460L;

        // Bag for each round
        private List<List<Label>> roundLabelBag;

        /**
         * As a non-static inner class, each StopData keeps a reference to its McProblem, which
         * Java serialization writes along with it.
         */
        StopData() {
            roundLabelBag = new ArrayList<>(6);

            // All of the bags needs to be initialized to the start
            for (int i = 0; i < 6; i++) {
                // Every bag exists from the start, so get(roundIndex) in the bag methods needs no
                // size check or null handling.
                roundLabelBag.add(new ArrayList<>());
            }
        }
    }
}
