// Host side of the BlueMap stand-in: starts it with the server and serves the console verbs markers and bluemap reload.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import io.github.flemmli97.flan.integration.BlueMapClaims;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class BlueMapHost {
    /** BlueMap loads its maps a while after the server has started: 5 seconds here. */
    private static final int ENABLE_AFTER_TICKS = 100;
    private static MinecraftServer server;
    private static int ticks;

    /** Called at start when bluemap is loaded: one world and one map per level; enables some ticks later. */
    public static void start(MinecraftServer server) {
        BlueMapHost.server = server;
        ticks = 0;
        BlueMapAPI.setInstance(null);
        BlueMapAPI.clearListeners();
        BlueMapClaims.register(server);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            if (++ticks == ENABLE_AFTER_TICKS) enable();
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> BlueMapAPI.setInstance(null));
    }

    /** Every map's marker sets with each marker's key, label, detail and colours. */
    public static List<String> markers() {
        Optional<BlueMapAPI> api = BlueMapAPI.getInstance();
        if (api.isEmpty()) return List.of("BlueMap is not enabled");
        List<String> lines = new ArrayList<>();
        for (BlueMapWorld world : api.get().getWorlds()) {
            for (BlueMapMap map : world.getMaps()) {
                lines.add("map " + map.getId() + " of world " + world.getId());
                map.getMarkerSets().forEach((setKey, set) -> {
                    lines.add("  set " + setKey + " (" + set.getLabel() + ")");
                    set.getMarkers().forEach((key, marker) -> lines.add("    " + key + ": " + marker));
                });
            }
        }
        return lines;
    }

    /** BlueMap, if it is running, drops its markers and enables again. */
    public static void reload() {
        if (!ModList.get().isLoaded("bluemap") || BlueMapAPI.getInstance().isEmpty()) return;
        BlueMapAPI.setInstance(null);
        enable();
    }

    /** New worlds and maps, without markers, and BlueMap enabled on them. */
    private static void enable() {
        Map<Object, BlueMapWorld> worlds = new LinkedHashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            String id = level.dimension().location().toString();
            worlds.put(level, new BlueMapWorld(id, List.of(new BlueMapMap(id.substring(id.indexOf(':') + 1)))));
        }
        BlueMapAPI.setInstance(new BlueMapAPI(worlds));
    }
}
