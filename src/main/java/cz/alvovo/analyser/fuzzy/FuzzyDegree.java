/*
 * Immutable, serializable pair of the chi and eps parameters that shape one criterion's fuzzy
 * membership function; FuzzyDegreeProvider maps criteria types to these pairs, and
 * FuzzyDominanceUtil reads them through the getters.
 */
package cz.alvovo.analyser.fuzzy;

import java.io.Serial;
import java.io.Serializable;

public class FuzzyDegree implements Serializable {

    @Serial
    private static final long serialVersionUID = 5614129638703487002L;

    private final double chi;

    private final double eps;

    public FuzzyDegree(double chi, double eps) {
        this.chi = chi;
        this.eps = eps;
    }

    public double getChi() {
        return chi;
    }

    public double getEps() {
        return eps;
    }

    @Override
    public String toString() {
        return "FuzzyDegree{" +
                "chi=" + chi +
                ", eps=" + eps +
                '}';
    }

}
