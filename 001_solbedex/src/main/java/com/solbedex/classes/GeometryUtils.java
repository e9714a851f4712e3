/*
 * Static wrappers over JTS, used to measure a position against fence geometries.
 */
package com.solbedex.classes;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.distance.DistanceOp;

/**
 * Geometry helpers for fence distances.
 */
public final class GeometryUtils {

    private GeometryUtils() {
    }

    /**
     * @return the nearest point of each geometry to the other, g1's first
     */
    public static Coordinate[] nearestPoints(Geometry g1, Geometry g2) {
        // Always two coordinates; when the geometries intersect, both are the same point.
        return DistanceOp.nearestPoints(g1, g2);
    }

    /**
     * @return true when the zone g1 holds g2, so that a distance to it counts as inside
     */
    public static boolean isInside(Geometry g1, Geometry g2) {
        // covers counts a g2 lying on g1's boundary as held, and swapping the arguments changes
        // the answer.
        return g1.covers(g2);
    }
}
