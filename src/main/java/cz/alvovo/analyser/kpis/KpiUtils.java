/*
 * Turns the journeys found for each destination stop into one KPI object of averages and coverage
 * figures. computeStopKpi walks each non-empty plan list once. It folds that stop's best, average
 * and worst travel time, price and passenger volume, and its best and average leg count, into
 * running sums, which it then divides by the number of reachable stops. It also counts how many
 * plans pass each stop, and tests values against the horizon fields to build coverage fractions
 * that computeCompoundWeightedKPI mixes using the weight fields. The static fields are shared and
 * non-final, so reassigning them changes every later call.
 */
package cz.alvovo.analyser.kpis;

import cz.alvovo.raptor.structures.criteria.CriteriaType;
import cz.alvovo.raptor.structures.plan.Leg;
import cz.alvovo.raptor.structures.plan.Plan;
import cz.alvovo.raptor.structures.timetable.Stop;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class KpiUtils {
    private static final Logger LOG = LogManager.getLogger(KpiUtils.class);

    // Weights for compound KPI
    public static float TRAVEL_TIME_KPI_WEIGHT = 0.35f;
    /**
     * The four weights add up to 1.0 (0.35 + 0.15 + 0.15 + 0.35), so the compound KPI is a
     * weighted average of its four coverage fractions.
     */
    public static float PRICE_KPI_WEIGHT = 0.15f;
    public static float INTERCHANGES_KPI_WEIGHT = 0.15f;
    public static float COMBINED_KPI_WEIGHT = 0.35f;

    // Travel-time range in seconds -> 60 minutes
    public static long TRAVEL_TIME_HORIZON = 3600L;
    // Ticket price in Eur
    public static long PRICE_HORIZON = 3L;
    // Interchanges
    public static long INTERCHANGE_HORIZON = 4L;

    /**
     * Horizons for the combined test, where a single plan must meet all three at once: 75 * 60 =
     * 4500 seconds, price 5 and at most 5 legs.
     */
    public static long COMB_TIME_HORIZON = 75L * 60L;
    public static long COMB_PRICE_HORIZON = 5L;
    public static long COMB_INTERCHANGE_HORIZON = 5L;

    /**
     * Computes KPI metrics over all journeys that have finished in some stop.
     *
     * @param plansByTargetStop container of all plans (journey = plan) grouped by their destination stop. Destination stop is the key, list with resulting
     *                          journeys the value.
     * @param numOfAllStopsInTimetable total number of stops in current timetable and day in which the journeys were computed
     * @return Key Performance Indicators aggregated over all target stops, which are the keys in <code>plansByTargetStop</code>
     */
    public static KPI computeStopKpi(@NotNull Map<Stop, List<Plan>> plansByTargetStop, int numOfAllStopsInTimetable) {
        // These hold sums over reachable stops and become averages only after the divisions near
        // the end; the ranged fields count stops until they are divided by the timetable size.
        float avgBestTravelTime = 0.0f;
        float avgAvgTravelTime = 0.0f;
        float avgWorstTravelTime = 0.0f;

        float avgBestPrice = 0.0f;
        float avgAvgPrice = 0.0f;
        float avgWorstPrice = 0.0f;

        float avgBestPassengerVolume = 0.0f;
        float avgAvgPassengerVolume = 0.0f;
        float avgWorstPassengerVolume = 0.0f;

        float avgBestInterchanges = 0.0f;
        float avgAvgInterchanges = 0.0f;

        float rangedTravelTimeCoverage = 0.0f;
        float rangedPriceCoverage = 0.0f;
        float rangedInterchangesCoverage = 0.0f;
        float combinedRangedCoverage = 0.0f;

        // Counts keys including those whose list is null or empty, so it can exceed
        // numOfReachableStops; an empty map returns a default KPI before any division.
        int numOfTargetStops = plansByTargetStop.size();
        if (plansByTargetStop.isEmpty()) {
            return new KPI();
        }

        int numOfReachableStops = 0;
        // Shared across all destinations: maps each stop to the number of plans, over every
        // target, whose legs touch it.
        Map<Stop, Long> stopsVolume = new HashMap<>();
        for (List<Plan> plans : plansByTargetStop.values()) {
            if (plans == null || plans.isEmpty()) {
                continue;
            }
            numOfReachableStops++;

            // These sentinels are always replaced, since this point is reached only for a
            // non-empty list.
            long minDuration = Long.MAX_VALUE;
            long maxDuration = Long.MIN_VALUE;
            float innerAvgDuration = 0.0f;

            long minPrice = Long.MAX_VALUE;
            long maxPrice = Long.MIN_VALUE;
            float innerAvgPrice = 0.0f;

            long minPassengerVolume = Long.MAX_VALUE;
            long maxPassengerVolume = Long.MIN_VALUE;
            float innerAvgPassengerVolume = 0.0f;

            long minLegs = Long.MAX_VALUE;
            float innerAvgLegs = 0.0f;
            boolean containsPlanInCombinedRange = false;

            for (Plan plan : plans) {
                // The ARRIVAL_TIME criterion is used as the journey duration and compared with the
                // time horizons.
                long duration = plan.getCriteria().get(CriteriaType.ARRIVAL_TIME);
                if (duration < minDuration) minDuration = duration;
                if (duration > maxDuration) maxDuration = duration;
                innerAvgDuration += duration;

                long price = plan.getCriteria().get(CriteriaType.PRICE);
                if (price < minPrice) minPrice = price;
                if (price > maxPrice) maxPrice = price;
                innerAvgPrice += price;

                long passengerVolume = plan.getCriteria().get(CriteriaType.PASSENGER_VOLUME);
                if (passengerVolume < minPassengerVolume) minPassengerVolume = passengerVolume;
                if (passengerVolume > maxPassengerVolume) maxPassengerVolume = passengerVolume;
                innerAvgPassengerVolume += passengerVolume;

                // number of interchanges is taken as the number of legs on the plan
                long numOfLegs = plan.getLegs().size();
                if (numOfLegs < minLegs) minLegs = numOfLegs;
                innerAvgLegs += numOfLegs;

                // Example: with plans (1000 s, price 10) and (9000 s, price 1) to one stop, the
                // separate time and price tests below both count the stop through their best
                // values, but this flag stays false because neither single plan is within 4500 s
                // and price 5.
                if (duration <= COMB_TIME_HORIZON
                        && price <= COMB_PRICE_HORIZON
                        && numOfLegs <= COMB_INTERCHANGE_HORIZON) {
                    containsPlanInCombinedRange = true;
                }

                // The set makes each plan count a stop once even if it lies on several legs, such
                // as stop C ending leg [A, B, C] and starting leg [C, D].
                Set<Stop> visitedStops = new HashSet<>();
                for (Leg leg : plan.getLegs()) {
                    List<Stop> stopsOfLeg = leg.getStops();
                    visitedStops.addAll(stopsOfLeg);
                }

                for (Stop visitedStop : visitedStops) {
                    Long volume = stopsVolume.get(visitedStop);
                    if (volume == null) {
                        volume = 0L;
                    }
                    volume++;
                    stopsVolume.put(visitedStop, volume);
                }
            }

            // numOfPlans is at least 1 here, so these divisions are defined.
            int numOfPlans = plans.size();
            innerAvgDuration /= numOfPlans;
            innerAvgPrice /= numOfPlans;
            innerAvgLegs /= numOfPlans;
            innerAvgPassengerVolume /= numOfPlans;

            // Example: stop X with durations 1200 and 1800 adds best 1200, average 1500 and worst
            // 1800; stop Y with one plan of 2400 adds 2400 to each, so avgBestTravelTime becomes
            // (1200 + 2400) / 2 = 1800.
            avgBestTravelTime += minDuration;
            avgWorstTravelTime += maxDuration;
            avgAvgTravelTime += innerAvgDuration;

            avgBestPrice += minPrice;
            avgWorstPrice += maxPrice;
            avgAvgPrice += innerAvgPrice;

            avgBestPassengerVolume += minPassengerVolume;
            avgWorstPassengerVolume += maxPassengerVolume;
            avgAvgPassengerVolume += innerAvgPassengerVolume;

            avgBestInterchanges += minLegs;
            avgAvgInterchanges += innerAvgLegs;

            // Each stop adds 1 when its best value on that criterion lies within the horizon, and
            // those best values may come from different plans.
            rangedTravelTimeCoverage += minDuration <= TRAVEL_TIME_HORIZON ? 1.0f : 0.0f;
            rangedPriceCoverage += minPrice <= PRICE_HORIZON ? 1.0f : 0.0f;
            rangedInterchangesCoverage += minLegs <= INTERCHANGE_HORIZON ? 1.0f : 0.0f;
            combinedRangedCoverage += containsPlanInCombinedRange ? 1.0f : 0.0f;
        }

        // A mismatch means some destination keys had a null or empty list; they are left out of
        // every average.
        if (numOfTargetStops != numOfReachableStops) {
            LOG.error("# of target stops: " + numOfTargetStops + ", # of reachable stops: " + numOfReachableStops);
        }
        // With no reachable stop there is nothing to average, as with an empty map above.
        if (numOfReachableStops == 0) {
            return new KPI();
        }

        avgBestTravelTime /= numOfReachableStops;
        avgWorstTravelTime /= numOfReachableStops;
        avgAvgTravelTime /= numOfReachableStops;

        avgBestPrice /= numOfReachableStops;
        avgWorstPrice /= numOfReachableStops;
        avgAvgPrice /= numOfReachableStops;

        avgBestPassengerVolume /= numOfReachableStops;
        avgWorstPassengerVolume /= numOfReachableStops;
        avgAvgPassengerVolume /= numOfReachableStops;

        avgBestInterchanges /= numOfReachableStops;
        avgAvgInterchanges /= numOfReachableStops;

        // A percentage: 30 reachable stops out of 120 gives 25.0. numOfAllStopsInTimetable must be
        // positive, since zero yields Infinity in float arithmetic.
        float timetableStopsCoverage = ((float) numOfReachableStops / numOfAllStopsInTimetable) * 100.0f;

        // Unlike the percentage above, these stay fractions and are divided by all timetable
        // stops, not reachable ones, so unreachable stops count as not covered; 30 in range out of
        // 120 gives 0.25.
        rangedPriceCoverage /= numOfAllStopsInTimetable;
        rangedTravelTimeCoverage /= numOfAllStopsInTimetable;
        rangedInterchangesCoverage /= numOfAllStopsInTimetable;
        combinedRangedCoverage /= numOfAllStopsInTimetable;

        float compoundKPI = computeCompoundWeightedKPI(
                rangedTravelTimeCoverage,
                rangedPriceCoverage,
                rangedInterchangesCoverage,
                combinedRangedCoverage
        );

        KPI kpi = new KPI();
        kpi.setStopsVolume(stopsVolume);
        kpi.setTimetableStopsCoverage(timetableStopsCoverage);
        kpi.setAvgBestTravelTime(avgBestTravelTime);
        kpi.setAvgAvgTravelTime(avgAvgTravelTime);
        kpi.setAvgWorstTravelTime(avgWorstTravelTime);
        kpi.setAvgBestPrice(avgBestPrice);
        kpi.setAvgAvgPrice(avgAvgPrice);
        kpi.setAvgWorstPrice(avgWorstPrice);
        kpi.setAvgBestPassengerVolume(avgBestPassengerVolume);
        kpi.setAvgAvgPassengerVolume(avgAvgPassengerVolume);
        kpi.setAvgWorstPassengerVolume(avgWorstPassengerVolume);
        kpi.setAvgBestNumOfInterchanges(avgBestInterchanges);
        kpi.setAvgAvgNumOfInterchanges(avgAvgInterchanges);
        kpi.setRangedTravelTimeCoverage(rangedTravelTimeCoverage);
        kpi.setRangedPriceCoverage(rangedPriceCoverage);
        kpi.setRangedInterchangesCoverage(rangedInterchangesCoverage);
        kpi.setCombinedRangedCoverage(combinedRangedCoverage);
        kpi.setCompoundKPI(compoundKPI);

        return kpi;
    }

    /**
     * Sums each coverage fraction times its weight: coverages 0.5, 0.2, 0.8 and 0.1 give 0.175 +
     * 0.03 + 0.12 + 0.035 = 0.36.
     */
    private static float computeCompoundWeightedKPI(float rangedTravelTimeCoverage,
                                                    float rangedPriceCoverage,
                                                    float rangedInterchangesCoverage,
                                                    float combinedRangedCoverage) {
        float compoundWeightedKPI = 0.0f;
        compoundWeightedKPI += TRAVEL_TIME_KPI_WEIGHT * rangedTravelTimeCoverage;
        compoundWeightedKPI += PRICE_KPI_WEIGHT * rangedPriceCoverage;
        compoundWeightedKPI += INTERCHANGES_KPI_WEIGHT * rangedInterchangesCoverage;
        compoundWeightedKPI += COMBINED_KPI_WEIGHT * combinedRangedCoverage;

        return compoundWeightedKPI;
    }
}
