// Stand-in for BlueMap's POIMarker: a point of interest, a labelled icon at a position.
package de.bluecolored.bluemap.api.markers;

public class POIMarker extends DetailMarker {
    private POIMarker(Builder builder) {
        super(builder);
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public String toString() { return "poi " + super.toString(); }

    public static class Builder extends DetailMarker.Builder<POIMarker, Builder> {
        @Override
        public POIMarker build() { return new POIMarker(this); }
    }
}
