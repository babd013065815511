// Stand-in for the outside geo library (cz.agents), written for this project; not the original library.
package cz.agents.geotools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntFunction;

/**
 * A k-d tree over the nodes' coordinates, with Euclidean distances. Nodes are inserted one by one
 * and the tree is not rebalanced.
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

    private final int dimensions;
    private final CoordinatesResolver<? super T> resolver;
    private Node<T> root;

    /**
     * THROW_EXCEPTION is the only mode, and the nodes are kept in linked nodes, so the array
     * factory is not needed.
     */
    public KDTree(int dimensions, CoordinatesResolver<? super T> resolver, ConflictResolverMode mode,
                  IntFunction<T[]> arrayFactory) {
        this.dimensions = dimensions;
        this.resolver = resolver;
    }

    /**
     * @throws IllegalArgumentException if a node with the same coordinates is already in the tree
     */
    public void insert(T value) {
        double[] coords = Arrays.copyOf(resolver.coordinates(value), dimensions);
        if (root == null) {
            root = new Node<>(value, coords, 0);
            return;
        }
        Node<T> node = root;
        while (true) {
            if (Arrays.equals(coords, node.coords)) {
                throw new IllegalArgumentException("A node already exists at " + Arrays.toString(coords));
            }
            boolean goLeft = coords[node.axis] < node.coords[node.axis];
            Node<T> next = goLeft ? node.left : node.right;
            if (next == null) {
                Node<T> leaf = new Node<>(value, coords, (node.axis + 1) % dimensions);
                if (goLeft) {
                    node.left = leaf;
                } else {
                    node.right = leaf;
                }
                return;
            }
            node = next;
        }
    }

    /**
     * @return the node closest to the given point, or null if the tree is empty
     */
    public T getNearestNode(double[] coordinates) {
        List<Node<T>> best = new ArrayList<>();
        nearest(root, coordinates, best);
        return best.isEmpty() ? null : best.get(0).value;
    }

    private void nearest(Node<T> node, double[] q, List<Node<T>> best) {
        if (node == null) {
            return;
        }
        if (best.isEmpty() || distanceSq(q, node.coords) < distanceSq(q, best.get(0).coords)) {
            best.clear();
            best.add(node);
        }
        double diff = q[node.axis] - node.coords[node.axis];
        nearest(diff < 0 ? node.left : node.right, q, best);
        // The other side can only hold a closer node if the splitting plane is closer.
        if (diff * diff < distanceSq(q, best.get(0).coords)) {
            nearest(diff < 0 ? node.right : node.left, q, best);
        }
    }

    /**
     * @return the nodes strictly closer than {@code range} to the given point, nearest first
     */
    public List<T> getNearestNodesCloserThan(double[] coordinates, double range) {
        List<Node<T>> found = new ArrayList<>();
        closerThan(root, coordinates, range * range, found);
        found.sort(Comparator.comparingDouble(node -> distanceSq(coordinates, node.coords)));
        List<T> result = new ArrayList<>();
        for (Node<T> node : found) {
            result.add(node.value);
        }
        return result;
    }

    private void closerThan(Node<T> node, double[] q, double rangeSq, List<Node<T>> found) {
        if (node == null) {
            return;
        }
        if (distanceSq(q, node.coords) < rangeSq) {
            found.add(node);
        }
        double diff = q[node.axis] - node.coords[node.axis];
        closerThan(diff < 0 ? node.left : node.right, q, rangeSq, found);
        if (diff * diff < rangeSq) {
            closerThan(diff < 0 ? node.right : node.left, q, rangeSq, found);
        }
    }

    private double distanceSq(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < dimensions; i++) {
            double d = a[i] - b[i];
            sum += d * d;
        }
        return sum;
    }

    private static final class Node<T> {
        private final T value;
        private final double[] coords;
        private final int axis;
        private Node<T> left;
        private Node<T> right;

        Node(T value, double[] coords, int axis) {
            this.value = value;
            this.coords = coords;
            this.axis = axis;
        }
    }
}
