// Stand-in for BlueMap's BlueMapWorld: one world BlueMap renders, with its maps.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;

public class BlueMapWorld {
    private final String id;
    private final List<BlueMapMap> maps;

    public BlueMapWorld(String id, List<BlueMapMap> maps) {
        this.id = id;
        this.maps = maps;
    }

    public String getId() { return id; }

    public Collection<BlueMapMap> getMaps() { return maps; }
}
