// Host side of the BlueMap stand-in: starts it with the server and serves the console verbs markers and bluemap reload.
package standin;

import java.util.List;

import net.minecraft.server.MinecraftServer;

public final class BlueMapHost {
    /** Called at start when bluemap is loaded: one world and one map per level; enables some ticks later. */
    public static void start(MinecraftServer server) {
    }

    /** Every map's marker sets with each marker's key, label, detail and colours. */
    public static List<String> markers() {
        return List.of();
    }

    /** BlueMap drops its markers and enables again. */
    public static void reload() {
    }
}
