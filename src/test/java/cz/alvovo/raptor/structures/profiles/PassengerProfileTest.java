/*
 * Checks that three passenger profiles each pick a different plan from one shared list, and that
 * each of them returns null for an empty list. A second test pins the fuzzy dominance degree
 * between two single-criterion plans and the sign the fuzzy comparator gives to ordered, identical
 * and trade-off plans.
 */
package cz.alvovo.raptor.structures.profiles;

import cz.alvovo.analyser.fuzzy.FuzzyDominanceComparator;
import cz.alvovo.analyser.fuzzy.FuzzyDominanceUtil;
import cz.alvovo.raptor.structures.criteria.CriteriaType;
import cz.alvovo.raptor.structures.plan.Plan;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class PassengerProfileTest {

    /**
     * Only arrival time and passenger volume vary between plans built here; price 300 and one trip
     * are equal in all of them.
     */
    private static Plan plan(long duration, long volume) {
        return new Plan(Map.of(CriteriaType.ARRIVAL_TIME, duration, CriteriaType.PRICE, 300L,
                CriteriaType.PASSENGER_VOLUME, volume, CriteriaType.NUM_OF_TRIPS, 1L));
    }

    @Test
    void eachProfileChoosesItsPlanFromTheSamePlans() {
        Plan fastest = plan(1000, 600);
        Plan emptiest = plan(1400, 0);
        Plan balanced = plan(1030, 100);
        // Ties with emptiest on volume 0 but arrives 100 later; the low-volume profile is still
        // expected to return emptiest.
        Plan emptyButLater = plan(1500, 0);
        List<Plan> plans = List.of(fastest, emptiest, balanced, emptyButLater);

        assertSame(fastest, new EarliestTimePassengerProfile().selectPreferredPlan(plans));
        assertSame(emptiest, new LowVolumePassengerProfile().selectPreferredPlan(plans));
        // 30 s later but 500 volume lower: it fuzzy-dominates the fastest plan, and it is much
        // faster than the empty ones.
        assertSame(balanced, new FuzzyDominancePassengerProfile().selectPreferredPlan(plans));

        // An empty list gives null, not an exception, for all three profiles.
        assertNull(new EarliestTimePassengerProfile().selectPreferredPlan(List.of()));
        assertNull(new LowVolumePassengerProfile().selectPreferredPlan(List.of()));
        assertNull(new FuzzyDominancePassengerProfile().selectPreferredPlan(List.of()));
    }

    @Test
    void fuzzyDominanceDegree() {
        Plan early = new Plan(Map.of(CriteriaType.ARRIVAL_TIME, 0L));
        Plan minuteLater = new Plan(Map.of(CriteriaType.ARRIVAL_TIME, 60L));

        // Values eps (60 s) apart are equal to degree chi (0.8), so better = 0.2, equal = 0.8 and
        // the degree is (2 * 0.2 + 0.8 - 1) / 0.2.
        assertEquals(1.0, FuzzyDominanceUtil.degreeOfDomination(early, minuteLater), 1e-9);
        // The reverse degree is 0, and the comparator returns -1 when its first argument
        // dominates, 1 when the second does and 0 for plans with identical criteria.
        assertEquals(0.0, FuzzyDominanceUtil.degreeOfDomination(minuteLater, early));
        assertEquals(0, new FuzzyDominanceComparator().compare(early, new Plan(Map.of(CriteriaType.ARRIVAL_TIME, 0L))));
        assertEquals(-1, new FuzzyDominanceComparator().compare(early, minuteLater));
        assertEquals(1, new FuzzyDominanceComparator().compare(minuteLater, early));

        // Each is far better on one criterion and equal on the rest, so neither dominates.
        Plan fast = plan(1000, 30000);
        Plan empty = plan(7000, 0);
        // Arrival is 6000 apart and volume 30000 apart in opposite directions, so the comparator
        // orders the pair neither way.
        assertEquals(0, new FuzzyDominanceComparator().compare(fast, empty));
        assertEquals(0, new FuzzyDominanceComparator().compare(empty, fast));
    }
}
