// Stand-in for Minecraft's Player: name, offline-mode UUID, block position and server.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class Player {
    private final String name;
    private final UUID uuid;
    private final MinecraftServer server;
    protected BlockPos position;

    public Player(MinecraftServer server, String name, BlockPos position) {
        this.server = server;
        this.name = name;
        this.uuid = offlineUUID(name);
        this.position = position;
    }

    /** The UUID an offline-mode server gives a name, stable across runs. */
    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUUID() { return uuid; }

    public Component getName() { return Component.literal(name); }

    public BlockPos blockPosition() { return position; }

    public MinecraftServer getServer() { return server; }
}
