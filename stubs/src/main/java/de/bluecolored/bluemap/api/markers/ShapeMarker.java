// Stand-in for BlueMap's ShapeMarker: a flat shape at a height, drawn with a line and a fill colour.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public class ShapeMarker extends DetailMarker {
    private final Shape shape;
    private final float shapeY;
    private final Color lineColor;
    private final int lineWidth;
    private final Color fillColor;
    private final boolean depthTestEnabled;

    private ShapeMarker(Builder builder) {
        super(builder);
        this.shape = builder.shape;
        this.shapeY = builder.shapeY;
        this.lineColor = builder.lineColor;
        this.lineWidth = builder.lineWidth;
        this.fillColor = builder.fillColor;
        this.depthTestEnabled = builder.depthTestEnabled;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public String toString() {
        return "shape " + super.toString() + " | shape=" + shape + " at y " + shapeY + " | line=" + lineColor + " width " + lineWidth
            + " | fill=" + fillColor + " | depthTest=" + depthTestEnabled;
    }

    public static class Builder extends DetailMarker.Builder<ShapeMarker, Builder> {
        private Shape shape;
        private float shapeY;
        private Color lineColor;
        private int lineWidth = 2;
        private Color fillColor;
        private boolean depthTestEnabled = true;

        public Builder shape(Shape shape, float y) {
            this.shape = shape;
            this.shapeY = y;
            return this;
        }

        public Builder lineColor(Color color) {
            this.lineColor = color;
            return this;
        }

        public Builder lineWidth(int width) {
            this.lineWidth = width;
            return this;
        }

        public Builder fillColor(Color color) {
            this.fillColor = color;
            return this;
        }

        public Builder depthTestEnabled(boolean enabled) {
            this.depthTestEnabled = enabled;
            return this;
        }

        /**
         * Builds even with no label or shape set, where BlueMap's builder throws for a missing
         * label or shape.
         */
        @Override
        public ShapeMarker build() { return new ShapeMarker(this); }
    }
}
