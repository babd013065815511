/*
 * Computes how strongly one plan fuzzy-dominates another from their per-criterion values. For each
 * criterion, a Gaussian-shaped equality membership is built from that criterion's FuzzyDegree, and
 * a "better" membership is nonzero only when planA's value is smaller. These are summed into
 * fuzzy-better and fuzzy-equal counts, which degreeOfDomination combines into one degree.
 */
package cz.alvovo.analyser.fuzzy;

import cz.alvovo.raptor.structures.criteria.CriteriaType;
import cz.alvovo.raptor.structures.plan.Plan;

import org.jetbrains.annotations.NotNull;

public class FuzzyDominanceUtil {

    /**
     * Returns the degree to which planA fuzzy-dominates planB, or 0 if it does not dominate it.
     */
    public static double degreeOfDomination(@NotNull final Plan planA, @NotNull final Plan planB) {
        double fuzzyBetterNumber = fuzzyBetterNumber(planA, planB);
        double fuzzyEqualNumber = fuzzyEqualNumber(planA, planB);
        // The criteria set comes from planA. planB is expected to hold a value for every key of
        // planA, because a missing value would fail when unboxed to double in muLess or muEqual.
        double numOfCriteria = planA.getCriteria().size();
        // Each muEqual term is at most 1, so the equal count never exceeds the criteria count.
        // Passing this test therefore implies fuzzyBetterNumber is above 0, so the division below
        // cannot divide by zero. Example: 4 criteria, better 2.5, equal 1 gives a threshold of 1.5
        // and a result of (5 + 1 - 4) / 2.5 = 0.8.
        if (fuzzyBetterNumber > (numOfCriteria - fuzzyEqualNumber) / 2.0) {
            return ((2.0 * fuzzyBetterNumber) + fuzzyEqualNumber - numOfCriteria) / fuzzyBetterNumber;
        }
        else {
            return 0d;
        }
    }

    private static double fuzzyBetterNumber(@NotNull final Plan planA, @NotNull final Plan planB) {
        double fuzzyNumber = 0d;

        // Iterate through all available criteria
        for (CriteriaType criteriaType : planA.getCriteria().keySet()) {
            // Get criteria values from the active and passive plans
            Long planACriteriaValue = planA.getCriteria().get(criteriaType);
            Long planBCriteriaValue = planB.getCriteria().get(criteriaType);

            fuzzyNumber += muLess(planACriteriaValue, planBCriteriaValue, FuzzyDegreeProvider.getInstance().getFuzzyDegree(criteriaType));
        }

        return fuzzyNumber;
    }

    private static double fuzzyEqualNumber(@NotNull final Plan planA, @NotNull final Plan planB) {
        double fuzzyNumber = 0d;

        // Iterate through all available criteria
        for (CriteriaType criteriaType : planA.getCriteria().keySet()) {
            // Get criteria values from the active and passive plans
            Long planACriteriaValue = planA.getCriteria().get(criteriaType);
            Long planBCriteriaValue = planB.getCriteria().get(criteriaType);

            // muEqual depends only on the squared difference, so this sum is the same whichever
            // plan is passed first.
            fuzzyNumber += muEqual(planACriteriaValue, planBCriteriaValue, FuzzyDegreeProvider.getInstance().getFuzzyDegree(criteriaType));
        }

        return fuzzyNumber;
    }

    private static double muEqual(double x, double y, @NotNull final FuzzyDegree fuzzyDegree) {
        // This equals chi raised to ((x - y) / eps)^2. Equal values give 1, and a difference of
        // eps gives chi. For PRICE (chi 0.8, eps 2), a difference of 4 gives 0.8^4 = 0.4096.
        return Math.exp((Math.log(fuzzyDegree.getChi()) / Math.pow(fuzzyDegree.getEps(), 2d)) * Math.pow(x-y, 2d));
    }

    private static double muLess(double x, double y, @NotNull final FuzzyDegree fuzzyDegree) {
        // Only a strictly smaller value of x counts as better, so lower values are preferred for
        // every criterion. Equal values give 0 either way, because muEqual is then 1.
        if (x-y < 0d) {
            return 1 - muEqual(x, y, fuzzyDegree);
        }
        return 0d;
    }


}
