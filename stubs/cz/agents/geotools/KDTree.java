// Stand-in for the outside geo library (cz.agents), written for this project; not the original library.
package cz.agents.geotools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;

/**
 * A k-d tree over the nodes' coordinates, with Euclidean distances. Nodes are inserted one by one
 * and the tree is not rebalanced. The nodes and their links are kept in parallel arrays; node 0 is
 * the root.
 */
public class KDTree<T> {

    /** Gives the coordinates of a node; only the first {@code dimensions} values are used. */
    public interface CoordinatesResolver<T> {
        double[] coordinates(T node);
    }

    public enum ConflictResolverMode {
        /** Inserting a node at the coordinates of a node already in the tree throws. */
        THROW_EXCEPTION
    }

    private static final int NONE = -1;
    private static final int INITIAL_CAPACITY = 16;

    private final int dimensions;
    private final CoordinatesResolver<? super T> resolver;

    private T[] nodes;
    private double[][] coords;
    private int[] splitAxis;
    private int[] left;
    private int[] right;
    private int size;

    public KDTree(int dimensions, CoordinatesResolver<? super T> resolver, ConflictResolverMode mode,
                  IntFunction<T[]> arrayFactory) {
        if (dimensions < 1) {
            throw new IllegalArgumentException("dimensions must be positive: " + dimensions);
        }
        // THROW_EXCEPTION is the only mode
        Objects.requireNonNull(mode);
        this.dimensions = dimensions;
        this.resolver = Objects.requireNonNull(resolver);
        this.nodes = arrayFactory.apply(INITIAL_CAPACITY);
        this.coords = new double[INITIAL_CAPACITY][];
        this.splitAxis = new int[INITIAL_CAPACITY];
        this.left = new int[INITIAL_CAPACITY];
        this.right = new int[INITIAL_CAPACITY];
    }

    /**
     * @throws IllegalArgumentException if a node with the same coordinates is already in the tree
     */
    public void insert(T node) {
        double[] c = checkedCoords(resolver.coordinates(node));
        int parent = NONE;
        boolean goLeft = false;
        int depth = 0;
        int current = size == 0 ? NONE : 0;
        while (current != NONE) {
            if (Arrays.equals(c, coords[current])) {
                throw new IllegalArgumentException("A node already exists at " + Arrays.toString(c)
                        + ": " + nodes[current] + ", cannot insert " + node);
            }
            int axis = splitAxis[current];
            goLeft = c[axis] < coords[current][axis];
            parent = current;
            current = goLeft ? left[current] : right[current];
            depth++;
        }

        if (size == nodes.length) {
            int capacity = size * 2;
            nodes = Arrays.copyOf(nodes, capacity);
            coords = Arrays.copyOf(coords, capacity);
            splitAxis = Arrays.copyOf(splitAxis, capacity);
            left = Arrays.copyOf(left, capacity);
            right = Arrays.copyOf(right, capacity);
        }
        int index = size++;
        nodes[index] = node;
        coords[index] = c;
        splitAxis[index] = depth % dimensions;
        left[index] = NONE;
        right[index] = NONE;
        if (parent != NONE) {
            if (goLeft) {
                left[parent] = index;
            } else {
                right[parent] = index;
            }
        }
    }

    /**
     * @return the node closest to the given point, or null if the tree is empty
     */
    public T getNearestNode(double[] coordinates) {
        double[] q = checkedCoords(coordinates);
        int best = NONE;
        double bestDistanceSq = Double.POSITIVE_INFINITY;
        SearchStack stack = new SearchStack();
        if (size > 0) {
            stack.push(0, 0);
        }
        while (stack.size > 0) {
            int n = stack.popNode();
            if (stack.poppedBound >= bestDistanceSq) {
                continue;
            }
            double d = distanceSq(q, coords[n]);
            if (d < bestDistanceSq) {
                bestDistanceSq = d;
                best = n;
            }
            pushChildren(stack, n, q, stack.poppedBound);
        }
        return best == NONE ? null : nodes[best];
    }

    /**
     * @return the nodes strictly closer than {@code range} to the given point, nearest first
     */
    public List<T> getNearestNodesCloserThan(double[] coordinates, double range) {
        double[] q = checkedCoords(coordinates);
        double rangeSq = range * range;
        List<Integer> found = new ArrayList<>();
        SearchStack stack = new SearchStack();
        if (size > 0 && range > 0) {
            stack.push(0, 0);
        }
        while (stack.size > 0) {
            int n = stack.popNode();
            if (stack.poppedBound >= rangeSq) {
                continue;
            }
            if (distanceSq(q, coords[n]) < rangeSq) {
                found.add(n);
            }
            pushChildren(stack, n, q, stack.poppedBound);
        }
        found.sort(Comparator.comparingDouble(i -> distanceSq(q, coords[i])));
        List<T> result = new ArrayList<>(found.size());
        for (int i : found) {
            result.add(nodes[i]);
        }
        return result;
    }

    /**
     * Pushes the children of node n, the nearer one last so that it is visited first. Each child
     * gets a lower bound of the squared distance from q to any node in its subtree.
     */
    private void pushChildren(SearchStack stack, int n, double[] q, double bound) {
        int axis = splitAxis[n];
        double diff = q[axis] - coords[n][axis];
        int near = diff < 0 ? left[n] : right[n];
        int far = diff < 0 ? right[n] : left[n];
        if (far != NONE) {
            stack.push(far, Math.max(bound, diff * diff));
        }
        if (near != NONE) {
            stack.push(near, bound);
        }
    }

    private double[] checkedCoords(double[] c) {
        if (c.length < dimensions) {
            throw new IllegalArgumentException("Expected " + dimensions + " coordinates, got " + c.length);
        }
        return Arrays.copyOf(c, dimensions);
    }

    private double distanceSq(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < dimensions; i++) {
            double d = a[i] - b[i];
            sum += d * d;
        }
        return sum;
    }

    /** Stack of (node index, lower bound of squared distance) pairs for the searches. */
    private static final class SearchStack {
        private int[] nodeIndices = new int[32];
        private double[] bounds = new double[32];
        private int size;
        private double poppedBound;

        void push(int node, double bound) {
            if (size == nodeIndices.length) {
                nodeIndices = Arrays.copyOf(nodeIndices, size * 2);
                bounds = Arrays.copyOf(bounds, size * 2);
            }
            nodeIndices[size] = node;
            bounds[size] = bound;
            size++;
        }

        int popNode() {
            size--;
            poppedBound = bounds[size];
            return nodeIndices[size];
        }
    }
}
