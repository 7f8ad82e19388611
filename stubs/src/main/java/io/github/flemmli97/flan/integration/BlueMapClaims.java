// Stand-in for Flan's BlueMap support: while BlueMap is enabled, one shape marker per top-level claim in
// the maps of the claim's level, in marker set "flan.claims", keyed by the claim's id, kept in step with
// the claims as they are made and removed.
package io.github.flemmli97.flan.integration;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.flowpowered.math.vector.Vector3d;
import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;
import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimBox;
import io.github.flemmli97.flan.claim.ClaimStorage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class BlueMapClaims {
    private static MinecraftServer server;

    /** Flan on a server with BlueMap: the claims' markers are put in each time BlueMap enables. */
    public static void register(MinecraftServer server) {
        BlueMapClaims.server = server;
        BlueMapAPI.onEnable(api -> sync());
    }

    /** Adds the markers of new top-level claims and takes out those of claims that are gone. */
    public static void sync() {
        Optional<BlueMapAPI> api = BlueMapAPI.getInstance();
        if (server == null || api.isEmpty()) return;
        for (ServerLevel level : server.getAllLevels()) {
            Map<String, Claim> claims = new HashMap<>();
            ClaimStorage.get(level).getClaims().values().forEach(set -> set.forEach(claim -> claims.put(claim.getClaimID().toString(), claim)));
            api.get().getWorld(level).ifPresent(world -> world.getMaps().forEach(map -> {
                MarkerSet set = map.getMarkerSets().computeIfAbsent("flan.claims", key -> MarkerSet.builder().label("Claims").build());
                set.getMarkers().keySet().retainAll(claims.keySet());
                claims.forEach((key, claim) -> set.getMarkers().computeIfAbsent(key, k -> marker(claim)));
            }));
        }
    }

    private static ShapeMarker marker(Claim claim) {
        ClaimBox box = claim.display().box();
        String owner = claim.getOwner() == null ? "Admin" : server.getProfileCache().getOrDefault(claim.getOwner(), claim.getOwner().toString());
        return ShapeMarker.builder()
            .label(owner + "'s claim")
            .detail("Owner: " + owner)
            .position(new Vector3d((box.minX() + box.maxX() + 1) / 2.0, 64, (box.minZ() + box.maxZ() + 1) / 2.0))
            .shape(Shape.createRect(box.minX(), box.minZ(), box.maxX() + 1, box.maxZ() + 1), 64)
            .lineColor(new Color(0, 0, 255, 1f))
            .fillColor(new Color(0, 0, 255, 0.2f))
            .build();
    }
}
