package cz.alvovo.raptor.structures.profiles;

import cz.alvovo.analyser.fuzzy.FuzzyDominanceComparator;
import cz.alvovo.raptor.structures.plan.Plan;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes the plan that FuzzyDominanceComparator orders first. The comparator is not transitive, so
 * the minimum is taken in one pass instead of sorting.
 */
public class FuzzyDominancePassengerProfile implements PassengerProfile {

    @NotNull
    @Override
    public PassengerProfileType getType() {
        return PassengerProfileType.FUZZY_DOMINANCE;
    }

    @Nullable
    @Override
    public Plan selectPreferredPlan(@NotNull List<Plan> plans) {
        return plans.stream().min(new FuzzyDominanceComparator()).orElse(null);
    }
}
