package cz.alvovo.raptor.structures.profiles;

import cz.alvovo.raptor.structures.plan.Plan;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses the one plan a passenger takes from the plans found for the request.
 */
public interface PassengerProfile {

    @NotNull
    PassengerProfileType getType();

    /**
     * @return the preferred plan, or null when there are no plans
     */
    @Nullable
    Plan selectPreferredPlan(@NotNull List<Plan> plans);
}
