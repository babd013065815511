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

        // At most one of the two plans can dominate the other; when neither does, they are equal.
        if (FuzzyDominanceUtil.degreeOfDomination(o1, o2) > 0d) {
            return -1;
        }

        return FuzzyDominanceUtil.degreeOfDomination(o2, o1) > 0d ? 1 : 0;
    }

}
