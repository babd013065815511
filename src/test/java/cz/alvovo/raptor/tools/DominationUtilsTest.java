/*
 * Checks that removing every label some label in the same bag dominates keeps equal labels and
 * trade-offs and drops only the label that is worse on one criterion.
 */
package cz.alvovo.raptor.tools;

import cz.alvovo.raptor.structures.plan.Label;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DominationUtilsTest {

    private static Label label(int... criteria) {
        // Only the criteria array is used here, so the four other arguments are null.
        return new Label(criteria, null, null, null, null);
    }

    @Test
    void dominanceKeepsEqualLabelsAndDropsWorseOnes() {
        Label first = label(100, 300, 0);
        Label equal = label(100, 300, 0);
        Label tradeOff = label(90, 600, 0);
        Label worse = label(100, 300, 5);
        List<Label> bag = new ArrayList<>(List.of(first, equal, tradeOff, worse));

        // As McRaptor cleans a bag that holds the label itself.
        bag.removeIf(l -> DominationUtils.anyDominates(bag, l));

        assertEquals(List.of(first, equal, tradeOff), bag);
        // Equal criteria do not dominate each other, which is why equal survives the cleaning
        // while worse, 5 instead of 0 on its last criterion, is removed.
        assertFalse(DominationUtils.dominates(first.getCriteria(), equal.getCriteria()));
        assertTrue(DominationUtils.dominates(first.getCriteria(), worse.getCriteria()));
    }
}
