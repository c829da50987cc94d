package com.galtenex.am.core.contextual.geocode.kdtree;

import java.util.Comparator;

/**
 * The type to perform comparisons for KDNodes/Points within the KDTree
 *
 * @param <T> The KDPoint (extends KDNode) type
 */
public abstract class KDNodeComparator<T> {

    /**
     * @param aAxis The axis for which to return the Comparator
     * @return A Comparator object for the requested axis
     */
    protected abstract Comparator<T> getComparator(Integer aAxis);

    /**
     * @param aPoint The other KDNode
     * @return The squared distance between this KDNode and the given one
     */
    protected abstract <T> Double squaredDistance(T aPoint);

    /**
     * @param aPoint The other KDNode
     * @param aAxis The desired euclidean axis
     * @return The squared distance between this KDNode and the given one along the specified
     * axis
     */
    protected abstract <T> Double axisSquaredDistance(T aPoint, Integer aAxis);
}
