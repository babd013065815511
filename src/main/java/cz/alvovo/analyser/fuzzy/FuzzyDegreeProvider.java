/*
 * Holds one lazily created, shared table that maps a criteria type to its FuzzyDegree. Callers
 * reach it through getInstance and look up degrees by type; any type without an entry fails on
 * lookup.
 */
package cz.alvovo.analyser.fuzzy;

import cz.alvovo.raptor.structures.criteria.CriteriaType;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FuzzyDegreeProvider {

    private final Map<CriteriaType, FuzzyDegree> criteriaFuzzyDegrees;

    private static FuzzyDegreeProvider INSTANCE = null;

    private FuzzyDegreeProvider() {
        criteriaFuzzyDegrees = new HashMap<>();

        // eps is the value difference at which two values count as equal to degree chi. For
        // example, arrival times 60 apart give an equality membership of 0.8 in
        // FuzzyDominanceUtil.
        criteriaFuzzyDegrees.put(CriteriaType.ARRIVAL_TIME, new FuzzyDegree(0.8, 60));
        criteriaFuzzyDegrees.put(CriteriaType.NUM_OF_TRIPS, new FuzzyDegree(0.1, 1));
        criteriaFuzzyDegrees.put(CriteriaType.PRICE, new FuzzyDegree(0.8, 2));
        criteriaFuzzyDegrees.put(CriteriaType.PASSENGER_VOLUME, new FuzzyDegree(0.8, 300));
    }

    @NotNull
    public static FuzzyDegreeProvider getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FuzzyDegreeProvider();
        }
        return INSTANCE;
    }

    @NotNull
    public FuzzyDegree getFuzzyDegree(@NotNull final CriteriaType criteriaType) {
        FuzzyDegree fuzzyDegree = criteriaFuzzyDegrees.get(criteriaType);
        // Only the four types put in the constructor have entries, so any other criteria type ends
        // up here.
        if (fuzzyDegree == null) {
            throw new RuntimeException("Fuzzy degree does not exist for the criteria type '" + criteriaType + "'.");
        }
        return fuzzyDegree;
    }

}
