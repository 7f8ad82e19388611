// Stand-in for BlueMap's MarkerSet: a labelled group of markers by key, changed in place by callers.
package de.bluecolored.bluemap.api.markers;

import java.util.LinkedHashMap;
import java.util.Map;

public class MarkerSet {
    private final String label;
    private final Map<String, DetailMarker> markers = new LinkedHashMap<>();

    private MarkerSet(String label) {
        this.label = label;
    }

    public static Builder builder() { return new Builder(); }

    public String getLabel() { return label; }

    public Map<String, DetailMarker> getMarkers() { return markers; }

    public static class Builder {
        private String label;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public MarkerSet build() { return new MarkerSet(label); }
    }
}
