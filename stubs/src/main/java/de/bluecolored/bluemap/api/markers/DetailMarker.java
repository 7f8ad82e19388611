// Stand-in for BlueMap's DetailMarker: a marker with a label, a position, a sorting and the HTML detail
// shown when it is clicked; here the common part of the shape and POI markers and of their builders.
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector3d;

public abstract class DetailMarker {
    private final String label;
    private final Vector3d position;
    private String detail;
    private Integer sorting;

    protected DetailMarker(Builder<?, ?> builder) {
        this.label = builder.label;
        this.position = builder.position;
        this.detail = builder.detail;
        this.sorting = builder.sorting;
    }

    public void setDetail(String detail) { this.detail = detail; }

    public void setSorting(Integer sorting) { this.sorting = sorting; }

    /** Host side: what the console's markers verb prints of it. */
    @Override
    public String toString() {
        return "label=" + label + " | detail=" + detail + " | position=" + position + " | sorting=" + sorting;
    }

    public abstract static class Builder<M extends DetailMarker, B extends Builder<M, B>> {
        private String label;
        private Vector3d position;
        private String detail;
        private Integer sorting;

        public B label(String label) {
            this.label = label;
            return self();
        }

        public B position(Vector3d position) {
            this.position = position;
            return self();
        }

        public B detail(String detail) {
            this.detail = detail;
            return self();
        }

        public B sorting(Integer sorting) {
            this.sorting = sorting;
            return self();
        }

        public abstract M build();

        @SuppressWarnings("unchecked")
        private B self() { return (B) this; }
    }
}
