package com.example.flan_rent.events;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.Config;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.BlueMapMarkerManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebuilds every rental plot's markers each time BlueMap enables, as after a BlueMap reload, which
 * drops all markers. Reaches BlueMap by reflection, like BlueMapMarkerManager.
 */
public class BlueMapStartupListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent-BlueMap");

    public BlueMapStartupListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Nothing to do when BlueMap is switched off in the config or not installed.
        if (!Config.isBlueMapEnabled() || !BlueMapMarkerManager.isBlueMapAvailable()) {
            return;
        }

        MinecraftServer server = event.getServer();
        try {
            Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            java.lang.reflect.Method onEnableMethod = blueMapAPIClass.getMethod("onEnable", java.util.function.Consumer.class);
            // BlueMap runs the callback at once if it is already enabled, and again after each reload.
            java.util.function.Consumer<Object> onEnable = blueMapAPI -> rebuildMarkers(server);
            onEnableMethod.invoke(null, onEnable);
            LOGGER.info("Registered BlueMap enable handler for rental markers");
        } catch (Exception e) {
            LOGGER.error("Failed to register BlueMap enable handler: {}", e.getMessage());
        }
    }

    private static void rebuildMarkers(MinecraftServer server) {
        BlueMapMarkerManager.initialize();
        // Each shop is drawn in its own level; a null or blank dimension means the overworld.
        for (ServerLevel level : server.getAllLevels()) {
            String dimension = level.dimension().location().toString();
            for (RentalShopData shop : AdminCommands.rentalShops.values()) {
                if (dimension.equals(shop.dimension == null || shop.dimension.isBlank() ? "minecraft:overworld" : shop.dimension)) {
                    BlueMapMarkerManager.forceUpdateMarker(level, shop);
                }
            }
        }
        LOGGER.info("BlueMap enabled - rebuilt markers for {} rental shops", AdminCommands.rentalShops.size());
    }
}
