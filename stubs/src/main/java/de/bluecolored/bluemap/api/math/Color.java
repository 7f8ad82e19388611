// Stand-in for BlueMap's Color: red, green and blue (0-255) with an alpha (0-1).
package de.bluecolored.bluemap.api.math;

public class Color {
    private final int r;
    private final int g;
    private final int b;
    private final float a;

    public Color(int r, int g, int b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    @Override
    public String toString() { return "rgba(" + r + "," + g + "," + b + "," + a + ")"; }
}
