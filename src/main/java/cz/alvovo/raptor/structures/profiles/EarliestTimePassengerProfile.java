/*
 * Chooses, from the plans found for one request, the plan whose ARRIVAL_TIME criterion is
 * smallest, and reports itself as the EARLIEST_TIME profile.
 */
package cz.alvovo.raptor.structures.profiles;

import cz.alvovo.raptor.structures.criteria.CriteriaType;
import cz.alvovo.raptor.structures.plan.Plan;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes the plan with the shortest trip duration (the ARRIVAL_TIME criterion of a plan).
 */
public class EarliestTimePassengerProfile implements PassengerProfile {

    @NotNull
    @Override
    public PassengerProfileType getType() {
        return PassengerProfileType.EARLIEST_TIME;
    }

    @Nullable
    @Override
    public Plan selectPreferredPlan(@NotNull List<Plan> plans) {
        // An empty list gives an empty Optional, which orElse turns into the null that the
        // interface allows.
        return plans.stream()
                .min(Comparator.comparing(plan -> plan.getCriteria().get(CriteriaType.ARRIVAL_TIME)))
                .orElse(null);
    }
}
