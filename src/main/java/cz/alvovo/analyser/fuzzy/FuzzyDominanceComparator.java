package cz.alvovo.analyser.fuzzy;

import cz.alvovo.raptor.structures.plan.Plan;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Orders a plan before another plan if it fuzzy-dominates it to a non-zero degree.
 */
public class FuzzyDominanceComparator implements Comparator<Plan> {

    @Override
    public int compare(@NotNull Plan o1, @NotNull Plan o2) {
        if (o1.getCriteria().equals(o2.getCriteria())) {
            return 0;
        }

        // Returns 1 whenever o1 does not dominate o2. Whether o2 dominates o1 is never checked.
        if (FuzzyDominanceUtil.degreeOfDomination(o1, o2) == 0d) {
            return 1;
        }

        return -1;
    }

}
