// Stand-in for Minecraft's MinecraftServer: the levels by key and the player list.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Map<UUID, String> profileCache = new HashMap<>();

    public MinecraftServer(String... dimensions) {
        for (String dimension : dimensions) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(dimension));
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public ServerLevel overworld() { return levels.values().iterator().next(); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    /** The names of the players this server has seen, by UUID (the real one keeps them in usercache.json). */
    public Map<UUID, String> getProfileCache() { return profileCache; }
}
