// Stand-in for Flan's Claim: an x/z box over all heights, its owner (null for an admin claim), its
// subclaims and its players' permission groups. A claim equals only itself.
package io.github.flemmli97.flan.claim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.github.flemmli97.flan.player.display.DisplayBox;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

public class Claim {
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    private final UUID id = UUID.randomUUID();
    private final UUID owner;
    private final ClaimBox box;
    private final Claim parent;
    final List<Claim> subClaims = new ArrayList<>();
    private final Map<UUID, String> playerGroups = new LinkedHashMap<>();

    Claim(UUID owner, int x1, int z1, int x2, int z2, Claim parent) {
        this.owner = owner;
        this.box = new ClaimBox(Math.min(x1, x2), MIN_Y, Math.min(z1, z2), Math.max(x1, x2), MAX_Y, Math.max(z1, z2));
        this.parent = parent;
    }

    public UUID getOwner() { return owner; }

    public UUID getClaimID() { return id; }

    /** Host side: the claim this subclaim lies in, null for a top-level claim. */
    public Claim parentClaim() { return parent; }

    public boolean insideClaim(BlockPos pos) {
        return pos.getX() >= box.minX() && pos.getX() <= box.maxX() && pos.getZ() >= box.minZ() && pos.getZ() <= box.maxZ();
    }

    /** The subclaim at pos, or null if none. */
    public Claim getSubClaim(BlockPos pos) {
        return subClaims.stream().filter(c -> c.insideClaim(pos)).findFirst().orElse(null);
    }

    /**
     * Flan's rules: the owner gets no group (false); a null group removes the player (true);
     * otherwise the group is set only if the player has none yet or force is given.
     */
    public boolean setPlayerGroup(UUID player, String group, boolean force) {
        if (player.equals(owner)) return false;
        if (group == null) {
            playerGroups.remove(player);
            return true;
        }
        if (playerGroups.containsKey(player) && !force) return false;
        playerGroups.put(player, group);
        return true;
    }

    /** The names of the players in a group, as the server's profile cache knows them. */
    public List<String> playersFromGroup(MinecraftServer server, String group) {
        List<String> names = new ArrayList<>();
        playerGroups.forEach((uuid, g) -> {
            if (g.equals(group)) names.add(server.getProfileCache().getOrDefault(uuid, uuid.toString()));
        });
        return names;
    }

    public DisplayBox display() { return new DisplayBox(box); }
}
