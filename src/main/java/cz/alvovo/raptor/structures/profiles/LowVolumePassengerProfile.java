/*
 * Chooses the plan with the smallest PASSENGER_VOLUME criterion, breaking ties by ARRIVAL_TIME,
 * and reports itself as the LOW_VOLUME profile.
 */
package cz.alvovo.raptor.structures.profiles;

import cz.alvovo.raptor.structures.criteria.CriteriaType;
import cz.alvovo.raptor.structures.plan.Plan;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes the plan with the lowest passenger volume, the earlier arrival first among equals.
 */
public class LowVolumePassengerProfile implements PassengerProfile {

    @NotNull
    @Override
    public PassengerProfileType getType() {
        return PassengerProfileType.LOW_VOLUME;
    }

    @Nullable
    @Override
    public Plan selectPreferredPlan(@NotNull List<Plan> plans) {
        // The explicit <Plan, Long> arguments give the first lambda a type, so thenComparing can
        // be chained. With volumes 5 and 5 and arrivals 900 and 800, the second plan wins.
        return plans.stream()
                .min(Comparator.<Plan, Long>comparing(plan -> plan.getCriteria().get(CriteriaType.PASSENGER_VOLUME))
                        .thenComparing(plan -> plan.getCriteria().get(CriteriaType.ARRIVAL_TIME)))
                .orElse(null);
    }
}
