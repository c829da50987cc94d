package com.galtenex.am.core.contextual.geocode.kdtree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A k-d tree over points in three dimensions, built balanced once from a list of points and then
 * searched for the point nearest to a given one.
 *
 * @param <T> The point type, which measures distances and orders points along each axis
 */
public class KDTree<T extends KDNodeComparator<T>> {

    /**
     * The number of axes of the points (x, y, z); the axis of a node is its depth modulo K.
     */
    private static final int K = 3;

    private final KDNode<T> root;

    /**
     * @param items The points to hold; the list itself is not changed
     */
    public KDTree(List<T> items) {
        // Copied because build sorts ranges of the list in place.
        root = build(new ArrayList<T>(items), 0, items.size(), 0);
    }

    /**
     * Each node holds the median point of its range along the node's axis; the points before it
     * go to the left subtree, the points after it to the right.
     */
    private KDNode<T> build(List<T> items, int from, int to, int depth) {
        // An empty range gives no subtree; an empty list gives a null root, and findNearest then
        // returns null.
        if (from >= to) {
            return null;
        }
        int axis = depth % K;
        // Every range is sorted again at each depth with the comparator for that depth's axis.
        Collections.sort(items.subList(from, to), items.get(from).getComparator(axis));
        // E.g. from 0 to 5 gives 2: two points on the left and two on the right; the unsigned
        // shift keeps from + to from going negative on overflow.
        int median = (from + to) >>> 1;
        KDNode<T> node = new KDNode<T>(items.get(median), axis);
        node.left = build(items, from, median, depth + 1);
        node.right = build(items, median + 1, to, depth + 1);
        return node;
    }

    /**
     * @param search The point to search from
     * @return The held point nearest to it, or null when the tree is empty
     */
    public T findNearest(T search) {
        Nearest<T> nearest = new Nearest<T>();
        findNearest(root, search, nearest);
        return nearest.item;
    }

    private void findNearest(KDNode<T> node, T search, Nearest<T> nearest) {
        if (node == null) {
            return;
        }
        double distance = node.item.squaredDistance(search);
        // Strict less-than keeps the point found first when distances are equal.
        if (nearest.item == null || distance < nearest.squaredDistance) {
            nearest.item = node.item;
            nearest.squaredDistance = distance;
        }
        // A search point equal to the node on this axis is searched on the right first.
        boolean searchIsLeft = node.item.getComparator(node.axis).compare(search, node.item) < 0;
        KDNode<T> near = searchIsLeft ? node.left : node.right;
        KDNode<T> far = searchIsLeft ? node.right : node.left;
        findNearest(near, search, nearest);
        // The other side can only hold a nearer point if the splitting plane is nearer than the
        // best point found so far.
        if (node.item.axisSquaredDistance(search, node.axis) < nearest.squaredDistance) {
            findNearest(far, search, nearest);
        }
    }

    private static class KDNode<T> {
        final T item;
        final int axis;
        KDNode<T> left;
        KDNode<T> right;

        KDNode(T item, int axis) {
            this.item = item;
            this.axis = axis;
        }
    }

    private static class Nearest<T> {
        T item;
        /**
         * Meaningful only once item has been set.
         */
        double squaredDistance;
    }
}
