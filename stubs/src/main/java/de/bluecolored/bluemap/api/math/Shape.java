// Stand-in for BlueMap's Shape: a polygon on the x/z plane, its corners in order.
package de.bluecolored.bluemap.api.math;

import java.util.List;

import com.flowpowered.math.vector.Vector2d;

public class Shape {
    private final List<Vector2d> points;

    private Shape(List<Vector2d> points) {
        this.points = points;
    }

    /** The rectangle between two opposite corners. */
    public static Shape createRect(double x1, double z1, double x2, double z2) {
        return new Shape(List.of(new Vector2d(x1, z1), new Vector2d(x2, z1), new Vector2d(x2, z2), new Vector2d(x1, z2)));
    }

    @Override
    public String toString() { return points.toString(); }
}
