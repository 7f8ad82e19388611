/*
 * Every 100 server ticks, frees each rented plot whose renter's name is not in the Co-Owner group
 * of the claim at the plot's position. Each freed plot is saved, and its markers are updated right
 * away.
 */
package com.example.flan_rent.events;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.ClaimHelper;

import io.github.flemmli97.flan.claim.Claim;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frees a plot when its renter is no longer in the claim's Co-Owner group, as when the owner takes
 * them out with Flan's own commands. A plot whose claim is gone is left to ClaimDeletionListener.
 */
public class CoOwnerRemovalListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRentMod");
    private static final int CHECK_INTERVAL_TICKS = 100; // ~5 seconds at 20 TPS
    private int ticks = 0;

    public CoOwnerRemovalListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // The same pre-increment interval is used here, so the check runs on every 100th tick.
        if (++ticks < CHECK_INTERVAL_TICKS) {
            return;
        }
        ticks = 0;

        MinecraftServer server = event.getServer();
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Plots without a renter have nothing to check.
            if (shop.renterUUID == null) {
                continue;
            }
            // A null dimension means the overworld. tryParse gives null for a malformed string,
            // and that plot is skipped along with plots whose level or claim can't be found.
            ResourceLocation dimension = ResourceLocation.tryParse(shop.dimension == null ? "minecraft:overworld" : shop.dimension);
            ServerLevel level = dimension == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
            Claim claim = level == null ? null : ClaimHelper.getClaimOrSubclaim(level, shop.getPosition());
            // Membership is tested by the renter's stored name, so the name must match an entry
            // that playersFromGroup returns.
            if (claim == null || claim.playersFromGroup(server, "Co-Owner").contains(shop.renterName)) {
                continue;
            }

            LOGGER.info("Renter {} is no longer a Co-Owner of the claim of rental plot '{}'; freeing the plot", shop.renterName, shop.name);
            // The renter is cleared on the shop object itself, so the map holds no structural
            // change while it is being walked. The save then runs once for each freed plot.
            shop.clearRenter();
            AdminCommands.saveData(level);
            BlueMapEventListener.onShopStatusChanged(shop, level);
        }
    }
}
