package cz.alvovo.raptor.tools;

import cz.alvovo.raptor.problems.McProblem;
import cz.alvovo.raptor.structures.plan.Label;
import cz.alvovo.raptor.structures.timetable.Stop;

import java.util.List;

/**
 * Pareto dominance over criteria arrays, where smaller is better.
 */
public class DominationUtils {

    /**
     * True when a is no worse than b in every criterion and better in at least one, so equal
     * criteria do not dominate each other.
     */
    public static boolean dominates(int[] a, int[] b) {
        boolean better = false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] > b[i]) {
                return false;
            }
            if (a[i] < b[i]) {
                better = true;
            }
        }
        return better;
    }

    public static boolean anyDominates(List<Label> labelBag, Label label) {
        return anyDominates(labelBag, label.getCriteria());
    }

    public static boolean anyDominates(List<Label> labelBag, int[] criteria) {
        return labelBag.stream().anyMatch(l -> dominates(l.getCriteria(), criteria));
    }

    /**
     * True when a label in the stop's bags of an earlier round is no worse in any criterion: it
     * arrived with fewer trips, so the given label is of no use.
     */
    public static boolean anyPrevDominates(McProblem problem, Stop stop, int round, Label label) {
        int[] criteria = label.getCriteria();
        for (int prevRound = 0; prevRound < round; prevRound++) {
            for (Label prevLabel : problem.getLabelBag(stop, prevRound)) {
                if (noWorse(prevLabel.getCriteria(), criteria)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean noWorse(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] > b[i]) {
                return false;
            }
        }
        return true;
    }
}
