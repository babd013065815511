/*
 * Checks that KpiUtils.computeStopKpi condenses per-target plan lists into averages, coverages and
 * stop volumes. The first test builds plans by hand through the plan helper, whose legs all run
 * from the hub to the target, so each expected figure can be traced from the criteria values
 * passed in. The second test feeds an empty map and expects zeros.
 */
package cz.alvovo.analyser.kpis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.alvovo.common.TransportMode;
import cz.alvovo.raptor.structures.criteria.CriteriaType;
import cz.alvovo.raptor.structures.plan.Leg;
import cz.alvovo.raptor.structures.plan.LegType;
import cz.alvovo.raptor.structures.plan.Plan;
import cz.alvovo.raptor.structures.timetable.Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KpiUtilsTest {

    /**
     * Tolerance for float comparisons, since the averages are float divisions such as (4300 +
     * 2550) / 2.
     */
    private static final float EPS = 1e-4f;
    private final Stop hub = new Stop("H", "Hub", 50.0, 14.0);
    private final Stop a = new Stop("A", "A", 50.1, 14.1);
    private final Stop b = new Stop("B", "B", 50.2, 14.2);
    private final Stop c = new Stop("C", "C", 50.3, 14.3);

    @Test
    void computeStopKpiAveragesOverReachableStopsAndCoversAllTimetableStops() {
        Map<Stop, List<Plan>> plansByTargetStop = new HashMap<>();
        // A: best time, price and legs come from different plans; no single plan fits the
        // combined range. Values sit on the horizons (3600 s, 3, 4 legs).
        plansByTargetStop.put(a, List.of(plan(a, 3600, 10, 10, 5), plan(a, 5000, 3, 20, 4)));
        // B: one plan on the combined horizons (4500 s, 5, 5 legs), one fast but expensive.
        plansByTargetStop.put(b, List.of(plan(b, 4500, 5, 30, 5), plan(b, 600, 20, 50, 1)));
        // C: unreachable.
        plansByTargetStop.put(c, Collections.emptyList());

        // The second argument is the stop count that coverage is measured against. A and B
        // reachable out of 4 gives the 50 percent asserted next, while the ranged coverages are
        // plain fractions such as 2 / 4.
        KPI kpi = KpiUtils.computeStopKpi(plansByTargetStop, 4);

        assertEquals(50f, kpi.getTimetableStopsCoverage(), EPS);
        assertEquals((3600 + 600) / 2f, kpi.getAvgBestTravelTime(), EPS);
        // Each stop's own mean comes first: A gives (3600 + 5000) / 2 = 4300 and B gives (4500 +
        // 600) / 2 = 2550. Those means are then averaged over the reachable stops only, so
        // unreachable C does not pull the result down.
        assertEquals((4300 + 2550) / 2f, kpi.getAvgAvgTravelTime(), EPS);
        assertEquals((5000 + 4500) / 2f, kpi.getAvgWorstTravelTime(), EPS);
        assertEquals((3 + 5) / 2f, kpi.getAvgBestPrice(), EPS);
        assertEquals((6.5f + 12.5f) / 2f, kpi.getAvgAvgPrice(), EPS);
        assertEquals((10 + 20) / 2f, kpi.getAvgWorstPrice(), EPS);
        // Best passenger volume is the lowest value per stop: A's 10 against 20, and B's 30
        // against 50.
        assertEquals((10 + 30) / 2f, kpi.getAvgBestPassengerVolume(), EPS);
        assertEquals((15 + 40) / 2f, kpi.getAvgAvgPassengerVolume(), EPS);
        assertEquals((20 + 50) / 2f, kpi.getAvgWorstPassengerVolume(), EPS);
        // The expected interchange figures equal the leg counts given as NUM_OF_TRIPS. For
        // example, A's 5 and 4 average to the 4.5 asserted on the next line.
        assertEquals((4 + 1) / 2f, kpi.getAvgBestNumOfInterchanges(), EPS);
        assertEquals((4.5f + 3) / 2f, kpi.getAvgAvgNumOfInterchanges(), EPS);

        assertEquals(2 / 4f, kpi.getRangedTravelTimeCoverage(), EPS);
        // Only A's best price of 3 lies on its horizon; B's best is 5, so one stop out of four
        // qualifies.
        assertEquals(1 / 4f, kpi.getRangedPriceCoverage(), EPS);
        assertEquals(2 / 4f, kpi.getRangedInterchangesCoverage(), EPS);
        // Only B's plan (4500, 5, 5 legs) meets all three combined bounds at once, giving 1 / 4.
        assertEquals(1 / 4f, kpi.getCombinedRangedCoverage(), EPS);
        // The compound figure weights time and combined coverage by 0.35, and price and
        // interchanges by 0.15: 0.175 + 0.0375 + 0.075 + 0.0875 = 0.375.
        assertEquals(0.35f * 0.5f + 0.15f * 0.25f + 0.15f * 0.5f + 0.35f * 0.25f, kpi.getCompoundKPI(), EPS);

        // Every plan passes the hub once, however many legs it has.
        assertEquals(Map.of(hub, 4L, a, 2L, b, 2L), kpi.getStopsVolume());
    }

    @Test
    void computeStopKpiOfNoTargetStopsIsAllZeros() {
        // With no stops, the averages and coverages are expected as exact zeros rather than NaN
        // from a division by zero.
        KPI kpi = KpiUtils.computeStopKpi(Collections.emptyMap(), 4);

        assertTrue(kpi.getStopsVolume().isEmpty());
        assertEquals(0f, kpi.getTimetableStopsCoverage());
        assertEquals(0f, kpi.getAvgBestTravelTime());
        assertEquals(0f, kpi.getAvgAvgPrice());
        assertEquals(0f, kpi.getRangedTravelTimeCoverage());
        assertEquals(0f, kpi.getCombinedRangedCoverage());
        assertEquals(0f, kpi.getCompoundKPI());
    }

    /**
     * Builds a plan whose criteria carry the given duration, price, volume and leg count. Its legs
     * are numOfLegs identical TRIP legs from hub to target with no trip attached, and the Plan
     * receives numOfLegs and numOfLegs - 1 as its counts.
     */
    private Plan plan(Stop target, long durationInS, long price, long volume, int numOfLegs) {
        Map<CriteriaType, Long> criteria = new HashMap<>();
        criteria.put(CriteriaType.ARRIVAL_TIME, durationInS);
        criteria.put(CriteriaType.PRICE, price);
        criteria.put(CriteriaType.PASSENGER_VOLUME, volume);
        criteria.put(CriteriaType.NUM_OF_TRIPS, (long) numOfLegs);
        List<Leg> legs = new ArrayList<>();
        for (int i = 0; i < numOfLegs; i++) {
            legs.add(new Leg(null, hub, target, List.of(hub, target), LegType.TRIP, 0, TransportMode.PT, null, null));
        }
        return new Plan(0, target, criteria, numOfLegs, numOfLegs - 1, legs);
    }
}
