// Stand-in for BlueMap's BlueMapMap: one map, with its marker sets by key, changed in place by callers.
package de.bluecolored.bluemap.api;

import java.util.LinkedHashMap;
import java.util.Map;

import de.bluecolored.bluemap.api.markers.MarkerSet;

public class BlueMapMap {
    private final String id;
    private final Map<String, MarkerSet> markerSets = new LinkedHashMap<>();

    public BlueMapMap(String id) {
        this.id = id;
    }

    public String getId() { return id; }

    public Map<String, MarkerSet> getMarkerSets() { return markerSets; }
}
