/*
 * Every 100 server ticks, walks every Flan claim of every level that BlueMap knows and writes the
 * matching rental plot's details into Flan's claim marker on each map. Unavailable BlueMap or a
 * failed reflective call skips the whole cycle.
 */
package com.example.flan_rent.events;

import com.example.flan_rent.data.Config;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.BlueMapMarkerManager;
import com.example.flan_rent.util.RentalMarkerService;

import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimStorage;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a rental plot's details in Flan's own BlueMap marker of the plot's claim (marker set
 * "flan.claims", keyed by the claim ID). Flan draws top-level claims only, so only plots that are a
 * whole claim get these details. Reaches BlueMap by reflection, like BlueMapMarkerManager.
 */
public class ClaimDisplayModifier {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent-BlueMap");
    private static final int UPDATE_INTERVAL_TICKS = 100; // ~5 seconds at 20 TPS
    /**
     * A per-instance counter, so each registered instance keeps its own interval.
     */
    private int ticks = 0;

    public ClaimDisplayModifier() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // The pre-increment makes the work run on the 100th call, after which the count restarts.
        // The counter advances even while BlueMap is switched off.
        if (++ticks < UPDATE_INTERVAL_TICKS) {
            return;
        }
        ticks = 0;

        // Nothing to do when BlueMap is switched off in the config or not installed.
        if (!Config.isBlueMapEnabled() || !BlueMapMarkerManager.isBlueMapAvailable()) {
            return;
        }

        try {
            Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            java.util.Optional<?> api = (java.util.Optional<?>) blueMapAPIClass.getMethod("getInstance").invoke(null);
            // BlueMap is not enabled (yet); Flan has no markers to change.
            if (!api.isPresent()) {
                return;
            }
            Object blueMapAPI = api.get();
            // getWorld accepts the server level itself as its world key.
            java.lang.reflect.Method getWorldMethod = blueMapAPI.getClass().getMethod("getWorld", Object.class);

            for (ServerLevel level : event.getServer().getAllLevels()) {
                java.util.Optional<?> world = (java.util.Optional<?>) getWorldMethod.invoke(blueMapAPI, level);
                // Levels that BlueMap does not render are skipped.
                if (!world.isPresent()) {
                    continue;
                }
                // Flan's storage groups the claims into sets, and every claim in every set is
                // checked for a shop on each cycle.
                for (Set<Claim> claims : ClaimStorage.get(level).getClaims().values()) {
                    for (Claim claim : claims) {
                        RentalShopData shop = RentalMarkerService.getRentalShopForClaim(claim);
                        if (shop != null) {
                            // The detail is rewritten each cycle, so a change to a shop shows up
                            // within one interval.
                            setClaimMarkerDetail(world.get(), claim, RentalMarkerService.formatRentalInfoForBlueMap(shop, level));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure is logged only at debug level, and it drops the rest of this cycle until
            // the next interval.
            LOGGER.debug("Could not update Flan claim markers with rental details: {}", e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static void setClaimMarkerDetail(Object bluemapWorld, Claim claim, String detail) throws ReflectiveOperationException {
        // The detail is set on every map of the world. Maps that have no "flan.claims" set are
        // skipped.
        Iterable<?> maps = (Iterable<?>) bluemapWorld.getClass().getMethod("getMaps").invoke(bluemapWorld);
        for (Object map : maps) {
            java.util.Map<String, Object> markerSets = (java.util.Map<String, Object>) map.getClass().getMethod("getMarkerSets").invoke(map);
            Object claimsMarkerSet = markerSets.get("flan.claims");
            if (claimsMarkerSet == null) {
                continue;
            }
            java.util.Map<String, Object> markers = (java.util.Map<String, Object>) claimsMarkerSet.getClass().getMethod("getMarkers").invoke(claimsMarkerSet);
            // Markers are found by the claim ID's string, and a claim without a marker is left
            // alone.
            Object claimMarker = markers.get(claim.getClaimID().toString());
            if (claimMarker != null) {
                claimMarker.getClass().getMethod("setDetail", String.class).invoke(claimMarker, detail);
            }
        }
    }
}
