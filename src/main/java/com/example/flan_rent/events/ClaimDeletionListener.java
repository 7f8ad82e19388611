/*
 * On alternate server ticks, checks each rental shop and removes the ones whose land claim no
 * longer exists. For each shop it resolves the shop's dimension to a loaded level, then asks
 * ClaimHelper for a claim or subclaim at the shop's position. Shops with no claim have their names
 * collected and are removed from the shared AdminCommands.rentalShops map after the scan, followed
 * by one save. Shops whose dimension can't be resolved are skipped, not removed.
 */
package com.example.flan_rent.events;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.ClaimHelper;

import io.github.flemmli97.flan.claim.Claim;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for Flan claim deletions and automatically removes associated rental shops.
 */
public class ClaimDeletionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRentMod");
    /**
     * Static, so every instance shares it. After a scan it is set to true, which makes the next
     * tick reset it and return early, so scans alternate with idle ticks.
     */
    private static boolean hasChecked = false;

    public ClaimDeletionListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Only check on every other tick
        if (hasChecked) {
            hasChecked = false; // Check again on the next tick
            return;
        }

        ServerLevel overworld = event.getServer().overworld();
        // Names are gathered here and removed only after the loop, so rentalShops is not changed
        // while its values are being iterated.
        List<String> shopsToRemove = new ArrayList<>();

        // Iterate through all rental shops and check if their claim still exists
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // A null level means the dimension id is invalid or not loaded. The shop is left in
            // place rather than treated as orphaned.
            ServerLevel shopLevel = resolveShopLevel(event, shop);
            if (shopLevel == null) {
                continue;
            }

            BlockPos shopPos = shop.getPosition();
            
            // Try to find the claim at the shop's location
            Claim claim = ClaimHelper.getClaimOrSubclaim(shopLevel, shopPos);

            if (claim == null) {
                // Claim no longer exists at this location
                LOGGER.info("Detected orphaned rental shop '{}' at {}, {}. Flan claim has been deleted.",
                        shop.name, shopPos.getX(), shopPos.getZ());
                shopsToRemove.add(shop.name);
            }
        }

        // Remove orphaned shops
        if (!shopsToRemove.isEmpty()) {
            for (String shopName : shopsToRemove) {
                AdminCommands.rentalShops.remove(shopName);
                LOGGER.info("Removed orphaned rental shop '{}'", shopName);
            }
            // Saves once for the whole batch, and only when something was removed. It always uses
            // the overworld, whatever dimensions the removed shops were in.
            AdminCommands.saveData(overworld);
        }

        hasChecked = true; // Skip the next tick
    }

    private ServerLevel resolveShopLevel(ServerTickEvent.Post event, RentalShopData shop) {
        String dimensionId = shop.dimension;
        // A null or blank dimension falls back to the overworld, so a shop stored with dimension
        // "" is checked in "minecraft:overworld".
        if (dimensionId == null || dimensionId.isBlank()) {
            dimensionId = "minecraft:overworld";
        }

        // tryParse returns null for a malformed id instead of throwing, which lets one bad shop be
        // skipped without ending the tick's scan.
        ResourceLocation dimensionLocation = ResourceLocation.tryParse(dimensionId);
        if (dimensionLocation == null) {
            LOGGER.warn("Skipping orphan check for shop '{}' due to invalid dimension id '{}'", shop.name, dimensionId);
            return null;
        }

        ResourceKey<Level> levelKey = ResourceKey.create(Registries.DIMENSION, dimensionLocation);
        ServerLevel level = event.getServer().getLevel(levelKey);
        // A parsed id whose dimension isn't loaded gives null here, and the caller skips that
        // shop.
        if (level == null) {
            LOGGER.debug("Skipping orphan check for shop '{}' because dimension '{}' is not loaded", shop.name, dimensionId);
        }

        return level;
    }
}
