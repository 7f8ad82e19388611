// Stand-in for BlueMap's BlueMapAPI: the running BlueMap, reached through getInstance while it is
// enabled, with its worlds (here one per server level), and the listeners told each time it enables.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE_LISTENERS = new ArrayList<>();
    private static BlueMapAPI instance;
    private final Map<Object, BlueMapWorld> worlds;

    /** Host side: a loaded BlueMap with its worlds, by the server level each one shows. */
    public BlueMapAPI(Map<Object, BlueMapWorld> worlds) {
        this.worlds = worlds;
    }

    public static Optional<BlueMapAPI> getInstance() { return Optional.ofNullable(instance); }

    /** Runs listener each time BlueMap enables, and at once if it is enabled now. */
    public static void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE_LISTENERS.add(listener);
        if (instance != null) listener.accept(instance);
    }

    /** The world that shows this server level, if BlueMap has one. */
    public Optional<BlueMapWorld> getWorld(Object world) { return Optional.ofNullable(worlds.get(world)); }

    public Collection<BlueMapWorld> getWorlds() { return worlds.values(); }

    /** Host side: BlueMap enables with api and tells every onEnable listener, or disables (null). */
    public static void setInstance(BlueMapAPI api) {
        instance = api;
        if (api != null) List.copyOf(ENABLE_LISTENERS).forEach(listener -> listener.accept(api));
    }

    /** Host side: a new server, whose mods register their listeners anew. */
    public static void clearListeners() { ENABLE_LISTENERS.clear(); }
}
